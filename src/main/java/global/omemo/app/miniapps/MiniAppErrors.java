package global.omemo.app.miniapps;

import com.google.common.base.Strings;

/**
 * Translates raw transport / server error keys into short, human copy for
 * mini-app screens.
 *
 * <p>A single static {@code friendly} switch keeps the wording consistent.
 * Never echoes a raw key, HTTP code, or stack trace.
 */
public final class MiniAppErrors {

    private MiniAppErrors() {

    }

    /**
     * Maps a raw error key to display copy. Falls back to a generic message so an
     * unrecognised key never reaches the user.
     */
    public static String friendly(String rawError) {
        // Null and empty keys both get the connection-oriented message.
        if (Strings.isNullOrEmpty(rawError)) {
            return "Couldn't load right now. Check your connection and try again.";
        }
        // Checks are substring matches run in order, and the first hit wins. For example,
        // "not_activated http_401" yields the set-up message.
        if (rawError.contains("not_activated")) {
            return "This device isn't set up yet. It should finish shortly \u2014 check Quillo is online.";
        }
        if (rawError.contains("http_401") || rawError.contains("http_403")) {
            return "This device is no longer authorised. Reinstall Quillo to re-register it.";
        }
        if (rawError.contains("http_404")) {
            return "That isn't available any more.";
        }
        if (rawError.contains("http_429")) {
            return "Too many requests just now. Try again in a moment.";
        }
        // This matches any key containing "http_5", such as "http_500" or "http_503".
        if (rawError.contains("http_5")) {
            return "The server is having trouble. Try again shortly.";
        }
        if (rawError.contains("malformed_response")) {
            return "The server sent something unexpected. Try again shortly.";
        }
        // These matches are case-sensitive against raw exception text.
        if (rawError.contains("timeout")
                || rawError.contains("Unable to resolve host")
                || rawError.contains("Failed to connect")) {
            return "Couldn't reach the server. Check your connection.";
        }
        return "Couldn't load right now. Please try again.";
    }
}
