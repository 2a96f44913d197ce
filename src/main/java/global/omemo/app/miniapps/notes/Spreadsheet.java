/*
 * Keeps a bounded grid of cell text, with per-cell styles and column widths, and writes it to and
 * reads it from a JSON object whose keys are "row,column" strings. Cells are evaluated as formulas
 * when their text begins with "=". Cells and styles are held in maps keyed by a packed row/column
 * long, and only non-empty text and non-default styles are stored; shrinking the grid purges the
 * dropped row or column. displayValue and toCsv call evaluateCell, which runs the inner
 * FormulaParser over the expression. Each reference re-enters evaluateCell on this sheet or
 * another sheet, and all of them share one set of in-progress cells so that cycles can be
 * detected. References to other sheets resolve only after attachTo has supplied the owning
 * workbook and this sheet's index.
 */
package global.omemo.app.miniapps.notes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lightweight spreadsheet model stored as:
 *
 * <pre>
 * { version, rows, columns, cells: { "row,column": "content" }, styles, widths }
 * </pre>
 */
public final class Spreadsheet {
    /**
     * Font identifiers kept in CellStyle.font; FONT_DEFAULT is the value that readStyles assumes
     * and writeStyles leaves out.
     */
    public static final String FONT_DEFAULT = "default";
    public static final String FONT_MONO = "mono";
    public static final String FONT_SERIF = "serif";

    /**
     * At 26 columns, columnName yields single letters A through Z for every column index that can
     * exist.
     */
    public static final int MAX_COLUMNS = 26;
    public static final int MAX_ROWS = 100;
    public static final int DEFAULT_COLUMNS = 6;
    public static final int DEFAULT_ROWS = 12;
    /**
     * Bounds that setColumnWidthDp and readColumnWidths clamp to; a column without a stored width
     * reports DEFAULT_COLUMN_WIDTH_DP.
     */
    public static final int MIN_COLUMN_WIDTH_DP = 48;
    public static final int MAX_COLUMN_WIDTH_DP = 420;
    public static final int DEFAULT_COLUMN_WIDTH_DP = 116;

    /**
     * Only serialize writes this as "version"; fromJson does not read it.
     */
    private static final int FORMAT_VERSION = 1;

    /**
     * Immutable style value; each with* method returns a new instance, so a shared instance such
     * as DEFAULT is never changed.
     */
    public static final class CellStyle {
        /**
         * styleAt returns this for unstyled cells, and isDefault is true for it, so it is never
         * stored in the styles map.
         */
        public static final CellStyle DEFAULT = new CellStyle(false, false, 0, FONT_DEFAULT);

        public final boolean bold;
        public final boolean italic;
        /**
         * 0 means no size override; the constructor keeps the value within 0 to 48.
         */
        public final int sizeSp;
        @NonNull public final String font;

        public CellStyle(boolean bold, boolean italic, int sizeSp, @Nullable String font) {
            this.bold = bold;
            this.italic = italic;
            // Clamps the size, for example -3 becomes 0 and 60 becomes 48.
            this.sizeSp = sizeSp < 0 ? 0 : Math.min(sizeSp, 48);
            // A null or empty font becomes FONT_DEFAULT, so font is never null; any other string
            // is kept as given and is not checked against the three constants.
            this.font = font == null || font.isEmpty() ? FONT_DEFAULT : font;
        }

        /**
         * setStyle, readStyles and writeStyles use this to keep default styles out of storage and
         * output.
         */
        public boolean isDefault() {
            return !bold && !italic && sizeSp == 0 && FONT_DEFAULT.equals(font);
        }

        @NonNull public CellStyle withBold(boolean value) {
            return new CellStyle(value, italic, sizeSp, font);
        }

        @NonNull public CellStyle withItalic(boolean value) {
            return new CellStyle(bold, value, sizeSp, font);
        }

        @NonNull public CellStyle withFont(@Nullable String value) {
            return new CellStyle(bold, italic, sizeSp, value);
        }

        @NonNull public CellStyle withSize(int value) {
            return new CellStyle(bold, italic, value, font);
        }
    }

    /**
     * Cell text keyed by key(row, column); setRaw and fromJson never store null or empty text, so
     * a missing key means an empty cell.
     */
    private final Map<Long, String> cells = new HashMap<>();
    private final Map<Long, CellStyle> styles = new HashMap<>();
    /**
     * Holds only widths that differ from DEFAULT_COLUMN_WIDTH_DP, keyed by zero-based column
     * index.
     */
    private final Map<Integer, Integer> columnWidths = new HashMap<>();
    private int rows;
    private int columns;
    /**
     * Set by attachTo. owner resolves sheet names in formulas, and sheetIndex goes into evalKey so
     * that equal addresses on different sheets stay distinct in the shared evaluation stack.
     */
    @Nullable private Workbook owner;
    private int sheetIndex;

    private Spreadsheet(int rows, int columns) {
        // Sizes are clamped, for example 0 rows becomes 1 and 500 rows becomes MAX_ROWS.
        this.rows = clamp(rows, 1, MAX_ROWS);
        this.columns = clamp(columns, 1, MAX_COLUMNS);
    }

    /** Creates an empty grid with the default size. */
    @NonNull
    public static Spreadsheet createDefault() {
        return new Spreadsheet(DEFAULT_ROWS, DEFAULT_COLUMNS);
    }

    /** Parses saved content. Invalid or empty data falls back to a fresh grid. */
    @NonNull
    public static Spreadsheet parse(@Nullable String content) {
        // Null, empty or whitespace-only content yields a default grid without attempting to parse
        // it.
        if (content == null || content.trim().isEmpty()) return createDefault();
        try {
            // Malformed JSON makes the JSONObject constructor throw JSONException, which is caught
            // here and turned into a fresh grid.
            return fromJson(new JSONObject(content));
        } catch (JSONException | NumberFormatException ignored) {
            return createDefault();
        }
    }

