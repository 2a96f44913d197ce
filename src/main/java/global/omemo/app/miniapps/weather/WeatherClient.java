/*
 * Wraps blocking HTTP calls to the weather endpoints and turns their JSON replies into immutable
 * value objects. GET requests go through get, which reads the base URL and device token from
 * PolicyManager on each call, adds query pairs, and throws IOException with short message codes
 * when the device is not activated, the status is not a success, or the reply is not a JSON
 * object. The one POST, for temperature samples, goes through post, which returns null instead of
 * throwing. One shared OkHttpClient serves all requests. Parsing uses optX lookups with defaults,
 * so absent fields become empty strings, zero, NaN or null rather than exceptions. Radar and
 * forecast tiles are not downloaded here; they are only turned into URL templates for the map.
 */
package global.omemo.app.miniapps.weather;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the server's weather endpoints ({@code /api/v1/weather/…}):
 * report, radar frames, place search, storms, the tile manifest and
 * temperature samples.
 *
 * <p>Requests go to {@link PolicyManager#getBaseUrl()} with the device
 * token as bearer token.
 *
 * <p>Sync calls — the caller runs them off the UI thread.
 */
public final class WeatherClient {

    /**
     * Absolute URL for a server-relative path (leading {@code /});
     * anything else passes through unchanged.
     *
     * @param url server-relative path, or already absolute
     * @return the absolute URL, or an empty string without a base URL
     */
    private static String absolute(Context ctx, String url) {
        // An empty value, or one without a leading slash (already absolute), is returned
        // unchanged; only server-relative paths are joined to the base URL, after
        // trimTrailingSlash drops one slash so a base ending in "/" does not produce "//".
        if (url.isEmpty() || !url.startsWith("/")) return url;
        String base = new PolicyManager(ctx).getBaseUrl();
        // Without a configured base URL the result is an empty string, never a bare relative path.
        if (TextUtils.isEmpty(base)) return "";
        return WeatherClient.trimTrailingSlash(base) + url;
    }

    /**
     * Shared by every request: 8 s to connect, 15 s between reads, and 20 s for the whole call.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();

    private WeatherClient() {}

    /** One coordinate formatted to three decimals. */
    private static String coord(double v) {
        // Locale.US forces a dot as decimal separator whatever the device locale; e.g. 52.52037
        // becomes "52.520", so positions are sent rounded to about 110 m of latitude.
        return String.format(java.util.Locale.US, "%.3f", v);
    }

    /** Current conditions + forecast for a position — blocking call. */
    public static Report fetch(Context ctx, double lat, double lon)
            throws IOException {
        // Both coordinates pass through coord first; transport, status and JSON failures surface
        // as IOException from get.
        return new Report(get(ctx, "/api/v1/weather",
                "lat", coord(lat),
                "lon", coord(lon)));
    }

    // ─── GET helper ──────────────────────────────────────────────────

    private static JSONObject get(Context ctx, String path,
            String... queryPairs) throws IOException {
        // Configuration is read fresh on every call, so a change of base URL or token applies from
        // the next request.
        PolicyManager pm = new PolicyManager(ctx);
        String baseUrl = pm.getBaseUrl();
        String token = pm.getDeviceToken();
        // The message "not_activated" separates missing configuration from network failures, which
        // carry the transport's own IOException.
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(token)) {
            throw new IOException("not_activated");
        }
        HttpUrl parsed = HttpUrl.parse(baseUrl + path);
        HttpUrl.Builder url = parsed.newBuilder();
        // Arguments are read as name, value pairs; the loop needs i + 1 < length, so an odd
        // trailing name is ignored, e.g. ("lat", "1.000", "lon") adds only lat.
        for (int i = 0; i + 1 < queryPairs.length; i += 2) {
            url.addQueryParameter(queryPairs[i], queryPairs[i + 1]);
        }
        Request request = new Request.Builder()
                .url(url.build())
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        // try-with-resources closes the response on the throw paths too.
        try (Response response = CLIENT.newCall(request).execute()) {
            // A non-2xx status becomes a message such as "http_404"; try-with-resources still
            // closes the response.
            if (!response.isSuccessful()) {
                throw new IOException("http_" + response.code());
            }
            ResponseBody body = response.body();
            // A missing body becomes "", which the JSONObject constructor rejects, so it ends as
            // "bad_json".
            String json = body != null ? body.string() : "";
            try {
                return new JSONObject(json);
            } catch (JSONException e) {
                // A reply that is valid JSON but not an object, such as a top-level array, also
                // lands here.
                throw new IOException("bad_json");
            }
        }
    }

    /**
     * Map points as {latitude, longitude}. Entries missing either value
     * are skipped.
     */
    private static List<double[]> points(JSONArray arr) {
        // Always returns a list, empty for a null array, so Storm never holds a null track or
        // cone.
        List<double[]> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            if (p == null) continue;
            // NaN marks a missing or non-numeric value, so a point lacking either coordinate is
            // dropped rather than placed at 0.
            double la = p.optDouble("latitude", Double.NaN);
            double lo = p.optDouble("longitude", Double.NaN);
            if (!Double.isNaN(la) && !Double.isNaN(lo)) {
                out.add(new double[]{la, lo});
            }
        }
        return out;
    }

    private static Double num(JSONObject o, String name) {
        // isNull is true for an absent key and for an explicit JSON null alike; a null object also
        // yields null, which lets Report pass a missing conditions object straight in.
        if (o == null || o.isNull(name)) return null;
        double d = o.optDouble(name, Double.NaN);
        // The boxed result keeps "not reported" (null) apart from a real 0.
        return Double.isNaN(d) ? null : d;
    }

    private static Integer intOrNull(JSONObject o, String name) {
        Double d = num(o, name);
        // Math.round rounds half up before narrowing to int: 72.5 gives 73, -0.5 gives 0.
        return d == null ? null : (int) Math.round(d);
    }

    // ─── forecast tiles ──────────────────────────────────────────────

    /** The forecast tile manifest; {@code available} is false without one. */
    public static TileMap tileMap(Context ctx) throws IOException {
        // Transport and status failures throw as in get; an unavailable manifest is not an error
        // and yields a placeholder.
        JSONObject j = get(ctx, "/api/v1/weather/tiles/manifest");
        if (!j.optBoolean("available", false)) {
            // The placeholder uses the same fallbacks as the available branch (256 px tiles, zoom
            // 6) with an empty template and no hours.
            return new TileMap(false, "", "", "", "",
                    256, 6, "", new ArrayList<>());
        }
        List<Integer> hours = new ArrayList<>();
        JSONArray frames = j.optJSONArray("frames");
        if (frames != null) {
            for (int i = 0; i < frames.length(); i++) {
                JSONObject f = frames.optJSONObject(i);
                // Hours keep the server's order; a frame without forecastHour counts as hour 0,
                // and non-object entries are skipped.
                if (f != null) hours.add(f.optInt("forecastHour", 0));
            }
        }
        // Only the tile template is made absolute; the other strings are stored as received.
        return new TileMap(true,
                j.optString("model", ""),
                j.optString("run", ""),
                j.optString("runAt", ""),
                absolute(ctx, j.optString("tileUrlTemplate", "")),
                j.optInt("tileSize", 256),
                j.optInt("maximumZoomLevel", 6),
                j.optString("attribution", ""),
                hours);
    }

    // ─── temperature samples ─────────────────────────────────────────
    //
    // POST /api/v1/weather/tiles/samples — the server returns one
    // temperature in °C per requested position.

    /**
     * Batched temperature samples for a forecast run and hour, resolved
     * on the server. Keys are position ids chosen by the caller.
     *
     * @return key → °C for each resolved position
     */
    public static Map<String, Double> temperatureSamples(Context ctx,
            String run, int forecastHour, List<double[]> coords,
            List<String> keys) {
        // Never throws: every failure path returns this map, possibly empty.
        Map<String, Double> out = new HashMap<>();
        // No run or no positions means no request at all.
        if (TextUtils.isEmpty(run) || coords.isEmpty()) return out;
        try {
            JSONArray points = new JSONArray();
            // coords and keys are paired by index, so keys needs at least as many entries as
            // coords.
            for (int i = 0; i < coords.size(); i++) {
                points.put(new JSONObject()
                        .put("key", keys.get(i))
                        .put("latitude", coords.get(i)[0])
                        .put("longitude", coords.get(i)[1]));
            }
            JSONObject body = new JSONObject()
                    .put("run", run)
                    .put("forecastHour", forecastHour)
                    .put("points", points);
            // post folds network, status and parse failures into null, and each of them yields an
            // empty map here.
            JSONObject j = post(ctx, "/api/v1/weather/tiles/samples", body);
            if (j == null) return out;
            JSONArray samples = j.optJSONArray("samples");
            for (int i = 0; samples != null && i < samples.length(); i++) {
                JSONObject s = samples.optJSONObject(i);
                // A sample with a missing or null celsius is skipped, so an unresolved position
                // simply has no key in the result.
                if (s == null || s.isNull("celsius")) continue;
                // A sample without a key is stored under "", and a repeated key keeps the last
                // value.
                out.put(s.optString("key", ""), s.optDouble("celsius"));
            }
        } catch (JSONException e) {
            // Request body could not be built: no samples.
        }
        return out;
    }

    /** POST with a JSON body; null on any failure. */
    private static JSONObject post(Context ctx, String path, JSONObject body) {
        // Same configuration check as get, but a missing base URL or token is reported as null
        // instead of an exception.
        PolicyManager pm = new PolicyManager(ctx);
        String baseUrl = pm.getBaseUrl();
        String token = pm.getDeviceToken();
        if (TextUtils.isEmpty(baseUrl) || TextUtils.isEmpty(token)) return null;
        // Unlike get, the path is appended to the base URL as plain text; no query parameters are
        // added.
        Request request = new Request.Builder()
                .url(baseUrl + path)
                .header("Authorization", "Bearer " + token)
                .post(RequestBody.create(body.toString(),
                        MediaType.parse("application/json; charset=utf-8")))
                .build();
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) return null;
            ResponseBody rb = response.body();
            // An empty or missing body fails to parse as JSONObject and ends in the catch as null.
            return new JSONObject(rb != null ? rb.string() : "");
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    // ─── radar playback ──────────────────────────────────────────────
    //
    // Tiles are not fetched from here — this client hands out tile URL
    // templates and the map loads them.

    /** One radar frame, time in unix seconds. */
    public static final class RadarFrame {
        public final long timeSeconds;
        public final String path;
        public final boolean forecast;

        public RadarFrame(JSONObject j) {
            // A missing time reads as 0 and a missing path as "", which radarFrames filters out.
            this.timeSeconds = j.optLong("time", 0L);
            this.path = j.optString("path", "");
            this.forecast = j.optBoolean("forecast", false);
        }
    }

    /** The radar frames that have a path. */
    public static List<RadarFrame> radarFrames(Context ctx) throws IOException {
        // The list keeps the server's frame order.
        List<RadarFrame> frames = new ArrayList<>();
        JSONObject j = get(ctx, "/api/v1/weather/radar");
        JSONArray arr = j.optJSONArray("frames");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject f = arr.optJSONObject(i);
            if (f == null) continue;
            RadarFrame frame = new RadarFrame(f);
            // A frame without a path cannot form a tile template, so it is dropped.
            if (!frame.path.isEmpty()) frames.add(frame);
        }
        return frames;
    }

    /**
     * Radar tile template for a frame, to use as a map tile-URL
     * template. {@code {z}/{x}/{y}} is filled in later by the map itself.
     *
     * @param path radar frame path
     * @return the template, or an empty string without a base URL
     */
    public static String radarTileTemplate(Context ctx, String path) {
        // Only the base URL is needed; no token is read, so the template carries no credentials.
        String baseUrl = new PolicyManager(ctx).getBaseUrl();
        if (TextUtils.isEmpty(baseUrl)) return "";
        // Uri.encode escapes the whole path, slashes included, so it travels as one query value;
        // the {z}, {x} and {y} placeholders stay literal for the map to fill in.
        return baseUrl
                + "/api/v1/weather/radar/tile?path="
                + Uri.encode(path)
                + "&z={z}&x={x}&y={y}";
    }

    // ─── place search ────────────────────────────────────────────────

    /** One geocoder finding for a place name. */
    public static final class Place {
        public final String name;
        public final String detail;
        public final double lat;
        public final double lon;

        public Place(JSONObject j) {
            this.name = j.optString("name", "");
            this.detail = j.optString("detail", "");
            this.lat = j.optDouble("lat", 0d);
            this.lon = j.optDouble("lon", 0d);
        }
    }

    /** Geocode a place name — GET /api/v1/weather/search <code>q</code>. */
    public static List<Place> search(Context ctx, String query) throws IOException {
        List<Place> out = new ArrayList<>();
        // A query shorter than two characters after trimming returns empty without a request; e.g.
        // " a " trims to "a" and is skipped.
        if (TextUtils.isEmpty(query) || query.trim().length() < 2) return out;
        JSONObject j = get(ctx, "/api/v1/weather/search", "q", query.trim());
        JSONArray arr = j.optJSONArray("places");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject p = arr.optJSONObject(i);
            // A place without coordinates reads as 0, 0, and non-object entries are skipped.
            if (p != null) out.add(new Place(p));
        }
        return out;
    }

    // ─── storms ──────────────────────────────────────────────────────

    /** One tracked storm with track and forecast cone. */
    public static final class Storm {
        public final String id;
        public final String name;
        public final String basin;
        public final String classification;
        public final String category;  // "unknown" when not reported
        public final double lat;
        public final double lon;
        /**
         * Null when the server omits the value or sends JSON null, kept apart from a calm 0.
         */
        public final Double maxWindMps;
        public final List<double[]> track; // {lat, lon} points
        public final List<double[]> cone;  // {lat, lon} points

        public Storm(String id, String name, String basin, String classification,
                String category, double lat, double lon,
                Double maxWindMps,
                List<double[]> track, List<double[]> cone) {
            this.id = id;
            this.name = name;
            this.basin = basin;
            this.classification = classification;
            this.category = category;
            this.lat = lat;
            this.lon = lon;
            this.maxWindMps = maxWindMps;
            this.track = track;
            this.cone = cone;
        }
    }

    /** The storm situation — GET /api/v1/weather/storms [?lat&amp;lon]. */
    public static StormWatch storms(Context ctx, double lat, double lon)
            throws IOException {
        JSONObject j;
        // If either coordinate is NaN, both are left out and the storm list is requested without a
        // position.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            j = get(ctx, "/api/v1/weather/storms");
        } else {
            j = get(ctx, "/api/v1/weather/storms",
                    "lat", coord(lat), "lon", coord(lon));
        }
        List<Storm> storms = new ArrayList<>();
        JSONArray arr = j.optJSONArray("storms");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            storms.add(new Storm(
                    s.optString("id", ""),
                    s.optString("name", ""),
                    s.optString("basin", ""),
                    s.optString("classification", ""),
                    s.optString("category", "unknown"),
                    s.optDouble("latitude", Double.NaN),
                    s.optDouble("longitude", Double.NaN),
                    s.isNull("maxWindMps") ? null
                            : s.optDouble("maxWindMps"),
                    points(s.optJSONArray("track")),
                    points(s.optJSONArray("cone"))));
        }
        // The storm list is parsed whatever the flag says; available defaults to false when
        // absent.
        return new StormWatch(j.optBoolean("available", false), storms);
    }

    /** The storm feed's availability snapshot. */
    public static final class StormWatch {
        public final boolean available;
        public final List<Storm> storms;
        public StormWatch(boolean available, List<Storm> storms) {
            this.available = available;
            this.storms = storms;
        }
    }

    /**
     * The forecast tile manifest: model run, tile URL template and the
     * available forecast hours.
     */
    public static final class TileMap {
        public final boolean available;
        public final String model;
        public final String run;
        public final String runAt;
        /** Tile URL template; a server-relative template is made absolute. */
        public final String tileUrlTemplate;
        public final int tileSize;
        public final int maxZoom;
        public final String attribution;
        /** Available forecast hours. */
        public final List<Integer> forecastHours;

        public TileMap(boolean available, String model, String run, String runAt,
                String tileUrlTemplate, int tileSize, int maxZoom,
                String attribution, List<Integer> forecastHours) {
            this.available = available;
            this.model = model;
            this.run = run;
            this.runAt = runAt;
            this.tileUrlTemplate = tileUrlTemplate;
            this.tileSize = tileSize;
            this.maxZoom = maxZoom;
            this.attribution = attribution;
            this.forecastHours = forecastHours;
        }

        /** Concrete tile-URL template for layer & forecast hour. */
        public String templateFor(String layer, int forecastHour) {
            // Plain text replacement changes every occurrence and leaves other placeholders such
            // as {z}/{x}/{y} for the map; e.g. ".../{layer}/{forecastHour}/{z}/{x}/{y}.png" with
            // ("temp", 6) gives ".../temp/6/{z}/{x}/{y}.png". The unavailable placeholder's empty
            // template stays "".
            return tileUrlTemplate
                    .replace("{layer}", layer)
                    .replace("{forecastHour}", Integer.toString(forecastHour));
        }
    }

    // ─── value types ─────────────────────────────────────────────────

    /** One severe-weather alert over the position. */
    public static final class Alert {
        public final String event;
        public final String severity;
        public final String headline;
        public final String id;

        public Alert(JSONObject j) {
            this.event = j.optString("event", "");
            this.severity = j.optString("severity", "unknown");
            // The isNull check keeps an explicit JSON null from being read as text, so a null
            // headline is "".
            this.headline = j.isNull("headline") ? "" : j.optString("headline", "");
            String id = j.optString("id", "");
            // Without a server id, "event|headline" serves as the key, e.g. "Flood|River rising";
            // two alerts with equal event and headline then share an id.
            this.id = id.isEmpty() ? event + "|" + headline : id;
        }
    }

    /** One of the next forecast hours. */
    public static final class Hour {
        public final String at;
        public final Double tempC;
        public final Integer precipChancePct;
        public final Integer weatherCode;

        public Hour(JSONObject j) {
            this.at = j.optString("at", "");
            this.tempC = num(j, "tempC");
            this.precipChancePct = intOrNull(j, "precipChancePct");
            this.weatherCode = intOrNull(j, "weatherCode");
        }
    }

    /** One forecast day. */
    public static final class Day {
        public final String date;
        public final Double minC;
        public final Double maxC;
        public final Integer weatherCode;
        public final Integer precipChancePct;

        public Day(JSONObject j) {
            this.date = j.optString("date", "");
            this.minC = num(j, "minC");
            this.maxC = num(j, "maxC");
            this.weatherCode = intOrNull(j, "weatherCode");
            this.precipChancePct = intOrNull(j, "precipChancePct");
        }
    }

    /** Current air quality. */
    public static final class Air {
        public final Integer aqi;
        public final String band;

        public Air(JSONObject j) {
            this.aqi = intOrNull(j, "aqi");
            // Same null guard as the alert headline: a missing or null band is "".
            this.band = !j.isNull("band") ? j.optString("band", "") : "";
        }
    }

    /**
     * Full report for one position. Nullable observation fields are
     * null when not reported.
     */
    public static final class Report {
        public final double lat;
        public final double lon;
        public final Double tempC;
        public final Double feelsLikeC;
        public final Double windMps;
        public final Integer windDirDeg;
        public final Integer humidityPct;
        public final Integer uvIndex;
        public final Integer weatherCode;
        public final boolean night;
        /**
         * The lists are created at declaration and filled by the constructor, so they are empty,
         * never null, when the reply lacks the array.
         */
        public final List<Hour> forecast = new ArrayList<>();
        public final List<Alert> alerts = new ArrayList<>();
        public final boolean alertsCovered;
        public final List<Day> days = new ArrayList<>();
        public final Air air;

        public Report(JSONObject j) {
            this.lat = j.optDouble("lat", 0d);
            this.lon = j.optDouble("lon", 0d);
            // c may be null; num and intOrNull accept a null object, so every condition field is
            // then null.
            JSONObject c = j.optJSONObject("conditions");
            this.tempC = num(c, "tempC");
            this.feelsLikeC = num(c, "feelsLikeC");
            this.windMps = num(c, "windMps");
            this.windDirDeg = intOrNull(c, "windDirDeg");
            this.humidityPct = intOrNull(c, "humidityPct");
            this.uvIndex = intOrNull(c, "uvIndex");
            this.weatherCode = intOrNull(c, "weatherCode");
            // night is false when conditions are missing or isNight is absent.
            this.night = c != null && c.optBoolean("isNight", false);
            this.alertsCovered = j.optBoolean("alertsCovered", false);
            JSONArray f = j.optJSONArray("forecast");
            for (int i = 0; f != null && i < f.length(); i++) {
                JSONObject h = f.optJSONObject(i);
                if (h != null) forecast.add(new Hour(h));
            }
            JSONArray a = j.optJSONArray("alerts");
            for (int i = 0; a != null && i < a.length(); i++) {
                JSONObject al = a.optJSONObject(i);
                if (al != null) alerts.add(new Alert(al));
            }
            JSONArray d = j.optJSONArray("days");
            for (int i = 0; d != null && i < d.length(); i++) {
                JSONObject dd = d.optJSONObject(i);
                if (dd != null) days.add(new Day(dd));
            }
            JSONObject ar = j.optJSONObject("air");
            // air stays null when the reply has no air object, unlike the lists, which are empty.
            this.air = ar == null ? null : new Air(ar);
        }
    }

    private static String trimTrailingSlash(String s) {
        // Only one trailing slash is removed: "a//" becomes "a/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }
}
