/*
 * Hosts the editing screen for one note in one of three modes: a text body with bold, italic and
 * bullet formatting, a list of checkbox rows, or a multi-sheet spreadsheet grid. onCreate either
 * starts a blank note of the requested type or reads the stored note on the background executor
 * and then switches to the matching mode on the main thread. syncNoteFromUi copies whichever views
 * are visible into the shared note object, and autosave on pause, pinning and folder moves all
 * rely on it. Database work goes through a one-thread executor, so tasks run in the order they are
 * queued. The loaded flag keeps any save from running before the note's contents are on screen.
 */
package global.omemo.app.miniapps.notes;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.ShareWithActivity;
import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.ptt.PttTalkIndexedClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen editor for a single note. Intent extras: note_id, folder_id, content_type. */
public class NoteEditorActivity extends XmppActivity {
    /**
     * Intent extra keys. A missing note id is read as -1 and means a new note is created; a
     * missing content type falls back to 0, plain text.
     */
    public static final String EXTRA_NOTE_ID = "note_id";
    public static final String EXTRA_FOLDER_ID = "folder_id";
    public static final String EXTRA_CONTENT_TYPE = "content_type";

    /**
     * One worker thread handles every database call, so saves, pin changes, moves and deletes run
     * one at a time in submission order. Results come back to the main thread through ui.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText titleInput;
    private EditText bodyInput;
    private View formatToolbar;
    private View checklistScroll;
    private LinearLayout checklistItems;
    private View spreadsheetContainer;
    private SpreadsheetEditorView spreadsheetEditor;
    private TextView spreadsheetSize;
    private LinearLayout sheetTabs;
    private TextView sheetTextSize;
    private MaterialButton sheetBold;
    private MaterialButton sheetItalic;
    private MaterialButton sheetFont;
    private View pinIndicator;
    /**
     * Mirrors the children of checklistItems in the same order. addRowAfter relies on a row's
     * index here matching its view's index in the layout, so rows must be added and removed in
     * both places together.
     */
    private final List<ChecklistRow> checklistRows = new ArrayList<>();

