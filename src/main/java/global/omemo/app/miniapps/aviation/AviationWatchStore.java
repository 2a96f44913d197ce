/*
 * Persists pinned flights and an alert log as two JSON arrays in one private SharedPreferences
 * file. Each read parses the stored string afresh into immutable Watch or AlertEntry values, and
 * each change reads the current list, builds a new one and writes the whole array back. Watch
 * state changes by copying: pin creates the first state, and seen and signalLost return new
 * instances that the caller stores with add or replaceAll. The watch list is capped at eight
 * entries and the log at forty, newest first.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import global.omemo.app.miniapps.shared.OperationalHistoryClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistence for the user's pinned flights and the local alert log,
 * kept in app-private SharedPreferences.
 */
public final class AviationWatchStore {

    /**
     * add refuses a new callsign once this many are stored, and write drops any entry past it.
     */
    public static final int MAX_WATCHES = 8;
    /**
     * recordAlert keeps the newest entry plus at most thirty-nine older ones.
     */
    private static final int MAX_ALERTS = 40;
    private static final String PREFS = "aviation_watches";
    private static final String KEY_WATCHES = "watches";
    private static final String KEY_ALERTS = "alert_log";

    /** A pinned callsign with the flight's last-known state. */
    public static final class Watch {
        public final String callsign;
        public final String icao24;
        public final String route;
        public final String aircraft;
        public final long addedAtMillis;

        /**
         * Coordinates are NaN while no position is known; the other numeric fields hold 0 when a
         * reading was missing.
         */
        public final double lastLat;
        public final double lastLon;
        public final double lastSpeedKts;
        public final double lastTrackDeg;
        public final double lastAltitudeFt;
        public final double lastVerticalFpm;
        public final boolean lastOnGround;
        public final String lastSquawk;
        public final long lastSeenMillis;
        /**
         * Set by signalLost and cleared again by the next seen.
         */
        public final boolean signalLostReported;
        /**
         * Once true it stays true through seen and signalLost; a watch pinned from a grounded
         * aircraft starts with it true.
         */
        public final boolean arrivalReported;

        public Watch(String callsign, String icao24, String route, String aircraft,
                     long addedAtMillis, double lastLat, double lastLon, double lastSpeedKts,
                     double lastTrackDeg, double lastAltitudeFt, double lastVerticalFpm,
                     boolean lastOnGround, String lastSquawk, long lastSeenMillis,
                     boolean signalLostReported, boolean arrivalReported) {
            this.callsign = callsign;
            // Null optional strings become empty so readers and write never meet null; callsign is
            // kept exactly as passed.
            this.icao24 = icao24 == null ? "" : icao24;
            this.route = route == null ? "" : route;
            this.aircraft = aircraft == null ? "" : aircraft;
            this.addedAtMillis = addedAtMillis;
            this.lastLat = lastLat;
            this.lastLon = lastLon;
            this.lastSpeedKts = lastSpeedKts;
            this.lastTrackDeg = lastTrackDeg;
            this.lastAltitudeFt = lastAltitudeFt;
            this.lastVerticalFpm = lastVerticalFpm;
            this.lastSquawk = lastSquawk == null ? "" : lastSquawk;
            this.lastOnGround = lastOnGround;
            this.lastSeenMillis = lastSeenMillis;
            this.signalLostReported = signalLostReported;
            this.arrivalReported = arrivalReported;
        }

        /** Fresh watch seeded from the aircraft the user just pinned. */
        public static Watch pin(String callsign, String icao24, String route, String aircraft,
                                @Nullable Aircraft seed) {
            // Without a seed the watch has no fix and a last-seen time of 0, which the watch row
            // shows as no time; with a seed, last-seen is the pin time, missing readings become 0,
            // and a grounded aircraft counts as arrived from the start.
            long now = System.currentTimeMillis();
            if (seed == null) {
                return new Watch(callsign, icao24, route, aircraft, now,
                        Double.NaN, Double.NaN, 0, 0, 0, 0, false, "", 0, false, false);
            }
            return new Watch(callsign, icao24, route, aircraft, now,
                    seed.lat, seed.lon,
                    seed.speedKts != null ? seed.speedKts : 0,
                    seed.trackDeg != null ? seed.trackDeg : 0,
                    seed.altitudeFt != null ? seed.altitudeFt : 0,
                    seed.verticalFpm != null ? seed.verticalFpm : 0,
                    seed.onGround, "", now, false, seed.onGround);
        }

        /**
         * Either coordinate being NaN means no position is known.
         */
        public boolean hasFix() {
            return !Double.isNaN(lastLat) && !Double.isNaN(lastLon);
        }

