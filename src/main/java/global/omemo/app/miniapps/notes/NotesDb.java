package global.omemo.app.miniapps.notes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Local store of the notes mini-app: folders and notes, nothing leaves the device. */
public final class NotesDb extends SQLiteOpenHelper {

    private static final String NAME = "omemo_notes.db";
    private static final int VERSION = 1;
    private static volatile NotesDb instance;

    private NotesDb(Context context) {
        super(context, NAME, null, VERSION);
    }

    public static NotesDb get(Context context) {
        if (instance == null) {
            synchronized (NotesDb.class) {
                if (instance == null) instance = new NotesDb(context.getApplicationContext());
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE folders (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL,"
                + " created INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE notes (id INTEGER PRIMARY KEY AUTOINCREMENT, folder_id INTEGER NOT NULL"
                + " DEFAULT -1, title TEXT, body TEXT, content_type INTEGER NOT NULL DEFAULT 0,"
                + " pinned INTEGER NOT NULL DEFAULT 0, created INTEGER NOT NULL, updated INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    public List<Folder> listFolders() {
        List<Folder> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(
                "SELECT id, name, created FROM folders ORDER BY name COLLATE NOCASE", null)) {
            while (c.moveToNext()) out.add(new Folder(c.getLong(0), c.getString(1), c.getLong(2)));
        }
        return out;
    }

    /** Notes in a folder (-1 = all) whose title or body contains the query; pinned first, newest first. */
    public List<Note> listNotes(long folderId, String query) {
        StringBuilder where = new StringBuilder("1=1");
        List<String> args = new ArrayList<>();
        if (folderId >= 0) {
            where.append(" AND folder_id = ?");
            args.add(String.valueOf(folderId));
        }
        if (query != null && !query.trim().isEmpty()) {
            where.append(" AND (title LIKE ? ESCAPE '\\' OR body LIKE ? ESCAPE '\\')");
            String like = "%" + query.trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            args.add(like);
            args.add(like);
        }
        List<Note> out = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, folder_id, title, body, content_type, pinned,"
                + " created, updated FROM notes WHERE " + where + " ORDER BY pinned DESC, updated DESC",
                args.toArray(new String[0]))) {
            while (c.moveToNext()) out.add(read(c));
        }
        return out;
    }

    public Note getNote(long id) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT id, folder_id, title, body, content_type, pinned,"
                + " created, updated FROM notes WHERE id = ?", new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? read(c) : null;
        }
    }

    private static Note read(Cursor c) {
        Note n = new Note();
        n.id = c.getLong(0);
        n.folderId = c.getLong(1);
        n.title = c.getString(2);
        n.body = c.getString(3);
        n.contentType = c.getInt(4);
        n.pinned = c.getInt(5) != 0;
        n.created = c.getLong(6);
        n.updated = c.getLong(7);
        return n;
    }

    public long createFolder(String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("created", System.currentTimeMillis());
        return getWritableDatabase().insert("folders", null, v);
    }

    public void renameFolder(long id, String name) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        getWritableDatabase().update("folders", v, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes a folder; its notes stay, without a folder. */
    public void deleteFolder(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues v = new ContentValues();
            v.put("folder_id", -1L);
            db.update("notes", v, "folder_id = ?", new String[]{String.valueOf(id)});
            db.delete("folders", "id = ?", new String[]{String.valueOf(id)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Saves the note (new when its id is negative), stamps its times and sets its id. */
    public long insertOrUpdate(Note n) {
        long now = System.currentTimeMillis();
        n.updated = now;
        if (n.created == 0) n.created = now;
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = values(n);
        if (n.id >= 0 && db.update("notes", v, "id = ?", new String[]{String.valueOf(n.id)}) > 0) {
            return n.id;
        }
        n.id = db.insert("notes", null, v);
        return n.id;
    }

    private static ContentValues values(Note n) {
        ContentValues v = new ContentValues();
        v.put("folder_id", n.folderId);
        v.put("title", n.title);
        v.put("body", n.body);
        v.put("content_type", n.contentType);
        v.put("pinned", n.pinned ? 1 : 0);
        v.put("created", n.created);
        v.put("updated", n.updated);
        return v;
    }

    public void setPinned(long noteId, boolean pinned) {
        ContentValues v = new ContentValues();
        v.put("pinned", pinned ? 1 : 0);
        getWritableDatabase().update("notes", v, "id = ?", new String[]{String.valueOf(noteId)});
    }

    public void deleteNote(long id) {
        getWritableDatabase().delete("notes", "id = ?", new String[]{String.valueOf(id)});
    }

    public void moveNoteToFolder(long noteId, long folderId) {
        ContentValues v = new ContentValues();
        v.put("folder_id", folderId);
        getWritableDatabase().update("notes", v, "id = ?", new String[]{String.valueOf(noteId)});
    }

    /**
     * Imports a backup in one transaction: folders get new ids and the notes follow their folder;
     * times and pins are kept. With replaceAll the existing notes and folders go first.
     *
     * @return {folders imported, notes imported}
     */
    public int[] importAllFrom(List<Folder> folders, List<Note> notes, boolean replaceAll) {
        SQLiteDatabase db = getWritableDatabase();
        Map<Long, Long> folderIds = new HashMap<>();
        db.beginTransaction();
        try {
            if (replaceAll) {
                db.delete("notes", null, null);
                db.delete("folders", null, null);
            }
            for (Folder f : folders) {
                ContentValues v = new ContentValues();
                v.put("name", f.name);
                v.put("created", f.created);
                folderIds.put(f.id, db.insertOrThrow("folders", null, v));
            }
            for (Note n : notes) {
                Long folder = folderIds.get(n.folderId);
                ContentValues v = values(n);
                v.put("folder_id", folder == null ? -1L : folder);
                db.insertOrThrow("notes", null, v);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return new int[]{folders.size(), notes.size()};
    }
}
