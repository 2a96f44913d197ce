package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN portal endpoints of the aviation mini-app: the aircraft feed for a bounding box, one
 * aircraft's details and its track, all computed from the position reports held in memory
 * ({@link #report}); and, as open routes, the public aircraft and callsign look-ups (adsbdb's paths,
 * which the settings silento.adsbdb.origin and silento.hexdb.origin point here) answered from the
 * registry and routes held in memory ({@link #registerAircraft}, {@link #addRoute}).
 */
public final class AviationEndpoints {

    private AviationEndpoints() {}

    /** One position report as the portal's receivers give it. */
    public static final class Report {
        final String callsign, squawk;
        final double lat, lon;
        final Double altitudeFt, speedKts, trackDeg, verticalFpm;
        final boolean onGround;
        final Instant at;

        public Report(String callsign, double lat, double lon, Double altitudeFt, Double speedKts, Double trackDeg,
                      Double verticalFpm, boolean onGround, Instant at, String squawk) {
            this.callsign = callsign;
            this.lat = lat;
            this.lon = lon;
            this.altitudeFt = altitudeFt;
            this.speedKts = speedKts;
            this.trackDeg = trackDeg;
            this.verticalFpm = verticalFpm;
            this.onGround = onGround;
            this.at = at;
            this.squawk = squawk;
        }
    }

    public static final class State {
        final Map<String, List<Report>> reports = new ConcurrentHashMap<>();
        final Map<String, String> countries = new ConcurrentHashMap<>();
        final Map<String, JSONObject> registry = new ConcurrentHashMap<>();
        final Map<String, JSONObject> routes = new ConcurrentHashMap<>();
    }

    public static State state(PortalStub portal) {
        return portal.state("aviation", State::new);
    }

    public static void report(PortalStub portal, String icao24, String originCountry, Report report) {
        state(portal).reports.computeIfAbsent(icao24, k -> new CopyOnWriteArrayList<>()).add(report);
        state(portal).countries.put(icao24, originCountry);
    }

    /** An aircraft in the public registry. */
    public static void registerAircraft(PortalStub portal, String icao24, String type, String registration, String owner) throws Exception {
        state(portal).registry.put(icao24, new JSONObject().put("icao_type", type).put("registration", registration)
                .put("registered_owner", owner).put("mode_s", icao24.toUpperCase(Locale.US)));
    }

    /** A scheduled route by callsign; origin and destination are {iata, name, city}. */
    public static void addRoute(PortalStub portal, String callsign, String iataCallsign, String airline,
                                String[] origin, String[] destination) throws Exception {
        state(portal).routes.put(callsign, new JSONObject().put("callsign_icao", callsign).put("callsign_iata", iataCallsign)
                .put("airline", new JSONObject().put("name", airline))
                .put("origin", airport(origin)).put("destination", airport(destination)));
    }

    private static JSONObject airport(String[] a) throws Exception {
        return new JSONObject().put("iata_code", a[0]).put("name", a[1]).put("municipality", a[2]);
    }

    private static Report latest(List<Report> reports) {
        Report last = null;
        for (Report r : reports) if (last == null || r.at.isAfter(last.at)) last = r;
        return last;
    }

    private static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    static void register(PortalStub portal) {
        portal.route("GET", "/api/v1/aviation/aircraft", req -> {
            final double south, west, north, east;
            try {
                south = Double.parseDouble(req.query.get("south"));
                west = Double.parseDouble(req.query.get("west"));
                north = Double.parseDouble(req.query.get("north"));
                east = Double.parseDouble(req.query.get("east"));
            } catch (RuntimeException e) {
                return PortalStub.Response.error(400, "bbox_required");
            }
            final String age = req.query.get("maxAgeMinutes");
            final Instant since = Instant.now().minusSeconds(60L * (age == null ? 5 : Integer.parseInt(age)));
            final JSONArray out = new JSONArray();
            for (Map.Entry<String, List<Report>> e : state(portal).reports.entrySet()) {
                final Report r = latest(e.getValue());
                if (r == null || r.at.isBefore(since) || r.lat < south || r.lat > north || r.lon < west || r.lon > east) continue;
                out.put(new JSONObject().put("icao24", e.getKey()).put("callsign", orNull(r.callsign))
                        .put("lat", r.lat).put("lon", r.lon).put("altitudeFt", orNull(r.altitudeFt))
                        .put("speedKts", orNull(r.speedKts)).put("trackDeg", orNull(r.trackDeg))
                        .put("verticalFpm", orNull(r.verticalFpm)).put("onGround", r.onGround)
                        .put("updatedAt", r.at.toString()));
            }
            return PortalStub.Response.ok(new JSONObject().put("aircraft", out));
        });
        portal.route("GET", "/api/v1/aviation/aircraft/{hex}", req -> {
            final String hex = req.params.get("hex");
            final List<Report> reports = state(portal).reports.get(hex);
            if (reports == null || reports.isEmpty()) return PortalStub.Response.error(404, "unknown_aircraft");
            final Report r = latest(reports);
            final JSONObject position = new JSONObject().put("lat", r.lat).put("lon", r.lon)
                    .put("baroAltitudeM", r.altitudeFt == null ? JSONObject.NULL : r.altitudeFt / 3.28084)
                    .put("velocityMs", r.speedKts == null ? JSONObject.NULL : r.speedKts / 1.943844)
                    .put("trueTrack", orNull(r.trackDeg))
                    .put("verticalRateMs", r.verticalFpm == null ? JSONObject.NULL : r.verticalFpm / 196.850394)
                    .put("onGround", r.onGround).put("recordedAt", r.at.toString())
                    .put("squawk", orNull(r.squawk)).put("source", "adsb");
            return PortalStub.Response.ok(new JSONObject().put("aircraft", new JSONObject()
                    .put("originCountry", state(portal).countries.get(hex)).put("isCargo", false)
                    .put("lastPosition", position)));
        });
        portal.route("GET", "/api/v1/aviation/aircraft/{hex}/track", req -> {
            final List<Report> reports = state(portal).reports.get(req.params.get("hex"));
            final String hoursText = req.query.get("hours");
            final int hours = hoursText == null ? 1 : Integer.parseInt(hoursText);
            final Instant since = Instant.now().minusSeconds(3600L * hours);
            final List<Report> kept = new ArrayList<>();
            Instant oldest = Instant.now();
            if (reports != null) {
                for (Report r : reports) {
                    if (r.at.isBefore(oldest)) oldest = r.at;
                    if (!r.at.isBefore(since)) kept.add(r);
                }
            }
            kept.sort((a, b) -> a.at.compareTo(b.at));
            // At most 500 points go out: a longer track is sampled evenly.
            final int step = Math.max(1, (kept.size() + 499) / 500);
            final JSONArray points = new JSONArray();
            for (int i = 0; i < kept.size(); i += step) {
                points.put(new JSONObject().put("lat", kept.get(i).lat).put("lon", kept.get(i).lon));
            }
            final long available = (Instant.now().getEpochSecond() - oldest.getEpochSecond() + 3599) / 3600;
            return PortalStub.Response.ok(new JSONObject().put("track", new JSONObject().put("points", points)
                    .put("requestedHours", hours).put("availableHours", Math.min(hours, available))
                    .put("totalPositions", kept.size()).put("sampled", step > 1)));
        });
        portal.openRoute("GET", "/v0/aircraft/{hex}", req -> {
            final JSONObject aircraft = state(portal).registry.get(req.params.get("hex").toLowerCase(Locale.US));
            if (aircraft == null) return PortalStub.Response.error(404, "unknown aircraft");
            return PortalStub.Response.ok(new JSONObject().put("response", new JSONObject().put("aircraft", aircraft)));
        });
        portal.openRoute("GET", "/v0/callsign/{callsign}", req -> {
            final JSONObject route = state(portal).routes.get(req.params.get("callsign").toUpperCase(Locale.US));
            if (route == null) return PortalStub.Response.error(404, "unknown callsign");
            return PortalStub.Response.ok(new JSONObject().put("response", new JSONObject().put("flightroute", route)));
        });
    }
}
