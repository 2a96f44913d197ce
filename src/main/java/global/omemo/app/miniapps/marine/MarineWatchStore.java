package global.omemo.app.miniapps.marine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists which vessels the operator has asked us to watch.
 *
 * <p>Backed by {@code marine_watch} SharedPreferences with a JSON-array payload,
 * holding at most {@link #MAX} entries.
 */
public final class MarineWatchStore {

    private static final String PREFS = "marine_watch";
    private static final String KEY_WATCHES = "watches";

    /** Cap on watched vessels; adding beyond it drops the oldest entry. */
    private static final int MAX = 20;

    private MarineWatchStore() { }

    /**
     * Watch is immutable. Changes go through withSilent or withContact, which return new copies.
     */
    public static final class Watch {
        /** AIS Maritime Mobile Service Identity — the vessel's unique ID. */
        public final long mmsi;

        /** Vessel name as known when watched. May be empty. */
        public final String name;

        /** Last time we saw a position for this vessel. {@code 0} = never observed. */
        public final long lastSeenMillis;

        /** Last reported speed-over-ground in knots, or {@code null} if unknown. */
        public final Double lastSogKn;

        /** Whether the vessel has gone silent. Cleared by {@link #withContact}. */
        public final boolean silent;

        /** Wall-clock time the operator added this vessel to the watchlist. */
        public final long addedMillis;

        public Watch(long mmsi, String name, long lastSeenMillis, Double lastSogKn, boolean silent, long addedMillis) {
            this.mmsi = mmsi;
            // A null name becomes "", so label() and the JSON writer never see null.
            this.name = name == null ? "" : name;
            this.lastSeenMillis = lastSeenMillis;
            this.lastSogKn = lastSogKn;
            this.silent = silent;
            this.addedMillis = addedMillis;
        }

        /** Display label — the stored name, or a MMSI fallback string. */
        public String label() {
            return name.isEmpty() ? "MMSI " + mmsi : name;
        }

        public Watch withSilent(boolean value) {
            return new Watch(mmsi, name, lastSeenMillis, lastSogKn, value, addedMillis);
        }

        /**
         * This always clears silent and keeps addedMillis. A blank new name keeps the stored one,
         * so an empty reported name never erases a known name.
         */
        public Watch withContact(long lastSeenMillis, Double lastSogKn, String name) {
            return new Watch(mmsi, name == null || name.trim().isEmpty() ? this.name : name.trim(), lastSeenMillis, lastSogKn, false, addedMillis);
        }
    }

    /**
     * The whole stored array is parsed on every call, and isWatched and count pay this cost each
     * time. Entries that are not objects are skipped, and a missing mmsi reads as 0.
     */
    public static List<Watch> list(Context ctx) {
        List<Watch> out = new ArrayList<>();
        try {
            JSONArray arr = new JSONArray(prefs(ctx).getString(KEY_WATCHES, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o == null) continue;
                // lastSogKn may be absent or explicitly JSON null — treat both as "unknown".
                Double sog = (!o.has("lastSog") || o.isNull("lastSog"))
                        ? null : o.optDouble("lastSog");
                out.add(new Watch(
                        o.optLong("mmsi", 0L),
                        o.optString("name", ""),
                        o.optLong("lastSeen", 0L),
                        sog,
                        o.optBoolean("silent", false),
                        o.optLong("added", 0L)));
            }
        } catch (JSONException ignored) {
            // Corrupted prefs reset to empty rather than crashing the activity.
        }
        return out;
    }

    public static boolean isWatched(Context ctx, long mmsi) {
        for (Watch w : list(ctx)) if (w.mmsi == mmsi) return true;
        return false;
    }

    public static int count(Context ctx) {
        return list(ctx).size();
    }

    /**
     * Insert or update a watch. If a watch with the same MMSI already exists,
     * its metadata is refreshed in place — adding twice doesn't duplicate.
     */
    public static void add(Context ctx, long mmsi, String name, long lastSeen, Double lastSog) {
        List<Watch> all = list(ctx);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).mmsi == mmsi) {
                // The update happens in place. The entry keeps its slot and addedMillis, and
                // silent is cleared through withContact.
                all.set(i, all.get(i).withContact(lastSeen, lastSog, name));
                replaceAll(ctx, all);
                return;
            }
        }
        // New entries append at the end and updates keep their slot, so index 0 is the earliest
        // added. For example, with 20 watches a 21st MMSI drops index 0 and the list stays at 20.
        if (all.size() >= MAX) all.remove(0);
        all.add(new Watch(mmsi, name, lastSeen, lastSog, false, System.currentTimeMillis()));
        replaceAll(ctx, all);
    }

    public static void remove(Context ctx, long mmsi) {
        List<Watch> all = list(ctx);
        List<Watch> kept = new ArrayList<>();
        for (Watch w : all) if (w.mmsi != mmsi) kept.add(w);
        replaceAll(ctx, kept);
    }

    /**
     * This overwrites the whole array. lastSog is omitted when null, and list() reads the missing
     * key back as null.
     */
    public static void replaceAll(Context ctx, List<Watch> watches) {
        JSONArray arr = new JSONArray();
        for (Watch w : watches) {
            try {
                JSONObject o = new JSONObject()
                        .put("mmsi", w.mmsi)
                        .put("name", w.name)
                        .put("lastSeen", w.lastSeenMillis)
                        .put("silent", w.silent)
                        .put("added", w.addedMillis);
                if (w.lastSogKn != null) o.put("lastSog", w.lastSogKn.doubleValue());
                arr.put(o);
            } catch (JSONException ignored) { }
        }
        // apply() updates the in-memory prefs at once and writes to disk later, so a following
        // list() already sees the change.
        prefs(ctx).edit().putString(KEY_WATCHES, arr.toString()).apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