        /** Returns a copy updated with a newly seen position. */
        public Watch seen(OperationalHistoryClient.Position position, String category,
                          long atMillis) {
            // Identity and pin time are kept while all flight state comes from the position; the
            // category argument fills the squawk field, with null becoming empty. The signal-lost
            // flag resets to false, while arrival is sticky: false with a grounded position
            // becomes true, and a later airborne position keeps it true.
            return new Watch(callsign, icao24, route, aircraft, addedAtMillis,
                    position.lat, position.lon,
                    position.speedKts != null ? position.speedKts : 0,
                    position.trackDeg != null ? position.trackDeg : 0,
                    position.altitudeFt != null ? position.altitudeFt : 0,
                    position.verticalFpm != null ? position.verticalFpm : 0,
                    position.onGround, category != null ? category : "", atMillis,
                    false, arrivalReported || position.onGround);
        }

        /**
         * Only the signal-lost flag changes; position, last-seen time and arrival stay as they
         * were.
         */
        public Watch signalLost() {
            return new Watch(callsign, icao24, route, aircraft, addedAtMillis,
                    lastLat, lastLon, lastSpeedKts, lastTrackDeg, lastAltitudeFt,
                    lastVerticalFpm, lastOnGround, lastSquawk, lastSeenMillis,
                    true, arrivalReported);
        }
    }

    /** One logged alert event, newest-first in the store. */
    public static final class AlertEntry {
        public final String callsign;
        /**
         * Matched by the alert adapter's label and glyph switches; unknown kinds display as
         * stored.
         */
        public final String kind;
        public final String summary;
        /**
         * 0 means unknown, and the alert row shows no time for it.
         */
        public final long atMillis;

        public AlertEntry(String callsign, String kind, String summary, long atMillis) {
            this.callsign = callsign;
            this.kind = kind;
            this.summary = summary;
            this.atMillis = atMillis;
        }
    }

