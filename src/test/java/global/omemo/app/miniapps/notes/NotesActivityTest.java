package global.omemo.app.miniapps.notes;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.List;

/** The notes tile's screen: list, search and folders, the editor's three kinds, backup and restore. */
@RunWith(RobolectricTestRunner.class)
public class NotesActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void freshStore() throws Exception {
        // The store is a process-wide singleton; each test has its own application and files.
        java.lang.reflect.Field f = NotesDb.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private static Note note(String title, String body, long folderId) {
        Note n = new Note();
        n.title = title;
        n.body = body;
        n.folderId = folderId;
        return n;
    }

    private NotesActivity openTile() {
        return Robolectric.buildActivity(NotesActivity.class, new Intent(ctx, NotesActivity.class)).setup().get();
    }

    private static void pick(NotesActivity screen, int button, int item) {
        screen.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    private static int count(NotesActivity screen) {
        return ((RecyclerView) screen.findViewById(R.id.notes_list)).getAdapter().getItemCount();
    }

    @Test
    public void listSearchesAndFiltersByFolder() throws Exception {
        NotesDb db = NotesDb.get(ctx);
        long work = db.createFolder("Work");
        db.insertOrUpdate(note("Shopping", "milk, eggs", -1));
        db.insertOrUpdate(note("Standup", "ship the release", work));
        NotesActivity screen = openTile();
        await(() -> count(screen) == 2);

        ((EditText) screen.findViewById(R.id.notes_search_input)).setText("milk");
        await(() -> count(screen) == 1);
        ((EditText) screen.findViewById(R.id.notes_search_input)).setText("");
        await(() -> count(screen) == 2);

        ChipGroup chips = screen.findViewById(R.id.notes_folder_chips);
        await(() -> chips.getChildCount() == 2);
        ((Chip) chips.getChildAt(1)).performClick();
        await(() -> count(screen) == 1);
    }

    private NoteEditorActivity newFromFab(int item, ActivityController<NoteEditorActivity>[] out) {
        NotesActivity screen = openTile();
        pick(screen, R.id.fab_new_note, item);
        Intent open = shadowOf(screen).getNextStartedActivity();
        out[0] = Robolectric.buildActivity(NoteEditorActivity.class, open).setup();
        return out[0].get();
    }

    @SuppressWarnings("unchecked")
    @Test
    public void newTextNoteIsSavedWhenTheEditorIsLeft() throws Exception {
        ActivityController<NoteEditorActivity>[] c = new ActivityController[1];
        NoteEditorActivity editor = newFromFab(R.id.notes_new_note, c);
        ((EditText) editor.findViewById(R.id.note_title_input)).setText("Ideas");
        ((EditText) editor.findViewById(R.id.note_body_input)).setText("a mini-app for notes");
        c[0].pause();
        await(() -> NotesDb.get(ctx).listNotes(-1, null).size() == 1);
        Note saved = NotesDb.get(ctx).listNotes(-1, null).get(0);
        assertEquals("Ideas", saved.title);
        assertEquals("a mini-app for notes", saved.body);
        assertEquals(Note.CONTENT_TYPE_PLAIN, saved.contentType);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void checklistKeepsItsItemsAndTicks() throws Exception {
        ActivityController<NoteEditorActivity>[] c = new ActivityController[1];
        NoteEditorActivity editor = newFromFab(R.id.notes_new_checklist, c);
        LinearLayout items = editor.findViewById(R.id.note_checklist_items);
        ((EditText) items.getChildAt(0).findViewById(R.id.checklist_row_text)).setText("Milk");
        ((CheckBox) items.getChildAt(0).findViewById(R.id.checklist_row_check)).setChecked(true);
        editor.findViewById(R.id.note_checklist_add).performClick();
        ((EditText) items.getChildAt(1).findViewById(R.id.checklist_row_text)).setText("Eggs");
        c[0].pause();
        await(() -> NotesDb.get(ctx).listNotes(-1, null).size() == 1);
        assertEquals("[x] Milk\n[ ] Eggs", NotesDb.get(ctx).listNotes(-1, null).get(0).body);
    }

    @SuppressWarnings("unchecked")
    @Test
    public void spreadsheetPastedCellsAreSavedAndComputedWhenReopened() throws Exception {
        ActivityController<NoteEditorActivity>[] c = new ActivityController[1];
        NoteEditorActivity editor = newFromFab(R.id.notes_new_spreadsheet, c);
        ((ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("t", "2\t=A1*21\n3\t=SUM(A1:A2)"));
        editor.findViewById(R.id.note_spreadsheet_paste).performClick();
        c[0].pause();
        await(() -> NotesDb.get(ctx).listNotes(-1, null).size() == 1);

        long id = NotesDb.get(ctx).listNotes(-1, null).get(0).id;
        NoteEditorActivity reopened = Robolectric.buildActivity(NoteEditorActivity.class,
                new Intent(ctx, NoteEditorActivity.class).putExtra("note_id", id)).setup().get();
        SpreadsheetEditorView grid = reopened.findViewById(R.id.note_spreadsheet_grid);
        await(() -> grid.getSpreadsheet().displayValue(0, 1).equals("42"));
        assertEquals("5", grid.getSpreadsheet().displayValue(1, 1));
    }

    @SuppressWarnings("unchecked")
    @Test
    public void theSheetTabBarSwitchesBetweenSheets() throws Exception {
        ActivityController<NoteEditorActivity>[] c = new ActivityController[1];
        NoteEditorActivity editor = newFromFab(R.id.notes_new_spreadsheet, c);
        LinearLayout tabs = editor.findViewById(R.id.note_sheet_tabs);
        SpreadsheetEditorView grid = editor.findViewById(R.id.note_spreadsheet_grid);
        tabs.getChildAt(tabs.getChildCount() - 1).performClick(); // the add button makes and shows a second sheet
        assertEquals(1, grid.getWorkbook().activeIndex());
        tabs.getChildAt(0).performClick();
        assertEquals(0, grid.getWorkbook().activeIndex());
    }

    @Test
    public void backupFromTheListAndRestoreItWithItsPassphrase() throws Exception {
        NotesDb db = NotesDb.get(ctx);
        long trips = db.createFolder("Trips");
        db.insertOrUpdate(note("Lisbon", "tram 28", trips));
        NotesActivity screen = openTile();
        await(() -> count(screen) == 1);

        pick(screen, R.id.notes_overflow_menu, R.id.notes_backup_restore);
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = menu.getListView();
        options.performItemClick(options.getChildAt(0), 0, 0);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        EditText pass = findEditText(ask.getWindow().getDecorView());
        pass.setText("short");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(ask.isShowing()); // a passphrase under 12 characters is refused
        pass.setText("correct horse battery");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        await(() -> dir.listFiles() != null && dir.listFiles().length == 1);
        File backup = dir.listFiles()[0];
        assertTrue(backup.getName().endsWith(".onbk"));

        db.deleteNote(db.listNotes(-1, null).get(0).id);
        db.deleteFolder(trips);
        pick(screen, R.id.notes_overflow_menu, R.id.notes_backup_restore);
        ListView again = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        again.performItemClick(again.getChildAt(1), 1, 1);
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        shadowOf(screen).receiveResult(picker, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(backup)));
        await(() -> ShadowDialog.getLatestDialog() != ask && ShadowDialog.getLatestDialog().isShowing()
                && findEditText(ShadowDialog.getLatestDialog().getWindow().getDecorView()) != null);
        AlertDialog restore = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(restore.getWindow().getDecorView()).setText("correct horse battery");
        restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() != restore && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        await(() -> db.listNotes(-1, null).size() == 1 && db.listFolders().size() == 1);

        List<Folder> folders = db.listFolders();
        Note back = db.listNotes(-1, null).get(0);
        assertEquals("Trips", folders.get(0).name);
        assertEquals(folders.get(0).id, back.folderId);
        assertEquals("tram 28", back.body);
    }

    static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText found = findEditText(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
