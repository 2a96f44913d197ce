package global.omemo.app.miniapps.notes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The encrypted notes backup: round trip into the store, and the errors of a bad file or passphrase. */
@RunWith(RobolectricTestRunner.class)
public class NotesBackupTest {

    private static final char[] PASS = "correct horse battery".toCharArray();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() throws Exception {
        java.lang.reflect.Field f = NotesDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static String errorOf(Runnable r) {
        try {
            r.run();
        } catch (NotesBackup.BackupException e) {
            return e.getMessage();
        }
        fail("no error");
        return null;
    }

    @Test
    public void exportThenImportMergesOrReplacesKeepingFoldersAndPins() throws Exception {
        NotesDb db = NotesDb.get(ctx);
        long folder = db.createFolder("Recipes");
        Note n = new Note();
        n.title = "Bread";
        n.body = "[ ] flour";
        n.contentType = Note.CONTENT_TYPE_CHECKLIST;
        n.folderId = folder;
        n.pinned = true;
        db.insertOrUpdate(n);
        byte[] container = NotesBackup.exportEncrypted(ctx, PASS);

        NotesBackup.ImportResult merged = NotesBackup.importEncrypted(ctx, PASS, container, false);
        assertEquals(1, merged.notes);
        assertEquals(2, db.listNotes(-1, null).size());
        assertEquals(2, db.listFolders().size());

        NotesBackup.importEncrypted(ctx, PASS, container, true);
        Note back = db.listNotes(-1, null).get(0);
        assertEquals(1, db.listNotes(-1, null).size());
        assertEquals(db.listFolders().get(0).id, back.folderId);
        assertEquals("[ ] flour", back.body);
        assertEquals(Note.CONTENT_TYPE_CHECKLIST, back.contentType);
        assertEquals(true, back.pinned);
    }

    @Test
    public void wrongPassphraseOrDamagedFileIsRefusedWithItsKey() throws Exception {
        byte[] container = NotesBackup.encrypt(PASS, "{\"format\":\"something-else\"}".getBytes(StandardCharsets.UTF_8));
        assertArrayEquals("{\"format\":\"something-else\"}".getBytes(StandardCharsets.UTF_8), NotesBackup.decrypt(PASS, container));
        assertEquals("bad_passphrase_or_corrupt", errorOf(() -> NotesBackup.peek("wrong passphrase!".toCharArray(), container)));
        assertEquals("not_a_notes_backup", errorOf(() -> NotesBackup.peek(PASS, container)));
        byte[] flipped = container.clone();
        flipped[flipped.length - 1] ^= 1;
        assertEquals("bad_passphrase_or_corrupt", errorOf(() -> NotesBackup.importEncrypted(ctx, PASS, flipped, true)));
        assertEquals("malformed_container", errorOf(() -> NotesBackup.peek(PASS, Arrays.copyOf(container, 20))));
        try {
            NotesBackup.exportEncrypted(ctx, "too short".toCharArray());
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
