/*
 * Shows a scrollable, pinch-zoomable spreadsheet editor over the active sheet of a workbook, built
 * as a HorizontalScrollView around a ScrollView around one vertical LinearLayout grid. The grid
 * holds the column header row, a top spacer, the currently bound data rows and a bottom spacer.
 * updateWindow rebuilds only the rows between the spacers, and the spacer heights stand in for the
 * rows that are not bound. Each cell is an EditText registered in cellViews under a packed
 * row/column key. Typing writes raw text into the sheet, and refreshCalculatedCells redraws
 * computed values in the unfocused cells. Most public mutators call commitFocusedCell first, so
 * in-progress text reaches the sheet before render or a window change discards the cell views.
 */
package global.omemo.app.miniapps.notes;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A virtualized {@link Spreadsheet} grid. The column header row and row labels stay pinned while
 * the body scrolls; only the visible row window is bound to cell views. Cells show raw text while
 * focused and the computed value otherwise; focus changes are published through
 * {@link #setOnSelectionChangedListener}. Column headers are draggable to resize, and a
 * two-finger pinch zooms the whole sheet.
 */
public final class SpreadsheetEditorView extends FrameLayout {

    /**
     * Width in dp, before zoom, of the row-label column and of the corner cell above it.
     */
    private static final int ROW_HEADER_WIDTH_DP = 46;

    /**
     * Height in dp, before zoom, of every header and data row; rowHeightPx turns it into the fixed
     * pixel pitch used by all windowing math.
     */
    private static final int CELL_HEIGHT_DP = 48;

    /** Extra rows rendered past each edge of the viewport so fast scrolling never blanks out. */
    private static final int WINDOW_BUFFER = 4;

    /** Fallback viewport height used before the first layout pass measures the scroll view. */
    private static final int ASSUMED_VIEWPORT_DP = 520;

    /**
     * Lower clamp applied by applyZoom.
     */
    private static final float MIN_ZOOM = 0.45f;

    /**
     * Upper clamp applied by applyZoom.
     */
    private static final float MAX_ZOOM = 2.2f;

    /** Grab strip at a column header's right edge for resize dragging. */
    private static final int RESIZE_GRIP_DP = 20;

    /**
     * Default cell text size, used when a style's sizeSp is not positive; it is always multiplied
     * by zoom.
     */
    private static final float CELL_TEXT_SP = 14f;

    /**
     * Text size of column headers and row labels, multiplied by zoom.
     */
    private static final float HEADER_TEXT_SP = 12f;

    /**
     * Outer scroller; its scrollX is copied into each row label's translationX so the labels stay
     * at the left edge.
     */
    private final HorizontalScrollView horizontal;
    /**
     * Inner scroller; its scrollY drives header pinning and the bound row window.
     */
    private final ScrollView vertical;
    /**
     * Child order is header row at index 0, then topSpacer, the bound data rows, and bottomSpacer;
     * applyZoom and updateWindow depend on this order.
     */
    private final LinearLayout grid;
    private final ScaleGestureDetector zoomDetector;
    /**
     * Bound cell editors keyed by key(row, column); cleared whenever rows are rebuilt, so it only
     * holds cells of the current window.
     */
    private final Map<Long, EditText> cellViews = new HashMap<>();

    private LinearLayout headerRow;
    private Workbook workbook = Workbook.createDefault();
    private Spreadsheet sheet = workbook.active();
    /**
     * -1 means no cell is focused; otherwise the packed key of the focused cell.
     */
    private long focusedKey = -1L;
    private float zoom = 1f;
    /**
     * True while text or rows are being set programmatically; the TextWatcher and
     * refreshCalculatedCells return early while it is set.
     */
    private boolean rebinding;
    private View topSpacer;
    private View bottomSpacer;
    /**
     * Inclusive sheet-row bounds of the bound window; after render they are 0 and -1, an empty
     * window.
     */
    private int windowFirst;
    private int windowLast = -1;
    /**
     * Set between onScaleBegin and onScaleEnd so onInterceptTouchEvent keeps claiming the gesture.
     */
    private boolean pinching;
    private Runnable onSelectionChanged;

    public SpreadsheetEditorView(Context context) {
        this(context, null);
    }

    public SpreadsheetEditorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(brand(R.color.omemo_ui_surface));
        horizontal = new HorizontalScrollView(context);
        horizontal.setFillViewport(true);
        horizontal.setHorizontalScrollBarEnabled(true);
        vertical = new ScrollView(context);
        vertical.setFillViewport(true);
        vertical.setVerticalScrollBarEnabled(true);
        grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        // The grid wraps its content in both directions, so its width follows the summed column
        // widths and the horizontal scroller moves header and body together.
        vertical.addView(grid, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        horizontal.addView(vertical, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(horizontal, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        zoomDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Multiplies the current zoom by the incremental factor; a false return from
                // applyZoom (no effective change) tells the detector to keep accumulating the
                // scale.
                return applyZoom(zoom * detector.getScaleFactor());
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                pinching = true;
                // Rescaling tears cells down to rebind them at the new size; keep the edit alive.
                commitFocusedCell();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                pinching = false;
            }
        });
        // Double-tap-and-drag does not zoom; only a two-finger pinch does.
        zoomDetector.setQuickScaleEnabled(false);

        // Translating the header row by scrollY keeps it at the top of the viewport; the window
        // update then binds the rows now in view.
        vertical.setOnScrollChangeListener((v, sx, sy, osx, osy) -> {
            pinHeaderRow(sy);
            updateWindow(false);
        });
        horizontal.setOnScrollChangeListener((v, sx, sy, osx, osy) -> pinRowHeaders(sx));

        // Turned off so the translated header row and row labels are not clipped by their parents'
        // bounds.
        grid.setClipChildren(false);
        vertical.setClipChildren(false);
        horizontal.setClipChildren(false);
    }

    /** Adds a column and scrolls the grid to show it. False when the sheet refuses the column. */
    public boolean addColumn() {
        // Commit first, because render discards every cell view along with any unsaved text.
        commitFocusedCell();
        if (!sheet.addColumn()) {
            return false;
        }
        render();
        // Posted so the scroll runs after layout has measured the new column.
        horizontal.post(() -> horizontal.fullScroll(View.FOCUS_RIGHT));
        return true;
    }

    /** Adds a row and scrolls the grid to show it. False when the sheet refuses the row. */
    public boolean addRow() {
        commitFocusedCell();
        if (!sheet.addRow()) {
            return false;
        }
        render();
        vertical.post(() -> vertical.fullScroll(View.FOCUS_DOWN));
        return true;
    }

    /** Adds a sheet and activates it. False when the workbook refuses the sheet. */
    public boolean addSheet() {
        commitFocusedCell();
        if (!workbook.addSheet()) {
            return false;
        }
        sheet = workbook.active();
        focusedKey = -1L;
        render();
        notifySelectionChanged();
        return true;
    }

    /**
     * Raw source text for copying: the focused cell's raw value, or the whole active sheet as
     * tab-separated rows when no cell is focused.
     */
    public String copySelection() {
        // Captured before committing: clearing focus fires the cell's focus listener, which resets
        // focusedKey to -1.
        long focused = focusedKey;
        commitFocusedCell();
        if (focused >= 0L) {
            return sheet.getRaw(rowOf(focused), columnOf(focused));
        }
        // Uses raw text, not computed values; a 2x2 sheet holding a, b / c, d yields "a\tb\nc\td"
        // with no trailing newline.
        StringBuilder out = new StringBuilder();
        for (int r = 0; r < sheet.getRowCount(); r++) {
            if (r > 0) {
                out.append('\n');
            }
            for (int c = 0; c < sheet.getColumnCount(); c++) {
                if (c > 0) {
                    out.append('\t');
                }
                out.append(sheet.getRaw(r, c));
            }
        }
        return out.toString();
    }

    public Spreadsheet.CellStyle focusedStyle() {
        // With no focused cell the default style is reported.
        return focusedKey < 0L ? Spreadsheet.CellStyle.DEFAULT
                : sheet.styleAt(rowOf(focusedKey), columnOf(focusedKey));
    }

    public Spreadsheet getSpreadsheet() {
        return sheet;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public float getZoom() {
        return zoom;
    }

    public boolean hasFocusedCell() {
        return focusedKey >= 0L;
    }

    /** Pinch and any multi-touch gesture is ours; single-finger scrolls belong to the grid. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every intercepted event is fed to the detector so it sees the second finger go down;
        // once two pointers are down the stream is taken from the scroll views and continues in
        // onTouchEvent.
        zoomDetector.onTouchEvent(event);
        return pinching || event.getPointerCount() > 1;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        zoomDetector.onTouchEvent(event);
        // Returns true so the rest of a claimed gesture keeps arriving here.
        return true;
    }

    /**
     * Pastes tab- or comma-separated lines at the focused cell (row 0, column 0 without one).
     * Data past the last row or column of the sheet is dropped.
     *
     * @return how many cells received data
     */
    public int pasteAtSelection(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        // Captured before commit for the same reason as in copySelection: clearing focus resets
        // focusedKey.
        long focused = focusedKey;
        commitFocusedCell();
        int top = focused >= 0L ? rowOf(focused) : 0;
        int left = focused >= 0L ? columnOf(focused) : 0;
        // Converts CRLF and lone CR to LF so all three line endings split alike.
        String normalized = text.replace("\r\n", "\n").replace('\r', '\n');
        // The -1 limit keeps trailing empty strings; "a\tb\n" gives ["a\tb", ""], and the check
        // below drops that final empty line.
        String[] lines = normalized.split("\n", -1);
        // Chosen once for the whole text: any tab makes every line tab-split, so "1,2\t3" yields
        // the fields "1,2" and "3".
        char delimiter = text.indexOf('\t') >= 0 ? '\t' : ',';
        int pasted = 0;
        for (int r = 0; r < lines.length; r++) {
            int row = top + r;
            if (row >= sheet.getRowCount()) {
                break;
            }
            // One trailing newline is a copy artifact, not a blank row.
            if (r == lines.length - 1 && lines[r].isEmpty() && lines.length > 1) {
                break;
            }
            // An empty line that is not the final one yields one empty field, which clears the
            // cell at that row's left column. Example: "x\ty\n" with C2 focused writes x to row 1
            // column 2, y to column 3 if that column exists, and returns 2.
            List<String> fields = splitDelimited(lines[r], delimiter);
            for (int c = 0; c < fields.size(); c++) {
                int column = left + c;
                if (column >= sheet.getColumnCount()) {
                    break;
                }
                sheet.setRaw(row, column, fields.get(c));
                pasted++;
            }
        }
        // Rebuilds only when at least one cell was written.
        if (pasted > 0) {
            render();
        }
        return pasted;
    }

    /** Removes the active sheet. True when the workbook removed it. */
    public boolean removeActiveSheet() {
        commitFocusedCell();
        // Removes the sheet at the active index; the sheet shown next is whatever the workbook
        // then reports as active.
        if (!workbook.removeSheet(workbook.activeIndex())) {
            return false;
        }
        sheet = workbook.active();
        focusedKey = -1L;
        render();
        notifySelectionChanged();
        return true;
    }

    public boolean removeLastColumn() {
        commitFocusedCell();
        if (!sheet.removeLastColumn()) {
            return false;
        }
        render();
        return true;
    }

    public boolean removeLastRow() {
        commitFocusedCell();
        if (!sheet.removeLastRow()) {
            return false;
        }
        render();
        return true;
    }

    public void renameActiveSheet(String name) {
        // Neither commits nor re-renders, since the cells are unaffected; the listener is notified
        // so it can show the new name.
        workbook.renameSheet(workbook.activeIndex(), name);
        notifySelectionChanged();
    }

    /** Commits the focused cell and serializes the workbook. */
    public String serialize() {
        commitFocusedCell();
        return workbook.serialize();
    }

    public void setOnSelectionChangedListener(Runnable listener) {
        onSelectionChanged = listener;
    }

    public void setSpreadsheet(Spreadsheet spreadsheet) {
        setWorkbook(Workbook.of(spreadsheet));
    }

    public void setWorkbook(Workbook loaded) {
        commitFocusedCell();
        // A null workbook is replaced by a fresh default one.
        workbook = loaded == null ? Workbook.createDefault() : loaded;
        sheet = workbook.active();
        focusedKey = -1L;
        render();
        notifySelectionChanged();
    }

    public void showSheet(int index) {
        commitFocusedCell();
        workbook.setActive(index);
        sheet = workbook.active();
        focusedKey = -1L;
        render();
        notifySelectionChanged();
    }

    /** One style transform applied to the focused selection. */
    public interface StyleEdit {
        Spreadsheet.CellStyle apply(Spreadsheet.CellStyle current);
    }

    /**
     * Applies a style edit to the focused cell.
     *
     * @return false when no cell is focused or the edit is null
     */
    public boolean styleFocusedCell(StyleEdit edit) {
        long focused = focusedKey;
        // Unlike the other mutators it does not commit or clear focus, so the cell stays in
        // editing.
        if (focused < 0L || edit == null) {
            return false;
        }
        int row = rowOf(focused);
        int column = columnOf(focused);
        // Read-modify-write: the edit receives the cell's current style and its result is stored
        // back in the sheet.
        sheet.setStyle(row, column, edit.apply(sheet.styleAt(row, column)));
        // The focused cell may have left the bound window; it then picks up the style when cell()
        // rebuilds it.
        EditText cell = cellViews.get(focused);
        if (cell != null) {
            // Applies what the sheet now holds rather than the edit's return value directly.
            applyStyle(cell, sheet.styleAt(row, column));
        }
        notifySelectionChanged();
        return true;
    }

    private void applyColumnWidth(int column, int dp) {
        // The width returned by setColumnWidthDp, not the requested dp, is converted to zoomed
        // pixels and applied.
        int applied = zoomed(sheet.setColumnWidthDp(column, dp));
        if (headerRow != null) {
            // Child column + 1, because child 0 of the header row is the corner cell.
            View header = headerRow.getChildAt(column + 1);
            if (header != null) {
                header.getLayoutParams().width = applied;
                header.requestLayout();
            }
        }
        // Only bound cells of that column are resized; rows built later read columnWidthDp
        // themselves.
        for (Map.Entry<Long, EditText> entry : cellViews.entrySet()) {
            if (columnOf(entry.getKey()) != column) {
                continue;
            }
            EditText cell = entry.getValue();
            cell.getLayoutParams().width = applied;
            cell.requestLayout();
        }
        grid.requestLayout();
    }

    private void applyStyle(EditText cell, Spreadsheet.CellStyle style) {
        // Maps the style's font name to a family; any other value, null included, falls back to
        // the default.
        Typeface family = "serif".equals(style.font) ? Typeface.SERIF
                : "mono".equals(style.font) ? Typeface.MONOSPACE : Typeface.DEFAULT;
        // Combines the flags, so bold plus italic gives BOLD | ITALIC, the bold-italic style.
        int mode = (style.bold ? Typeface.BOLD : Typeface.NORMAL)
                | (style.italic ? Typeface.ITALIC : Typeface.NORMAL);
        // Passing the mode again lets TextView synthesize bold or slant when the family lacks that
        // style.
        cell.setTypeface(Typeface.create(family, mode), mode);
        // A non-positive sizeSp means the default 14sp; at zoom 1.5 that becomes 21sp.
        int base = style.sizeSp > 0 ? style.sizeSp : (int) CELL_TEXT_SP;
        cell.setTextSize(base * zoom);
    }

    private boolean applyZoom(float requested) {
        // Clamps the request, for example 2.0 × 1.2 = 2.4 becomes 2.2.
        float next = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, requested));
        // Changes under 0.001 are ignored and reported as unhandled, so tiny pinch steps
        // accumulate in the detector.
        if (Math.abs(next - zoom) < 0.001f) {
            return false;
        }
        zoom = next;
        // Resizes the bound views in place instead of re-rendering; data rows are matched to sheet
        // rows by counting up from windowFirst.
        int sheetRow = windowFirst;
        for (int viewIndex = 0; viewIndex < grid.getChildCount(); viewIndex++) {
            View rowView = grid.getChildAt(viewIndex);
            // Skips the spacers, which are plain Views; the header row and data rows are
            // LinearLayouts.
            if (!(rowView instanceof LinearLayout)) {
                continue;
            }
            LinearLayout row = (LinearLayout) rowView;
            // The header row (child 0) has no sheet row; data rows count up from windowFirst.
            int headerSheetRow = viewIndex == 0 ? -1 : sheetRow++;
            for (int column = 0; column < row.getChildCount(); column++) {
                View cell = row.getChildAt(column);
                boolean rowHeader = column == 0;
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) cell.getLayoutParams();
                // Child 0 of each row is the row label (or the corner), so child n maps to sheet
                // column n - 1.
                params.width = zoomed(rowHeader ? ROW_HEADER_WIDTH_DP : sheet.columnWidthDp(column - 1));
                params.height = zoomed(CELL_HEIGHT_DP);
                cell.setLayoutParams(params);
                // EditText is tested before TextView because it is a TextView subclass; only text
                // size is re-applied, not the typeface.
                if (cell instanceof EditText) {
                    Spreadsheet.CellStyle style = headerSheetRow < 0
                            ? Spreadsheet.CellStyle.DEFAULT
                            : sheet.styleAt(headerSheetRow, column - 1);
                    int base = style.sizeSp > 0 ? style.sizeSp : (int) CELL_TEXT_SP;
                    ((EditText) cell).setTextSize(base * zoom);
                } else if (cell instanceof TextView) {
                    ((TextView) cell).setTextSize(HEADER_TEXT_SP * zoom);
                }
            }
        }
        // The spacers are resized to the new pitch so the scroll height still matches rowCount ×
        // rowHeight plus the header.
        int rowHeight = rowHeightPx();
        if (topSpacer != null) {
            setSpacerHeight(topSpacer, windowFirst * rowHeight);
        }
        if (bottomSpacer != null) {
            setSpacerHeight(bottomSpacer,
                    Math.max(0, (sheet.getRowCount() - 1 - windowLast) * rowHeight));
        }
        grid.requestLayout();
        // Posted so the window is recomputed after layout; the same scroll offset now spans
        // different sheet rows.
        vertical.post(() -> updateWindow(false));
        return true;
    }

    private int brand(int colorRes) {
        return ContextCompat.getColor(getContext(), colorRes);
    }

    private LinearLayout buildColumnHeaderRow() {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setClipChildren(false);
        // Above the body rows the pinning translationY also covers, or a scrolled body paints
        // over the sticky header.
        row.setElevation(dp(8));
        // The blank corner gets the same elevation and horizontal pin as the row labels so it
        // stays at the top-left.
        TextView corner = header("", ROW_HEADER_WIDTH_DP);
        corner.setElevation(dp(2));
        corner.setTranslationX(horizontal.getScrollX());
        row.addView(corner);
        for (int column = 0; column < sheet.getColumnCount(); column++) {
            row.addView(columnHeader(column));
        }
        // Re-apply the live vertical scroll offset so the rebuilt header stays pinned.
        row.setTranslationY(vertical.getScrollY());
        return row;
    }

    private View buildDataRow(int row) {
        LinearLayout line = new LinearLayout(getContext());
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setClipChildren(false);
        // Labels are 1-based: sheet row 0 shows "1".
        TextView label = header(Integer.toString(row + 1), ROW_HEADER_WIDTH_DP);
        label.setElevation(dp(2));
        // Newly built rows start at the current horizontal offset so their label is pinned without
        // waiting for a scroll event.
        label.setTranslationX(horizontal.getScrollX());
        line.addView(label);
        for (int column = 0; column < sheet.getColumnCount(); column++) {
            line.addView(cell(row, column));
        }
        return line;
    }

    private EditText cell(int row, int column) {
        EditText cell = new EditText(getContext());
        cell.setSingleLine(true);
        cell.setTextSize(CELL_TEXT_SP * zoom);
        cell.setTextColor(brand(R.color.omemo_ui_text_primary));
        cell.setHintTextColor(brand(R.color.omemo_ui_text_secondary));
        cell.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        cell.setPadding(dp(10), 0, dp(10), 0);
        cell.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        cell.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        cell.setSelectAllOnFocus(true);
        cell.setBackground(cellBackground(false));
        cell.setLayoutParams(new LinearLayout.LayoutParams(zoomed(sheet.columnWidthDp(column)), zoomed(CELL_HEIGHT_DP)));

        long key = key(row, column);
        applyStyle(cell, sheet.styleAt(row, column));
        rebinding = true;
        // An unfocused cell shows the computed value; the raw text appears only once it gains
        // focus.
        cell.setText(sheet.displayValue(row, column));
        rebinding = false;

        cell.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only user typing in the focused cell reaches the sheet; programmatic setText and
                // unfocused changes are ignored.
                if (rebinding || !cell.hasFocus()) {
                    return;
                }
                // Every keystroke stores the raw text immediately, so the sheet stays current even
                // before the cell loses focus.
                sheet.setRaw(row, column, s == null ? "" : s.toString());
                // Live dependents refresh without disturbing this cell's in-progress text.
                post(SpreadsheetEditorView.this::refreshCalculatedCells);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        cell.setOnFocusChangeListener((v, hasFocus) -> {
            cell.setBackground(cellBackground(hasFocus));
            if (hasFocus) {
                // Recorded before notifying so the listener sees the new cell through focusedStyle
                // and hasFocusedCell.
                focusedKey = key;
                notifySelectionChanged();
                // A focused cell shows its raw source instead of the computed value.
                replaceText(cell, sheet.getRaw(row, column));
                cell.setSelection(cell.length());
            } else {
                // On blur the text is stored, the cell switches to its computed value, and the
                // other bound cells are refreshed.
                sheet.setRaw(row, column, cell.getText() == null ? "" : cell.getText().toString());
                replaceText(cell, sheet.displayValue(row, column));
                refreshCalculatedCells();
                // Cleared only if the recorded key is still this cell, so a key that already names
                // another cell is left alone.
                if (focusedKey == key) {
                    focusedKey = -1L;
                    notifySelectionChanged();
                }
            }
        });
        cell.setOnEditorActionListener((v, actionId, event) -> {
            // Next and Done both advance; other actions are left to default handling.
            if (actionId != EditorInfo.IME_ACTION_NEXT && actionId != EditorInfo.IME_ACTION_DONE) {
                return false;
            }
            focusNext(row, column);
            return true;
        });
        // Registered so commit, refresh and column resizing can find it by key.
        cellViews.put(key, cell);
        return cell;
    }

    private GradientDrawable cellBackground(boolean focused) {
        GradientDrawable drawable = new GradientDrawable();
        // A focused cell gets the raised surface and a 2dp accent stroke; others get the dim
        // surface and a 1dp outline.
        drawable.setColor(brand(focused ? R.color.omemo_ui_surface_raised
                : R.color.omemo_ui_surface_dim));
        drawable.setStroke(dp(focused ? 2 : 1), brand(focused ? R.color.omemo_ui_accent
                : R.color.omemo_ui_outline));
        return drawable;
    }

    /** A column header that drags horizontally at its right edge to resize. */
    private TextView columnHeader(int column) {
        TextView view = header(Spreadsheet.columnName(column), sheet.columnWidthDp(column));
        // Drag state lives in this per-header listener; the width is always computed from the
        // value at touch-down.
        view.setOnTouchListener(new View.OnTouchListener() {
            private float startRawX;
            private int startWidthDp;
            private boolean resizing;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Grab only near the right edge; the rest of the header ignores touches.
                        if (e.getX() >= v.getWidth() - dp(RESIZE_GRIP_DP)) {
                            resizing = true;
                            startRawX = e.getRawX();
                            startWidthDp = sheet.columnWidthDp(column);
                            // Asks ancestors, this view included, not to intercept, so the scroll
                            // views and the pinch handling leave the drag alone.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            return true;
                        }
                        return false;
                    case MotionEvent.ACTION_MOVE:
                        if (!resizing) {
                            return false;
                        }
                        // Pixels per zoomed dp. With density 2 and zoom 1.5 that is 3, so a 90px
                        // drag adds 30dp: a 100dp column becomes 130dp.
                        float density = getResources().getDisplayMetrics().density * zoom;
                        // Measured from the start position in raw screen coordinates, because the
                        // header itself moves as it resizes; the 0.01 floor prevents division by
                        // zero.
                        int dragDp = Math.round((e.getRawX() - startRawX) / Math.max(0.01f, density));
                        applyColumnWidth(column, startWidthDp + dragDp);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (!resizing) {
                            return false;
                        }
                        resizing = false;
                        // Hands interception back to the ancestors once the drag ends or is
                        // cancelled.
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        return true;
                    default:
                        return false;
                }
            }
        });
        return view;
    }

    private void commitFocusedCell() {
        // At most one bound cell has focus. clearFocus fires its blur listener, which stores the
        // text again, shows the computed value, refreshes the other cells and resets focusedKey.
        for (Map.Entry<Long, EditText> entry : cellViews.entrySet()) {
            EditText cell = entry.getValue();
            if (cell.hasFocus()) {
                sheet.setRaw(rowOf(entry.getKey()), columnOf(entry.getKey()),
                        cell.getText() == null ? "" : cell.getText().toString());
                cell.clearFocus();
                break;
            }
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void focusNext(int row, int column) {
        // Advances row-major: from the last column of row 3 it wraps to column 0 of row 4.
        int nextColumn = column + 1;
        int nextRow = row;
        if (nextColumn >= sheet.getColumnCount()) {
            nextColumn = 0;
            nextRow++;
        }
        if (nextRow >= sheet.getRowCount()) {
            // Past the last cell, focus is dropped from the grid instead of wrapping to the top.
            clearFocus();
            return;
        }
        EditText next = cellViews.get(key(nextRow, nextColumn));
        if (next != null) {
            next.requestFocus();
        } else {
            // The next row is outside the bound window: scroll it in, then focus after binding.
            focusRow(nextRow, nextColumn);
        }
    }

    private void focusRow(int sheetRow, int sheetColumn) {
        int rowHeight = rowHeightPx();
        // The target row's top lands two row heights below the viewport top, under the pinned
        // header and one preceding row; row 0 clamps to 0.
        vertical.scrollTo(0, Math.max(0, sheetRow * rowHeight - rowHeight));
        // After the scroll, bind the window (a no-op if the scroll listener already did) and focus
        // the cell if it is now bound.
        vertical.post(() -> {
            updateWindow(false);
            EditText cell = cellViews.get(key(sheetRow, sheetColumn));
            if (cell != null) {
                cell.requestFocus();
            }
        });
    }

    /**
     * Shared builder for the corner, column headers and row labels; widthDp is zoomed here.
     */
    private TextView header(String text, int widthDp) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(brand(R.color.omemo_ui_text_primary));
        view.setTextSize(HEADER_TEXT_SP * zoom);
        view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        view.setGravity(Gravity.CENTER);
        view.setBackground(headerBackground());
        view.setLayoutParams(new LinearLayout.LayoutParams(zoomed(widthDp), zoomed(CELL_HEIGHT_DP)));
        return view;
    }

    private GradientDrawable headerBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(brand(R.color.omemo_ui_surface_container));
        drawable.setStroke(dp(1), brand(R.color.omemo_ui_outline));
        return drawable;
    }

    private static long key(int row, int column) {
        // Row goes in the high 32 bits and column in the low 32; row 2, column 3 gives
        // 0x0000000200000003. The mask stops a negative int sign-extending over the row.
        return ((long) row << 32) | (column & 0xffffffffL);
    }

    private void notifySelectionChanged() {
        // Read once into a local so the check and the call use the same listener.
        Runnable listener = onSelectionChanged;
        if (listener != null) {
            listener.run();
        }
    }

    private void pinHeaderRow(int scrollY) {
        if (headerRow != null) {
            headerRow.setTranslationY(scrollY);
        }
    }

    private void pinRowHeaders(int scrollX) {
        // Shifts child 0 of every row, the corner included, by scrollX; the spacers are skipped.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (!(child instanceof LinearLayout)) {
                continue;
            }
            LinearLayout row = (LinearLayout) child;
            View rowHeader = row.getChildAt(0);
            if (rowHeader != null) {
                rowHeader.setTranslationX(scrollX);
            }
        }
    }

    /** Re-evaluates the bound cells; the focused cell keeps its in-progress raw text. */
    void refreshCalculatedCells() {
        // Does nothing while views are being rebound.
        if (rebinding) {
            return;
        }
        for (Map.Entry<Long, EditText> entry : cellViews.entrySet()) {
            EditText cell = entry.getValue();
            // The focused cell is skipped so its in-progress raw text is not replaced by a
            // computed value.
            if (cell.hasFocus()) {
                continue;
            }
            replaceText(cell, sheet.displayValue(rowOf(entry.getKey()), columnOf(entry.getKey())));
        }
    }

    private void render() {
        // Full rebuild: every view is dropped, and only the header and two zero-height spacers are
        // added before the window binds rows.
        rebinding = true;
        cellViews.clear();
        grid.removeAllViews();
        headerRow = buildColumnHeaderRow();
        grid.addView(headerRow);
        topSpacer = new View(getContext());
        bottomSpacer = new View(getContext());
        grid.addView(topSpacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        grid.addView(bottomSpacer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        windowFirst = 0;
        windowLast = -1;
        rebinding = false;
        // Forced because the window fields were just reset and would otherwise not be compared
        // against real rows.
        updateWindow(true);
    }

    private void replaceText(EditText cell, String value) {
        String next = value == null ? "" : value;
        // Identical text is left untouched, which keeps the cursor and selection and avoids a
        // needless rebind.
        if (next.contentEquals(cell.getText())) {
            return;
        }
        rebinding = true;
        cell.setText(next);
        rebinding = false;
    }

    private int rowHeightPx() {
        // At least 1px so the divisions in updateWindow never divide by zero.
        return Math.max(1, zoomed(CELL_HEIGHT_DP));
    }

    private static int rowOf(long key) {
        // An arithmetic shift recovers the row from the high half.
        return (int) (key >> 32);
    }

    private int zoomed(int dp) {
        // Example: 48dp at zoom 0.45 and density 2 gives round(43.2) = 43px.
        return Math.round(dp * zoom * getResources().getDisplayMetrics().density);
    }

    private void setSpacerHeight(View spacer, int heightPx) {
        ViewGroup.LayoutParams params = spacer.getLayoutParams();
        // Negative heights are clamped to zero.
        params.height = Math.max(0, heightPx);
        spacer.setLayoutParams(params);
    }

    private static int columnOf(long key) {
        // The int cast keeps the low 32 bits, which hold the column.
        return (int) key;
    }

    /** Splits one CSV/TSV line, honoring double-quoted fields and doubled-quote escapes. */
    private static List<String> splitDelimited(String line, char delimiter) {
        // Example with ',': a,"b,""c""", gives a, b,"c" and an empty field; the empty string gives
        // one empty field.
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < line.length() && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (c == '"' && field.length() == 0) {
                quoted = true;
            } else if (c == delimiter) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The final field is always added, so a trailing delimiter produces a trailing empty
        // field.
        fields.add(field.toString());
        return fields;
    }

    /** Binds exactly the visible rows plus {@link #WINDOW_BUFFER}; no-op while the window holds. */
    private void updateWindow(boolean force) {
        // Nothing to bind before the first render creates the spacers.
        if (topSpacer == null || bottomSpacer == null) {
            return;
        }
        int rowHeight = rowHeightPx();
        // Before the first layout the scroll view's height is 0, so the assumed viewport height is
        // used.
        int viewport = vertical.getHeight() > 0 ? vertical.getHeight()
                : Math.round(ASSUMED_VIEWPORT_DP * getResources().getDisplayMetrics().density);
        int scrollY = vertical.getScrollY();
        int rows = sheet.getRowCount();
        // Example: rowHeight 144, scrollY 1440, viewport 1040 gives first = 10 - 4 = 6 and last =
        // min(rows - 1, 17 + 4 = 21); with no rows, last is -1 and nothing is bound.
        int first = Math.max(0, scrollY / rowHeight - WINDOW_BUFFER);
        int last = Math.min(rows - 1, (scrollY + viewport) / rowHeight + WINDOW_BUFFER);
        if (!force && first == windowFirst && last == windowLast) {
            return;
        }
        // Cell views are about to be discarded, so the edit is saved; as a result a focused cell
        // loses focus whenever the window shifts.
        commitFocusedCell();
        rebinding = true;
        int topIndex = grid.indexOfChild(topSpacer);
        // Every child strictly between the two spacers is a bound data row, and all of them are
        // removed.
        int insideWindow = grid.indexOfChild(bottomSpacer) - topIndex;
        if (insideWindow > 1) {
            grid.removeViews(topIndex + 1, insideWindow - 1);
        }
        cellViews.clear();
        for (int row = first; row <= last; row++) {
            // Each row is inserted just before the bottom spacer, so rows stay in ascending order.
            grid.addView(buildDataRow(row), grid.indexOfChild(bottomSpacer));
        }
        // The spacers take the height of the unbound rows above and below the window, keeping the
        // total scroll height constant.
        setSpacerHeight(topSpacer, first * rowHeight);
        setSpacerHeight(bottomSpacer, Math.max(0, (rows - 1 - last) * rowHeight));
        windowFirst = first;
        windowLast = last;
        rebinding = false;
    }
}
