package global.omemo.app.miniapps.notes;

/**
 * A user-defined folder that groups notes.
 *
 * <p>A note is filed under a folder by carrying that folder's {@link #id} as
 * {@link Note#folderId}.</p>
 */
public class Folder {

    /** Database row id, or -1 for a folder that is not yet persisted. */
    public long id;

    /** Folder display name. */
    public String name;

    /** Created timestamp in epoch milliseconds. */
    public long created;

    public Folder(final long id, final String name, final long created) {
        this.id = id;
        this.name = name;
        this.created = created;
    }

    public Folder() {
        // -1 marks an unsaved folder. The name stays null and created stays 0 until they are set.
        id = -1L;
    }
}
