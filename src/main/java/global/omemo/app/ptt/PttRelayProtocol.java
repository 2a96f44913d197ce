package global.omemo.app.ptt;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client ↔ relay JSON control frames — the pure encode/parse half of the relay protocol. Nothing here
 * touches the network; every method is a pure function over strings/primitives.
 */
public final class PttRelayProtocol {

    /** The control-frame protocol version the client sends in {@code hello}. */
    public static final int PROTO_VERSION = 1;

    private PttRelayProtocol() {
    }

    /**
     * Lets each frame be written as a lambda whose put calls may throw JSONException.
     */
    @FunctionalInterface
    public interface Build {
        void apply(JSONObject o) throws JSONException;
    }

    /**
     * Each frame is built on a fresh JSONObject and serialized compactly, with no indentation.
     */
    private static String obj(final Build b) {
        final JSONObject o = new JSONObject();
        try {
            b.apply(o);
        } catch (final JSONException e) {
            // a JSONObject.put of a plain String/int never throws in practice — this is defense-in-depth rather
            // than a reachable branch, so it surfaces as unchecked rather than forcing every call site to catch.
            throw new IllegalStateException("ptt control-frame encode failed", e);
        }
        return o.toString();
    }

    /** {@code hello} — names the protocol version and the topic token this session serves. */
    public static String hello(final String token) {
        return obj(o -> {
            o.put("t", "hello");
            o.put("proto", PROTO_VERSION);
            o.put("token", token);
        });
    }

    /** {@code sub} to exactly [token]. */
    public static String sub(final String token) {
        return obj(o -> {
            o.put("t", "sub");
            // sub and unsub send tok as a one-element array, while pub sends tok as a plain
            // string. The relay sees these two shapes.
            o.put("tok", new JSONArray().put(token));
        });
    }

    /** {@code unsub} from exactly [token]. */
    public static String unsub(final String token) {
        return obj(o -> {
            o.put("t", "unsub");
            o.put("tok", new JSONArray().put(token));
        });
    }

    /**
     * {@code pub} — publishes one opaque [burst] string to [token], embedded verbatim as JSON string data.
     * [psecret] is included when non-null.
     */
    public static String pub(final String token, final String burst, final String psecret) {
        return obj(o -> {
            o.put("t", "pub");
            o.put("tok", token);
            o.put("burst", burst);
            // org.json drops a key whose value is null, so a null token in hello or pub also
            // leaves that key out.
            if (psecret != null) o.put("psecret", psecret);
        });
    }

    /** {@code eos} — marks the end of a burst. */
    public static String eos() {
        return obj(o -> o.put("t", "eos"));
    }

    /** base64 ({@code URL_SAFE|NO_WRAP|NO_PADDING}) — the wire encoding for raw token bytes. */
    public static String encodeToken(final byte[] raw) {
        // Omitting padding shortens 16 raw bytes to 22 characters instead of 24. NO_WRAP keeps the
        // token on one line inside JSON.
        return Base64.encodeToString(raw, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Decodes a URL-safe base64 token string back to raw bytes, or null if the input is null or malformed. */
    public static byte[] decodeToken(final String s) {
        if (s == null) return null;
        try {
            return Base64.decode(s, Base64.URL_SAFE);
        } catch (final IllegalArgumentException e) {
            return null;
        }
    }

    /** What kind of frame arrived. */
    public enum Type { OK, SUB_OK, PUB_OK, BUSY, EOS, ERROR, UNKNOWN }

    /**
     * A parsed inbound control frame. Only the fields meaningful for that frame's {@link #type} are populated —
     * the rest stay null/0/false.
     *
     * <ul>
     *   <li>OK: [ping] = the relay's advertised ping interval (default 30)</li>
     *   <li>EOS: [token] and [advisory] as sent by the relay</li>
     *   <li>ERROR: [error] = the relay's error code</li>
     *   <li>UNKNOWN: an unrecognized or malformed frame</li>
     * </ul>
     */
    public static final class Msg {
        public final Type type;
        public final int ping;
        public final String token;
        public final boolean advisory;
        public final String error;

        public Msg(final Type type, final int ping, final String token, final boolean advisory, final String error) {
            this.type = type;
            this.ping = ping;
            this.token = token;
            this.advisory = advisory;
            this.error = error;
        }
    }

    /**
     * Parses one inbound text frame. Never throws: null, malformed JSON, a missing {@code t} field, or an
     * unknown frame kind all come back as {@link Type#UNKNOWN}.
     */
    public static Msg parse(final String raw) {
        if (raw == null) return new Msg(Type.UNKNOWN, 0, null, false, null);
        final JSONObject o;
        try {
            // Input that is not a JSON object, such as an array or bare string, also throws here
            // and maps to UNKNOWN.
            o = new JSONObject(raw);
        } catch (final JSONException e) {
            return new Msg(Type.UNKNOWN, 0, null, false, null);
        }

        // A missing t yields an empty string and falls to the default branch.
        switch (o.optString("t", "")) {
            case "ok":
                // The ping value falls back to 30 when absent or not numeric.
                return new Msg(Type.OK, o.optInt("ping", 30), null, false, null);
            case "sub_ok":
                return new Msg(Type.SUB_OK, 0, null, false, null);
            case "pub_ok":
                return new Msg(Type.PUB_OK, 0, null, false, null);
            case "busy":
                return new Msg(Type.BUSY, 0, null, false, null);
            case "eos":
                // The token stays null when the relay omits tok.
                return new Msg(Type.EOS, 0, o.optString("tok", null), o.optBoolean("advisory", false), null);
            case "error":
                // A missing error code becomes the string "error", so ERROR frames never carry a
                // null code.
                return new Msg(Type.ERROR, 0, null, false, o.optString("error", "error"));
            default:
                return new Msg(Type.UNKNOWN, 0, null, false, null);
        }
    }
}
