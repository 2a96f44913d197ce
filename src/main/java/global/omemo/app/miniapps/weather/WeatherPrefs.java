/*
 * Stores the weather location settings in one private SharedPreferences file: a mode, a single
 * saved place, and a newest-first list of at most five recent places kept as a JSON string.
 * resolve is the read side: device mode uses the newest cached location fix and falls back to the
 * saved place when there is none. savePlace writes the place and also pushes it onto the recent
 * list, so recents only change through saves or clearRecents.
 */
package global.omemo.app.miniapps.weather;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherPrefs {
    public enum Mode { SAVED_PLACE, DEVICE_POSITION }

    /**
     * Holds an immutable coordinate and label; the label is null for a device fix and may be null
     * or empty for saved or recent entries.
     */
    public static final class Place {
        public final double lat;
        public final double lon;
        public final String label;

        public Place(double lat, double lon, String label) {
            this.lat = lat;
            this.lon = lon;
            this.label = label;
        }
    }

    private static final String PREFS = "weather_prefs";
    private static final String KEY_MODE = "mode";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LON = "lon";
    private static final String KEY_LABEL = "label";
    private static final String KEY_RECENTS = "recents";
    private static final int MAX_RECENTS = 5;

    private WeatherPrefs() {}

    /** Forget the recent places list without touching the saved place or mode. */
    public static void clearRecents(Context ctx) {
        prefs(ctx).edit().remove(KEY_RECENTS).apply();
    }

    public static boolean deviceLocationAvailable(Context ctx) {
        // Either coarse or fine permission counts, so a fine-only grant still enables device mode.
        return ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    /** Newest cached fix from any enabled provider, or {@code null}. */
    @Nullable
    public static Location lastKnownFix(Context ctx) {
        if (!deviceLocationAvailable(ctx)) return null;
        LocationManager manager =
                (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return null;
        Location best = null;
        try {
            // Only enabled providers are asked, and the fix with the latest timestamp wins
            // whatever its accuracy.
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null && (best == null || fix.getTime() > best.getTime())) best = fix;
            }
        } catch (SecurityException ignored) {
            return null;
        }
        return best;
    }

    public static List<Place> recentPlaces(Context ctx) {
        ArrayList<Place> places = new ArrayList<>();
        try {
            // A missing key reads as an empty array. Entries that are not objects are skipped, and
            // a missing lat or lon becomes NaN through optDouble.
            JSONArray recents = new JSONArray(prefs(ctx).getString(KEY_RECENTS, "[]"));
            for (int i = 0; i < recents.length(); i++) {
                JSONObject json = recents.optJSONObject(i);
                if (json != null) {
                    places.add(new Place(
                            json.optDouble(KEY_LAT),
                            json.optDouble(KEY_LON),
                            json.optString(KEY_LABEL, "")));
                }
            }
        } catch (JSONException ignored) {
            // Unreadable list is treated as empty.
        }
        return places;
    }

    private static void rememberRecent(Context ctx, Place place) {
        List<Place> existing = recentPlaces(ctx);
        JSONArray recents = new JSONArray();
        try {
            recents.put(new JSONObject()
                    .put(KEY_LAT, place.lat)
                    .put(KEY_LON, place.lon)
                    .put(KEY_LABEL, place.label == null ? "" : place.label));
            for (Place old : existing) {
                // The new place already fills one slot, so at most four older entries follow,
                // which keeps the list in newest-first order.
                if (recents.length() >= MAX_RECENTS) break;
                // Older entries within 0.01 degrees in both latitude and longitude count as the
                // same place and are dropped. For a new place at 51.500, -0.120, an old one at
                // 51.505, -0.125 is dropped, while one at 51.515 is kept.
                if (Math.abs(old.lat - place.lat) < 0.01 && Math.abs(old.lon - place.lon) < 0.01)
                    continue;
                recents.put(new JSONObject()
                        .put(KEY_LAT, old.lat)
                        .put(KEY_LON, old.lon)
                        .put(KEY_LABEL, old.label == null ? "" : old.label));
            }
        } catch (JSONException ignored) {
            // If building the JSON fails, the stored list is left as it was.
            return;
        }
        prefs(ctx).edit().putString(KEY_RECENTS, recents.toString()).apply();
    }

    public static Mode mode(Context ctx) {
        String stored = prefs(ctx).getString(KEY_MODE, "saved");
        // Any stored value other than "device", including a missing key, reads as SAVED_PLACE.
        return "device".equals(stored) ? Mode.DEVICE_POSITION : Mode.SAVED_PLACE;
    }

    @Nullable
    public static Place resolve(Context ctx) {
        if (mode(ctx) == Mode.DEVICE_POSITION) {
            Location fix = lastKnownFix(ctx);
            // Without a cached fix, device mode falls back to the saved place, which may also be
            // null.
            if (fix != null) return new Place(fix.getLatitude(), fix.getLongitude(), null);
        }
        return savedPlace(ctx);
    }

    @Nullable
    public static Place savedPlace(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        if (!prefs.contains(KEY_LAT) || !prefs.contains(KEY_LON)) return null;
        String label = prefs.getString(KEY_LABEL, "");
        // The 0L defaults are never used, because the contains check above returns null when
        // either key is absent.
        return new Place(
                Double.longBitsToDouble(prefs.getLong(KEY_LAT, 0L)),
                Double.longBitsToDouble(prefs.getLong(KEY_LON, 0L)),
                label == null ? "" : label);
    }

    public static void savePlace(Context ctx, Place place) {
        SharedPreferences prefs = prefs(ctx);
        // SharedPreferences has no double type, so coordinates are stored as their raw bit
        // patterns in longs and read back without losing precision.
        prefs.edit()
                .putLong(KEY_LAT, Double.doubleToRawLongBits(place.lat))
                .putLong(KEY_LON, Double.doubleToRawLongBits(place.lon))
                .putString(KEY_LABEL, place.label)
                .apply();
        rememberRecent(ctx, place);
    }

    public static void setMode(Context ctx, Mode mode) {
        prefs(ctx).edit()
                .putString(KEY_MODE, mode == Mode.DEVICE_POSITION ? "device" : "saved")
                .apply();
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
