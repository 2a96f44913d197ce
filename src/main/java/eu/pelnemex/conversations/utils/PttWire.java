/*
 * Builds and parses the text bodies of push-to-talk control messages, each a header line
 * "[OMEMO_PTT/1] <kind> <payload>" whose payload is URL-safe Base64 of a JSON object with "v" set
 * to 1. The parse methods check the prefix, split the first line into three parts, decode the JSON
 * and return an immutable value object, or null for any malformed input. The encode methods build
 * config bodies, adding a human-readable fallback after the first newline. The is* predicates
 * combine these parsers so callers can classify a body without handling exceptions.
 */
package eu.pelnemex.conversations.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class PttWire {
    private PttWire() {
    }

    /**
     * Parsed announce payload; the five byte arrays are copied on construction, and parseAnnounce
     * checks them against fixed lengths of 16, 16, 32, 32 and 32 bytes.
     */
    public static final class Announce {
        public final byte[] token;
        public final byte[] burstId;
        public final byte[] key;
        public final byte[] spub;
        public final byte[] phash;
        public final boolean prio;
        public final String relay;
        public final String codec;
        public final int sampleRate;
        public final int frameMs;
        public final long ts;
        public final long exp;

        public Announce(byte[] token, byte[] burstId,
                        byte[] key,
                        byte[] spub,
                        byte[] phash,
                        boolean prio,
                        String relay,
                        String codec,
                        int sampleRate,
                        int frameMs,
                        long ts,
                        long exp) {
            // Cloning keeps the stored arrays separate from the caller's, so later changes to the
            // inputs do not alter this announce.
            this.token = token == null ? null : token.clone();
            this.burstId = burstId == null ? null : burstId.clone();
            this.key = key == null ? null : key.clone();
            this.spub = spub == null ? null : spub.clone();
            this.phash = phash == null ? null : phash.clone();
            this.prio = prio;
            this.relay = relay;
            this.codec = codec;
            this.sampleRate = sampleRate;
            this.frameMs = frameMs;
            this.ts = ts;
            this.exp = exp;
        }
    }

    public static final class ArchiveRef {
    }

    /**
     * The has* flags record whether "enabled" or "pd" appeared in the JSON, because the paired
     * values default to false when absent and cannot tell absence apart.
     */
    public static final class GroupConfig {
        public final boolean hasEnabled;
        public final boolean enabled;
        public final boolean hasPresence;
        public final boolean presenceDisabled;
        public final long timestamp;
        public final String fallback;

        public GroupConfig(boolean hasEnabled,
                           boolean enabled,
                           boolean hasPresence,
                           boolean presenceDisabled,
                           long timestamp,
                           String fallback) {
            this.hasEnabled = hasEnabled;
            this.enabled = enabled;
            this.hasPresence = hasPresence;
            this.presenceDisabled = presenceDisabled;
            this.timestamp = timestamp;
            this.fallback = fallback;
        }
    }

    /**
     * Parsed page; fields missing from the payload arrive as ts 0, urgent false and from "".
     */
    public static final class Page {
        public final long ts;
        public final boolean urgent;
        public final String from;

        public Page(boolean urgent, String from, long ts) {
            this.ts = ts;
            this.urgent = urgent;
            this.from = from;
        }
    }

    /**
     * Carries no fields; a non-null result from parsePresence only signals that the body parsed.
     */
    public static final class Presence {
    }

    /**
     * Encodes without line breaks (NO_WRAP) so the payload stays on the header line that the
     * parsers split.
     */
    public static String b64Utf8(String value) {
        return Base64.encodeToString(value.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Returns null when the decoded length differs from the expected one, e.g. 15 bytes where 16
     * are required; bad Base64 throws IllegalArgumentException, which each parser catches.
     */
    public static byte[] decodeFixed(int length, String value) {
        byte[] bytes = Base64.decode(value, Base64.URL_SAFE);
        return bytes.length == length ? bytes : null;
    }

    /**
     * Decodes Base64, then parses the UTF-8 text as JSON; malformed input throws either
     * IllegalArgumentException or JSONException.
     */
    public static JSONObject decodeJson(String value) throws JSONException {
        return new JSONObject(new String(Base64.decode(value, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    /**
     * Produces a body with "v", "enabled" and "ts" that parseGroupConfig reads back with
     * hasEnabled true; returns null only if building the JSON fails.
     */
    public static String encodeGroupConfig(long timestamp, boolean enabled) {
        JSONObject value = new JSONObject();
        try {
            value.put("v", 1);
            value.put("enabled", enabled);
            value.put("ts", timestamp);
            String message = enabled ? "Secure Radio was turned on by a group admin" : "Secure Radio was turned off by a group admin";
            return "[OMEMO_PTT/1] config " + b64Utf8(value.toString()) + "\n" + message;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Same layout as the group config body, but sets "pd" instead of "enabled", so parsing it
     * gives hasPresence true and hasEnabled false.
     */
    public static String encodePresenceConfig(long timestamp, boolean disabled) {
        JSONObject value = new JSONObject();
        try {
            value.put("v", 1);
            value.put("pd", disabled);
            value.put("ts", timestamp);
            String message = disabled ? "Secure Radio listening presence was turned off by a group admin" : "Secure Radio listening presence was turned on by a group admin";
            return "[OMEMO_PTT/1] config " + b64Utf8(value.toString()) + "\n" + message;
        } catch (JSONException ignored) {
            return null;
        }
    }

    /**
     * Without a newline the whole body is the header, which is how single-line control bodies are
     * handled.
     */
    public static String firstLine(String body) {
        int separator = body.indexOf('\n');
        return separator < 0 ? body : body.substring(0, separator);
    }

    public static boolean isAnnounce(String body) {
        return body != null && body.startsWith("[OMEMO_PTT/1] announce ");
    }

    /**
     * True for announce, presence, page or a valid config body; an announce with bad fields counts
     * as not gated, because only a successful parse counts.
     */
    public static boolean isCapabilityGatedControl(String body) {
        return isTransientControl(body) || parsePage(body) != null || parseGroupConfig(body) != null;
    }

    public static boolean isPage(String body) {
        return body != null && body.startsWith("[OMEMO_PTT/1] page ");
    }

    public static boolean isPresence(String body) {
        return body != null && body.startsWith("[OMEMO_PTT/1] presence ");
    }

    public static boolean isTransientControl(String body) {
        return parseAnnounce(body) != null || parsePresence(body) != null;
    }

    /**
     * The prefix check alone is not enough: every required JSON field must be present and each
     * byte field must decode to its exact length, otherwise null.
     */
    public static Announce parseAnnounce(String body) {
        if (!isAnnounce(body)) {
            return null;
        }
        // The limit of 3 keeps any further spaces in the payload together, e.g. "[OMEMO_PTT/1]
        // announce abc" gives the prefix, "announce" and "abc".
        String[] header = firstLine(body).split(" ", 3);
        if (header.length < 3) {
            return null;
        }
        try {
            JSONObject value = decodeJson(header[2]);
            if (value.getInt("v") != 1) {
                return null;
            }
            byte[] token = decodeFixed(16, value.getString("tok"));
            byte[] burstId = decodeFixed(16, value.getString("burst"));
            byte[] key = decodeFixed(32, value.getString("key"));
            byte[] spub = decodeFixed(32, value.getString("spub"));
            byte[] phash = decodeFixed(32, value.getString("phash"));
            if (token == null || burstId == null || key == null || spub == null || phash == null) {
                return null;
            }
            // "prio" is the only optional announce field; a missing relay, codec, sr, fr, ts or
            // exp throws JSONException and yields null.
            boolean prio = value.optBoolean("prio", false);
            String relay = value.getString("relay");
            String codec = value.getString("codec");
            int sampleRate = value.getInt("sr");
            int frameMs = value.getInt("fr");
            long ts = value.getLong("ts");
            long exp = value.getLong("exp");
            return new Announce(token, burstId, key, spub, phash, prio, relay, codec, sampleRate, frameMs, ts, exp);
        } catch (IllegalArgumentException | JSONException ignored) {
            return null;
        }
    }

    /**
     * Requires a positive "ts" and at least one of "enabled" or "pd"; the text after the first
     * newline becomes the fallback.
     */
    public static GroupConfig parseGroupConfig(String body) {
        if (body == null || !body.startsWith("[OMEMO_PTT/1] config ")) {
            return null;
        }
        String[] header = firstLine(body).split(" ", 3);
        if (header.length < 3) {
            return null;
        }
        try {
            JSONObject value = decodeJson(header[2]);
            if (value.getInt("v") != 1) {
                return null;
            }
            long ts = value.getLong("ts");
            if (ts <= 0) {
                return null;
            }
            int separator = body.indexOf('\n');
            // The fallback is everything after the first newline, or an empty string for a
            // single-line body.
            String fallback = separator < 0 ? "" : body.substring(separator + 1);
            boolean hasEnabled = value.has("enabled");
            boolean hasPresence = value.has("pd");
            if (!hasEnabled && !hasPresence) {
                return null;
            }
            return new GroupConfig(
                    hasEnabled,
                    value.optBoolean("enabled", false),
                    hasPresence,
                    value.optBoolean("pd", false),
                    ts,
                    fallback
            );
        } catch (IllegalArgumentException | JSONException ignored) {
            return null;
        }
    }

    /**
     * Only "v" is required; the other fields fall back to defaults instead of rejecting the page.
     */
    public static Page parsePage(String body) {
        if (!isPage(body)) {
            return null;
        }
        String[] header = firstLine(body).split(" ", 3);
        if (header.length < 3) {
            return null;
        }
        try {
            JSONObject value = decodeJson(header[2]);
            if (value.getInt("v") != 1) {
                return null;
            }
            long ts = value.optLong("ts", 0);
            boolean urgent = value.optBoolean("u", false);
            String from = value.optString("f", "");
            return new Page(urgent, from, ts);
        } catch (IllegalArgumentException | JSONException ignored) {
            return null;
        }
    }

    /**
     * A valid header with "v" equal to 1 is all that is checked; no payload fields are kept.
     */
    public static Presence parsePresence(String body) {
        if (!isPresence(body)) {
            return null;
        }
        String[] header = firstLine(body).split(" ", 3);
        if (header.length < 3) {
            return null;
        }
        try {
            JSONObject value = decodeJson(header[2]);
            if (value.getInt("v") != 1) {
                return null;
            }
            long ts = value.optLong("ts", 0);
            return new Presence();
        } catch (IllegalArgumentException | JSONException ignored) {
            return null;
        }
    }
}
