package global.omemo.app.miniapps.notes;

/**
 * A single note.
 *
 * <p>A note may optionally belong to a {@link Folder} via {@link #folderId};
 * a note with no real folder carries -1.</p>
 */
public class Note {

    /** {@link #contentType} value for a plain (unformatted) note. */
    public static final int CONTENT_TYPE_PLAIN = 0;

    /**
     * {@link #contentType} value for a rich-text note whose {@link #body} is an
     * HTML fragment.
     */
    public static final int CONTENT_TYPE_RICH = 1;

    /**
     * {@link #contentType} value for a checklist note whose {@link #body} is a
     * line-delimited list of {@code [ ]}/{@code [x]} items (see {@link Checklist}).
     */
    public static final int CONTENT_TYPE_CHECKLIST = 2;

    /**
     * {@link #contentType} value for a spreadsheet note whose {@link #body} is
     * parsed by {@link Spreadsheet}.
     */
    public static final int CONTENT_TYPE_SPREADSHEET = 3;

    /** Database row id, or -1 for a note that is not yet persisted. */
    public long id = -1L;

    /** Title. */
    public String title;

    /** Note body. */
    public String body;

    /**
     * Owning folder id, or -1 when the note is in no folder.
     * See {@link Folder#id}.
     */
    public long folderId = -1L;

    /**
     * How {@link #body} should be interpreted: {@link #CONTENT_TYPE_PLAIN},
     * {@link #CONTENT_TYPE_RICH} (an HTML fragment with inline formatting),
     * {@link #CONTENT_TYPE_CHECKLIST} (line-delimited checklist text) or
     * {@link #CONTENT_TYPE_SPREADSHEET}.
     */
    public int contentType = CONTENT_TYPE_PLAIN;

    /** Update timestamp in epoch milliseconds. */
    public long updated;

    /** Created timestamp in epoch milliseconds. */
    public long created;

    /** Whether the note is pinned to the top of the list. */
    public boolean pinned;

    /** Whether both the title and the body are empty. */
    public boolean isEmpty() {
        final boolean titleEmpty = title == null || title.trim().isEmpty();
        // Checklist bodies carry item prefixes, so a raw trim is not enough here. The body "[ ] "
        // trims to "[ ]", yet its only item has blank text.
        if (contentType == CONTENT_TYPE_CHECKLIST) {
            // A checklist is empty only when it has no non-blank item.
            return titleEmpty && Checklist.isEmpty(body);
        }
        if (contentType == CONTENT_TYPE_SPREADSHEET) {
            // A spreadsheet is empty only when it has no non-blank cell.
            return titleEmpty && Spreadsheet.parse(body).isEmpty();
        }
        // Plain and rich bodies are judged on raw text. Markup is not stripped here, so any HTML
        // tag counts as body content.
        final boolean bodyEmpty = body == null || body.trim().isEmpty();
        return titleEmpty && bodyEmpty;
    }
}
