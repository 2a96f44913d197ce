package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * STAND-IN portal endpoints of the on-call mini-app: schedules kept in memory. The device token that
 * creates a schedule owns it; a share names a chat address and a role (ADMIN or VIEWER), and a device
 * whose token is bound to that address ({@link #bindJid}) sees the schedule in that role until the
 * share is revoked. OWNER and ADMIN edit shifts and shares, only OWNER deletes the schedule.
 * {@code /current} answers, over every schedule the device sees, the shift running now, the next one
 * to start and the ones after it, from the shifts' times against the clock.
 */
public final class OnCallEndpoints {

    private OnCallEndpoints() {}

    static final class Schedule {
        final String id = "sc_" + UUID.randomUUID().toString().substring(0, 8);
        final String ownerToken;
        final String name;
        final String ward;
        final String createdAt = Instant.now().toString();
        final List<JSONObject> shifts = new CopyOnWriteArrayList<>();
        final List<JSONObject> shares = new CopyOnWriteArrayList<>();

        Schedule(String ownerToken, String name, String ward) {
            this.ownerToken = ownerToken;
            this.name = name;
            this.ward = ward;
        }
    }

    static final class State {
        final Map<String, Schedule> schedules = new ConcurrentHashMap<>();
        final Map<String, String> jids = new ConcurrentHashMap<>();
    }

    static State state(PortalStub portal) {
        return portal.state("oncall", State::new);
    }

    /** Tells the portal which chat address a device token belongs to. */
    public static void bindJid(PortalStub portal, String token, String jid) {
        state(portal).jids.put(token, jid);
    }

    /** OWNER, the role of a live share to the caller's address, or null when the caller can't see it. */
    private static String role(State s, Schedule sc, String token) {
        if (sc.ownerToken.equals(token)) return "OWNER";
        final String jid = s.jids.get(token);
        if (jid == null) return null;
        for (JSONObject sh : sc.shares) {
            if (sh.isNull("revokedAt") && jid.equalsIgnoreCase(sh.optString("granteeJid"))) return sh.optString("role");
        }
        return null;
    }

    private static boolean canEdit(String role) {
        return "OWNER".equals(role) || "ADMIN".equals(role);
    }

    private static JSONObject summary(Schedule sc, String role) throws Exception {
        return new JSONObject().put("id", sc.id).put("name", sc.name).put("ward", sc.ward == null ? JSONObject.NULL : sc.ward)
                .put("role", role).put("createdAt", sc.createdAt);
    }

    private static long millis(JSONObject shift, String key) {
        return Instant.parse(shift.optString(key)).toEpochMilli();
    }

    /** The schedule of the request's {id} with the caller's role, or the error answer. */
    private interface Op {
        PortalStub.Response apply(Schedule sc, String role) throws Exception;
    }

    private static PortalStub.Response withSchedule(PortalStub p, PortalStub.Request req, boolean edit, Op op) throws Exception {
        final State s = state(p);
        final Schedule sc = s.schedules.get(req.params.get("id"));
        final String role = sc == null ? null : role(s, sc, req.token);
        if (role == null) return PortalStub.Response.error(404, "not_found");
        if (edit && !canEdit(role)) return PortalStub.Response.error(403, "forbidden");
        return op.apply(sc, role);
    }

    private static JSONObject find(List<JSONObject> rows, String id) {
        for (JSONObject row : rows) if (id.equals(row.optString("id"))) return row;
        return null;
    }

    static void register(PortalStub p) {
        p.route("GET", "/api/v1/oncall/current", req -> {
            final State s = state(p);
            final long now = System.currentTimeMillis();
            JSONObject current = null;
            String ward = null;
            final List<JSONObject> later = new ArrayList<>();
            for (Schedule sc : s.schedules.values()) {
                if (role(s, sc, req.token) == null) continue;
                for (JSONObject shift : sc.shifts) {
                    if (millis(shift, "endsAt") <= now) continue;
                    if (millis(shift, "startsAt") > now) {
                        later.add(shift);
                    } else if (current == null || millis(shift, "startsAt") < millis(current, "startsAt")) {
                        current = shift;
                        ward = sc.ward;
                    }
                }
            }
            later.sort(Comparator.comparingLong(sh -> millis(sh, "startsAt")));
            final JSONObject next = later.isEmpty() ? null : later.remove(0);
            if (ward == null && next != null) ward = next.optString("ward", null);
            return PortalStub.Response.ok(new JSONObject()
                    .put("ward", ward == null ? JSONObject.NULL : ward)
                    .put("now", current == null ? JSONObject.NULL : current)
                    .put("next", next == null ? JSONObject.NULL : next)
                    .put("upcoming", new JSONArray(later)));
        });
        p.route("GET", "/api/v1/oncall/schedules", req -> {
            final State s = state(p);
            final JSONArray out = new JSONArray();
            for (Schedule sc : s.schedules.values()) {
                final String role = role(s, sc, req.token);
                if (role != null) out.put(summary(sc, role));
            }
            return PortalStub.Response.ok(new JSONObject().put("schedules", out));
        });
        p.route("POST", "/api/v1/oncall/schedules", req -> {
            final JSONObject in = req.json();
            final String name = in.optString("name", "").trim();
            if (name.isEmpty()) return PortalStub.Response.error(400, "name_required");
            final Schedule sc = new Schedule(req.token, name, in.isNull("ward") ? null : in.optString("ward", null));
            state(p).schedules.put(sc.id, sc);
            return PortalStub.Response.ok(summary(sc, "OWNER"));
        });
        p.route("GET", "/api/v1/oncall/schedules/{id}", req -> withSchedule(p, req, false, (sc, role) -> {
            final List<JSONObject> shifts = new ArrayList<>(sc.shifts);
            shifts.sort(Comparator.comparingLong(sh -> millis(sh, "startsAt")));
            final JSONArray shares = new JSONArray();
            for (JSONObject sh : sc.shares) if (sh.isNull("revokedAt")) shares.put(sh);
            return PortalStub.Response.ok(summary(sc, role).put("shifts", new JSONArray(shifts)).put("shares", shares));
        }));
        p.route("DELETE", "/api/v1/oncall/schedules/{id}", req -> withSchedule(p, req, false, (sc, role) -> {
            if (!"OWNER".equals(role)) return PortalStub.Response.error(403, "forbidden");
            state(p).schedules.remove(sc.id);
            return PortalStub.Response.noContent();
        }));
        p.route("POST", "/api/v1/oncall/schedules/{id}/shifts", req -> withSchedule(p, req, true, (sc, role) -> {
            final JSONObject in = req.json();
            final String jid = in.optString("jid", "");
            if (!jid.contains("@") || in.optString("name", "").isEmpty()) return PortalStub.Response.error(400, "invalid_shift");
            final Instant starts = Instant.parse(in.getString("startsAt"));
            final Instant ends = Instant.parse(in.getString("endsAt"));
            if (!ends.isAfter(starts)) return PortalStub.Response.error(400, "ends_before_start");
            final JSONObject shift = new JSONObject().put("id", "sh_" + UUID.randomUUID().toString().substring(0, 8))
                    .put("jid", jid).put("name", in.getString("name"))
                    .put("role", in.isNull("role") ? JSONObject.NULL : in.optString("role", null))
                    .put("ward", in.has("ward") ? in.getString("ward") : (sc.ward == null ? JSONObject.NULL : sc.ward))
                    .put("startsAt", starts.toString()).put("endsAt", ends.toString());
            sc.shifts.add(shift);
            return PortalStub.Response.ok(shift);
        }));
        p.route("DELETE", "/api/v1/oncall/schedules/{id}/shifts/{shiftId}", req -> withSchedule(p, req, true, (sc, role) -> {
            final JSONObject shift = find(sc.shifts, req.params.get("shiftId"));
            if (shift == null) return PortalStub.Response.error(404, "not_found");
            sc.shifts.remove(shift);
            return PortalStub.Response.noContent();
        }));
        p.route("POST", "/api/v1/oncall/schedules/{id}/shares", req -> withSchedule(p, req, true, (sc, role) -> {
            final JSONObject in = req.json();
            final String jid = in.optString("granteeJid", "");
            final String shareRole = in.optString("role", "VIEWER");
            if (!jid.contains("@") || !("ADMIN".equals(shareRole) || "VIEWER".equals(shareRole))) {
                return PortalStub.Response.error(400, "invalid_share");
            }
            final JSONObject share = new JSONObject().put("id", "sr_" + UUID.randomUUID().toString().substring(0, 8))
                    .put("granteeJid", jid).put("role", shareRole).put("revokedAt", JSONObject.NULL)
                    .put("createdAt", Instant.now().toString());
            sc.shares.add(share);
            return PortalStub.Response.ok(share);
        }));
        p.route("PATCH", "/api/v1/oncall/schedules/{id}/shares/{shareId}", req -> withSchedule(p, req, true, (sc, role) -> {
            final JSONObject share = find(sc.shares, req.params.get("shareId"));
            final String newRole = req.json().optString("role");
            if (share == null) return PortalStub.Response.error(404, "not_found");
            if (!("ADMIN".equals(newRole) || "VIEWER".equals(newRole))) return PortalStub.Response.error(400, "invalid_role");
            share.put("role", newRole);
            return PortalStub.Response.ok(share);
        }));
        p.route("DELETE", "/api/v1/oncall/schedules/{id}/shares/{shareId}", req -> withSchedule(p, req, true, (sc, role) -> {
            final JSONObject share = find(sc.shares, req.params.get("shareId"));
            if (share == null) return PortalStub.Response.error(404, "not_found");
            share.put("revokedAt", Instant.now().toString());
            return PortalStub.Response.noContent();
        }));
    }
}
