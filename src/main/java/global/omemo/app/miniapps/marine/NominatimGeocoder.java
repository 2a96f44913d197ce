package global.omemo.app.miniapps.marine;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.pelnemex.conversations.Config;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OpenStreetMap Nominatim search client. Issues a single GET per query and
 * dispatches a {@link GeocodeResult} (or error) on the supplied {@link Callback}
 * (invoked on the main thread).
 *
 * <p>Usage notes: this client uses a single sequential call with a
 * {@code User-Agent} header — appropriate for low-volume user-triggered
 * searches.
 */
public final class NominatimGeocoder {

    private static final String NOMINATIM_URL = "https://nominatim.openstreetmap.org/search";
    /** Where the search goes instead (a stand-in on this machine in tests and runs), when set. */
    static final String ORIGIN_PROPERTY = "silento.nominatim.origin";

    private final OkHttpClient http = new OkHttpClient();
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Result of a forward-geocode lookup. {@code displayName} is the full
     * formatted address from Nominatim. {@code southLat/westLon/
     * northLat/eastLon} are the bounding-box edges; {@code centerLat/
     * centerLon} are convenience values for the centroid (== Nominatim's
     * own lat/lon for the result).
     */
    public static final class GeocodeResult {
        public final String displayName;
        public final double southLat, westLon, northLat, eastLon;
        public final double centerLat, centerLon;
        public GeocodeResult(final String displayName,
                             final double south, final double west, final double north, final double east,
                             final double centerLat, final double centerLon) {
            this.displayName = displayName;
            this.southLat = south; this.westLon = west;
            this.northLat = north; this.eastLon = east;
            this.centerLat = centerLat; this.centerLon = centerLon;
        }
    }

    public interface Callback {
        void onResult(GeocodeResult result);
        void onError(String message);
    }

    /**
     * Accepts a decimal "lat,lon" string (e.g. "-19.404, -150.48") and
     * returns a {@link GeocodeResult} centred on that point, or
     * {@code null} if the string is not recognisably in that format.
     * Handles values with or without spaces; rejects values outside ±90/±180.
     */
    private static GeocodeResult tryParseLatLon(final String query) {
        // Exactly two comma-separated parts, both parseable as doubles, are required. Anything
        // else, such as "Brest, France", goes to the network search.
        final String[] parts = query.split(",");
        if (parts.length != 2) return null;
        final double lat, lon;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lon = Double.parseDouble(parts[1].trim());
        } catch (final NumberFormatException e) {
            return null;
        }
        // The ranges are inclusive, so 90 and −180 are accepted.
        if (lat < -90 || lat > 90 || lon < -180 || lon > 180) return null;
        // Build a small bounding box around the point (±1° lat, ±1.5° lon) so
        // that the map gets a sensible wide-area view.
        final String label = String.format("%.4f, %.4f", lat, lon);
        // Example: "-19.404, -150.48" gives a box with south -20.404, west -151.98, north -18.404
        // and east -148.98.
        return new GeocodeResult(label, lat - 1.0, lon - 1.5, lat + 1.0, lon + 1.5, lat, lon);
    }

    /**
     * Forward-geocode {@code query} using Nominatim. If {@code query} looks
     * like a raw "lat,lon" decimal pair the network call is skipped and a
     * synthetic result is returned immediately. Otherwise a single GET is
     * issued.
     */
    public void search(final String query, final Callback cb) {
        // The empty-query and coordinate paths call back synchronously on the caller's thread
        // before search returns. Only the network paths post to the main thread.
        if (query == null || query.trim().isEmpty()) {
            cb.onError("Empty query");
            return;
        }
        // Fast path: accept raw decimal coordinates ("-19.404, -150.48").
        final GeocodeResult latLon = tryParseLatLon(query);
        if (latLon != null) {
            cb.onResult(latLon);
            return;
        }
        // The constant is a valid URL, so parse does not return null here.
        final String origin = System.getProperty(ORIGIN_PROPERTY);
        final HttpUrl parsed = HttpUrl.parse(origin == null ? NOMINATIM_URL : origin + "/search");
        final HttpUrl url = parsed
                .newBuilder()
                .addQueryParameter("q", query)
                .addQueryParameter("format", "json")
                .addQueryParameter("limit", "1")
                .build();
        final Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "Harbor Marine (https://portal.harbor.example)")
                .build();
        // OkHttp runs these callbacks on its own threads. Every outcome is posted through ui to
        // reach the main thread.
        http.newCall(req).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(final okhttp3.Call call, final IOException e) {
                Log.w(Config.LOGTAG, "geocode: " + e);
                ui.post(() -> cb.onError("Network error: " + e.getMessage()));
            }

            @Override
            public void onResponse(final okhttp3.Call call, final Response resp) {
                // Closing the response releases the connection on every path, including early
                // returns and exceptions.
                try (resp) {
                    final ResponseBody body = resp.body();
                    if (!resp.isSuccessful() || body == null) {
                        ui.post(() -> cb.onError("Nominatim " + resp.code()));
                        return;
                    }
                    final String payload = body.string();
                    final JSONArray arr = new JSONArray(payload);
                    // With limit=1 there is at most one hit, and an empty array means no match.
                    if (arr.length() == 0) {
                        ui.post(() -> cb.onError("No matching place"));
                        return;
                    }
                    final JSONObject hit = arr.getJSONObject(0);
                    final String display = hit.optString("display_name", query);
                    // Nominatim sends lat and lon as strings, and getDouble parses them. A missing
                    // field throws into the parse-error path.
                    final double lat = hit.getDouble("lat");
                    final double lon = hit.getDouble("lon");
                    final JSONArray bbox = hit.optJSONArray("boundingbox");
                    double south, north, west, east;
                    if (bbox != null && bbox.length() == 4) {
                        // Nominatim returns [south, north, west, east] strings.
                        south = bbox.getDouble(0);
                        north = bbox.getDouble(1);
                        west  = bbox.getDouble(2);
                        east  = bbox.getDouble(3);
                    } else {
                        // Synthesise a small box (±1° lat, ±1.5° lon) around the
                        // point so the map still gets a sensible view.
                        south = lat - 1.0; north = lat + 1.0;
                        west  = lon - 1.5; east  = lon + 1.5;
                    }
                    // Nominatim orders the box south, north, west, east, while this constructor
                    // takes south, west, north, east.
                    final GeocodeResult result = new GeocodeResult(
                            display, south, west, north, east, lat, lon);
                    ui.post(() -> cb.onResult(result));
                } catch (final Exception e) {
                    // Any read or JSON failure ends here and reaches the callback as an error
                    // instead of escaping the OkHttp thread.
                    ui.post(() -> cb.onError("Parse error: " + e.getMessage()));
                }
            }
        });
    }
}
