package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the portal's My Devices API (MyDevicesClient): managed users in two customers (each
 * device sees the users of the customers that the admin side gave it, under the device's scope,
 * PolicyEndpoints.setManagement), their policies (each customer's default plus the ones created here, checked against
 * the policy schema), policy assignment, wipe, re-issue of the activation secret and the eSIMs the
 * users' devices report. Dates are kept relative to the portal's start.
 */
final class MyDevicesEndpoints {

    private MyDevicesEndpoints() {}

    private static final class State {
        final Map<String, JSONObject> peers = new LinkedHashMap<>();
        final Map<String, JSONObject> policies = new LinkedHashMap<>();
        final Map<String, JSONArray> esims = new LinkedHashMap<>();
    }

    private static final JSONObject SCHEMA;

    static {
        try {
            SCHEMA = new JSONObject().put("categories", new JSONArray().put("Apps").put("Network")).put("fields", new JSONArray()
                    .put(field("apps_section_disabled", "boolean", "Hide all apps", "Removes the Apps tab", "Apps", false))
                    .put(field("apps_stocks_disabled", "boolean", "Hide Markets", "", "Apps", false))
                    .put(field("apps_my_devices_disabled", "boolean", "Hide My devices", "", "Apps", false))
                    .put(field("wireguard_enabled", "boolean", "VPN tunnel", "Route traffic through the tunnel", "Network", true))
                    .put(field("ptt_relay_url", "string", "Push-to-talk relay", "Leave empty for the default relay", "Network", "")));
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject field(String key, String type, String label, String hint, String category, Object def)
            throws org.json.JSONException {
        return new JSONObject().put("key", key).put("type", type).put("label", label).put("hint", hint)
                .put("category", category).put("default", def);
    }

    static void register(PortalStub p) {
        final State s = new State();
        p.state.put("my devices", s);
        try {
            seed(s);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        routes(p, s);
    }

    private static void seed(State s) throws org.json.JSONException {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        policy(s, "pol-default-c1", "c1", "Acme default", true, new JSONObject());
        policy(s, "pol-default-c2", "c2", "Birch default", true, new JSONObject());
        peer(s, "u-ana", "ana@acme.example", "Ana Ruiz", "c1", "Acme", "ACTIVE", now.minus(Duration.ofDays(20)), 10, 2, now.minus(Duration.ofHours(1)));
        peer(s, "u-ben", "ben@acme.example", null, "c1", "Acme", "PAST_DUE", now.minus(Duration.ofDays(33)), -3, 1, now.minus(Duration.ofDays(2)));
        peer(s, "u-cai", "cai@birch.example", "Cai Berg", "c2", "Birch", "TRIALING", now.minus(Duration.ofDays(5)), 25, 0, null);
        s.esims.put("u-ana", new JSONArray().put(new JSONObject().put("deviceId", "dev-ana-1").put("displayName", "Ana's phone")
                .put("carrier", "Example Mobile").put("phoneNumber", "+15550100").put("iccid", "8901000000000000001")
                .put("imsi", "310150000000001").put("subscriptionId", 1).put("lastHeartbeatAt", now.minus(Duration.ofMinutes(5)).toString())));
    }

    private static void routes(PortalStub p, State s) {

        p.route("GET", "/api/v1/my-devices", req -> {
            JSONArray out = new JSONArray();
            PolicyEndpoints.Device device = PolicyEndpoints.device(p, req.token);
            synchronized (s) {
                for (JSONObject peer : s.peers.values()) {
                    if (device.customers.contains(peer.getString("customerId"))) out.put(peerJson(s, peer));
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("scope", device.peerManagementScope).put("peers", out));
        });
        p.route("GET", "/api/v1/my-devices/policies", req -> {
            JSONArray out = new JSONArray();
            synchronized (s) {
                for (JSONObject pol : s.policies.values()) out.put(policyRow(pol));
            }
            return PortalStub.Response.ok(new JSONObject().put("policies", out));
        });
        p.route("GET", "/api/v1/my-devices/policy-schema", req -> PortalStub.Response.ok(SCHEMA));
        p.route("GET", "/api/v1/my-devices/policies/{id}", req -> {
            synchronized (s) {
                JSONObject pol = s.policies.get(req.params.get("id"));
                if (pol == null) return PortalStub.Response.error(404, "policy_not_found");
                return PortalStub.Response.ok(new JSONObject().put("policy", new JSONObject().put("id", pol.getString("id"))
                        .put("name", pol.getString("name")).put("isDefault", pol.getBoolean("isDefault"))
                        .put("editable", !pol.getBoolean("isDefault")).put("values", pol.getJSONObject("values"))));
            }
        });
        p.route("POST", "/api/v1/my-devices/policies", req -> {
            JSONObject body = req.json();
            String name = body.optString("name", "").trim();
            if (name.isEmpty()) return PortalStub.Response.error(400, "name_required");
            String bad = unknownKey(body.optJSONObject("policy"));
            if (bad != null) return PortalStub.Response.error(400, "unknown_policy_key:" + bad);
            synchronized (s) {
                JSONObject pol = policy(s, "pol-" + UUID.randomUUID(), "c1", name, false,
                        body.optJSONObject("policy") == null ? new JSONObject() : body.getJSONObject("policy"));
                return PortalStub.Response.json(201, new JSONObject().put("policy", policyRow(pol)));
            }
        });
        p.route("PATCH", "/api/v1/my-devices/policies/{id}", req -> {
            JSONObject body = req.json();
            String bad = unknownKey(body.optJSONObject("policy"));
            if (bad != null) return PortalStub.Response.error(400, "unknown_policy_key:" + bad);
            synchronized (s) {
                JSONObject pol = s.policies.get(req.params.get("id"));
                if (pol == null) return PortalStub.Response.error(404, "policy_not_found");
                if (pol.getBoolean("isDefault")) return PortalStub.Response.error(403, "policy_not_editable");
                if (body.has("name")) {
                    if (body.getString("name").trim().isEmpty()) return PortalStub.Response.error(400, "name_required");
                    pol.put("name", body.getString("name").trim());
                }
                if (body.has("policy")) pol.put("values", body.getJSONObject("policy"));
                return PortalStub.Response.ok(new JSONObject().put("policy", policyRow(pol)));
            }
        });
        p.route("PATCH", "/api/v1/my-devices/{id}/policy", req -> {
            JSONObject body = req.json();
            synchronized (s) {
                JSONObject peer = managed(p, s, req);
                if (peer == null) return PortalStub.Response.error(404, "peer_not_found");
                String policyId = body.isNull("policyId") ? null : body.getString("policyId");
                if (policyId != null && !s.policies.containsKey(policyId)) return PortalStub.Response.error(404, "policy_not_found");
                peer.put("policyId", policyId == null ? JSONObject.NULL : policyId);
                return PortalStub.Response.ok(peerJson(s, peer));
            }
        });
        p.route("POST", "/api/v1/my-devices/{id}/wipe", req -> {
            synchronized (s) {
                JSONObject peer = managed(p, s, req);
                if (peer == null) return PortalStub.Response.error(404, "peer_not_found");
                int devices = peer.getInt("deviceCount");
                peer.put("wipeQueued", true);
                return PortalStub.Response.ok(new JSONObject().put("devicesWiped", devices));
            }
        });
        p.route("GET", "/api/v1/my-devices/{id}/esims", req -> {
            synchronized (s) {
                if (managed(p, s, req) == null) return PortalStub.Response.error(404, "peer_not_found");
                JSONArray esims = s.esims.get(req.params.get("id"));
                return PortalStub.Response.ok(new JSONObject().put("activeEsims", esims == null ? new JSONArray() : esims));
            }
        });
        p.route("POST", "/api/v1/my-devices/{id}/reissue", req -> {
            synchronized (s) {
                JSONObject peer = managed(p, s, req);
                if (peer == null) return PortalStub.Response.error(404, "peer_not_found");
                String secret = PortalStub.randomHex(10).toUpperCase();
                int invalidated = peer.getInt("deviceCount");
                peer.put("deviceCount", 0).put("activationSecret", secret);
                return PortalStub.Response.ok(new JSONObject().put("activationSecret", secret)
                        .put("expiresAt", Instant.now().plus(Duration.ofDays(7)).truncatedTo(ChronoUnit.SECONDS).toString())
                        .put("qrBody", "activate:" + peer.getString("jid") + ":" + secret)
                        .put("invalidatedDeviceCount", invalidated));
            }
        });
    }

    /** The peer the request names, if it is one of the customers' users that the calling device manages. */
    private static JSONObject managed(PortalStub p, State s, PortalStub.Request req) throws org.json.JSONException {
        JSONObject peer = s.peers.get(req.params.get("id"));
        return peer != null && PolicyEndpoints.device(p, req.token).customers.contains(peer.getString("customerId")) ? peer : null;
    }

    private static JSONObject policy(State s, String id, String customerId, String name, boolean isDefault, JSONObject values)
            throws org.json.JSONException {
        JSONObject pol = new JSONObject().put("id", id).put("customerId", customerId).put("name", name)
                .put("isDefault", isDefault).put("values", values);
        s.policies.put(id, pol);
        return pol;
    }

    private static JSONObject policyRow(JSONObject pol) throws org.json.JSONException {
        return new JSONObject().put("id", pol.getString("id")).put("customerId", pol.getString("customerId"))
                .put("name", pol.getString("name")).put("isDefault", pol.getBoolean("isDefault"));
    }

    private static String unknownKey(JSONObject values) throws org.json.JSONException {
        if (values == null) return null;
        JSONArray fields = SCHEMA.getJSONArray("fields");
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String key = it.next();
            boolean known = false;
            for (int i = 0; i < fields.length(); i++) known |= fields.getJSONObject(i).getString("key").equals(key);
            if (!known) return key;
        }
        return null;
    }

    private static void peer(State s, String id, String jid, String name, String customerId, String customerName, String status,
            Instant periodStart, int daysLeft, int devices, Instant lastSeen) throws org.json.JSONException {
        Instant end = Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(Duration.ofDays(daysLeft)).plus(Duration.ofHours(1));
        s.peers.put(id, new JSONObject().put("id", id).put("jid", jid).put("displayName", name == null ? JSONObject.NULL : name)
                .put("customerId", customerId).put("customerName", customerName).put("subscriptionStatus", status)
                .put("currentPeriodStart", periodStart.toString()).put("currentPeriodEnd", end.toString())
                .put("deviceCount", devices).put("lastSeenAt", lastSeen == null ? JSONObject.NULL : lastSeen.toString())
                .put("policyId", JSONObject.NULL));
    }

    /** The peer as the list shows it: days to expiry and entitlement computed now, the policy's name looked up. */
    private static JSONObject peerJson(State s, JSONObject peer) throws org.json.JSONException {
        Instant end = Instant.parse(peer.getString("currentPeriodEnd"));
        long days = Math.floorDiv(Duration.between(Instant.now(), end).getSeconds(), 86400);
        JSONObject pol = peer.isNull("policyId") ? null : s.policies.get(peer.getString("policyId"));
        JSONObject out = new JSONObject(peer.toString()).put("daysUntilExpiry", days).put("entitled", days >= 0)
                .put("deactivated", false).put("policyName", pol == null ? JSONObject.NULL : pol.getString("name"));
        out.remove("activationSecret");
        out.remove("wipeQueued");
        return out;
    }
}
