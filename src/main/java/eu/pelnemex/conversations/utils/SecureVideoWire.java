/*
 * Encodes secure video signalling messages as "[OMEMO_VIDEO/1] <kind> <payload>" followed by a
 * fallback line, where the payload is URL-safe Base64 of a JSON object. encode runs isValid first
 * and returns null for a signal that breaks the field limits for its kind. bounded is the shared
 * length check, and it rejects both null and empty strings.
 */
package eu.pelnemex.conversations.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class SecureVideoWire {
    private SecureVideoWire() {
    }

    /**
     * wireName is the word written after the prefix in the header, e.g. OFFER becomes "offer".
     */
    public enum Kind {
        HELLO("hello"),
        STATE("state"),
        OFFER("offer"),
        ANSWER("answer"),
        ICE("ice"),
        LEAVE("leave");

        public final String wireName;

        Kind(String wireName) {
            this.wireName = wireName;
        }
    }

    public static final class Signal {
        public final Kind kind;
        public final String room;
        public final String from;
        public final String to;
        public final boolean broadcasting;
        public final String sdp;
        public final String candidate;
        public final String sdpMid;
        public final int sdpMLineIndex;
        public final long timestamp;
        public final long expiresAt;

        public Signal(Kind kind, String room, String from, String to,
                      boolean broadcasting,
                      String sdp,
                      String candidate,
                      String sdpMid,
                      int sdpMLineIndex,
                      long timestamp,
                      long expiresAt) {
            this.kind = kind;
            this.room = room;
            this.from = from;
            this.to = to;
            this.broadcasting = broadcasting;
            this.sdp = sdp;
            this.candidate = candidate;
            this.sdpMid = sdpMid;
            this.sdpMLineIndex = sdpMLineIndex;
            this.timestamp = timestamp;
            this.expiresAt = expiresAt;
        }
    }

    public static boolean isControl(String body) {
        return body != null && body.startsWith("[OMEMO_VIDEO/1] ");
    }

    /**
     * Optional fields are written only when set, so a decoder sees which ones the kind uses; ts
     * and exp are always written.
     */
    public static String encode(Signal signal) {
        if (!isValid(signal)) {
            return null;
        }
        JSONObject value = new JSONObject();
        try {
            value.put("v", 1);
            value.put("room", signal.room);
            value.put("from", signal.from);
            if (signal.to != null) {
                value.put("to", signal.to);
            }
            // The broadcasting flag is only meaningful for HELLO and STATE and is left out for the
            // other kinds.
            if (signal.kind == Kind.HELLO || signal.kind == Kind.STATE) {
                value.put("broadcasting", signal.broadcasting);
            }
            if (signal.sdp != null) {
                value.put("sdp", signal.sdp);
            }
            if (signal.candidate != null) {
                value.put("candidate", signal.candidate);
            }
            if (signal.sdpMid != null) {
                value.put("mid", signal.sdpMid);
            }
            // A negative index means no m-line and omits "mline"; isValid also rejects it for ICE.
            if (signal.sdpMLineIndex >= 0) {
                value.put("mline", signal.sdpMLineIndex);
            }
            value.put("ts", signal.timestamp);
            value.put("exp", signal.expiresAt);
        } catch (JSONException ignored) {
            return null;
        }
        String payload = Base64.encodeToString(
                value.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP);
        return "[OMEMO_VIDEO/1] " + signal.kind.wireName + " " + payload
                + "\n\uD83D\uDD12 Secure Video Stream (update Silento to join)";
    }

    /**
     * Shared checks: a non-empty room of at most 1024 chars, from and any to of at most 80, ts >
     * 0, and exp after ts by at most 120000 ms, e.g. ts 1000 allows exp up to 121000.
     */
    public static boolean isValid(Signal signal) {
        Kind kind = signal.kind;
        String sdp = signal.sdp;
        String candidate = signal.candidate;
        String to = signal.to;
        if (kind == null || !bounded(1024, signal.room) || !bounded(80, signal.from)
                || (to != null && !bounded(80, to))
                || signal.timestamp <= 0
                || signal.expiresAt <= signal.timestamp
                || signal.expiresAt - signal.timestamp > 120_000L) {
            return false;
        }
        // Per-kind rules: HELLO, STATE and LEAVE carry no sdp or candidate; OFFER and ANSWER need
        // a target and an sdp of at most 96 KiB; ICE needs a target, a candidate of at most 8 KiB
        // and an m-line index from 0 to 31.
        switch (kind) {
            case HELLO:
            case STATE:
                return sdp == null && candidate == null;
            case OFFER:
            case ANSWER:
                return to != null && bounded(96 * 1024, sdp) && candidate == null;
            case ICE:
                return to != null && bounded(8 * 1024, candidate)
                        && signal.sdpMLineIndex >= 0 && signal.sdpMLineIndex < 32;
            case LEAVE:
                return sdp == null && candidate == null;
            default:
                return false;
        }
    }

    /**
     * Empty strings fail as well as nulls, so a required field can never be present but blank.
     */
    public static boolean bounded(int maximum, String value) {
        return value != null && !value.isEmpty() && value.length() <= maximum;
    }
}
