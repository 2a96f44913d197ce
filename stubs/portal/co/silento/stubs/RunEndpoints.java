package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN portal endpoints of dispatch runs: runs created by a crew member's device (the run chat is a room
 * named after the run on the chat server's conference host), crew positions and custody events posted
 * during the run, delivery codes checked at drop-offs (a code per drop-off stop, locked after three wrong
 * tries) and duress alerts that dispatch acknowledges, pushed to the dispatchers' devices. A device token is a crew member once
 * {@link #addCrew} names it; an unnamed token is a crew member of its own.
 */
public final class RunEndpoints {

    private RunEndpoints() {}

    static final int MAX_CODE_TRIES = 3;
    private static final java.security.SecureRandom CODES = new java.security.SecureRandom();

    public static final class State {
        final AtomicInteger ids = new AtomicInteger();
        final Map<String, JSONObject> crewByToken = new ConcurrentHashMap<>();
        final List<JSONObject> runs = new CopyOnWriteArrayList<>();
        final Map<String, String> codes = new ConcurrentHashMap<>();
        final Map<String, Integer> wrongCodes = new ConcurrentHashMap<>();
        final Map<String, List<JSONObject>> locations = new ConcurrentHashMap<>();
        final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>();
        final List<JSONObject> alerts = new CopyOnWriteArrayList<>();
    }

    public static State state(PortalStub portal) {
        return portal.state("dispatch", State::new);
    }

    /** Names the device holding {@code token} as a crew member (or dispatcher). */
    public static void addCrew(PortalStub portal, String token, String userId, String jid, String displayName,
                               boolean dispatcher) throws Exception {
        state(portal).crewByToken.put(token, new JSONObject().put("id", userId).put("jid", jid)
                .put("displayName", displayName).put("isDispatcher", dispatcher));
    }

    /** The delivery code the recipient at a drop-off stop holds. */
    public static String deliveryCode(PortalStub portal, String stopId) {
        return state(portal).codes.get(stopId);
    }

    /** Adds a bag declared at a run's pickup stop. */
    public static void addBag(PortalStub portal, String runId, String tagId, long cents, String pickupStopId)
            throws Exception {
        final State s = state(portal);
        run(s, runId).getJSONArray("bags").put(new JSONObject().put("id", "bag-" + s.ids.incrementAndGet())
                .put("tagId", tagId).put("declaredAmountCents", cents).put("pickupStopId", pickupStopId));
    }

    /** The custody events posted for a run, oldest first. */
    public static List<JSONObject> events(PortalStub portal, String runId) {
        return state(portal).events.getOrDefault(runId, new ArrayList<>());
    }

    /** The crew positions posted for a run, oldest first. */
    public static List<JSONObject> locations(PortalStub portal, String runId) {
        return state(portal).locations.getOrDefault(runId, new ArrayList<>());
    }

    public static List<JSONObject> alerts(PortalStub portal) {
        return state(portal).alerts;
    }

    private static JSONObject crew(State s, String token) throws Exception {
        final JSONObject known = s.crewByToken.get(token);
        if (known != null) return known;
        final String id = "crew-" + token.substring(Math.max(0, token.length() - 6));
        return new JSONObject().put("id", id).put("jid", id + "@" + XmppHost.DOMAIN).put("displayName", "Crew")
                .put("isDispatcher", false);
    }

    private static JSONObject run(State s, String id) {
        for (JSONObject r : s.runs) if (r.optString("id").equals(id)) return r;
        return null;
    }

    private static boolean isCrew(JSONObject run, String userId) {
        final JSONArray crew = run.optJSONArray("crew");
        for (int i = 0; crew != null && i < crew.length(); i++) {
            if (userId.equals(crew.optJSONObject(i).optString("userId"))) return true;
        }
        return false;
    }

    /** The public form of a run (without the crew list the server keeps). */
    private static JSONObject view(JSONObject run) throws Exception {
        final JSONObject v = new JSONObject(run.toString());
        v.remove("crew");
        return v;
    }

    /** The latest fix of each user, newest first over all the run's fixes. */
    private static JSONArray newestFirst(List<JSONObject> fixes) {
        final JSONArray out = new JSONArray();
        for (int i = fixes.size() - 1; i >= 0; i--) out.put(fixes.get(i));
        return out;
    }

    private static JSONArray latestPerUser(List<JSONObject> fixes) {
        final Map<String, JSONObject> latest = new java.util.LinkedHashMap<>();
        for (int i = fixes.size() - 1; i >= 0; i--) latest.putIfAbsent(fixes.get(i).optString("userId"), fixes.get(i));
        return new JSONArray(latest.values());
    }

    static void register(PortalStub portal) {
        final State s = state(portal);
        portal.route("POST", "/api/v1/dispatch/runs", req -> {
            final JSONObject body = req.json();
            final String label = body.optString("label", "").trim();
            final JSONArray stopsIn = body.optJSONArray("stops");
            if (label.isEmpty() || stopsIn == null || stopsIn.length() == 0) {
                return PortalStub.Response.error(400, "label_and_stops_required");
            }
            final JSONObject me = crew(s, req.token);
            final String id = "run-" + s.ids.incrementAndGet();
            final JSONArray crew = new JSONArray().put(new JSONObject().put("userId", me.getString("id")));
            final JSONArray crewIn = body.optJSONArray("crew");
            for (int i = 0; crewIn != null && i < crewIn.length(); i++) crew.put(crewIn.getJSONObject(i));
            final JSONArray stops = new JSONArray();
            for (int i = 0; i < stopsIn.length(); i++) {
                final JSONObject in = stopsIn.getJSONObject(i);
                final String stopId = "stop-" + s.ids.incrementAndGet();
                final boolean dropoff = "DROPOFF".equalsIgnoreCase(in.optString("kind"));
                if (dropoff) s.codes.put(stopId, String.format("%06d", CODES.nextInt(1_000_000)));
                stops.put(new JSONObject().put("id", stopId).put("seq", in.optInt("seq", i + 1))
                        .put("kind", in.optString("kind")).put("status", "PENDING").put("label", in.optString("label"))
                        .put("deliveryTokenRequired", dropoff));
            }
            final JSONObject run = new JSONObject().put("id", id).put("label", label).put("status", "ACTIVE")
                    .put("mucRoomJid", id + "@conference." + XmppHost.DOMAIN).put("crew", crew).put("stops", stops)
                    .put("bags", new JSONArray()).put("createdBy", me.getString("id"));
            s.runs.add(run);
            return PortalStub.Response.ok(new JSONObject().put("run", view(run)));
        });
        portal.route("GET", "/api/v1/dispatch/runs/current", req -> {
            final String me = crew(s, req.token).getString("id");
            for (int i = s.runs.size() - 1; i >= 0; i--) {
                final JSONObject r = s.runs.get(i);
                if (!"CLOSED".equals(r.optString("status")) && isCrew(r, me)) {
                    return PortalStub.Response.ok(new JSONObject().put("run", view(r)));
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("run", JSONObject.NULL));
        });
        portal.route("GET", "/api/v1/dispatch/runs", req -> {
            final JSONObject me = crew(s, req.token);
            final JSONArray runs = new JSONArray();
            for (JSONObject r : s.runs) {
                if (!me.optBoolean("isDispatcher") && !isCrew(r, me.getString("id"))) continue;
                runs.put(new JSONObject().put("id", r.get("id")).put("label", r.get("label"))
                        .put("status", r.get("status")).put("mucRoomJid", r.get("mucRoomJid"))
                        .put("stopCount", r.getJSONArray("stops").length()).put("crewCount", r.getJSONArray("crew").length())
                        .put("bagCount", r.getJSONArray("bags").length())
                        .put("positions", latestPerUser(locations(portal, r.getString("id")))));
            }
            return PortalStub.Response.ok(new JSONObject().put("runs", runs));
        });
        portal.route("GET", "/api/v1/dispatch/runs/{runId}/locations", req -> {
            final JSONObject r = run(s, req.params.get("runId"));
            if (r == null) return PortalStub.Response.error(404, "run_not_found");
            final JSONArray events = new JSONArray();
            for (JSONObject e : events(portal, r.getString("id"))) {
                events.put(new JSONObject().put("id", e.get("id")).put("type", e.get("type"))
                        .put("actorUserId", e.get("actorUserId")).put("actorName", e.get("actorName"))
                        .put("bagTagId", e.opt("bagId")).put("lat", e.opt("latitude")).put("lng", e.opt("longitude"))
                        .put("capturedAt", e.opt("capturedAt")));
            }
            return PortalStub.Response.ok(new JSONObject()
                    .put("run", new JSONObject().put("id", r.get("id")).put("label", r.get("label")).put("status", r.get("status")))
                    .put("locations", newestFirst(locations(portal, r.getString("id")))).put("events", events));
        });
        portal.route("POST", "/api/v1/dispatch/runs/{runId}/locations", req -> {
            final JSONObject r = run(s, req.params.get("runId"));
            if (r == null) return PortalStub.Response.error(404, "run_not_found");
            final JSONObject body = req.json();
            if (!body.has("latitude") || !body.has("longitude")) return PortalStub.Response.error(400, "position_required");
            final JSONObject me = crew(s, req.token);
            s.locations.computeIfAbsent(r.getString("id"), k -> new CopyOnWriteArrayList<>())
                    .add(new JSONObject().put("userId", me.get("id")).put("displayName", me.get("displayName"))
                            .put("lat", body.getDouble("latitude")).put("lng", body.getDouble("longitude"))
                            .put("accuracyM", body.opt("accuracyM")).put("capturedAt", body.optString("capturedAt")));
            return PortalStub.Response.noContent();
        });
        portal.route("POST", "/api/v1/dispatch/runs/{runId}/duress", req -> {
            final JSONObject r = run(s, req.params.get("runId"));
            if (r == null) return PortalStub.Response.error(404, "run_not_found");
            final JSONObject body = req.json();
            s.alerts.add(new JSONObject().put("id", "alert-" + s.ids.incrementAndGet()).put("kind", "DURESS")
                    .put("runId", r.get("id")).put("runLabel", r.get("label"))
                    .put("raisedBy", crew(s, req.token).get("displayName"))
                    .put("latitude", body.opt("latitude")).put("longitude", body.opt("longitude"))
                    .put("createdAt", java.time.Instant.now().toString()).put("acked", false));
            // the dispatchers' devices are alarmed
            final JSONObject alert = s.alerts.get(s.alerts.size() - 1);
            for (Map.Entry<String, JSONObject> c : s.crewByToken.entrySet()) {
                if (!c.getValue().optBoolean("isDispatcher")) continue;
                PortalPush.send(portal, c.getKey(), "WORLD_PHONE", new JSONObject().put("type", "dispatch.duress-alarm")
                        .put("runId", alert.get("runId")).put("alertId", alert.get("id")).put("runLabel", alert.get("runLabel"))
                        .put("raisedBy", alert.get("raisedBy")).put("kind", alert.get("kind")));
            }
            return PortalStub.Response.noContent();
        });
        portal.route("POST", "/api/v1/dispatch/runs/{runId}/stops/{stopId}/verify-delivery", req -> {
            final String stopId = req.params.get("stopId");
            if (run(s, req.params.get("runId")) == null) return PortalStub.Response.error(404, "run_not_found");
            final String code = s.codes.get(stopId);
            final String result;
            if (code == null) {
                result = "not_required";
            } else if (s.wrongCodes.getOrDefault(stopId, 0) >= MAX_CODE_TRIES) {
                result = "locked";
            } else if (code.equals(req.json().optString("code"))) {
                result = "accepted";
            } else {
                result = s.wrongCodes.merge(stopId, 1, Integer::sum) >= MAX_CODE_TRIES ? "locked" : "denied";
            }
            return PortalStub.Response.ok(new JSONObject().put("result", result));
        });
        portal.route("POST", "/api/v1/dispatch/custody", req -> {
            final JSONObject body = req.json();
            final JSONObject r = run(s, body.optString("runId"));
            if (r == null) return PortalStub.Response.error(404, "run_not_found");
            final String type = body.optString("type");
            if (!type.equals("BAG_LOADED") && !type.equals("DELIVERED") && !type.equals("EXCEPTION")) {
                return PortalStub.Response.error(400, "bad_type");
            }
            final JSONObject me = crew(s, req.token);
            body.put("id", "ev-" + s.ids.incrementAndGet()).put("actorUserId", me.get("id")).put("actorName", me.get("displayName"));
            s.events.computeIfAbsent(r.getString("id"), k -> new CopyOnWriteArrayList<>()).add(body);
            return PortalStub.Response.noContent();
        });
        portal.route("GET", "/api/v1/dispatch/alerts", req -> {
            final JSONArray out = new JSONArray();
            for (JSONObject a : s.alerts) {
                if (!a.optBoolean("acked")) {
                    final JSONObject v = new JSONObject(a.toString());
                    v.remove("acked");
                    out.put(v);
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("alerts", out));
        });
        portal.route("POST", "/api/v1/dispatch/alerts/{alertId}/ack", req -> {
            for (JSONObject a : s.alerts) {
                if (a.optString("id").equals(req.params.get("alertId"))) {
                    a.put("acked", true).put("ackedBy", crew(s, req.token).get("id"));
                    return PortalStub.Response.noContent();
                }
            }
            return PortalStub.Response.error(404, "alert_not_found");
        });
        portal.route("GET", "/api/v1/dispatch/crew", req -> {
            final JSONArray crew = new JSONArray();
            for (JSONObject c : s.crewByToken.values()) crew.put(c);
            return PortalStub.Response.ok(new JSONObject().put("crew", crew));
        });
    }
}