    /**
     * The note being edited. It is replaced wholesale when a stored note finishes loading and when
     * a delete is confirmed.
     */
    private Note note = new Note();
    /**
     * Stays false until the views hold the note's contents, so autoSave cannot write an empty form
     * over a stored note whose load has not finished. It is also cleared to block any save while
     * leaving after a delete.
     */
    private boolean loaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_note_editor);

        // Leaving with back still saves, because finish() leads to onPause and its autoSave.
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        View overflowButton = findViewById(R.id.note_overflow_menu);
        if (overflowButton != null) {
            overflowButton.setOnClickListener(v -> showOverflowMenu(v));
        }

        titleInput = findViewById(R.id.note_title_input);
        bodyInput = findViewById(R.id.note_body_input);
        formatToolbar = findViewById(R.id.note_format_toolbar);
        checklistScroll = findViewById(R.id.note_checklist_scroll);
        checklistItems = findViewById(R.id.note_checklist_items);
        spreadsheetContainer = findViewById(R.id.note_spreadsheet_container);
        spreadsheetEditor = findViewById(R.id.note_spreadsheet_grid);
        spreadsheetSize = findViewById(R.id.note_spreadsheet_size);
        sheetTabs = findViewById(R.id.note_sheet_tabs);
        sheetTextSize = findViewById(R.id.note_sheet_size);
        sheetBold = findViewById(R.id.note_sheet_bold);
        sheetItalic = findViewById(R.id.note_sheet_italic);
        sheetFont = findViewById(R.id.note_sheet_font);
        pinIndicator = findViewById(R.id.note_pin_indicator);
        // Listeners for all three modes are wired up front; the views of unused modes are only
        // hidden later.
        wireFormattingToolbar();
        findViewById(R.id.note_checklist_add).setOnClickListener(v -> addChecklistRow("", false, true));
        wireSpreadsheetControls();

        long noteId = getIntent().getLongExtra(EXTRA_NOTE_ID, -1);
        long folderId = getIntent().getLongExtra(EXTRA_FOLDER_ID, -1);
        // Content types: 0 plain text, 1 html text, 2 checklist, 3 spreadsheet.
        int contentType = getIntent().getIntExtra(EXTRA_CONTENT_TYPE, 0);

        // A non-negative id loads asynchronously and sets loaded in its callback. A new note is
        // ready at once, so loaded is set here.
        if (noteId >= 0) {
            loadExisting(noteId);
        } else {
            note = new Note();
            note.folderId = folderId;
            note.contentType = contentType;
            loaded = true;
            // A new checklist starts with one empty, focused row so the user can type straight
            // away.
            if (contentType == 2) {
                enterChecklistMode(null);
                addChecklistRow("", false, true);
            } else if (contentType == 3) {
                enterSpreadsheetMode(Workbook.createDefault());
            } else {
                enterTextMode();
            }
            renderPinIndicator();
        }
    }

    private void loadExisting(long noteId) {
        // The read runs on the worker thread and every view change is posted back to the main
        // thread. If the id no longer exists, the screen closes instead of showing an empty
        // editor.
        io.execute(() -> {
            NotesDb db = NotesDb.get(getApplicationContext());
            Note existing = db.getNote(noteId);
            ui.post(() -> {
                if (existing == null) {
                    finish();
                    return;
                }
                // Fields are filled before loaded flips, so a pause during loading saves nothing.
                note = existing;
                titleInput.setText(existing.title);
                if (note.contentType == 2) {
                    enterChecklistMode(Checklist.parse(note.body));
                } else if (note.contentType == 3) {
                    enterSpreadsheetMode(Workbook.parse(note.body));
                } else {
                    enterTextMode();
                    // Type 1 bodies are stored as HTML and turned back into spans here; type 0 is
                    // shown as is.
                    if (note.contentType == 1) {
                        bodyInput.setText(fromHtml(note.body));
                    } else {
                        bodyInput.setText(note.body);
                    }
                    // Puts the cursor after the last character; a null text gives position 0.
                    bodyInput.setSelection(bodyInput.getText() == null ? 0 : bodyInput.getText().length());
                }
                loaded = true;
                renderPinIndicator();
            });
        });
    }

    private void enterTextMode() {
        // Each mode shows its own views and hides the other two modes' views; the title stays
        // visible in all of them.
        bodyInput.setVisibility(View.VISIBLE);
        formatToolbar.setVisibility(View.VISIBLE);
        checklistScroll.setVisibility(View.GONE);
        spreadsheetContainer.setVisibility(View.GONE);
    }

    private void enterChecklistMode(List<Checklist.Item> items) {
        bodyInput.setVisibility(View.GONE);
        formatToolbar.setVisibility(View.GONE);
        checklistScroll.setVisibility(View.VISIBLE);
        spreadsheetContainer.setVisibility(View.GONE);
        // Existing rows are dropped first, so entering checklist mode again, as toggleContentType
        // does, does not duplicate rows. Rows rebuilt from items take no focus, and a null list
        // gives an empty checklist.
        checklistRows.clear();
        checklistItems.removeAllViews();
        if (items != null) {
            for (Checklist.Item item : items) {
                addChecklistRow(item.text, item.checked, false);
            }
        }
    }

    private void enterSpreadsheetMode(Workbook workbook) {
        bodyInput.setVisibility(View.GONE);
        formatToolbar.setVisibility(View.GONE);
        checklistScroll.setVisibility(View.GONE);
        spreadsheetContainer.setVisibility(View.VISIBLE);
        // The selection listener keeps the format bar, sheet tabs and size label in step with the
        // grid; the three calls after it give them their first values.
        spreadsheetEditor.setWorkbook(workbook);
        spreadsheetEditor.setOnSelectionChangedListener(this::onSheetSelectionChanged);
        renderSheetTabs();
        syncFormatBar();
        updateSpreadsheetSize();
    }

    // ---- Checklist UI -----------------------------------------------------------------------

    private void addChecklistRow(String text, boolean checked, boolean focus) {
        // Appends at the end of both the row list and the layout, keeping them aligned.
        ChecklistRow row = inflateRow(text, checked);
        checklistRows.add(row);
        checklistItems.addView(row.view);
        if (focus) {
            row.text.requestFocus();
        }
    }

    private void addRowAfter(ChecklistRow after) {
        ChecklistRow row = inflateRow("", false);
        // Inserts just below the given row; a row no longer in the list (index -1) puts the new
        // row at the end. Example: with rows A, B, C and after = B, index 1 becomes 2 and the new
        // row lands between B and C.
        int index = checklistRows.indexOf(after);
        if (index < 0) {
            index = checklistRows.size();
        } else {
            index++;
        }
        checklistRows.add(index, row);
        checklistItems.addView(row.view, index);
        row.text.requestFocus();
    }

    private void removeChecklistRow(ChecklistRow row) {
        // Removes from both the list and the layout so they stay aligned. An empty checklist is
        // allowed and saves as no items.
        checklistRows.remove(row);
        checklistItems.removeView(row.view);
    }

    private ChecklistRow inflateRow(String text, boolean checked) {
        // Inflating against the container with attachToRoot false gives the row proper layout
        // params without adding it; callers decide where it goes.
        View view = LayoutInflater.from(this).inflate(
                R.layout.item_note_checklist_row, checklistItems, false);
        CheckBox check = view.findViewById(R.id.checklist_row_check);
        EditText rowText = view.findViewById(R.id.checklist_row_text);
        View remove = view.findViewById(R.id.checklist_row_remove);

        check.setChecked(checked);
        // A null text shows as an empty row.
        rowText.setText(text == null ? "" : text);

        ChecklistRow row = new ChecklistRow(view, check, rowText);
        // These lambdas capture this row object rather than an index, so they keep working after
        // rows above are inserted or removed.
        remove.setOnClickListener(v -> removeChecklistRow(row));
        rowText.setOnEditorActionListener((textView, actionId, event) -> {
            // Next, Done and Go all start a new row right after this one. Returning true consumes
            // the action so the editor's default handling of it does not also run.
            if (actionId == EditorInfo.IME_ACTION_NEXT
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_GO) {
                addRowAfter(row);
                return true;
            }
            return false;
        });
        return row;
    }

    /** Holds the group of views making up one checklist row. */
    public final class ChecklistRow {
        /**
         * Root view of the row: the unit added to and removed from checklistItems.
         */
        final View view;
        final CheckBox check;
        final EditText text;
        public ChecklistRow(View view, CheckBox check, EditText text) {
            this.view = view;
            this.check = check;
            this.text = text;
        }
    }

    // ---- Save -------------------------------------------------------------------------------

    /** Flushes the edit fields into {@link #note} and persists it. Never shows a dialog. */
    private void autoSave() {
        if (!loaded) {
            return;
        }
        syncNoteFromUi();
        // A note never stored (negative id) with no content is skipped. A stored note is saved
        // even when emptied, so clearing it persists.
        if (note.id < 0 && note.isEmpty()) {
            return; // brand-new and untouched: don't create an empty note
        }
        // The current object is captured so that a later replacement of the note field, as on
        // delete, does not change what this task writes.
        Note snapshot = note;
        io.execute(() -> NotesDb.get(getApplicationContext()).insertOrUpdate(snapshot));
    }

    private void syncNoteFromUi() {
        // The title is read in every mode; where the body comes from depends on contentType.
        note.title = titleInput.getText() == null ? "" : titleInput.getText().toString();
        if (note.contentType == 2) {
            note.body = serializeChecklist();
        } else if (note.contentType == 3) {
            note.body = spreadsheetEditor.serialize();
        } else {
            Editable body = bodyInput.getText();
            // Text mode picks its type from the spans present. Any bold, italic or bullet span
            // stores HTML as type 1; otherwise the body is stored as plain type 0, so removing all
            // formatting turns the note back to plain.
            if (body != null && hasStyling(body)) {
                note.contentType = 1;
                note.body = toHtml(body);
            } else {
                note.contentType = 0;
                note.body = body == null ? "" : body.toString();
            }
        }
    }

    private String serializeChecklist() {
        // Rows are read in on-screen order with empty texts kept; the stored text format is left
        // to Checklist.serialize.
        List<Checklist.Item> items = new ArrayList<>(checklistRows.size());
        for (ChecklistRow row : checklistRows) {
            String text = row.text.getText() == null ? "" : row.text.getText().toString();
            items.add(new Checklist.Item(row.check.isChecked(), text));
        }
        return Checklist.serialize(items);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Every pause saves: leaving the screen, backgrounding the app, or opening the share
        // picker.
        autoSave();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets already queued saves or deletes finish but stops new tasks from being
        // accepted.
        io.shutdown();
    }

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    // ---- Text formatting toolbar (applies StyleSpans to the body EditText's selection) ------

    private void wireFormattingToolbar() {
        // All three buttons act on bodyInput's current selection.
        findViewById(R.id.note_format_bold).setOnClickListener(v -> toggleStyle(Typeface.BOLD));
        findViewById(R.id.note_format_italic).setOnClickListener(v -> toggleStyle(Typeface.ITALIC));
        findViewById(R.id.note_format_bullet).setOnClickListener(v -> toggleBullet());
    }

    /**
     * Toggles a {@link StyleSpan} across the current selection: removes the style entirely if
     * the whole selection is already covered by it, otherwise applies it to the whole selection.
     */
    private void toggleStyle(int style) {
        Editable body = bodyInput.getText();
        if (body == null) {
            return;
        }
        int start = bodyInput.getSelectionStart();
        int end = bodyInput.getSelectionEnd();
        // Bold and italic need a real selection: only a range whose start lies before its end is
        // styled, and a bare cursor just shows a hint.
        if (start < 0 || end < 0 || start >= end) {
            Toast.makeText(this, R.string.notes_format_select_first, Toast.LENGTH_SHORT).show();
            return;
        }

        // Spans of every style that overlap the selection are fetched; coversRange and the loop
        // below use only those matching style.
        StyleSpan[] spans = body.getSpans(start, end, StyleSpan.class);
        boolean covered = coversRange(body, spans, style, start, end);
        // When the coverage has any gap, one new span is laid across the whole selection and
        // overlapping old spans are left in place.
        if (!covered) {
            body.setSpan(new StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            return;
        }

        // Removal example: a bold span 0..10 with selection 3..7 becomes two spans, 0..3 and
        // 7..10, so only the selected text loses the style.
        for (StyleSpan span : spans) {
            if (span.getStyle() != style) {
                continue;
            }
            int spanStart = body.getSpanStart(span);
            int spanEnd = body.getSpanEnd(span);
            body.removeSpan(span);
            // Re-apply the parts of the old span that fall outside the selection.
            if (spanStart < start) {
                body.setSpan(new StyleSpan(style), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            if (spanEnd > end) {
                body.setSpan(new StyleSpan(style), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static boolean coversRange(Spannable s, StyleSpan[] spans, int style, int start, int end) {
        // Walks pos forward from start, jumping to the end of any matching span that contains pos,
        // and fails at the first position no span covers. Example: selection 2..10 with bold spans
        // 0..5 and 5..12 moves pos to 5, then 12, and returns true. With spans 0..5 and 6..12,
        // nothing covers 5, so it returns false.
        int pos = start;
        outer:
        while (pos < end) {
            for (StyleSpan span : spans) {
                if (span.getStyle() != style) {
                    continue;
                }
                int spanStart = s.getSpanStart(span);
                int spanEnd = s.getSpanEnd(span);
                if (spanStart <= pos && spanEnd > pos) {
                    pos = spanEnd;
                    continue outer;
                }
            }
            return false;
        }
        // The loop only exits normally once pos has reached end, so this is true whenever it is
        // reached.
        return pos >= end;
    }

    /**
     * Toggles a bullet on every line intersecting the selection — one click bullets the block;
     * clicking again (when every line already has one) removes them all.
     */
    private void toggleBullet() {
        Editable body = bodyInput.getText();
        if (body == null) {
            return;
        }
        int selStart = bodyInput.getSelectionStart();
        int selEnd = bodyInput.getSelectionEnd();
        // A missing selection counts as a cursor at the start and a reversed one is swapped.
        // Unlike toggleStyle, a bare cursor still bullets its line.
        if (selStart < 0) {
            selStart = 0;
        }
        if (selEnd < 0) {
            selEnd = selStart;
        }
        if (selEnd < selStart) {
            int swap = selStart;
            selStart = selEnd;
            selEnd = swap;
        }

        // The range widens to whole lines. Example: in the text ab, newline, cd, newline, ef, a
        // selection 1..4 becomes 0..5.
        int start = lineStart(body, selStart);
        int end = lineEnd(body, selEnd);
        // An empty range, such as a cursor on an empty line or an empty body, changes nothing.
        if (end <= start) {
            return;
        }

        List<int[]> lines = new ArrayList<>();
        int cursor = start;
        // Each entry holds a line's start and its end at the newline (exclusive). For the range
        // 0..5 above this yields [0,2] and [3,5], after which the cursor passes 5.
        while (cursor < end) {
            int lineEnd = lineEnd(body, cursor);
            lines.add(new int[]{cursor, lineEnd});
            cursor = lineEnd + 1; // skip past the newline
        }

        // Removal happens only when every line already has a bullet; a single unbulleted line
        // makes the click bullet all of them.
        boolean allBulleted = true;
        for (int[] line : lines) {
            if (!lineHasBullet(body, line[0], line[1])) {
                allBulleted = false;
                break;
            }
        }

        for (int[] line : lines) {
            // Old bullets are always removed first, so a line never ends up with two.
            for (BulletSpan span : body.getSpans(line[0], line[1], BulletSpan.class)) {
                body.removeSpan(span);
            }
            // Empty lines get no bullet. INCLUSIVE_EXCLUSIVE makes text typed at the line's start
            // fall inside the span.
            if (!allBulleted && line[1] > line[0]) {
                body.setSpan(newBullet(), line[0], line[1], Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        }
    }

    private static boolean lineHasBullet(Spannable s, int lineStart, int lineEnd) {
        // Math.max keeps the query range from ending before it starts.
        return s.getSpans(lineStart, Math.max(lineStart, lineEnd), BulletSpan.class).length > 0;
    }

    private static int lineStart(CharSequence s, int pos) {
        // Scans back to just after the previous newline, or to 0; a pos past the text is clamped
        // to its length.
        int p = Math.min(pos, s.length());
        while (p > 0 && s.charAt(p - 1) != '\n') {
            p--;
        }
        return p;
    }

    private static int lineEnd(CharSequence s, int pos) {
        // Scans forward to the next newline (exclusive) or to the text's length.
        int p = Math.min(pos, s.length());
        while (p < s.length() && s.charAt(p) != '\n') {
            p++;
        }
        return p;
    }

    // ---- Spreadsheet UI --------------------------------------------------------------------

    private void wireSpreadsheetControls() {
        findViewById(R.id.note_spreadsheet_add_row).setOnClickListener(v -> {
            // A false result from addRow or addColumn only shows a limit message; the size label
            // is refreshed either way.
            if (!spreadsheetEditor.addRow()) {
                Toast.makeText(this, R.string.notes_spreadsheet_limit, Toast.LENGTH_SHORT).show();
            }
            updateSpreadsheetSize();
        });
        findViewById(R.id.note_spreadsheet_add_column).setOnClickListener(v -> {
            if (!spreadsheetEditor.addColumn()) {
                Toast.makeText(this, R.string.notes_spreadsheet_limit, Toast.LENGTH_SHORT).show();
            }
            updateSpreadsheetSize();
        });
        // Removal always targets the last row or column; the checks live in the methods below.
        findViewById(R.id.note_spreadsheet_remove_row).setOnClickListener(v -> removeLastSpreadsheetRow());
        findViewById(R.id.note_spreadsheet_remove_column).setOnClickListener(v -> removeLastSpreadsheetColumn());
        findViewById(R.id.note_spreadsheet_copy).setOnClickListener(v -> copySpreadsheet());
        findViewById(R.id.note_spreadsheet_paste).setOnClickListener(v -> pasteSpreadsheet());
        wireFormatBar();
    }

    private void renderSheetTabs() {
        if (sheetTabs == null) return;
        sheetTabs.removeAllViews();
        // Tabs are rebuilt from scratch on each call: one per sheet in workbook order, then an add
        // button.
        Workbook workbook = spreadsheetEditor.getWorkbook();
        for (int index = 0; index < workbook.sheetCount(); index++) {
            sheetTabs.addView(sheetTab(index, workbook));
        }
        MaterialButton add = new MaterialButton(this, null,
                R.attr.materialButtonOutlinedStyle);
        add.setText(R.string.notes_sheet_add_tab);
        add.setInsetTop(0);
        add.setInsetBottom(0);
        add.setOnClickListener(v -> {
            // A false result means no sheet was added; the count 12 is passed as the message's
            // format argument.
            if (!spreadsheetEditor.addSheet()) {
                Toast.makeText(this, getString(R.string.notes_sheet_tab_limit,
                        12), Toast.LENGTH_SHORT).show();
            }
        });
        sheetTabs.addView(add);
    }

    private View sheetTab(int index, Workbook workbook) {
        // The active sheet gets the filled button style and the others the outlined one, which is
        // how the current sheet is marked.
        boolean active = index == workbook.activeIndex();
        MaterialButton tab = new MaterialButton(this, null, active
                ? R.attr.materialButtonStyle : R.attr.materialButtonOutlinedStyle);
        tab.setText(workbook.nameAt(index));
        tab.setInsetTop(0);
        tab.setInsetBottom(0);
        tab.setOnClickListener(new PttTalkIndexedClickListener(index, 2, this));
        tab.setOnLongClickListener(v -> {
            // The long-pressed sheet is shown first because rename and delete act on the active
            // sheet, not on index.
            spreadsheetEditor.showSheet(index);
            showSheetOptions(index);
            return true;
        });
        return tab;
    }

    private void onSheetTabClick(int index, View v) {
        // Only asks the grid to show that sheet; nothing else is refreshed here directly.
        spreadsheetEditor.showSheet(index);
    }

    /** The sheet tab bar's click on tab {@code index}. */
    public void onTabClick(int index, View v) {
        onSheetTabClick(index, v);
    }

    private void showSheetOptions(int index) {
        Workbook workbook = spreadsheetEditor.getWorkbook();
        new MaterialAlertDialogBuilder(this)
                .setTitle(workbook.nameAt(index))
                .setItems(new CharSequence[]{
                        getString(R.string.notes_sheet_rename),
                        getString(R.string.notes_sheet_delete)
                }, (dialog, which) -> {
                    // Item 0 is rename and item 1 is delete, matching the array order above.
                    if (which == 0) {
                        promptRenameSheet(index);
                    } else {
                        confirmDeleteSheet(index);
                    }
                })
                .show();
    }

    private void promptRenameSheet(int index) {
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setText(spreadsheetEditor.getWorkbook().nameAt(index));
        input.setSelection(input.length());
        // 20dp converted to pixels by screen density pads the sides, with half of it on top.
        // Example: at density 2.0 that is 40 px on the sides and 20 px on top.
        int padding = Math.round(20 * getResources().getDisplayMetrics().density);
        FrameLayout wrapper = new FrameLayout(this);
        wrapper.setPadding(padding, padding / 2, padding, 0);
        wrapper.addView(input);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notes_sheet_rename_title)
                .setView(wrapper)
                .setNegativeButton(R.string.notes_cancel, null)
                .setPositiveButton(R.string.notes_sheet_rename, (dialog, which) -> {
                    // Applies to the active sheet, which the long-press made the one at index. A
                    // null text renames to an empty string, and the tabs are rebuilt to show the
                    // new name.
                    spreadsheetEditor.renameActiveSheet(input.getText() == null ? "" : input.getText().toString());
                    renderSheetTabs();
                })
                .show();
    }

    private void confirmDeleteSheet(int index) {
        // A workbook must keep at least one sheet, so deleting the last one is refused before any
        // dialog appears.
        if (spreadsheetEditor.getWorkbook().sheetCount() <= 1) {
            Toast.makeText(this, R.string.notes_sheet_delete_last, Toast.LENGTH_SHORT).show();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.notes_sheet_delete_confirm)
                .setNegativeButton(R.string.notes_cancel, null)
                .setPositiveButton(R.string.notes_sheet_delete,
                        (dialog, which) -> spreadsheetEditor.removeActiveSheet())
                .show();
    }

    private void removeLastSpreadsheetRow() {
        Spreadsheet spreadsheet = spreadsheetEditor.getSpreadsheet();
        // At least one row must remain. An empty last row is removed at once, while one with
        // content asks for confirmation first.
        if (spreadsheet.getRowCount() <= 1) {
            Toast.makeText(this, R.string.notes_spreadsheet_minimum, Toast.LENGTH_SHORT).show();
            return;
        }
        if (spreadsheet.lastRowHasContent()) {
            new MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.notes_spreadsheet_remove_row_confirm)
                    .setNegativeButton(R.string.notes_cancel, null)
                    .setPositiveButton(R.string.notes_spreadsheet_remove_row, (dialog, which) -> {
                        spreadsheetEditor.removeLastRow();
                        updateSpreadsheetSize();
                    })
                    .show();
        } else {
            spreadsheetEditor.removeLastRow();
            updateSpreadsheetSize();
        }
    }

    private void removeLastSpreadsheetColumn() {
        Spreadsheet spreadsheet = spreadsheetEditor.getSpreadsheet();
        // Same rule as for rows: keep at least one column, and confirm only when the last column
        // holds content.
        if (spreadsheet.getColumnCount() <= 1) {
            Toast.makeText(this, R.string.notes_spreadsheet_minimum, Toast.LENGTH_SHORT).show();
            return;
        }
        if (spreadsheet.lastColumnHasContent()) {
            new MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.notes_spreadsheet_remove_column_confirm)
                    .setNegativeButton(R.string.notes_cancel, null)
                    .setPositiveButton(R.string.notes_spreadsheet_remove_column, (dialog, which) -> {
                        spreadsheetEditor.removeLastColumn();
                        updateSpreadsheetSize();
                    })
                    .show();
        } else {
            spreadsheetEditor.removeLastColumn();
            updateSpreadsheetSize();
        }
    }

    private void wireFormatBar() {
        // Each button passes a function from the old cell style to the new one, and the editor
        // applies it to the focused cell. A false result only shows a hint.
        sheetBold.setOnClickListener(v -> styleFocusedCell(NoteEditorActivity::toggleCellBold));
        sheetItalic.setOnClickListener(v -> styleFocusedCell(NoteEditorActivity::toggleCellItalic));
        sheetFont.setOnClickListener(v -> styleFocusedCell(NoteEditorActivity::cycleCellFont));
        findViewById(R.id.note_sheet_smaller).setOnClickListener(
                v -> styleFocusedCell(NoteEditorActivity::shrinkCellSize));
        findViewById(R.id.note_sheet_bigger).setOnClickListener(
                v -> styleFocusedCell(NoteEditorActivity::growCellSize));
    }

    private void styleFocusedCell(SpreadsheetEditorView.StyleEdit edit) {
        if (!spreadsheetEditor.styleFocusedCell(edit)) {
            Toast.makeText(this, R.string.notes_sheet_select_cell, Toast.LENGTH_SHORT).show();
        }
    }

    private void onSheetSelectionChanged() {
        // Runs on every selection change in the grid, keeping the format bar, tabs and size label
        // current.
        syncFormatBar();
        renderSheetTabs();
        updateSpreadsheetSize();
    }

    private void syncFormatBar() {
        // Bold and italic show as checked only when a cell is focused. Font and size always
        // reflect focusedStyle, and a size of 0 or less shows as the default 14.
        boolean hasCell = spreadsheetEditor.hasFocusedCell();
        Spreadsheet.CellStyle style = spreadsheetEditor.focusedStyle();
        sheetBold.setChecked(hasCell && style.bold);
        sheetItalic.setChecked(hasCell && style.italic);
        sheetFont.setText(fontLabel(style.font));
        sheetTextSize.setText(String.valueOf(style.sizeSp > 0 ? style.sizeSp : 14));
    }

    private int fontLabel(String font) {
        // Any value other than serif or mono, including null, is labelled as sans.
        if ("serif".equals(font)) return R.string.notes_sheet_font_serif;
        if ("mono".equals(font)) return R.string.notes_sheet_font_mono;
        return R.string.notes_sheet_font_sans;
    }

    private static Spreadsheet.CellStyle toggleCellBold(Spreadsheet.CellStyle style) {
        return style.withBold(!style.bold);
    }

    private static Spreadsheet.CellStyle toggleCellItalic(Spreadsheet.CellStyle style) {
        return style.withItalic(!style.italic);
    }

    private static Spreadsheet.CellStyle cycleCellFont(Spreadsheet.CellStyle style) {
        return style.withFont(nextFont(style.font));
    }

    private static Spreadsheet.CellStyle shrinkCellSize(Spreadsheet.CellStyle style) {
        return style.withSize(stepSize(style.sizeSp, -2));
    }

    private static Spreadsheet.CellStyle growCellSize(Spreadsheet.CellStyle style) {
        return style.withSize(stepSize(style.sizeSp, 2));
    }

    private static String nextFont(String font) {
        // Cycles default to serif to mono and back to default; any other value, including null,
        // restarts at default.
        if ("default".equals(font)) {
            return "serif";
        }
        if ("serif".equals(font)) {
            return "mono";
        }
        return "default";
    }

    private static int stepSize(int size, int delta) {
        // Unset sizes (0 or less) count as 14, and the result stays within 8 to 32. Example: 0
        // grows to 16, 31 grows to 32 rather than 33, and 9 shrinks to 8 rather than 7.
        int current = size > 0 ? size : 14;
        return Math.max(8, Math.min(32, current + delta));
    }

    private void copySpreadsheet() {
        // Read before copying so the toast can say whether one cell or the whole sheet went to the
        // clipboard.
        boolean cellOnly = spreadsheetEditor.hasFocusedCell();
        String tsv = spreadsheetEditor.copySelection();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard == null) {
            return;
        }
        // spreadsheet is only the clip's label; the copied text is whatever the editor returned.
        clipboard.setPrimaryClip(ClipData.newPlainText("spreadsheet", tsv));
        Toast.makeText(this,
                cellOnly ? R.string.notes_spreadsheet_copied_cell : R.string.notes_spreadsheet_copied_sheet,
                Toast.LENGTH_SHORT).show();
    }

    private void pasteSpreadsheet() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // Only the first clip item is used, coerced to text so non-text clips can still paste
        // through their text form. No clipboard, no clip and empty text all show the same empty
        // message.
        CharSequence text = clip == null || clip.getItemCount() == 0
                ? null : clip.getItemAt(0).coerceToText(this);
        if (text == null || text.length() == 0) {
            Toast.makeText(this, R.string.notes_spreadsheet_paste_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        // The returned count of written cells drives the message, and 0 is treated like an empty
        // clipboard.
        int cells = spreadsheetEditor.pasteAtSelection(text.toString());
        if (cells == 0) {
            Toast.makeText(this, R.string.notes_spreadsheet_paste_empty, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.notes_spreadsheet_pasted, cells), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateSpreadsheetSize() {
        // Guarded because the views may be absent. The label reads rows × columns, for example 5 ×
        // 3.
        if (spreadsheetEditor == null || spreadsheetSize == null) return;
        Spreadsheet spreadsheet = spreadsheetEditor.getSpreadsheet();
        spreadsheetSize.setText(spreadsheet.getRowCount()
                + " \u00d7 " + spreadsheet.getColumnCount());
    }

    // ---- Toolbar overflow menu (pin / convert / move / share / delete) ----------------------

    private void showOverflowMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenuInflater().inflate(R.menu.note_editor_overflow, popup.getMenu());

        MenuItem pinItem = popup.getMenu().findItem(R.id.note_pin);
        if (pinItem != null) {
            // A new PopupMenu is built on every tap, so titles always reflect the current pin
            // state and type.
            pinItem.setTitle(note.pinned ? R.string.notes_unpin : R.string.notes_pin);
        }
        MenuItem convertItem = popup.getMenu().findItem(R.id.note_convert_checklist);
        if (convertItem != null) {
            // Spreadsheet is a dedicated note type, not a checklist/text variant.
            if (note.contentType == 3) {
                convertItem.setVisible(false);
            } else {
                // The same item converts in either direction, so its title names the target type.
                convertItem.setTitle(note.contentType == 2
                        ? R.string.notes_convert_to_note : R.string.notes_convert_to_checklist);
            }
        }

        popup.setOnMenuItemClickListener(this::handleOverflowItem);
        popup.show();
    }

    private boolean handleOverflowItem(MenuItem item) {
        int id = item.getItemId();
        // Each handled item returns true to mark the click consumed; unknown ids return false.
        if (id == R.id.note_pin) {
            togglePin();
            return true;
        } else if (id == R.id.note_convert_checklist) {
            toggleContentType();
            return true;
        } else if (id == R.id.note_move_folder) {
            showMoveToFolderDialog();
            return true;
        } else if (id == R.id.note_share) {
            shareNote();
            return true;
        } else if (id == R.id.note_delete) {
            confirmDelete();
            return true;
        }
        return false;
    }

    /**
     * Sends the note's title and current body to the in-app share picker; spreadsheets go out
     * as CSV with the title as subject, other notes as plain text.
     */
    private void shareNote() {
        // Sharing reads the views rather than the stored note, so unsaved edits are included.
        String title = titleInput.getText() == null ? "" : titleInput.getText().toString().trim();
        String body;
        boolean csv = note.contentType == 3;
        if (csv) {
            Spreadsheet sheet = spreadsheetEditor.getSpreadsheet();
            // An empty sheet shares as an empty body, so with no title either, sharing is refused
            // below.
            body = sheet.isEmpty() ? "" : sheet.toCsv();
        } else if (note.contentType == 2) {
            // A checklist is shared in the same text form it is saved in.
            body = serializeChecklist().trim();
        } else {
            Editable editableBody = bodyInput.getText();
            if (editableBody != null && hasStyling(editableBody)) {
                // Styled text is turned into HTML and parsed back before its characters are taken,
                // so the shared text matches what the stored HTML form reads as.
                body = fromHtml(toHtml(editableBody)).toString().trim();
            } else {
                body = editableBody == null ? "" : editableBody.toString().trim();
            }
        }

        // Refused only when both the trimmed title and the trimmed body are empty.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            Toast.makeText(this, R.string.notes_empty_cannot_share, Toast.LENGTH_SHORT).show();
            return;
        }

        // For text and checklists the title leads the body, separated by a blank line. CSV keeps
        // its title in the subject so the body holds only sheet data.
        if (!csv && !TextUtils.isEmpty(title)) {
            body = TextUtils.isEmpty(body) ? title : title + "\n\n" + body;
        }

        // Deliver to the in-app share picker so the note goes to an existing conversation.
        Intent send = new Intent(this, ShareWithActivity.class);
        // The explicit ShareWithActivity target keeps this inside the app rather than opening the
        // system chooser.
        send.setAction(Intent.ACTION_SEND);
        send.setType(csv ? "text/csv" : "text/plain");
        if (csv && !TextUtils.isEmpty(title)) {
            send.putExtra(Intent.EXTRA_SUBJECT, title);
        }
        send.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(send);
    }

    private void togglePin() {
        // The views are copied into note first, so the emptiness check and the saved pin both see
        // current edits.
        syncNoteFromUi();
        if (note.isEmpty()) {
            Toast.makeText(this, R.string.notes_empty_cannot_pin, Toast.LENGTH_SHORT).show();
            return;
        }
        note.pinned = !note.pinned;
        renderPinIndicator();
        Note snapshot = note;
        boolean pinned = note.pinned;
        io.execute(() -> {
            NotesDb db = NotesDb.get(getApplicationContext());
            // The id returned by insertOrUpdate feeds setPinned, which also covers a note never
            // stored before. Both calls run in one task, so they stay in that order.
            db.setPinned(db.insertOrUpdate(snapshot), pinned);
        });
    }

    private void renderPinIndicator() {
        if (pinIndicator != null) {
            pinIndicator.setVisibility(note.pinned ? View.VISIBLE : View.GONE);
        }
    }

    private void toggleContentType() {
        // Checklists turn into plain text. Types 0 and 1 turn into a checklist, and any formatting
        // is dropped because only the characters are read.
        if (note.contentType == 2) {
            // Checklist -> text: each non-empty row's text becomes its own line (checked state
            // is dropped, since plain text has no checkbox concept).
            StringBuilder body = new StringBuilder();
            // Example: rows a (checked), an empty row, and b give the body a, newline, b.
            for (ChecklistRow row : checklistRows) {
                String text = row.text.getText() == null ? "" : row.text.getText().toString().trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (body.length() > 0) {
                    body.append('\n');
                }
                body.append(text);
            }
            // Set to plain; the next syncNoteFromUi keeps it at 0 because the new text has no
            // spans.
            note.contentType = 0;
            enterTextMode();
            bodyInput.setText(body.toString());
            bodyInput.setSelection(bodyInput.getText().length());
        } else {
            // Text -> checklist: each body line becomes an unchecked row.
            CharSequence text = bodyInput.getText();
            String bodyText = text == null ? "" : text.toString();
            // A limit of -1 keeps trailing empty strings, though blank lines are dropped below
            // anyway. Example: two spaces, milk, newline, newline, eggs yields the rows milk and
            // eggs.
            String[] lines = bodyText.split("\n", -1);
            List<Checklist.Item> items = new ArrayList<>();
            for (String line : lines) {
                String trimmed = line.trim();
                if (!trimmed.isEmpty()) {
                    items.add(new Checklist.Item(false, trimmed));
                }
            }
            note.contentType = 2;
            enterChecklistMode(items);
            // A body with no text leaves no rows, so one empty focused row is added.
            if (checklistRows.isEmpty()) {
                addChecklistRow("", false, true);
            }
        }
    }

    private void confirmDelete() {
        // Clearing loaded makes the autoSave in onPause return early, so a new note is not written
        // on the way out.
        if (note.id < 0) {
            // Never saved; nothing to delete, just leave without persisting.
            loaded = false;
            finish();
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notes_delete)
                .setMessage(R.string.notes_delete_confirm)
                .setNegativeButton(R.string.notes_cancel, null)
                .setPositiveButton(R.string.notes_delete, (dialog, which) -> {
                    // The id is copied first because note is replaced on the next line.
                    long id = note.id;
                    // Clear in-memory state before finishing so onPause's autoSave (which would
                    // otherwise re-INSERT the note being removed) is a no-op.
                    note = new Note();
                    loaded = false;
                    // Queued on the same single thread, so it runs after any save already queued.
                    io.execute(() -> NotesDb.get(getApplicationContext()).deleteNote(id));
                    finish();
                })
                .show();
    }

    private void showMoveToFolderDialog() {
        io.execute(() -> {
            // Folders are read on the worker thread and the dialog is built on the main thread.
            List<Folder> folders = NotesDb.get(getApplicationContext()).listFolders();
            ui.post(() -> showFolderChoices(folders));
        });
    }

    private void showFolderChoices(List<Folder> folders) {
        // Slot 0 is no folder with id -1, and folder i sits at slot i + 1 in both arrays. Example:
        // folders A (id 5) and B (id 9) with note.folderId 9 preselect slot 2; a folder id that
        // matches none preselects slot 0.
        CharSequence[] names = new CharSequence[folders.size() + 1];
        long[] ids = new long[folders.size() + 1];
        names[0] = getString(R.string.notes_folder_none);
        ids[0] = -1L; // no folder
        int checked = 0;
        for (int i = 0; i < folders.size(); i++) {
            names[i + 1] = folders.get(i).name;
            ids[i + 1] = folders.get(i).id;
            if (folders.get(i).id == note.folderId) {
                checked = i + 1;
            }
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.notes_move_to_folder)
                .setSingleChoiceItems(names, checked, (dialog, which) -> onFolderChosen(ids, dialog, which))
                .setNegativeButton(R.string.notes_cancel, null)
                .show();
    }

    private void onFolderChosen(long[] ids, DialogInterface dialog, int which) {
        // Picking an item applies at once and closes the dialog; there is no confirm button.
        note.folderId = ids[which];
        renderPinIndicator();
        syncNoteFromUi();
        // An empty note only changes its folder in memory; a non-empty one is saved and moved on
        // the worker thread.
        if (!note.isEmpty()) {
            Note snapshot = note;
            long targetFolder = ids[which];
            io.execute(() -> saveNoteToFolder(snapshot, targetFolder));
        }
        dialog.dismiss();
    }

    private void saveNoteToFolder(Note snapshot, long folderId) {
        NotesDb db = NotesDb.get(getApplicationContext());
        // insertOrUpdate supplies the id for a note stored for the first time, so the move works
        // for new notes too.
        long id = db.insertOrUpdate(snapshot);
        db.moveNoteToFolder(id, folderId);
    }

    // ---- HTML conversion (formatting is persisted as html, not inline-styled plain text) ----

    private static boolean hasStyling(Spanned text) {
        // Any StyleSpan or BulletSpan anywhere in the text counts as formatting.
        if (text.getSpans(0, text.length(), StyleSpan.class).length > 0) {
            return true;
        }
        return text.getSpans(0, text.length(), BulletSpan.class).length > 0;
    }

    private static String toHtml(Spanned styled) {
        // From API 24 each line becomes its own paragraph element; older releases use the
        // single-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.toHtml(styled, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
        }
        return Html.toHtml(styled);
    }

    @SuppressWarnings("deprecation") // legacy Html.fromHtml(String) is the only API below 24
    private static Spanned fromHtml(String html) {
        // A null body parses as empty text; compact mode is used from API 24.
        String safe = html == null ? "" : html;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(safe, Html.FROM_HTML_MODE_COMPACT);
        }
        return Html.fromHtml(safe);
    }

    private static BulletSpan newBullet() {
        // 24 is the bullet's gap width in pixels.
        return new BulletSpan(24);
    }
}
