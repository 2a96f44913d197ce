package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN portal endpoints of the weather mini-app: the forecast for a point, place
 * search, active tropical storms, radar frames and their tiles, and the forecast tile layers with their
 * temperature samples. The forecast is computed from the coordinates and the clock
 * (temperature from latitude, day and night from the sun's hour at that longitude); warnings and
 * storms are the ones held in memory ({@link #addAlert}, {@link #addStorm}); places come from the
 * portal's gazetteer ({@link #addPlace}).
 */
public final class WeatherEndpoints {

    private WeatherEndpoints() {}

    public static final class State {
        final List<JSONObject> places = new CopyOnWriteArrayList<>();
        final List<JSONObject> alerts = new CopyOnWriteArrayList<>();
        final List<JSONObject> storms = new CopyOnWriteArrayList<>();
        volatile boolean alertsCovered = true;
    }

    public static State state(PortalStub portal) {
        return portal.state("weather", () -> {
            final State s = new State();
            final Object[] seed = {"Lisbon", "Portugal", 38.722, -9.139, "London", "United Kingdom", 51.507, -0.128,
                    "Paris", "France", 48.857, 2.352, "Berlin", "Germany", 52.52, 13.405,
                    "Miami", "Florida, United States", 25.762, -80.192, "New York", "United States", 40.713, -74.006,
                    "Mexico City", "Mexico", 19.433, -99.133, "Tokyo", "Japan", 35.676, 139.65,
                    "Sydney", "Australia", -33.869, 151.209, "Cape Town", "South Africa", -33.925, 18.424};
            for (int i = 0; i < seed.length; i += 4) {
                s.places.add(place((String) seed[i], (String) seed[i + 1], (Double) seed[i + 2], (Double) seed[i + 3]));
            }
            return s;
        });
    }

    private static JSONObject place(String name, String detail, double lat, double lon) {
        try {
            return new JSONObject().put("name", name).put("detail", detail).put("lat", lat).put("lon", lon);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void addPlace(PortalStub portal, String name, String detail, double lat, double lon) {
        state(portal).places.add(place(name, detail, lat, lon));
    }

    /** An official warning for every point within {@code radiusKm} of (lat, lon). */
    public static void addAlert(PortalStub portal, String id, String event, String severity, String headline,
                         double lat, double lon, double radiusKm) throws Exception {
        state(portal).alerts.add(new JSONObject().put("id", id).put("event", event).put("severity", severity)
                .put("headline", headline).put("lat", lat).put("lon", lon).put("radiusKm", radiusKm));
    }

    public static void addStorm(PortalStub portal, String id, String name, String category,
                         double lat, double lon, double maxWindMps) throws Exception {
        state(portal).storms.add(new JSONObject().put("id", id).put("name", name).put("basin", "AL")
                .put("classification", category).put("category", category).put("latitude", lat)
                .put("longitude", lon).put("maxWindMps", maxWindMps)
                .put("track", new JSONArray().put(new JSONObject().put("latitude", lat).put("longitude", lon)))
                .put("cone", new JSONArray()));
    }

    public static void setAlertsCovered(PortalStub portal, boolean covered) {
        state(portal).alertsCovered = covered;
    }

    static double km(double aLat, double aLon, double bLat, double bLon) {
        final double dLat = Math.toRadians(bLat - aLat);
        final double dLon = Math.toRadians(bLon - aLon);
        final double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** Temperature at a latitude and local solar hour: warmer towards the equator and mid-afternoon. */
    private static double temperature(double lat, double solarHour) {
        return round1(28 - 0.45 * Math.abs(lat) + 4 * Math.cos((solarHour - 15) / 24 * 2 * Math.PI));
    }

    private static int code(double lat, double lon, int step) {
        final int[] codes = {0, 1, 2, 3, 45, 61, 71, 80, 95};
        return codes[Math.floorMod((int) Math.floor(Math.abs(lat * 3 + lon * 7)) + step, codes.length)];
    }

    private static String band(int aqi) {
        if (aqi <= 20) return "good";
        if (aqi <= 40) return "fair";
        if (aqi <= 60) return "moderate";
        if (aqi <= 80) return "poor";
        if (aqi <= 100) return "very-poor";
        return "extremely-poor";
    }

    /** Radar frames: the last two hours every ten minutes, then half an hour of nowcast. */
    static final int RADAR_STEP_S = 600;

    /** A 256 px tile: a translucent band whose place moves with the frame time and whose colour is the layer's. */
    static byte[] tile(String key, int z, int x, int y) throws java.io.IOException {
        final java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(256, 256,
                java.awt.image.BufferedImage.TYPE_INT_ARGB);
        final int seed = Math.floorMod((key + "/" + z + "/" + x + "/" + y).hashCode(), 256);
        final int rgb = Math.floorMod(key.hashCode(), 0xFFFFFF);
        for (int row = 0; row < 256; row++) {
            final int alpha = Math.abs(((row + seed) % 128) - 64) * 2;
            for (int col = 0; col < 256; col++) img.setRGB(col, row, (alpha << 24) | rgb);
        }
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static void register(PortalStub portal) {
        portal.route("GET", "/api/v1/weather/radar", req -> {
            final long now = Instant.now().getEpochSecond() / RADAR_STEP_S * RADAR_STEP_S;
            final JSONArray frames = new JSONArray();
            for (long t = now - 12L * RADAR_STEP_S; t <= now + 3L * RADAR_STEP_S; t += RADAR_STEP_S) {
                frames.put(new JSONObject().put("time", t).put("path", "/radar/" + t).put("forecast", t > now));
            }
            return PortalStub.Response.ok(new JSONObject().put("frames", frames));
        });
        portal.route("GET", "/api/v1/weather/radar/tile", req -> {
            final String path = req.query.get("path");
            if (path == null || !path.startsWith("/radar/")) return PortalStub.Response.error(404, "no_frame");
            return PortalStub.Response.binary(200, tile(path, Integer.parseInt(req.query.get("z")),
                    Integer.parseInt(req.query.get("x")), Integer.parseInt(req.query.get("y"))));
        });
        portal.route("GET", "/api/v1/weather/tiles/manifest", req -> {
            final Instant run = Instant.now().truncatedTo(ChronoUnit.HOURS);
            final JSONArray frames = new JSONArray();
            for (int h = 0; h <= 48; h += 3) frames.put(new JSONObject().put("forecastHour", h));
            return PortalStub.Response.ok(new JSONObject().put("available", true).put("model", "stand-in")
                    .put("run", run.toString()).put("runAt", run.toString())
                    .put("tileUrlTemplate", "/api/v1/weather/tiles/{layer}/{forecastHour}/{z}/{x}/{y}.png")
                    .put("tileSize", 256).put("maximumZoomLevel", 6).put("attribution", "Portal stand-in")
                    .put("frames", frames));
        });
        portal.route("GET", "/api/v1/weather/tiles/{layer}/{hour}/{z}/{x}/{y}.png", req ->
                PortalStub.Response.binary(200, tile(req.params.get("layer") + "/" + req.params.get("hour"),
                        Integer.parseInt(req.params.get("z")), Integer.parseInt(req.params.get("x")),
                        Integer.parseInt(req.params.get("y")))));
        portal.route("POST", "/api/v1/weather/tiles/samples", req -> {
            final JSONObject body = req.json();
            final JSONArray points = body.optJSONArray("points");
            if (points == null || points.length() > 40) return PortalStub.Response.error(400, "points_required");
            final int hour = body.optInt("forecastHour", 0);
            final JSONArray samples = new JSONArray();
            for (int i = 0; i < points.length(); i++) {
                final JSONObject p = points.getJSONObject(i);
                final double lon = p.getDouble("longitude");
                final double solar = Math.floorMod(Instant.now().atZone(ZoneOffset.UTC).getHour() + hour
                        + (int) Math.round(lon / 15), 24);
                samples.put(new JSONObject().put("key", p.getString("key"))
                        .put("celsius", temperature(p.getDouble("latitude"), solar)));
            }
            return PortalStub.Response.ok(new JSONObject().put("samples", samples));
        });
        portal.route("GET", "/api/v1/weather", req -> {
            final String latText = req.query.get("lat");
            final String lonText = req.query.get("lon");
            if (latText == null || lonText == null) return PortalStub.Response.error(400, "lat_lon_required");
            final double lat = Double.parseDouble(latText);
            final double lon = Double.parseDouble(lonText);
            final Instant now = Instant.now();
            final double solarNow = Math.floorMod(now.atZone(ZoneOffset.UTC).getHour() * 60
                    + now.atZone(ZoneOffset.UTC).getMinute() + (int) Math.round(lon * 4), 24 * 60) / 60.0;
            final double temp = temperature(lat, solarNow);
            final double wind = round1(2 + Math.abs(lon) % 10 * 0.5);
            final JSONObject conditions = new JSONObject().put("tempC", temp).put("feelsLikeC", round1(temp - wind * 0.3))
                    .put("windMps", wind).put("windDirDeg", (int) Math.floorMod((long) Math.round(lon + 180), 360L))
                    .put("humidityPct", 40 + (int) Math.abs(lat * 7) % 50)
                    .put("uvIndex", solarNow < 6 || solarNow >= 18 ? 0 : Math.max(0, 11 - (int) (Math.abs(lat) / 8)))
                    .put("weatherCode", code(lat, lon, 0)).put("isNight", solarNow < 6 || solarNow >= 18);
            final JSONArray forecast = new JSONArray();
            final Instant hour = now.truncatedTo(ChronoUnit.HOURS);
            for (int i = 0; i < 24; i++) {
                forecast.put(new JSONObject().put("at", hour.plus(i, ChronoUnit.HOURS).toString())
                        .put("tempC", temperature(lat, (solarNow + i) % 24)).put("precipChancePct", (i * 13) % 90)
                        .put("weatherCode", code(lat, lon, i / 6)));
            }
            final JSONArray days = new JSONArray();
            final LocalDate today = LocalDate.now(ZoneOffset.UTC);
            for (int i = 0; i < 7; i++) {
                days.put(new JSONObject().put("date", today.plusDays(i).toString())
                        .put("minC", temperature(lat, 4) - i % 3).put("maxC", temperature(lat, 15) + i % 2)
                        .put("weatherCode", code(lat, lon, i)).put("precipChancePct", (i * 17) % 100));
            }
            final State s = state(portal);
            final JSONArray alerts = new JSONArray();
            for (JSONObject a : s.alerts) {
                if (s.alertsCovered && km(lat, lon, a.getDouble("lat"), a.getDouble("lon")) <= a.getDouble("radiusKm")) {
                    alerts.put(new JSONObject().put("id", a.get("id")).put("event", a.get("event"))
                            .put("severity", a.get("severity")).put("headline", a.get("headline")));
                }
            }
            final int aqi = 10 + (int) Math.abs(lat * 3 + lon * 2) % 110;
            return PortalStub.Response.ok(new JSONObject().put("lat", lat).put("lon", lon)
                    .put("conditions", conditions).put("alertsCovered", s.alertsCovered)
                    .put("forecast", forecast).put("alerts", alerts).put("days", days)
                    .put("air", new JSONObject().put("aqi", aqi).put("band", band(aqi))));
        });
        portal.route("GET", "/api/v1/weather/search", req -> {
            final String q = req.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            if (q.length() < 2) return PortalStub.Response.error(400, "query_too_short");
            final JSONArray places = new JSONArray();
            for (JSONObject p : state(portal).places) {
                if (places.length() < 10 && (p.getString("name") + " " + p.getString("detail"))
                        .toLowerCase(Locale.ROOT).contains(q)) {
                    places.put(p);
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("places", places));
        });
        portal.route("GET", "/api/v1/weather/storms", req -> {
            final JSONArray storms = new JSONArray();
            for (JSONObject s : state(portal).storms) storms.put(s);
            return PortalStub.Response.ok(new JSONObject().put("available", true).put("storms", storms));
        });
    }
}
