package global.omemo.app.miniapps.calls;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import androidx.core.content.ContextCompat;

import eu.pelnemex.conversations.Config;

/**
 * Resolves phone numbers to a contact name using the Android contacts provider.
 * Unsaved numbers fall back to their formatted E.164.
 *
 * <p>Needs the {@code READ_CONTACTS} runtime permission. If it isn't granted
 * (or the lookup fails), the resolver returns {@code null} and callers should
 * fall back to {@link #formatE164(String)}.
 */
public final class CallerIdResolver {
    private static final String TAG = Config.LOGTAG + "/caller-id";

    private CallerIdResolver() {}

    /** Format a raw phone string for display: E.164 → "+1 312 555 1212" for NANP, else as-is. */
    public static String formatE164(final String e164) {
        if (e164 == null) return "";
        // US/NANP: +1XXXXXXXXXX → +1 XXX XXX XXXX
        if (e164.startsWith("+1") && e164.length() == 12) {
            return "+1 " + e164.substring(2, 5) + " "
                    + e164.substring(5, 8) + " " + e164.substring(8);
        }
        return e164;
    }

    /**
     * Returns the saved contact display name for {@code rawNumber}, or {@code null}
     * when no contact matches / permission is missing / the lookup fails.
     */
    public static String resolveDisplayName(final Context context, final String rawNumber) {
        if (context == null || rawNumber == null || rawNumber.isEmpty()) {
            return null;
        }
        // Checking up front skips the query when permission is missing. The SecurityException
        // catch below still covers a provider that refuses.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // Uri.encode keeps characters such as '+' or '#' inside the path segment instead of
        // reshaping the URI.
        final Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(rawNumber));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME},
                    null,
                    null,
                    null);
            // Only the first matching row is used. A blank name counts as no match, so callers
            // fall back to the number.
            if (cursor != null && cursor.moveToFirst()) {
                final String name = cursor.getString(0);
                if (name != null && !name.trim().isEmpty()) {
                    return name;
                }
            }
            return null;
        } catch (final SecurityException e) {
            // Permission denied by the provider — degrade silently.
            return null;
        } catch (final Exception e) {
            // Any other lookup failure is logged and ignored.
            Log.d(TAG, "resolveDisplayName failed for " + rawNumber, e);
            return null;
        } finally {
            // The finally block closes the cursor on every return and exception path.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Convenience: the display string to show for a raw number — the contact name
     * when resolvable, otherwise the formatted E.164.
     */
    public static String resolveOrFormat(final Context context, final String rawNumber) {
        final String name = resolveDisplayName(context, rawNumber);
        if (name != null) {
            return name;
        }
        final String formatted = formatE164(rawNumber);
        // "Unknown" appears only for a null or empty rawNumber. Any other input comes back at
        // least as itself.
        return formatted.isEmpty() ? "Unknown" : formatted;
    }
}
