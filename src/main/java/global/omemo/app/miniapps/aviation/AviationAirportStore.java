/*
 * Keeps a short ordered list of airport codes and a selected code in SharedPreferences, with the
 * list stored as one comma-joined string. add normalises a code, appends it and drops the oldest
 * entries beyond six. remove deletes a code and moves the selection to the first remaining code
 * when the removed one was selected. selected falls back to the first known code whenever the
 * stored selection is not in the list. Every read re-parses the stored string, so no state is held
 * in memory.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

final class AviationAirportStore {
    private static final String KEY_CODES = "codes";
    private static final String KEY_SELECTED = "selected";
    private static final int MAX = 6;
    private static final String PREFS = "aviation_airports";

    private AviationAirportStore() {
    }

    /**
     * Trims and upper-cases with Locale.US, so " kjfk " and "KJFK" become the same entry, and
     * returns the stored form. Null or blank input returns an empty string without writing.
     * Re-adding an existing code keeps its original position, so it is not protected from
     * eviction. For example, with A to F stored, adding G gives seven codes and A is removed.
     */
    public static String add(Context context, String code) {
        String value = code == null ? "" : code.trim().toUpperCase(Locale.US);
        if (value.isEmpty()) {
            return "";
        }

        LinkedHashSet<String> values = new LinkedHashSet<>(codes(context));
        values.add(value);

        ArrayList<String> next = new ArrayList<>(values);
        while (next.size() > MAX) {
            next.remove(0);
        }

        write(context, next);
        return value;
    }

    public static List<String> codes(Context context) {
        String raw = prefs(context).getString(KEY_CODES, "");
        ArrayList<String> out = new ArrayList<>();

        if (raw == null || raw.isEmpty()) {
            return out;
        }

        String[] parts = raw.split(",");
        for (String part : parts) {
            String value = part.trim();
            if (!value.isEmpty()) {
                out.add(value);
            }
        }

        return out;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The code is compared as given, without trimming or upper-casing, so it must match the stored
     * form. The selection is reassigned only when it equals the removed code.
     */
    public static void remove(Context context, String code) {
        List<String> next = codes(context);
        next.remove(code);
        write(context, next);

        if (code.equals(prefs(context).getString(KEY_SELECTED, ""))) {
            setSelected(context, next.isEmpty() ? "" : next.get(0));
        }
    }

    /**
     * For example, if the stored selection is no longer in the list, the first listed code is
     * returned. With no codes stored, an empty string is returned.
     */
    public static String selected(Context context) {
        String selected = prefs(context).getString(KEY_SELECTED, "");
        List<String> known = codes(context);

        if (selected != null && known.contains(selected)) {
            return selected;
        }

        return known.isEmpty() ? "" : known.get(0);
    }

    public static void setSelected(Context context, String code) {
        prefs(context)
                .edit()
                .putString(KEY_SELECTED, code == null ? "" : code)
                .apply();
    }

    /**
     * Joins the values with commas and no trailing separator. An empty list writes an empty
     * string, which codes reads back as no entries.
     */
    private static void write(Context context, List<String> values) {
        SharedPreferences.Editor editor = prefs(context).edit();
        StringBuilder out = new StringBuilder();

        Iterator<String> iterator = values.iterator();
        while (iterator.hasNext()) {
            out.append(iterator.next());

            if (iterator.hasNext()) {
                out.append(",");
            }
        }

        editor.putString(KEY_CODES, out.toString()).apply();
    }
}
