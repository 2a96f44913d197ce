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
 * STAND-IN portal endpoints of the marine mini-app: the AIS positions the portal's cache received
 * ({@link #report}), the vessels' registry facts ({@link #describe}), the vessels seen in a box, one
 * vessel's details and its track over the last hours. Also, on the open path {@code /search}, a stand-in
 * for the public place search the marine map uses (the geocoder's origin setting points at the portal),
 * answered from the gazetteer held here ({@link #addPlace}).
 */
public final class MarineEndpoints {

    private MarineEndpoints() {}

    /** Tracks longer than this are thinned to it. */
    static final int MAX_TRACK_POINTS = 500;

    public static final class State {
        final Map<Long, List<JSONObject>> positions = new ConcurrentHashMap<>();
        final Map<Long, JSONObject> registry = new ConcurrentHashMap<>();
        final List<JSONObject> places = new CopyOnWriteArrayList<>();
    }

    public static State state(PortalStub portal) {
        return portal.state("marine", () -> {
            final State s = new State();
            final Object[] seed = {"Port of Rotterdam, Netherlands", 51.95, 4.14, 51.85, 52.0, 3.95, 4.55,
                    "Strait of Gibraltar", 35.97, -5.5, 35.8, 36.15, -5.95, -5.2,
                    "Port of Singapore", 1.26, 103.84, 1.15, 1.47, 103.6, 104.1};
            for (int i = 0; i < seed.length; i += 7) {
                addPlace(s, (String) seed[i], (Double) seed[i + 1], (Double) seed[i + 2], (Double) seed[i + 3],
                        (Double) seed[i + 4], (Double) seed[i + 5], (Double) seed[i + 6]);
            }
            return s;
        });
    }

    private static void addPlace(State s, String name, double lat, double lon, double south, double north,
                                 double west, double east) {
        try {
            s.places.add(new JSONObject().put("display_name", name).put("lat", Double.toString(lat))
                    .put("lon", Double.toString(lon)).put("boundingbox", new JSONArray().put(Double.toString(south))
                            .put(Double.toString(north)).put(Double.toString(west)).put(Double.toString(east))));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void addPlace(PortalStub portal, String name, double lat, double lon, double south, double north,
                                double west, double east) {
        addPlace(state(portal), name, lat, lon, south, north, west, east);
    }

    /** One AIS position report of a vessel, as the portal's cache received it. */
    public static void report(PortalStub portal, long mmsi, String name, double lat, double lon, Double sog,
                              Double cog, Instant at) throws Exception {
        final JSONObject p = new JSONObject().put("lat", lat).put("lon", lon).put("sog", sog == null ? JSONObject.NULL : sog)
                .put("cog", cog == null ? JSONObject.NULL : cog).put("recordedAt", at.toString()).put("source", "AIS-T");
        if (name != null) p.put("name", name);
        final List<JSONObject> list = state(portal).positions.computeIfAbsent(mmsi, k -> new CopyOnWriteArrayList<>());
        list.add(p);
        list.sort((a, b) -> a.optString("recordedAt").compareTo(b.optString("recordedAt")));
    }

    /** A vessel's registry facts and its last voyage data. */
    public static void describe(PortalStub portal, long mmsi, String imo, String callSign, String type, String flag,
                                String navStatus, String destination) throws Exception {
        state(portal).registry.put(mmsi, new JSONObject().put("imo", imo).put("callSign", callSign)
                .put("vesselType", type).put("flag", flag).put("navStatus", navStatus).put("destination", destination));
    }

    private static JSONObject last(List<JSONObject> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    private static String name(List<JSONObject> list) {
        for (int i = list.size() - 1; i >= 0; i--) if (list.get(i).has("name")) return list.get(i).optString("name");
        return null;
    }

    private static double number(PortalStub.Request req, String key) {
        final String v = req.query.get(key);
        if (v == null) throw new IllegalArgumentException(key + "_required");
        return Double.parseDouble(v);
    }

    static void register(PortalStub portal) {
        final State s = state(portal);
        portal.route("GET", "/api/v1/marine/vessels", req -> {
            final double south;
            final double west;
            final double north;
            final double east;
            try {
                south = number(req, "south");
                west = number(req, "west");
                north = number(req, "north");
                east = number(req, "east");
            } catch (IllegalArgumentException e) {
                return PortalStub.Response.error(400, "bbox_required");
            }
            final int maxAge = Integer.parseInt(req.query.getOrDefault("maxAgeMinutes", "30"));
            final Instant oldest = Instant.now().minusSeconds(maxAge * 60L);
            final JSONArray vessels = new JSONArray();
            for (Map.Entry<Long, List<JSONObject>> e : s.positions.entrySet()) {
                final JSONObject p = last(e.getValue());
                final double lat = p.getDouble("lat");
                final double lon = p.getDouble("lon");
                final boolean inLon = west <= east ? lon >= west && lon <= east : lon >= west || lon <= east;
                if (lat < south || lat > north || !inLon || Instant.parse(p.getString("recordedAt")).isBefore(oldest)) {
                    continue;
                }
                vessels.put(new JSONObject().put("mmsi", Long.toString(e.getKey())).put("lat", lat).put("lon", lon)
                        .put("sog", p.get("sog")).put("cog", p.get("cog"))
                        .put("name", name(e.getValue()) == null ? JSONObject.NULL : name(e.getValue()))
                        .put("updatedAt", p.get("recordedAt")));
            }
            return PortalStub.Response.ok(new JSONObject().put("vessels", vessels));
        });
        portal.route("GET", "/api/v1/marine/vessels/{mmsi}", req -> {
            final long mmsi = Long.parseLong(req.params.get("mmsi"));
            final List<JSONObject> list = s.positions.get(mmsi);
            final JSONObject registry = s.registry.get(mmsi);
            if (list == null && registry == null) return PortalStub.Response.error(404, "vessel_not_found");
            final JSONObject vessel = new JSONObject().put("mmsi", Long.toString(mmsi));
            final JSONObject position = list == null ? new JSONObject() : new JSONObject(last(list).toString());
            position.remove("name");
            if (registry != null) {
                for (String key : new String[]{"imo", "callSign", "vesselType", "flag"}) vessel.put(key, registry.opt(key));
                position.put("navStatus", registry.opt("navStatus")).put("destination", registry.opt("destination"));
            }
            vessel.put("lastPosition", position);
            return PortalStub.Response.ok(new JSONObject().put("vessel", vessel));
        });
        portal.route("GET", "/api/v1/marine/vessels/{mmsi}/track", req -> {
            final List<JSONObject> list = s.positions.getOrDefault(Long.parseLong(req.params.get("mmsi")), new ArrayList<>());
            final int hours = Integer.parseInt(req.query.getOrDefault("hours", "1"));
            final Instant from = Instant.now().minusSeconds(hours * 3600L);
            final List<JSONObject> window = new ArrayList<>();
            for (JSONObject p : list) if (!Instant.parse(p.getString("recordedAt")).isBefore(from)) window.add(p);
            final int step = Math.max(1, (window.size() + MAX_TRACK_POINTS - 1) / MAX_TRACK_POINTS);
            final JSONArray points = new JSONArray();
            for (int i = 0; i < window.size(); i += step) {
                points.put(new JSONObject().put("lat", window.get(i).get("lat")).put("lon", window.get(i).get("lon")));
            }
            final long availableHours = list.isEmpty() ? 0
                    : (long) Math.ceil((Instant.now().toEpochMilli()
                    - Instant.parse(list.get(0).getString("recordedAt")).toEpochMilli()) / 3_600_000.0);
            return PortalStub.Response.ok(new JSONObject().put("track", new JSONObject().put("points", points)
                    .put("requestedHours", hours).put("availableHours", Math.min(hours, availableHours))
                    .put("totalPositions", window.size()).put("sampled", step > 1)));
        });
        portal.openRoute("GET", "/search", req -> {
            final String q = req.query.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
            final int limit = Integer.parseInt(req.query.getOrDefault("limit", "10"));
            final JSONArray hits = new JSONArray();
            for (JSONObject p : s.places) {
                if (!q.isEmpty() && hits.length() < limit && p.getString("display_name").toLowerCase(Locale.ROOT).contains(q)) {
                    hits.put(p);
                }
            }
            return PortalStub.Response.json(200, hits);
        });
    }
}