    /**
     * Sizes are read first because later steps filter cells, styles and widths against them.
     * optInt falls back to the defaults when a size is missing or not numeric, and the constructor
     * clamps it.
     */
    @NonNull
    public static Spreadsheet fromJson(@NonNull JSONObject source) {
        Spreadsheet spreadsheet = new Spreadsheet(
                source.optInt("rows", DEFAULT_ROWS),
                source.optInt("columns", DEFAULT_COLUMNS));
        JSONObject saved = source.optJSONObject("cells");
        if (saved == null) return spreadsheet;
        Iterator<String> keys = saved.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int split = key.indexOf(',');
            // A key needs text on both sides of its first comma: a missing comma (-1), a leading
            // comma as in ",3" and a trailing comma as in "3," are all skipped.
            if (split <= 0 || split >= key.length() - 1) continue;
            int row;
            int column;
            try {
                row = Integer.parseInt(key.substring(0, split));
                column = Integer.parseInt(key.substring(split + 1));
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Cells outside the clamped size are dropped, for example a "50,2" entry when rows is
            // 12.
            if (!spreadsheet.contains(row, column)) continue;
            // Empty values are skipped so that the map keeps holding only non-empty text.
            String value = saved.optString(key, "");
            if (!value.isEmpty()) spreadsheet.cells.put(key(row, column), value);
        }
        // Styles and widths are read after the size is known, because both readers check positions
        // against it.
        spreadsheet.readStyles(source.optJSONObject("styles"));
        spreadsheet.readColumnWidths(source.optJSONObject("widths"));
        return spreadsheet;
    }

    /** Serializes the grid to JSON text. */
    @NonNull
    public String serialize() {
        try {
            JSONObject result = toJson();
            // The version is added here rather than in toJson, so a bare toJson result has no
            // "version" key.
            result.put("version", FORMAT_VERSION);
            return result.toString();
        } catch (JSONException e) {
            // toJson only builds fresh objects, so any JSONException is rethrown as an unchecked
            // exception rather than declared.
            throw new IllegalStateException("Unable to serialize spreadsheet", e);
        }
    }

