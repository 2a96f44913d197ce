package eu.pelnemex.conversations.utils;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * A mini-app card carried in a chat message body: a marker line with the card's kind and its
 * JSON payload (base64url), then the plain text that clients without cards show.
 */
public final class MiniAppCard {

    public enum Kind {
        AVIATION_TRACK,
        MARINE_POSITION,
        MARKET_ALERT_CRYPTO,
        SPEI_RECEIPT,
        CUSTODY_EVENT
    }

    /** A decoded card. */
    public static final class Card {
        public final Kind kind;
        public final JSONObject data;

        public Card(Kind kind, JSONObject data) {
            this.kind = kind;
            this.data = data;
        }
    }

    static final String PREFIX = "[OMEMO_CARD/1] ";

    private MiniAppCard() {}

    /** The card a message body carries, or null when it carries none (or an unknown or broken one). */
    public static Card decode(String body) {
        if (body == null || !body.startsWith(PREFIX)) return null;
        final int end = body.indexOf('\n');
        final String[] parts = body.substring(PREFIX.length(), end < 0 ? body.length() : end).split(" ", 2);
        if (parts.length != 2) return null;
        try {
            return new Card(Kind.valueOf(parts[0]), new JSONObject(
                    new String(Base64.decode(parts[1], Base64.URL_SAFE), StandardCharsets.UTF_8)));
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    /** What a message row shows for a body: a card's plain text, else the body itself. */
    public static String plainText(String body) {
        return decode(body) == null ? body : body.substring(body.indexOf('\n') + 1);
    }

    public static String encode(Kind kind, JSONObject payload, String fallbackText) {
        final String data = Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return PREFIX + kind.name() + " " + data + "\n" + (fallbackText == null ? "" : fallbackText);
    }
}
