/*
 * Shows the saved notes in a one-column grid, filtered by a folder chip strip and a search box,
 * and offers menus to start new notes, manage folders and open backup and restore. Each database
 * read or write goes through the single-thread executor io, and each result is posted back to the
 * main thread through ui, where fields and views are changed. The filter fields selectedFolderId
 * and currentQuery are copied when a query is submitted, so each query runs with the values
 * current at that moment. Folder changes reload the chip strip, and that rebuild can reset a
 * folder selection that no longer exists and query again. onDestroy shuts io down, and submitIo
 * then quietly drops new work.
 */
package global.omemo.app.miniapps.notes;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import co.silento.chat.R;

import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/** List of notes with search and folder filter. Backed by {@link NotesDb}. */
public class NotesActivity extends XmppActivity {

    /** Folder id meaning "no folder selected" / "all folders". */
    private static final long FOLDER_ALL = -1L;

    /**
     * Registered as a field initializer, so registration happens before the activity starts, as
     * the activity result API requires; the chosen Uri goes straight to
     * NotesBackupDialogs.importFromRestoreUri with this activity.
     */
    private final ActivityResultLauncher backupFilePicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(),
            uri -> NotesBackupDialogs.importFromRestoreUri(this, uri));

    /**
     * A single worker runs tasks one at a time in submission order, so when several reloads are
     * queued, the last one submitted finishes last.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler; runnables posted from io run in the order posted, and this is where
     * adapter, views and the folders field are updated.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /** Current folder chip selection ({@link #FOLDER_ALL} = every folder). */
    private long selectedFolderId = FOLDER_ALL;
    /** Current free-text query ("" = no text filter). */
    private String currentQuery = "";
    /**
     * Last folder list read from NotesDb, null until the first load finishes; only assigned inside
     * ui.post blocks.
     */
    private List<Folder> folders;

    private NotesAdapter adapter;
    private RecyclerView list;
    private TextView empty;
    private EditText searchInput;
    private ChipGroup folderChips;

    /**
     * The list does not refresh from these XmppActivity callbacks; its data comes from NotesDb
     * reloads in onStart and after edits.
     */
    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    /** Refreshes folders and notes after a backup import. */
    public void reloadAfterImport() {
        // An import can complete while the screen is closing; reloading then would queue work for
        // views that are going away.
        if (isFinishing() || isDestroyed()) return;
        reloadFolders();
        reloadNotes();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_notes);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        // The overflow menu is optional in the layout.
        View overflow = findViewById(R.id.notes_overflow_menu);
        // Only wire the menu when the layout provides the view; showOverflowMenu anchors its popup
        // to it.
        if (overflow != null) {
            overflow.setOnClickListener(v -> showOverflowMenu(v));
        }

        list = findViewById(R.id.notes_list);
        empty = findViewById(R.id.empty_state);
        searchInput = findViewById(R.id.notes_search_input);
        folderChips = findViewById(R.id.notes_folder_chips);

        // Tapping a note opens it in the editor through openNote.
        adapter = new NotesAdapter(this::openNote);
        // Span count 1 gives a single vertical column.
        StaggeredGridLayoutManager lm =
                new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        list.setLayoutManager(lm);
        list.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Each edit queues a new query on io; because io is single-threaded and ui posts in
            // order, the list ends up showing the result for the latest text.
            @Override public void afterTextChanged(Editable s) {
                currentQuery = s == null ? "" : s.toString();
                reloadNotes();
            }
        });

        findViewById(R.id.fab_new_note).setOnClickListener(v -> showNewMenu(v));
    }

    private void openNote(Note note) {
        Intent i = new Intent(this, NoteEditorActivity.class);
        // A null note sends no note_id, so the editor gets only the optional folder_id from
        // seedFolder.
        if (note != null) i.putExtra("note_id", note.id);
        seedFolder(i);
        startActivity(i);
    }

    private void showNewMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenuInflater().inflate(R.menu.notes_new_menu, pm.getMenu());
        pm.setOnMenuItemClickListener(NotesActivity.this::onNewMenuItemClicked);
        pm.show();
    }

    private void showOverflowMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenuInflater().inflate(R.menu.notes_overflow, pm.getMenu());
        pm.setOnMenuItemClickListener(NotesActivity.this::onOverflowMenuItemClicked);
        pm.show();
    }

    private boolean onOverflowMenuItemClicked(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.notes_manage_folders) {
            showManageFoldersDialog();
            return true;
        }
        if (id == R.id.notes_backup_restore) {
            NotesBackupDialogs.show(this);
            return true;
        }
        // Returning false leaves unknown menu items unhandled.
        return false;
    }

    private boolean onNewMenuItemClicked(MenuItem item) {
        int id = item.getItemId();
        // Each item passes its own content-type code to createNote, which forwards it as the
        // content_type extra.
        if (id == R.id.notes_new_note) {
            createNote(0);
            return true;
        }
        if (id == R.id.notes_new_checklist) {
            createNote(2);
            return true;
        }
        if (id == R.id.notes_new_spreadsheet) {
            createNote(3);
            return true;
        }
        return false;
    }

    /** Open the editor with the right starting block for the chosen note kind. */
    private void createNote(int contentType) {
        Intent i = new Intent(this, NoteEditorActivity.class);
        // New notes carry content_type and no note_id; openNote does the reverse for existing
        // notes.
        i.putExtra("content_type", contentType);
        seedFolder(i);
        startActivity(i);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every return to the screen, so changes made in the editor appear without a
        // manual refresh.
        reloadFolders();
        reloadNotes();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the running task, discards queued ones and rejects later submissions, which
        // submitIo catches.
        io.shutdownNow();
    }

    /* ---------------- Folder chips ---------------- */

    private void reloadFolders() {
        submitIo(() -> {
            // Read on the io thread; the list is then handed to the main thread before it is
            // stored in folders.
            List<Folder> loaded = NotesDb.get(getApplicationContext()).listFolders();
            ui.post(() -> {
                folders = loaded;
                rebuildFolderChips();
            });
        });
    }

    private void rebuildFolderChips() {
        if (folderChips == null) return;
        // The strip is rebuilt from scratch each time; each chip's checked state comes from
        // selectedFolderId, so the selection survives a rebuild.
        folderChips.removeAllViews();
        folderChips.addView(buildChip(getString(R.string.notes_folder_all_chip), FOLDER_ALL));
        if (folders != null) {
            for (Folder f : folders) {
                folderChips.addView(buildChip(f.name, f.id));
            }
        }
        // If the previously-selected folder vanished, fall back to "all" and re-query.
        if (selectedFolderId != FOLDER_ALL && !folderExists(selectedFolderId)) {
            // For example, if folder 7 was selected and is gone from the new list, the selection
            // becomes -1 and notes are queried again without a folder filter.
            selectedFolderId = FOLDER_ALL;
            reloadNotes();
        }
    }

    private boolean folderExists(long folderId) {
        // With no list loaded yet, no folder counts as existing.
        if (folders == null) return false;
        for (Folder f : folders) {
            if (f.id == folderId) return true;
        }
        return false;
    }

    /**
     * Build a single filter {@link Chip} for the folder strip. Tapping selects
     * this chip (unchecking the others — a single-select filter strip) and
     * re-queries the list.
     */
    private Chip buildChip(String label, long folderId) {
        Chip chip = new Chip(this);
        chip.setText(label);
        chip.setCheckable(true);
        // Chips are created already checked or unchecked to match the current filter, including
        // the "all" chip with FOLDER_ALL.
        chip.setChecked(folderId == selectedFolderId);
        chip.setClickable(true);
        chip.setOnClickListener(v -> {
            selectedFolderId = folderId;
            // Single-select feel: uncheck the siblings, check this one.
            for (int i = 0; i < folderChips.getChildCount(); i++) {
                android.view.View child = folderChips.getChildAt(i);
                if (child instanceof Chip) ((Chip) child).setChecked(child == chip);
            }
            reloadNotes();
        });
        return chip;
    }

    /* ---------------- Notes query ---------------- */

    private void reloadNotes() {
        // Copy the filters now so a later change to either field does not alter this queued query.
        final long folder = selectedFolderId;
        final String q = currentQuery;
        submitIo(() -> queryNotes(folder, q));
    }

    private void queryNotes(long folderId, String query) {
        // Runs on io; FOLDER_ALL and an empty query are the "no filter" values passed to
        // listNotes.
        List<Note> notes = NotesDb.get(getApplicationContext()).listNotes(folderId, query);
        ui.post(() -> showNotes(notes, query, folderId));
    }

    /**
     * Runs on the main thread; the adapter's contents are replaced, and either the list or the
     * empty-state text is shown.
     */
    private void showNotes(List<Note> notes, String query, long folderId) {
        adapter.replace(notes);
        if (notes.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            // Friendlier message when a filter is active vs. a totally empty store.
            boolean filtered = !query.trim().isEmpty() || folderId != FOLDER_ALL;
            empty.setText(filtered ? R.string.notes_empty_filtered : R.string.notes_empty);
        } else {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
    }

    /* ---------------- New note ---------------- */

    /** Seed the new-note editor into whatever folder is currently filtered. */
    private void seedFolder(Intent i) {
        // FOLDER_ALL → no extra. A concrete id → seed it.
        if (selectedFolderId != FOLDER_ALL) {
            // The editor receives the filtered folder, so a note created from a filtered view
            // starts in that folder.
            i.putExtra("folder_id", selectedFolderId);
        }
    }

    /* ---------------- Create folder ---------------- */

    private void showCreateFolderDialog() {
        View v = getLayoutInflater().inflate(R.layout.dialog_notes_folder_name, null, false);
        TextInputLayout layout = v.findViewById(R.id.folder_name_layout);
        TextInputEditText input = v.findViewById(R.id.folder_name_input);

        // A null positive listener is replaced in the show listener below, so the button's click
        // no longer dismisses the dialog on its own and a blank name can keep it open with an
        // error.
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notes_new_folder)
                .setView(v)
                .setNegativeButton(R.string.notes_cancel, null)
                .setPositiveButton(R.string.notes_create, null);
        AlertDialog dialog = b.create();
        dialog.setOnShowListener(di -> dialog.getButton(android.app.Dialog.BUTTON_POSITIVE)
                .setOnClickListener(btn -> onCreateFolderClicked(input, layout, dialog, btn)));
        dialog.show();
    }

    public void onCreateFolderClicked(TextInputEditText input, TextInputLayout layout,
                               AlertDialog dialog, View btn) {
        Editable e = input.getText();
        // Surrounding whitespace is dropped; a name of only spaces becomes empty and is rejected.
        String name = e == null ? "" : e.toString().trim();
        if (name.isEmpty()) {
            layout.setError(getString(R.string.notes_folder_name_required));
            return;
        }
        // The dialog closes before the write is queued; the new chip appears once createFolder
        // posts a reload.
        dialog.dismiss();
        io.execute(() -> createFolder(name));
    }

    private void createFolder(String name) {
        NotesDb.get(getApplicationContext()).createFolder(name);
        // Posting to ui and then calling reloadFolders queues the folder read on io after this
        // write has completed.
        ui.post(this::reloadFolders);
    }

    /* ---------------- Manage folders ---------------- */

    /** Dialog listing every folder with a "New Folder" button. */
    private void showManageFoldersDialog() {
        // Refresh from disk so the list reflects reality, then build the dialog
        // on the UI thread with a fresh snapshot.
        io.execute(() -> {
            // Loaded fresh on io instead of reusing the folders field, so the dialog reflects the
            // current database.
            List<Folder> fresh = NotesDb.get(getApplicationContext()).listFolders();
            ui.post(() -> {
                folders = fresh;
                // The click handler uses this same list, so the tapped index "which" refers to the
                // folder shown at that row.
                List<Folder> snapshot = fresh;

                CharSequence[] items;
                // With no folders a single placeholder row is shown; onFolderClicked ignores taps
                // on it because the snapshot is empty.
                if (snapshot.isEmpty()) {
                    items = new CharSequence[]{getString(R.string.notes_folders_none)};
                } else {
                    items = new CharSequence[snapshot.size()];
                    for (int i = 0; i < snapshot.size(); i++) {
                        items[i] = snapshot.get(i).name;
                    }
                }

                MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                        .setTitle(R.string.notes_manage_folders)
                        .setItems(items, (d, which) -> onFolderClicked(snapshot, d, which))
                        .setPositiveButton(R.string.notes_new_folder, (d, which) -> onNewFolderClicked(d, which))
                        .setNegativeButton(R.string.notes_close, null);
                b.show();
            });
        });
    }

    private void onFolderClicked(List<Folder> snapshot, DialogInterface d, int which) {
        // An empty snapshot means the only row is the placeholder, which maps to no folder.
        if (!snapshot.isEmpty()) {
            showFolderActionsDialog(snapshot.get(which));
        }
    }

    private void onNewFolderClicked(DialogInterface d, int which) {
        showCreateFolderDialog();
    }

    /** Prompt to rename or delete a single folder. */
    private void showFolderActionsDialog(Folder folder) {
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                .setTitle(folder.name)
                .setItems(new CharSequence[]{
                        getString(R.string.notes_folder_rename),
                        getString(R.string.notes_folder_delete)
                }, (d, which) -> {
                    // Index 0 is the rename item and index 1 the delete item, matching the array
                    // order above.
                    if (which == 0) {
                        showRenameFolderDialog(folder);
                    } else {
                        confirmDeleteFolder(folder);
                    }
                })
                .setNegativeButton(R.string.notes_cancel, null);
        b.show();
    }

    /** Re-use of the create-folder dialog layout, pre-filled for rename. */
    private void showRenameFolderDialog(Folder folder) {
        View v = getLayoutInflater().inflate(R.layout.dialog_notes_folder_name, null, false);
        TextInputLayout layout = v.findViewById(R.id.folder_name_layout);
        TextInputEditText input = v.findViewById(R.id.folder_name_input);
        // The field starts with the current name so the user can edit it instead of retyping it.
        input.setText(folder.name);

        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notes_folder_rename)
                .setView(v)
                .setNegativeButton(R.string.notes_cancel, null)
                .setPositiveButton(R.string.notes_save, null);
        AlertDialog dialog = b.create();
        // As in the create dialog, a custom click handler keeps the dialog open when the name is
        // blank.
        dialog.setOnShowListener(di -> dialog.getButton(android.app.Dialog.BUTTON_POSITIVE)
                .setOnClickListener(btn ->
                        onRenameFolderConfirmed(input, layout, dialog, folder, btn)));
        dialog.show();
    }

    private void onRenameFolderConfirmed(TextInputEditText input, TextInputLayout layout,
                                 AlertDialog dialog, Folder folder, View btn) {
        Editable e = input.getText();
        String name = e == null ? "" : e.toString().trim();
        // Same rule as creating: the trimmed name must not be empty.
        if (name.isEmpty()) {
            layout.setError(getString(R.string.notes_folder_name_required));
            return;
        }
        dialog.dismiss();
        io.execute(() -> renameFolder(folder, name));
    }

    private void renameFolder(Folder folder, String name) {
        // Runs on io; both reloads follow so chip labels and any folder-dependent note data show
        // the new name.
        NotesDb.get(getApplicationContext()).renameFolder(folder.id, name);
        ui.post(() -> {
            reloadFolders();
            reloadNotes();
        });
    }

    private void confirmDeleteFolder(Folder folder) {
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notes_folder_delete)
                .setMessage(getString(R.string.notes_folder_delete_confirm_fmt, folder.name))
                .setNegativeButton(R.string.notes_cancel, null)
                .setPositiveButton(R.string.notes_folder_delete, (d, i) ->
                        io.execute(() -> deleteFolder(folder)));
        b.show();
    }

    private void deleteFolder(Folder folder) {
        // Runs on io; the posted reloads then run on the main thread.
        NotesDb.get(getApplicationContext()).deleteFolder(folder.id);
        ui.post(() -> {
            // If the deleted folder was the active filter, rebuildFolderChips()
            // (run by reloadFolders) snaps back to "all" and re-queries.
            reloadFolders();
            // Notes are queried here, and again by rebuildFolderChips when the deleted folder was
            // the selected filter.
            reloadNotes();
        });
    }

    /* ---------------- Backup / restore ---------------- */

    /** Lets the user pick a backup file of any type. */
    public void launchBackupFilePicker() {
        backupFilePicker.launch("*/*");
    }

    /**
     * All background reads go through here so that work submitted after onDestroy is dropped
     * instead of throwing.
     */
    private void submitIo(Runnable r) {
        try {
            io.execute(r);
        } catch (RejectedExecutionException ignored) {
            // Executor already shut down in onDestroy().
        }
    }

}