    /**
     * Builds the saved shape: rows, columns and cells are always written. HashMap iteration means
     * the order of keys in the output is not fixed.
     */
    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("rows", rows);
        result.put("columns", columns);
        JSONObject values = new JSONObject();
        for (Map.Entry<Long, String> entry : cells.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) continue;
            values.put(row(entry.getKey()) + "," + column(entry.getKey()), entry.getValue());
        }
        result.put("cells", values);
        JSONObject styleJson = writeStyles();
        // Empty styles and widths objects are left out; fromJson treats a missing object as having
        // no entries.
        if (styleJson.length() > 0) result.put("styles", styleJson);
        JSONObject widthJson = writeColumnWidths();
        if (widthJson.length() > 0) result.put("widths", widthJson);
        return result;
    }

    public int getRowCount() { return rows; }
    public int getColumnCount() { return columns; }

    public boolean addRow() {
        // Returns false at MAX_ROWS and leaves the grid unchanged.
        if (rows >= MAX_ROWS) return false;
        rows++;
        return true;
    }

    public boolean removeLastRow() {
        // At least one row always remains.
        if (rows <= 1) return false;
        final int removeRow = rows - 1;
        rows--;
        // Text and styles in the dropped row are discarded, so adding the row back starts it empty.
        cells.keySet().removeIf(key -> row(key) == removeRow);
        styles.keySet().removeIf(key -> row(key) == removeRow);
        return true;
    }

    public boolean addColumn() {
        if (columns >= MAX_COLUMNS) return false;
        columns++;
        return true;
    }

    /**
     * Works like removeLastRow for the last column, purging its text and styles; at least one
     * column always remains.
     */
    public boolean removeLastColumn() {
        if (columns <= 1) return false;
        final int removeColumn = columns - 1;
        columns--;
        cells.keySet().removeIf(key -> column(key) == removeColumn);
        styles.keySet().removeIf(key -> column(key) == removeColumn);
        return true;
    }

    /**
     * Bijective base-26 naming: index 0 gives "A", 25 gives "Z", 26 gives "AA" and 27 gives "AB";
     * a negative index gives "".
     */
    @NonNull public static String columnName(int index) {
        if (index < 0) return "";
        StringBuilder name = new StringBuilder();
        int n = index + 1;
        while (n > 0) {
            // Decrementing before taking the remainder maps digits 1 to 26 onto A to Z, with no
            // zero digit. For index 26, n starts at 27 and yields 'A' then 'A', so the name is
            // "AA".
            n--;
            name.append((char) ('A' + (n % 26)));
            n /= 26;
        }
        return name.reverse().toString();
    }

    @NonNull public String getRaw(int row, int column) {
        // Out-of-range positions read as empty rather than throwing.
        if (!contains(row, column)) return "";
        return cells.getOrDefault(key(row, column), "");
    }

    public void setRaw(int row, int column, @Nullable String value) {
        if (!contains(row, column)) return;
        long key = key(row, column);
        // Null or empty text removes the entry; whitespace-only text is stored as given.
        if (value == null || value.isEmpty()) cells.remove(key);
        else cells.put(key, value);
    }

    public void setStyle(int row, int column, @Nullable CellStyle style) {
        if (!contains(row, column)) return;
        // Null or default styles remove the entry, so hasStyles reflects only real formatting.
        if (style == null || style.isDefault()) {
            styles.remove(key(row, column));
        } else {
            styles.put(key(row, column), style);
        }
    }

    @NonNull public CellStyle styleAt(int row, int column) {
        if (!contains(row, column)) return CellStyle.DEFAULT;
        CellStyle stored = styles.get(key(row, column));
        return stored == null ? CellStyle.DEFAULT : stored;
    }

    public boolean hasStyles() { return !styles.isEmpty(); }

    /**
     * The column is not range-checked; any index without a stored width reports the default.
     */
    public int columnWidthDp(int column) {
        Integer width = columnWidths.get(column);
        return width == null ? DEFAULT_COLUMN_WIDTH_DP : width;
    }

    /**
     * Returns the width actually applied, for example 30 becomes 48, 500 becomes 420, and 116
     * removes the entry. An out-of-range column stores nothing and returns the default.
     */
    public int setColumnWidthDp(int column, int widthDp) {
        if (column < 0 || column >= columns) return DEFAULT_COLUMN_WIDTH_DP;
        int clamped = clamp(widthDp, MIN_COLUMN_WIDTH_DP, MAX_COLUMN_WIDTH_DP);
        if (clamped == DEFAULT_COLUMN_WIDTH_DP) columnWidths.remove(column);
        else columnWidths.put(column, clamped);
        return clamped;
    }

    public boolean hasColumnWidths() { return !columnWidths.isEmpty(); }

    /**
     * Must be called before formulas can use sheet-name prefixes; while owner is null every prefix
     * evaluates to #REF!.
     */
    public void attachTo(@Nullable Workbook workbook, int index) {
        this.owner = workbook;
        this.sheetIndex = index;
    }

    /** Returns a formula result without mutating stored cell source text. */
    @NonNull
    public String displayValue(int row, int column) {
        // Only text whose first character is "=" is evaluated; text with leading spaces is shown
        // as typed. A formula gets a fresh cycle stack, and an error result shows its code, such
        // as "#DIV/0!", in place of a value.
        String raw = getRaw(row, column);
        if (!raw.startsWith("=")) return raw;
        EvalResult result = evaluateCell(row, column, new HashSet<>());
        return result.error == null ? result.value.asText() : result.error;
    }

    /**
     * Whitespace-only values may be stored but are not counted here, so isEmpty can be true while
     * the map has entries.
     */
    public int filledCellCount() {
        int total = 0;
        for (String value : cells.values()) {
            if (value != null && !value.trim().isEmpty()) total++;
        }
        return total;
    }

    public boolean isEmpty() { return filledCellCount() == 0; }

    /**
     * Whitespace-only text counts as empty. The constructor and removeLastRow keep rows at 1 or
     * more.
     */
    public boolean lastRowHasContent() {
        if (rows <= 0) return false;
        for (int column = 0; column < columns; column++) {
            if (!getRaw(rows - 1, column).trim().isEmpty()) return true;
        }
        return false;
    }

    public boolean lastColumnHasContent() {
        if (columns <= 0) return false;
        for (int row = 0; row < rows; row++) {
            if (!getRaw(row, columns - 1).trim().isEmpty()) return true;
        }
        return false;
    }

    /** RFC-4180-ish CSV export using the formula result shown in the grid. */
    @NonNull
    public String toCsv() {
        // Every position yields a field, including empty cells. Rows are joined with "\n" and
        // there is no trailing newline.
        StringBuilder result = new StringBuilder();
        for (int row = 0; row < rows; row++) {
            if (row > 0) result.append('\n');
            for (int column = 0; column < columns; column++) {
                if (column > 0) result.append(',');
                // Exports what the grid shows: formula results or error codes, not the formula
                // source.
                appendCsv(result, displayValue(row, column));
            }
        }
        return result.toString();
    }

    private boolean contains(int row, int column) {
        return row >= 0 && row < rows && column >= 0 && column < columns;
    }

    private static long key(int row, int column) {
        // The row goes in the high 32 bits and the column in the low 32. The mask stops a negative
        // column from sign-extending into the row bits. Row 2, column 3 packs to
        // 0x0000000200000003.
        return ((long) row << 32) | (column & 0xffffffffL);
    }

    /**
     * The arithmetic shift recovers the row and the int cast keeps the low 32 bits as the column;
     * this is the inverse of key().
     */
    private static int row(long key) { return (int) (key >> 32); }
    private static int column(long key) { return (int) key; }

    private static void appendCsv(@NonNull StringBuilder out, @Nullable String value) {
        String text = value == null ? "" : value;
        // A field is quoted only when it holds a comma, a quote, CR or LF. For example, say "hi"
        // becomes "say ""hi""" with each inner quote doubled.
        boolean quote = text.indexOf(',') >= 0
                || text.indexOf('"') >= 0
                || text.indexOf('\n') >= 0
                || text.indexOf('\r') >= 0;
        if (!quote) {
            out.append(text);
            return;
        }
        out.append('"');
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (character == '"') out.append('"');
            out.append(character);
        }
        out.append('"');
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private void readStyles(@Nullable JSONObject source) {
        if (source == null) return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int split = key.indexOf(',');
            // Applies the same "row,column" key checks as fromJson.
            if (split <= 0 || split >= key.length() - 1) continue;
            int row;
            int column;
            try {
                row = Integer.parseInt(key.substring(0, split));
                column = Integer.parseInt(key.substring(split + 1));
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (!contains(row, column)) continue;
            JSONObject value = source.optJSONObject(key);
            if (value == null) continue;
            // A flag counts only when stored as 1, a missing size reads as 0, and a missing font
            // reads as FONT_DEFAULT; the constructor clamps the size.
            CellStyle style = new CellStyle(
                    value.optInt("b", 0) == 1,
                    value.optInt("i", 0) == 1,
                    value.optInt("sz", 0),
                    value.optString("f", FONT_DEFAULT));
            if (!style.isDefault()) styles.put(key(row, column), style);
        }
    }

    @NonNull
    private JSONObject writeStyles() throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<Long, CellStyle> entry : styles.entrySet()) {
            CellStyle style = entry.getValue();
            if (style == null || style.isDefault()) continue;
            JSONObject value = new JSONObject();
            // Only non-default attributes are written, which matches the defaults that readStyles
            // assumes for missing keys.
            if (style.bold) value.put("b", 1);
            if (style.italic) value.put("i", 1);
            if (style.sizeSp > 0) value.put("sz", style.sizeSp);
            if (!FONT_DEFAULT.equals(style.font)) value.put("f", style.font);
            result.put(row(entry.getKey()) + "," + column(entry.getKey()), value);
        }
        return result;
    }

    private void readColumnWidths(@Nullable JSONObject source) {
        if (source == null) return;
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            int column;
            try {
                column = Integer.parseInt(key);
            } catch (NumberFormatException ignored) {
                continue;
            }
            // Indices outside the current column count are skipped, which is why fromJson sets the
            // size before calling this.
            if (column < 0 || column >= columns) continue;
            // A missing or non-numeric width reads as the default and is then skipped. Other
            // values are clamped, for example 10 becomes 48.
            int width = source.optInt(key, DEFAULT_COLUMN_WIDTH_DP);
            if (width != DEFAULT_COLUMN_WIDTH_DP)
                columnWidths.put(column, clamp(width, MIN_COLUMN_WIDTH_DP, MAX_COLUMN_WIDTH_DP));
        }
    }

    @NonNull
    private JSONObject writeColumnWidths() throws JSONException {
        JSONObject result = new JSONObject();
        for (Map.Entry<Integer, Integer> entry : columnWidths.entrySet()) {
            // Widths for columns past the current count, which removeLastColumn leaves in the map,
            // are not written.
            if (entry.getKey() >= columns) continue;
            result.put(Integer.toString(entry.getKey()), entry.getValue());
        }
        return result;
    }

    /**
     * Evaluates one cell against a stack of the cells whose evaluation is in progress. A failed
     * add means the cell is already being evaluated further up, so the result is #CYCLE!. For
     * example, with A1 "=B1" and B1 "=A1", A1 is added, then B1, and adding A1 again fails.
     */
    private EvalResult evaluateCell(int row, int column, @NonNull Set<Long> stack) {
        if (!contains(row, column)) return EvalResult.error("#REF!");
        long key = evalKey(sheetIndex, row, column);
        if (!stack.add(key)) return EvalResult.error("#CYCLE!");
        try {
            // The text is trimmed here, so a referenced " =1" is treated as a formula even though
            // displayValue shows it as typed.
            String raw = getRaw(row, column).trim();
            if (raw.startsWith("=")) {
                String expression = raw.substring(1).trim();
                FormulaParser parser = new FormulaParser(expression, stack);
                Value value = parser.parseExpression();
                parser.skipWhitespace();
                // Input left over after a complete expression, as in "=1 2" or "=A1:B2", gives
                // #ERROR!.
                if (!parser.atEnd()) return EvalResult.error("#ERROR!");
                // A non-finite numeric result, such as POWER(10,400), becomes #ERROR!. Only the
                // final value is checked.
                if (!value.isText() && (Double.isInfinite(value.number) || Double.isNaN(value.number)))
                    return EvalResult.error("#ERROR!");
                return EvalResult.value(value);
            }
            // A referenced empty cell counts as 0. Plain text that parses as a double, such as
            // "12.5", becomes a number, and any other text becomes a text value.
            if (raw.isEmpty()) return EvalResult.value(Value.number(0));
            try {
                return EvalResult.value(Value.number(Double.parseDouble(raw)));
            } catch (NumberFormatException ignored) {
                return EvalResult.value(Value.text(raw));
            }
        } catch (FormulaException e) {
            return EvalResult.error(e.code);
        } finally {
            // Removing the key on every exit lets a cell be referenced more than once without
            // being mistaken for a cycle, as in "=A1+A1".
            stack.remove(key);
        }
    }

    /**
     * The sheet takes the bits from 48 up, and row and column take 24 bits each, which is enough
     * for MAX_ROWS and MAX_COLUMNS. Sheet 1, row 2, column 3 packs to (1<<48)|(2<<24)|3.
     */
    private static long evalKey(int sheet, int row, int column) {
        return ((long) sheet << 48)
                | (((long) row & 0xffffffL) << 24)
                | ((long) column & 0xffffffL);
    }

    /**
     * Writes plain decimal text without trailing zeros: 2.50 gives "2.5" and 1e20 gives
     * "100000000000000000000". Both 0.0 and -0.0 give "0". BigDecimal.valueOf goes through
     * Double.toString, so 0.1+0.2 shows as "0.30000000000000004".
     */
    @NonNull
    private static String formatNumber(double value) {
        if (Double.isInfinite(value) || Double.isNaN(value)) return "#ERROR!";
        if (value == 0) return "0";
        BigDecimal decimal = BigDecimal.valueOf(value).stripTrailingZeros();
        return decimal.signum() == 0 ? "0" : decimal.toPlainString();
    }

    /** Converts a cell reference such as B12 into zero-based row/column. */
    public static final class CellAddress {
        final int row;
        final int column;

        public CellAddress(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /**
         * The token must be letters followed by digits after trimming and upper-casing. "ab12"
         * gives column 1*26+2=28, so index 27, and row 11. The result is not checked against any
         * grid size; callers use contains for that.
         */
        @Nullable
        public static CellAddress parse(@Nullable String token) {
            if (token == null) return null;
            String normalized = token.trim().toUpperCase(Locale.US);
            int letter = 0;
            while (letter < normalized.length() && Character.isLetter(normalized.charAt(letter))) letter++;
            // Rejects tokens with no letters, such as "12", and tokens with no digit part, such as
            // "AB".
            if (letter == 0 || letter == normalized.length()) return null;
            int column = 0;
            for (int i = 0; i < letter; i++) {
                char c = normalized.charAt(i);
                // Character.isLetter also accepts non-ASCII letters, which this range check
                // rejects.
                if (c < 'A' || c > 'Z') return null;
                column = column * 26 + (c - 'A' + 1);
            }
            try {
                int row = Integer.parseInt(normalized.substring(letter));
                // Row numbers in text start at 1, so "A0" is rejected. Text after the digits, as
                // in "A1x", or an overflowing row makes parseInt fail, and null is returned.
                if (row <= 0) return null;
                return new CellAddress(row - 1, column - 1);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
    }

    /**
     * error is null for a valid value. Error results carry number 0, which callers ignore once
     * they see the code.
     */
    public static final class EvalResult {
        final Value value;
        @Nullable final String error;

        private EvalResult(Value value, @Nullable String error) {
            this.value = value;
            this.error = error;
        }

        public static EvalResult value(Value value) {
            return new EvalResult(value, null);
        }

        public static EvalResult error(@NonNull String error) {
            return new EvalResult(Value.number(0), error);
        }
    }

    /** Runtime value used while evaluating formulas: either a number or text. */
    public static final class Value {
        /**
         * Used only while text is null; a text value holds 0 here.
         */
        final double number;

        @Nullable final String text;

        private Value(double number, @Nullable String text) {
            this.number = number;
            this.text = text;
        }

        public static Value number(double value) {
            return new Value(value, null);
        }

        public static Value text(@Nullable String value) {
            // Null becomes "", so the result is still a text value.
            return new Value(0, value == null ? "" : value);
        }

        public boolean isText() { return text != null; }

        /**
         * Text is converted on demand: "" gives 0, " 4 " gives 4, and "abc" throws #VALUE!.
         * Numeric text therefore still works in arithmetic, so ("3"&"4")+1 gives 35.
         */
        public double asNumber() throws FormulaException {
            if (text == null) return number;
            String trimmed = text.trim();
            if (trimmed.isEmpty()) return 0;
            try { return Double.parseDouble(trimmed); } catch (NumberFormatException e) { throw new FormulaException("#VALUE!"); }
        }

        @NonNull public String asText() {
            // Numbers use formatNumber, so 1.50 converts to "1.5".
            return text != null ? text : formatNumber(number);
        }
    }

    @SuppressWarnings("serial")
    public static final class FormulaException extends Exception {
        /**
         * Holds the error code that evaluateCell reports as the cell's result.
         */
        final String code;
        public FormulaException(@NonNull String code) { this.code = code; }
    }

    /**
     * Recursive-descent formula parser. It understands arithmetic, concatenation, comparisons,
     * literals, cell/range references, cross-sheet refs, and common functions.
     */
    public final class FormulaParser {
        private final String expression;
        /**
         * The stack is shared with evaluateCell on every sheet reached, so cycles across sheets
         * are caught.
         */
        @NonNull private final Set<Long> evaluationStack;
        /**
         * Index of the next unread character in expression; the try* helpers restore it when they
         * do not match.
         */
        private int position;
        /**
         * Set when a name followed by "!" does not resolve to a sheet. Callers check it right
         * after tryReadSheetPrefix and throw #REF!.
         */
        private boolean unknownSheet;


        public FormulaParser(@NonNull String expression, @NonNull Set<Long> evaluationStack) {
            this.expression = expression;
            this.evaluationStack = evaluationStack;
        }

        public boolean atEnd() { return position >= expression.length(); }
        public void skipWhitespace() { while (!atEnd() && Character.isWhitespace(expression.charAt(position))) position++; }

        /**
         * A comparison yields 1 or 0, and comparisons chain from the left: "1<2<3" compares the
         * result 1 with 3 and gives 1.
         */
        public Value parseExpression() throws FormulaException {
            Value value = parseConcat();
            while (true) {
                skipWhitespace();
                String comparison = takeComparison();
                if (comparison == null) return value;
                Value right = parseConcat();
                value = Value.number(compare(value, right, comparison) ? 1 : 0);
            }
        }

        private Value parseConcat() throws FormulaException {
            Value value = parseAdditive();
            while (true) {
                skipWhitespace();
                if (!take('&')) return value;
                // Both sides become text, so a number operand is formatted, for example 1.50&"x"
                // gives "1.5x".
                value = Value.text(value.asText() + parseAdditive().asText());
            }
        }

        private Value parseAdditive() throws FormulaException {
            Value value = parseTerm();
            while (true) {
                skipWhitespace();
                // Text operands go through asNumber, so "2"+1 gives 3 while "a"+1 throws #VALUE!.
                if (take('+')) value = Value.number(value.asNumber() + parseTerm().asNumber());
                else if (take('-')) value = Value.number(value.asNumber() - parseTerm().asNumber());
                else return value;
            }
        }

        private Value parseTerm() throws FormulaException {
            Value value = parseFactor();
            while (true) {
                skipWhitespace();
                if (take('*')) value = Value.number(value.asNumber() * parseFactor().asNumber());
                else if (take('/')) {
                    // The right operand is evaluated and checked before the left operand is
                    // converted. A zero divisor throws #DIV/0! instead of producing infinity.
                    double denominator = parseFactor().asNumber();
                    if (denominator == 0) throw new FormulaException("#DIV/0!");
                    value = Value.number(value.asNumber() / denominator);
                } else return value;
            }
        }

        private Value parseFactor() throws FormulaException {
            skipWhitespace();
            // Unary signs recurse, so "--3" gives 3, and they bind tighter than "*" and "/".
            if (take('+')) return Value.number(parseFactor().asNumber());
            if (take('-')) return Value.number(-parseFactor().asNumber());
            if (take('(')) {
                Value value = parseExpression();
                skipWhitespace();
                // A missing closing parenthesis throws #ERROR!.
                if (!take(')')) throw new FormulaException("#ERROR!");
                return value;
            }
            if (!atEnd() && expression.charAt(position) == '"') {
                // String literal; a doubled quote stands for one quote character.
                position++;
                StringBuilder text = new StringBuilder();
                while (!atEnd()) {
                    char current = expression.charAt(position++);
                    if (current == '"') {
                        if (!atEnd() && expression.charAt(position) == '"') {
                            text.append('"');
                            position++;
                        } else {
                            return Value.text(text.toString());
                        }
                    } else {
                        text.append(current);
                    }
                }
                // An unterminated string literal throws #ERROR!.
                throw new FormulaException("#ERROR!");
            }
            // The sheet prefix is tried before the identifier path so that "Sheet2!A1" is not read
            // as an identifier. On a miss the helper restores position.
            Spreadsheet sheetRef = tryReadSheetPrefix();
            if (unknownSheet) throw new FormulaException("#REF!");
            if (sheetRef != null) {
                // After a prefix, only a single cell reference is accepted here; an address
                // outside the target sheet throws #REF!.
                CellAddress address = tryReadReference();
                if (address == null || !sheetRef.contains(address.row, address.column))
                    throw new FormulaException("#REF!");
                // Evaluation continues on the target sheet with the same stack.
                EvalResult result = sheetRef.evaluateCell(address.row, address.column, evaluationStack);
                if (result.error != null) throw new FormulaException(result.error);
                return result.value;
            }

            // Letters, optionally after "$", start a function name, a cell reference or
            // TRUE/FALSE. "sum(" calls SUM and "$B$3" reads row 2, column 1.
            int start = position;
            take('$');
            while (!atEnd() && Character.isLetter(expression.charAt(position))) position++;
            int columnEnd = position;
            if (columnEnd > start) {
                String identifier = expression.substring(start, columnEnd)
                        .replace("$", "")
                        .toUpperCase(Locale.US);
                skipWhitespace();
                if (!atEnd() && expression.charAt(position) == '(') return callFunction(identifier);
                take('$');
                int rowStart = position;
                while (!atEnd() && Character.isDigit(expression.charAt(position))) position++;
                // Letters with no digits are only valid as TRUE or FALSE; anything else, such as
                // "=foo", throws #NAME?.
                if (position == rowStart) {
                    if ("TRUE".equals(identifier)) return Value.number(1);
                    if ("FALSE".equals(identifier)) return Value.number(0);
                    throw new FormulaException("#NAME?");
                }
                CellAddress address = CellAddress.parse(expression.substring(start, position).replace("$", ""));
                // CellAddress.parse can still reject the token, for example when the row overflows
                // an int, which throws #REF!.
                if (address == null) throw new FormulaException("#REF!");
                // A well-formed address beyond the grid, such as Z200 on a 12-row sheet, throws
                // #REF!.
                if (!contains(address.row, address.column)) {
                    throw new FormulaException("#REF!");
                }
                EvalResult result = evaluateCell(address.row, address.column, evaluationStack);
                // An error in the referenced cell propagates with the same code, so "=A1+1" shows
                // #DIV/0! when A1 does.
                if (result.error != null) throw new FormulaException(result.error);
                return result.value;
            }

            // Number literals are digits with at most one dot, and exponents are not read. In
            // "1e3" only "1" is consumed, and the leftover text later causes #ERROR!.
            boolean decimal = false;
            while (!atEnd()) {
                char current = expression.charAt(position);
                if (Character.isDigit(current)) position++;
                else if (current == '.' && !decimal) { decimal = true; position++; }
                else break;
            }
            // Nothing was consumed, as for "=*" or an empty expression, so #ERROR! is thrown. A
            // lone "." reaches parseDouble and also becomes #ERROR!.
            if (start == position) throw new FormulaException("#ERROR!");
            try { return Value.number(Double.parseDouble(expression.substring(start, position))); }
            catch (NumberFormatException e) { throw new FormulaException("#ERROR!"); }
        }

        private boolean compare(@NonNull Value left, @NonNull Value right, @NonNull String operator)
                throws FormulaException {
            int order;
            // Two numbers compare numerically and two texts compare case-insensitively, so "b"="B"
            // gives 1. With mixed types, text ranks above numbers, so "a">5 gives 1.
            if (!left.isText() && !right.isText()) order = Double.compare(left.number, right.number);
            else if (left.isText() && right.isText()) order = Integer.signum(left.asText().compareToIgnoreCase(right.asText()));
            // Text sorts after numbers when the types differ.
            else order = left.isText() ? 1 : -1;
            switch (operator) {
                case "=": return order == 0;
                case "<>": return order != 0;
                case "<": return order < 0;
                case "<=": return order <= 0;
                case ">": return order > 0;
                case ">=": return order >= 0;
                default: throw new FormulaException("#ERROR!");
            }
        }

        /**
         * The longest operator is matched first: "<>" and "<=" win over "<". A single "=" is
         * equality, because the formula's leading "=" has already been removed.
         */
        @Nullable
        private String takeComparison() {
            if (atEnd()) return null;
            char current = expression.charAt(position);
            if (current == '=') { position++; return "="; }
            if (current == '<') {
                position++;
                if (take('>')) return "<>";
                if (take('=')) return "<=";
                return "<";
            }
            if (current == '>') {
                position++;
                if (take('=')) return ">=";
                return ">";
            }
            return null;
        }

        private boolean take(char expected) {
            if (!atEnd() && expression.charAt(position) == expected) {
                position++;
                return true;
            }
            return false;
        }

        @Nullable
        private Spreadsheet tryReadSheetPrefix() {
            int start = position;
            String name;
            if (!atEnd() && expression.charAt(position) == '\'') {
                position++;
                int nameStart = position;
                while (!atEnd() && expression.charAt(position) != '\'') position++;
                // A quote with no closing quote is not a prefix, and position returns to the
                // quote.
                if (atEnd()) { position = start; return null; }
                name = expression.substring(nameStart, position);
                position++;
            } else {
                int nameStart = position;
                while (!atEnd()) {
                    char current = expression.charAt(position);
                    if (Character.isLetterOrDigit(current) || current == '_' || current == ' ') position++;
                    else break;
                }
                name = expression.substring(nameStart, position).trim();
            }
            if (name.isEmpty() || atEnd() || expression.charAt(position) != '!') {
                position = start;
                return null;
            }
            position++;
            Spreadsheet target = owner == null ? null : owner.sheetByName(name);
            // An unresolved name, or any name while owner is null, sets unknownSheet and restores
            // position.
            if (target == null) {
                unknownSheet = true;
                position = start;
            }
            return target;
        }

        @Nullable
        private CellAddress tryReadReference() {
            int start = position;
            take('$');
            int columnStart = position;
            while (!atEnd() && Character.isLetter(expression.charAt(position))) position++;
            if (position == columnStart) { position = start; return null; }
            take('$');
            int rowStart = position;
            while (!atEnd() && Character.isDigit(expression.charAt(position))) position++;
            if (position == rowStart) { position = start; return null; }
            CellAddress value = CellAddress.parse(expression.substring(start, position).replace("$", ""));
            if (value == null) position = start;
            return value;
        }

        @Nullable
        private CellAddress[] tryReadRange(@NonNull Spreadsheet owner) {
            CellAddress start = tryReadReference();
            if (start == null) return null;
            skipWhitespace();
            if (!take(':')) return null;
            skipWhitespace();
            CellAddress end = tryReadReference();
            if (end == null || !owner.contains(start.row, start.column) || !owner.contains(end.row, end.column))
                return null;
            return new CellAddress[] { start, end };
        }

        /**
         * A range argument expands into the values of its non-blank cells, and corners may be
         * given in any order, so B3:A1 covers the same cells as A1:B3. Otherwise the argument is
         * parsed again from the start as an ordinary expression, prefix included.
         */
        private void readArgument(@NonNull List<Value> values) throws FormulaException {
            skipWhitespace();
            int start = position;
            Spreadsheet sheet = tryReadSheetPrefix();
            if (unknownSheet) throw new FormulaException("#REF!");
            if (sheet == null) sheet = Spreadsheet.this;
            CellAddress[] range = tryReadRange(sheet);
            if (range != null) {
                int firstRow = Math.min(range[0].row, range[1].row);
                int lastRow = Math.max(range[0].row, range[1].row);
                int firstColumn = Math.min(range[0].column, range[1].column);
                int lastColumn = Math.max(range[0].column, range[1].column);
                for (int row = firstRow; row <= lastRow; row++)
                    for (int column = firstColumn; column <= lastColumn; column++) {
                        // Blank and whitespace-only cells are skipped, so COUNTA counts only
                        // filled cells and SUM ignores gaps.
                        if (sheet.getRaw(row, column).trim().isEmpty()) continue;
                        EvalResult cell = sheet.evaluateCell(row, column, evaluationStack);
                        // Any error inside the range fails the whole function call with that code.
                        if (cell.error != null) throw new FormulaException(cell.error);
                        values.add(cell.value);
                    }
                return;
            }
            position = start;
            values.add(parseExpression());
        }

        @NonNull
        private Value callFunction(@NonNull String name) throws FormulaException {
            if (!take('(')) throw new FormulaException("#ERROR!");
            List<Value> values = new ArrayList<>();
            // count is the number of written arguments, while values can hold more or fewer
            // entries because ranges expand. "=ABS(A1:A2)" has count 1 and may hold two values,
            // and a fully blank range adds none.
            int count = 0;
            skipWhitespace();
            // An immediate ")" gives count 0, so "F()" is accepted.
            if (!take(')')) {
                do {
                    count++;
                    readArgument(values);
                    skipWhitespace();
                } while (take(','));
                if (!take(')')) throw new FormulaException("#ERROR!");
            }
            try {
                return applyFunction(name, values, count);
            } catch (IndexOutOfBoundsException e) {
                // An argument slot with no collected value, as in ABS over an all-blank range,
                // reaches args.get and surfaces as #VALUE!.
                throw new FormulaException("#VALUE!");
            }
        }

        @NonNull
        private Value applyFunction(@NonNull String name, @NonNull List<Value> args, int count)
                throws FormulaException {
            // Arguments were evaluated before the switch, so an argument error wins over #NAME?.
            // The aggregates use numbers(args), which drops text values, including quoted numeric
            // literals: SUM(1,"2") gives 1.
            switch (name) {
                case "SUM": {
                    double total = 0;
                    for (double value : numbers(args)) total += value;
                    return Value.number(total);
                }
                case "AVERAGE": {
                    List<Double> values = numbers(args);
                    // AVERAGE with no numeric values throws #DIV/0!.
                    if (values.isEmpty()) throw new FormulaException("#DIV/0!");
                    double total = 0;
                    for (double value : values) total += value;
                    return Value.number(total / values.size());
                }
                case "MIN": {
                    List<Double> values = numbers(args);
                    double result = Double.POSITIVE_INFINITY;
                    for (double value : values) result = Math.min(result, value);
                    // MIN and MAX with no numeric values give 0 rather than an infinity.
                    return Value.number(values.isEmpty() ? 0 : result);
                }
                case "MAX": {
                    List<Double> values = numbers(args);
                    double result = Double.NEGATIVE_INFINITY;
                    for (double value : values) result = Math.max(result, value);
                    return Value.number(values.isEmpty() ? 0 : result);
                }
                case "COUNT": return Value.number(numbers(args).size());
                // Counts every collected value, text included; blank range cells were never
                // collected.
                case "COUNTA": return Value.number(args.size());
                case "PRODUCT": {
                    List<Double> values = numbers(args);
                    // PRODUCT with no numeric values gives 0, not 1.
                    if (values.isEmpty()) return Value.number(0);
                    double result = 1;
                    for (double value : values) result *= value;
                    return Value.number(result);
                }
                case "IF":
                    requireArgs(count, 3);
                    // Both branches were already evaluated, so an error in the branch not taken
                    // still fails the call. A text condition is converted with asNumber, so "yes"
                    // throws #VALUE!.
                    return args.get(0).asNumber() != 0 ? args.get(1) : args.get(2);
                case "ABS": requireArgs(count, 1); return Value.number(Math.abs(args.get(0).asNumber()));
                case "MOD":
                    requireArgs(count, 2);
                    if (args.get(1).asNumber() == 0) throw new FormulaException("#DIV/0!");
                    // Java's % keeps the sign of the dividend, so MOD(-7,3) gives -1.
                    return Value.number(args.get(0).asNumber() % args.get(1).asNumber());
                case "SQRT":
                    requireArgs(count, 1);
                    if (args.get(0).asNumber() < 0) throw new FormulaException("#NUM!");
                    return Value.number(Math.sqrt(args.get(0).asNumber()));
                // Floors toward negative infinity, so INT(-2.5) gives -3.
                case "INT": requireArgs(count, 1); return Value.number(Math.floor(args.get(0).asNumber()));
                case "ROUND": {
                    if (count != 1 && count != 2) throw new FormulaException("#ERROR!");
                    // Math.round rounds halves upward, so ROUND(-2.5) gives -2. A negative digit
                    // count scales down: ROUND(1234,-2) scales to 12.34, rounds to 12, and gives
                    // 1200.
                    int decimals = count == 2 ? (int) Math.round(args.get(1).asNumber()) : 0;
                    double scale = Math.pow(10, decimals);
                    return Value.number(Math.round(args.get(0).asNumber() * scale) / scale);
                }
                case "POWER":
                    requireArgs(count, 2);
                    return Value.number(Math.pow(args.get(0).asNumber(), args.get(1).asNumber()));
                case "SIGN": requireArgs(count, 1); return Value.number(Math.signum(args.get(0).asNumber()));
                case "LEN": requireArgs(count, 1); return Value.number(args.get(0).asText().length());
                case "UPPER":
                    requireArgs(count, 1);
                    return Value.text(args.get(0).asText().toUpperCase(Locale.US));
                case "LOWER":
                    requireArgs(count, 1);
                    return Value.text(args.get(0).asText().toLowerCase(Locale.US));
                case "TRIM": requireArgs(count, 1); return Value.text(args.get(0).asText().trim());
                case "CONCATENATE":
                case "CONCAT": {
                    StringBuilder result = new StringBuilder();
                    for (Value value : args) result.append(value.asText());
                    return Value.text(result.toString());
                }
                case "LEFT":
                case "RIGHT": {
                    if (count != 1 && count != 2) throw new FormulaException("#ERROR!");
                    String text = args.get(0).asText();
                    // The length defaults to 1 and is capped at the text length, so LEFT("abc",5)
                    // gives "abc". A negative length throws #VALUE!.
                    int length = count == 2 ? (int) Math.round(args.get(1).asNumber()) : 1;
                    if (length < 0) throw new FormulaException("#VALUE!");
                    int safe = Math.min(length, text.length());
                    return Value.text("LEFT".equals(name) ? text.substring(0, safe) : text.substring(text.length() - safe));
                }
                case "MID": {
                    requireArgs(count, 3);
                    String text = args.get(0).asText();
                    // The start position is 1-based: MID("hello",2,3) takes indices 1 to 4 and
                    // gives "ell". A start past the end gives "".
                    int start = (int) Math.round(args.get(1).asNumber());
                    int length = (int) Math.round(args.get(2).asNumber());
                    if (start < 1 || length < 0) throw new FormulaException("#VALUE!");
                    if (start > text.length()) return Value.text("");
                    int from = start - 1;
                    return Value.text(text.substring(from, Math.min(text.length(), from + length)));
                }
                // These handle the call forms TRUE() and FALSE(); the bare words are handled in
                // parseFactor.
                case "TRUE": return Value.number(1);
                case "FALSE": return Value.number(0);
                case "NOT": requireArgs(count, 1); return Value.number(args.get(0).asNumber() == 0 ? 1 : 0);
                case "AND":
                    // AND with no arguments gives 0, as does OR. Both convert with asNumber, so
                    // non-numeric text throws #VALUE!.
                    for (Value value : args) if (value.asNumber() == 0) return Value.number(0);
                    return Value.number(args.isEmpty() ? 0 : 1);
                case "OR":
                    for (Value value : args) if (value.asNumber() != 0) return Value.number(1);
                    return Value.number(0);
                default: throw new FormulaException("#NAME?");
            }
        }

        /**
         * Checks the number of written arguments, not the number of collected values.
         */
        private void requireArgs(int count, int expected) throws FormulaException {
            if (count != expected) throw new FormulaException("#ERROR!");
        }

        @NonNull
        private List<Double> numbers(@NonNull List<Value> values) {
            List<Double> result = new ArrayList<>(values.size());
            for (Value value : values) {
                if (!value.isText()) result.add(value.number);
            }
            return result;
        }
    }
}