    private AviationWatchStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Watches come back in stored order. A string that fails to parse as a whole gives an empty
     * list, while single entries that are not objects or have an empty callsign are skipped;
     * missing fields take 0, false or empty.
     */
    public static List<Watch> list(Context context) {
        List<Watch> watches = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_WATCHES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                String callsign = item.optString("callsign", "");
                if (callsign.isEmpty()) continue;
                // The has check with a NaN fallback turns both a missing key and the JSON null
                // that write stores into NaN, so hasFix stays false after a round trip.
                double lat = item.has("lat") ? item.optDouble("lat", Double.NaN) : Double.NaN;
                double lon = item.has("lon") ? item.optDouble("lon", Double.NaN) : Double.NaN;
                watches.add(new Watch(
                        callsign,
                        item.optString("icao24", ""),
                        item.optString("route", ""),
                        item.optString("aircraft", ""),
                        item.optLong("at", 0),
                        lat,
                        lon,
                        item.optDouble("spd", 0),
                        item.optDouble("trk", 0),
                        item.optDouble("alt", 0),
                        item.optDouble("vs", 0),
                        item.optBoolean("ground", false),
                        item.optString("squawk", ""),
                        item.optLong("seen", 0),
                        item.optBoolean("lost", false),
                        item.optBoolean("arrived", false)));
            }
        } catch (JSONException ignored) {
            // Corrupt store: fall back to an empty watch list.
        }
        return watches;
    }

    public static int count(Context context) {
        // The whole stored array is parsed just to count it.
        return list(context).size();
    }

    public static boolean isWatched(Context context, @Nullable String callsign) {
        // A null or blank callsign is never watched; the query is trimmed and compared ignoring
        // case, while stored callsigns are compared untrimmed.
        if (callsign == null || callsign.trim().isEmpty()) return false;
        for (Watch watch : list(context)) {
            if (watch.callsign.equalsIgnoreCase(callsign.trim())) return true;
        }
        return false;
    }

    /**
     * Puts the watch first, replacing one with the same callsign; a new callsign
     * is refused once the cap is hit.
     */
    public static boolean add(Context context, Watch watch) {
        // A case-insensitive match counts as the same flight, so re-pinning replaces the entry
        // instead of adding a second one.
        List<Watch> watches = list(context);
        boolean alreadyPinned = false;
        for (Watch existing : watches) {
            if (existing.callsign.equalsIgnoreCase(watch.callsign)) {
                alreadyPinned = true;
                break;
            }
        }
        // The cap only blocks new callsigns: with eight stored, a ninth callsign returns false
        // without writing, while re-adding one of the eight succeeds.
        if (!alreadyPinned && watches.size() >= MAX_WATCHES) {
            return false;
        }
        // The given watch goes first and the old entry for its callsign is dropped, so a refreshed
        // flight moves to the top and the rest keep their order.
        List<Watch> next = new ArrayList<>();
        next.add(watch);
        for (Watch existing : watches) {
            if (!existing.callsign.equalsIgnoreCase(watch.callsign)) {
                next.add(existing);
            }
        }
        write(context, next);
        return true;
    }

    public static void remove(Context context, String callsign) {
        // Every entry matching ignoring case is dropped; when none matches, the same list is
        // simply written back.
        List<Watch> next = new ArrayList<>();
        for (Watch existing : list(context)) {
            if (!existing.callsign.equalsIgnoreCase(callsign)) {
                next.add(existing);
            }
        }
        write(context, next);
    }

    /** Overwrites the stored watch list. */
    public static void replaceAll(Context context, List<Watch> watches) {
        // Going through write means entries past MAX_WATCHES are dropped and the given order is
        // kept.
        write(context, watches);
    }

    /**
     * Serialises to the short keys that list reads back, stopping at MAX_WATCHES entries.
     */
    private static void write(Context context, List<Watch> watches) {
        JSONArray array = new JSONArray();
        try {
            for (Watch watch : watches) {
                if (array.length() >= MAX_WATCHES) break;
                // NaN coordinates are written as JSON null because JSONObject.put rejects NaN with
                // a JSONException, which would abort the whole write.
                array.put(new JSONObject()
                        .put("callsign", watch.callsign)
                        .put("icao24", watch.icao24)
                        .put("route", watch.route)
                        .put("aircraft", watch.aircraft)
                        .put("at", watch.addedAtMillis)
                        .put("lat", Double.isNaN(watch.lastLat) ? JSONObject.NULL
                                : watch.lastLat)
                        .put("lon", Double.isNaN(watch.lastLon) ? JSONObject.NULL
                                : watch.lastLon)
                        .put("spd", watch.lastSpeedKts)
                        .put("trk", watch.lastTrackDeg)
                        .put("alt", watch.lastAltitudeFt)
                        .put("vs", watch.lastVerticalFpm)
                        .put("ground", watch.lastOnGround)
                        .put("squawk", watch.lastSquawk)
                        .put("seen", watch.lastSeenMillis)
                        .put("lost", watch.signalLostReported)
                        .put("arrived", watch.arrivalReported));
            }
        } catch (JSONException ignored) {
            // On a serialisation failure nothing is written, so the previously stored list stays
            // intact.
            return;
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following list call already sees the new array.
        prefs(context).edit().putString(KEY_WATCHES, array.toString()).apply();
    }

    public static List<AlertEntry> alerts(Context context) {
        // The log comes back newest first as stored; an unparseable string gives an empty list,
        // non-object entries are skipped, and missing fields become empty strings or 0.
        List<AlertEntry> entries = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(prefs(context).getString(KEY_ALERTS, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) continue;
                entries.add(new AlertEntry(
                        item.optString("callsign", ""),
                        item.optString("kind", ""),
                        item.optString("summary", ""),
                        item.optLong("at", 0)));
            }
        } catch (JSONException ignored) {
            // Corrupt log: start empty.
        }
        return entries;
    }

    public static void recordAlert(Context context, AlertEntry entry) {
        List<AlertEntry> current = alerts(context);
        JSONArray array = new JSONArray();
        try {
            // The new entry takes index 0 ahead of the older ones, which keeps the log newest
            // first.
            array.put(new JSONObject()
                    .put("callsign", entry.callsign)
                    .put("kind", entry.kind)
                    .put("summary", entry.summary)
                    .put("at", entry.atMillis));
            for (AlertEntry existing : current) {
                // The check counts the new entry, so with forty stored the result is the new one
                // plus the thirty-nine most recent, and the oldest falls off.
                if (array.length() >= MAX_ALERTS) break;
                array.put(new JSONObject()
                        .put("callsign", existing.callsign)
                        .put("kind", existing.kind)
                        .put("summary", existing.summary)
                        .put("at", existing.atMillis));
            }
        } catch (JSONException ignored) {
            // A failure leaves the stored log unchanged.
            return;
        }
        prefs(context).edit().putString(KEY_ALERTS, array.toString()).apply();
    }

    public static void clearAlerts(Context context) {
        // With the key gone, alerts falls back to its default empty array.
        prefs(context).edit().remove(KEY_ALERTS).apply();
    }
}
