package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN for the portal's fleet API (FleetClient): the tenant's users and the location fixes
 * their devices report. A user is enrolled by its first report to the open
 * {@code POST /webhooks/fleet/users/{id}} (displayName, jid; latitude, longitude, accuracyM,
 * placeName and capturedAt when it carries a fix); a device's own reports
 * ({@code POST /api/v1/fleet/location}) count for the device's account. The list gives each user's latest fix; the
 * history gives the fixes captured within the last {@code hours}, oldest first.
 */
public final class FleetEndpoints {

    private FleetEndpoints() {}

    private static final class State {
        final Map<String, JSONObject> users = new ConcurrentHashMap<>();
        final List<String> order = new CopyOnWriteArrayList<>();
        final Map<String, List<JSONObject>> fixes = new ConcurrentHashMap<>();
    }

    static void register(PortalStub p) {
        final State s = p.state("fleet", State::new);
        p.openRoute("POST", "/webhooks/fleet/users/{id}", req -> {
            record(s, req.params.get("id"), req.json());
            return PortalStub.Response.noContent();
        });
        // A device's own report: its user is the device's account (its JID, else the device itself).
        p.route("POST", "/api/v1/fleet/location", req -> {
            final String jid = PolicyEndpoints.device(p, req.token).jid;
            final String user = jid != null ? jid : "device-" + Integer.toHexString(req.token.hashCode());
            record(s, user, req.json().put("displayName", user).put("jid", jid == null ? "" : jid));
            return PortalStub.Response.noContent();
        });
        p.route("GET", "/api/v1/fleet/users", req -> {
            final JSONArray users = new JSONArray();
            for (String id : s.order) {
                final JSONObject u = new JSONObject(s.users.get(id).toString()).put("id", id);
                final JSONObject last = latest(s.fixes.getOrDefault(id, List.of()));
                u.put("latitude", last == null ? JSONObject.NULL : last.get("latitude"))
                        .put("longitude", last == null ? JSONObject.NULL : last.get("longitude"))
                        .put("capturedAt", last == null ? JSONObject.NULL : last.get("capturedAt"))
                        .put("accuracyM", last == null ? JSONObject.NULL : last.opt("accuracyM"))
                        .put("placeName", last == null ? JSONObject.NULL : last.opt("placeName"));
                users.put(u);
            }
            return PortalStub.Response.ok(new JSONObject().put("users", users));
        });
        p.route("GET", "/api/v1/fleet/users/{id}/history", req -> {
            final String id = req.params.get("id");
            if (!s.users.containsKey(id)) return PortalStub.Response.error(404, "user_not_found");
            final int hours;
            try {
                hours = Integer.parseInt(req.query.getOrDefault("hours", "24"));
            } catch (NumberFormatException e) {
                return PortalStub.Response.error(400, "bad_hours");
            }
            final Instant since = Instant.now().minus(Duration.ofHours(hours));
            final List<JSONObject> inSpan = new ArrayList<>();
            for (JSONObject f : s.fixes.getOrDefault(id, List.of())) {
                if (!Instant.parse(f.getString("capturedAt")).isBefore(since)) inSpan.add(f);
            }
            inSpan.sort((a, b) -> Instant.parse(a.optString("capturedAt")).compareTo(Instant.parse(b.optString("capturedAt"))));
            final JSONArray out = new JSONArray();
            for (JSONObject f : inSpan) {
                out.put(new JSONObject().put("latitude", f.get("latitude")).put("longitude", f.get("longitude"))
                        .put("capturedAt", f.get("capturedAt")));
            }
            return PortalStub.Response.ok(new JSONObject().put("fixes", out));
        });
    }

    /** What the webhook does with one device report; tests call it to seed reports. */
    public static void report(PortalStub portal, String userId, String displayName, String jid, Double lat, Double lon,
                              Double accuracyM, String placeName, Instant at) throws Exception {
        final JSONObject body = new JSONObject().put("displayName", displayName).put("jid", jid);
        if (lat != null) {
            body.put("latitude", lat).put("longitude", lon).put("capturedAt", at.toString())
                    .put("accuracyM", accuracyM == null ? JSONObject.NULL : accuracyM)
                    .put("placeName", placeName == null ? JSONObject.NULL : placeName);
        }
        record(portal.state("fleet", State::new), userId, body);
    }

    private static void record(State s, String id, JSONObject body) throws Exception {
        if (!s.users.containsKey(id)) s.order.add(id);
        s.users.put(id, new JSONObject().put("displayName", body.optString("displayName", id)).put("jid", body.optString("jid", "")));
        if (!body.isNull("latitude") && !body.isNull("longitude")) {
            Instant.parse(body.getString("capturedAt")); // a report without a valid time is refused (500)
            s.fixes.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(body);
        }
    }

    private static JSONObject latest(List<JSONObject> fixes) {
        JSONObject last = null;
        for (JSONObject f : fixes) {
            if (last == null || Instant.parse(f.optString("capturedAt")).isAfter(Instant.parse(last.optString("capturedAt")))) last = f;
        }
        return last;
    }
}
