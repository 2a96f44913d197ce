package global.omemo.app.miniapps.notes;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The named sheets of a spreadsheet note, one of them active. Saved as JSON whose top level is
 * also a single-sheet {@link Spreadsheet} (the active sheet, or the first one with content when the
 * active one is blank), so readers that parse the body as one sheet still see its content; the
 * sheets themselves are in {@code "sheets"}.
 */
public final class Workbook {

    public static final int MAX_SHEETS = 12;

    private final List<Spreadsheet> sheets = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    private int active;

    private Workbook() {}

    @NonNull
    public static Workbook createDefault() {
        return of(Spreadsheet.createDefault());
    }

    @NonNull
    public static Workbook of(@NonNull Spreadsheet sheet) {
        Workbook workbook = new Workbook();
        workbook.add(sheet, null);
        return workbook;
    }

    /** Reads saved content; a plain single-sheet body becomes a one-sheet workbook. */
    @NonNull
    public static Workbook parse(@Nullable String content) {
        JSONArray saved = null;
        JSONObject root = null;
        try {
            root = content == null || content.trim().isEmpty() ? null : new JSONObject(content);
            saved = root == null ? null : root.optJSONArray("sheets");
        } catch (JSONException ignored) {
        }
        if (saved == null || saved.length() == 0) return of(Spreadsheet.parse(content));
        Workbook workbook = new Workbook();
        for (int i = 0; i < saved.length() && i < MAX_SHEETS; i++) {
            JSONObject entry = saved.optJSONObject(i);
            if (entry == null) continue;
            JSONObject sheet = entry.optJSONObject("sheet");
            workbook.add(sheet == null ? Spreadsheet.createDefault() : Spreadsheet.fromJson(sheet),
                    entry.optString("name", null));
        }
        if (workbook.sheets.isEmpty()) return of(Spreadsheet.parse(content));
        workbook.setActive(root.optInt("active", 0));
        return workbook;
    }

    private void add(Spreadsheet sheet, @Nullable String name) {
        sheets.add(sheet);
        names.add(name == null || name.trim().isEmpty() ? freeName() : name.trim());
        sheet.attachTo(this, sheets.size() - 1);
    }

    private String freeName() {
        for (int n = sheets.size(); ; n++) {
            String candidate = "Sheet" + n;
            if (sheetByName(candidate) == null) return candidate;
        }
    }

    @NonNull
    public Spreadsheet active() {
        return sheets.get(active);
    }

    public int activeIndex() {
        return active;
    }

    public int sheetCount() {
        return sheets.size();
    }

    @NonNull
    public String nameAt(int index) {
        return names.get(index);
    }

    /** Adds an empty sheet and makes it active; false at the sheet limit. */
    public boolean addSheet() {
        if (sheets.size() >= MAX_SHEETS) return false;
        add(Spreadsheet.createDefault(), null);
        active = sheets.size() - 1;
        return true;
    }

    /** Removes a sheet; the last remaining sheet is never removed. */
    public boolean removeSheet(int index) {
        if (sheets.size() <= 1 || index < 0 || index >= sheets.size()) return false;
        sheets.remove(index);
        names.remove(index);
        for (int i = 0; i < sheets.size(); i++) sheets.get(i).attachTo(this, i);
        if (active >= index && active > 0) active--;
        return true;
    }

    /** Renames a sheet; a blank name or one another sheet already has is ignored. */
    public void renameSheet(int index, @Nullable String name) {
        if (index < 0 || index >= sheets.size() || name == null || name.trim().isEmpty()) return;
        Spreadsheet other = sheetByName(name.trim());
        if (other != null && other != sheets.get(index)) return;
        names.set(index, name.trim());
    }

    public void setActive(int index) {
        active = Math.max(0, Math.min(index, sheets.size() - 1));
    }

    /** The sheet a formula names (case-insensitive), or null. */
    @Nullable
    public Spreadsheet sheetByName(@Nullable String name) {
        if (name == null) return null;
        for (int i = 0; i < names.size(); i++) {
            if (names.get(i).equalsIgnoreCase(name.trim())) return sheets.get(i);
        }
        return null;
    }

    @NonNull
    public String serialize() {
        try {
            Spreadsheet preview = active();
            for (int i = 0; preview.isEmpty() && i < sheets.size(); i++) preview = sheets.get(i);
            JSONObject root = preview.toJson();
            root.put("version", 1);
            JSONArray saved = new JSONArray();
            for (int i = 0; i < sheets.size(); i++) {
                saved.put(new JSONObject().put("name", names.get(i)).put("sheet", sheets.get(i).toJson()));
            }
            root.put("sheets", saved);
            root.put("active", active);
            return root.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Unable to serialize workbook", e);
        }
    }
}
