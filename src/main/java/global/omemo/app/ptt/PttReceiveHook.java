package global.omemo.app.ptt;

import eu.pelnemex.conversations.utils.PttWire;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receive-side classification of PTT-tagged chat lines — pure strings in, a {@link Kind} out — plus parse
 * helpers that only parse a body of the matching kind.
 */
public final class PttReceiveHook {

    /** Classification of an inbound chat line. */
    public enum Kind {
        /** not a PTT frame — normal received bubble */
        NOT_PTT,
        /** an announce frame */
        ANNOUNCE,
        /** an archive manifest (marker on the second line) */
        ARCHIVE,
        /** the group-config control frame */
        CONFIG,
        /** a presence beat */
        PRESENCE,
        /** a private page */
        PAGE
    }

    private PttReceiveHook() {
    }

    /**
     * Classifies an inbound chat body.
     *
     * <ul>
     *   <li><b>ANNOUNCE</b> — {@link PttWire#isAnnounce}.</li>
     *   <li><b>CONFIG</b> — the body starts with {@code [OMEMO_PTT/1] config }.</li>
     *   <li><b>PRESENCE</b> — {@link PttWire#isPresence}.</li>
     *   <li><b>PAGE</b> — {@link PttWire#isPage}.</li>
     *   <li><b>ARCHIVE</b> — the body's <em>second</em> line starts with the {@code [OMEMO_PTT/1] archive }
     *       marker; a body whose first line is the marker does not match.</li>
     *   <li><b>NOT_PTT</b> — everything else (ordinary text, media URLs, future frame kinds, null).</li>
     * </ul>
     */
    public static Kind classify(final String body) {
        // Checks run in order and the first match wins, so a body matching several predicates gets
        // the earliest kind.
        if (body == null) return Kind.NOT_PTT;
        if (PttWire.isAnnounce(body)) return Kind.ANNOUNCE;
        if (body.startsWith("[OMEMO_PTT/1] config ")) return Kind.CONFIG;
        if (PttWire.isPresence(body)) return Kind.PRESENCE;
        if (PttWire.isPage(body)) return Kind.PAGE;
        final int firstNewline = body.indexOf('\n');
        // Only the text after the first newline is tested, so a marker on the first line stays
        // NOT_PTT. With no newline at all, the body is NOT_PTT.
        if (firstNewline >= 0 && body.substring(firstNewline + 1).startsWith("[OMEMO_PTT/1] archive ")) return Kind.ARCHIVE;
        return Kind.NOT_PTT;
    }

    /** Whether the body is a PTT frame that must not raise a chat notification (announce, config or presence). */
    public static boolean suppressesNotification(final String body) {
        final Kind k = classify(body);
        // PAGE and ARCHIVE return false here.
        return k == Kind.ANNOUNCE || k == Kind.CONFIG || k == Kind.PRESENCE;
    }

    /** Parses an announce body, or null if the body isn't one. */
    public static PttWire.Announce parseAnnounce(final String body) {
        // The classify gate means the PttWire parser only ever sees a body of its own kind.
        return classify(body) == Kind.ANNOUNCE ? PttWire.parseAnnounce(body) : null;
    }

    /** Parses an archive manifest from the body's second line, or null if the body isn't a valid one. */
    public static PttWire.ArchiveRef parseArchive(final String body) {
        if (classify(body) != Kind.ARCHIVE) return null;
        final String archiveLine = body.substring(body.indexOf('\n') + 1);
        if (!archiveLine.startsWith("[OMEMO_PTT/1] archive ")) return null;
        // The limit of 3 keeps any spaces inside the payload intact in parts[2].
        final String[] parts = PttWire.firstLine(archiveLine).split(" ", 3);
        if (parts.length < 3) return null;
        try {
            final JSONObject json = PttWire.decodeJson(parts[2]);
            // The manifest is accepted only with v == 1 and a burst that passes decodeFixed(16,
            // ...). A missing key throws JSONException and lands in the catch below.
            if (json.getInt("v") == 1 && PttWire.decodeFixed(16, json.getString("burst")) != null) {
                json.getLong("dur"); // a missing or non-numeric duration rejects the manifest
                return new PttWire.ArchiveRef();
            }
        } catch (final IllegalArgumentException | JSONException e) {
            // malformed manifest
        }
        return null;
    }

    /** Parses a group-config frame, or null if the body isn't one. */
    public static PttWire.GroupConfig parseGroupConfig(final String body) {
        return classify(body) == Kind.CONFIG ? PttWire.parseGroupConfig(body) : null;
    }

    /** Parses a private page, or null if the body isn't one. */
    public static PttWire.Page parsePage(final String body) {
        return classify(body) == Kind.PAGE ? PttWire.parsePage(body) : null;
    }

    /** Parses a presence beat, or null if the body isn't one. */
    public static PttWire.Presence parsePresence(final String body) {
        return classify(body) == Kind.PRESENCE ? PttWire.parsePresence(body) : null;
    }
}
