package co.silento.stubs;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN portal endpoints for the device policy: GET /api/v1/policy answers each device token's
 * own policy, user status, subscription, pending wipe and the latest eSIM it bought (EsimEndpoints);
 * POST /api/v1/device/ack clears the acknowledged command; telemetry and secondary-account
 * check-ins are recorded per token; the public POST /api/public/device-token issues a token for
 * known consumer XMPP credentials. The admin side's open POST /webhooks/devices/{token}/management
 * sets a device's peer management scope, fleet tracker and managed customers. Tests change a
 * device's state through the static methods.
 */
public final class PolicyEndpoints {

    /** One device token's state on the portal. */
    public static final class Device {
        public volatile String userStatus = "ACTIVE";
        public volatile JSONObject subscription;
        public volatile JSONObject policy = new JSONObject();
        public volatile int policyVersion = 1;
        public volatile String jid;
        public volatile boolean pendingWipe;
        public volatile boolean mucSubEphemeralDelivery;
        public volatile String peerManagementScope = "NONE";
        public volatile boolean customerFleetTrackerEnabled;
        /** The customers whose users this device manages (My Devices' peers). */
        public final Set<String> customers = ConcurrentHashMap.newKeySet();
        public final List<String> acks = new ArrayList<>();
        public final List<JSONObject> telemetry = new ArrayList<>();
        public volatile int checkIns;
        public volatile int polls;
    }

    private PolicyEndpoints() {}

    private static Map<String, Device> devices(PortalStub portal) {
        return portal.state("policy", ConcurrentHashMap::new);
    }

    private static Map<String, String> consumers(PortalStub portal) {
        return portal.state("policy.consumers", ConcurrentHashMap::new);
    }

    /** The state of the device holding {@code token}, created on first use. */
    public static Device device(PortalStub portal, String token) {
        return devices(portal).computeIfAbsent(token, k -> new Device());
    }

    public static void setPolicy(PortalStub portal, String token, int version, JSONObject policy) {
        final Device d = device(portal, token);
        d.policyVersion = version;
        d.policy = policy;
    }

    public static void setUserStatus(PortalStub portal, String token, String status, JSONObject subscription) {
        final Device d = device(portal, token);
        d.userStatus = status;
        d.subscription = subscription;
    }

    public static void setPendingWipe(PortalStub portal, String token, boolean pending) {
        device(portal, token).pendingWipe = pending;
    }

    /** What the admin side's management webhook sets: the device's peer management scope, fleet tracker and customers. */
    public static void setManagement(PortalStub portal, String token, String scope, boolean fleetTracker, String... customers) {
        final Device d = device(portal, token);
        d.peerManagementScope = scope;
        d.customerFleetTrackerEnabled = fleetTracker;
        d.customers.clear();
        d.customers.addAll(List.of(customers));
    }

    /** A consumer account whose XMPP credentials may be traded for a device token. */
    public static void addConsumerAccount(PortalStub portal, String domain, String username, String password) {
        consumers(portal).put(username + "@" + domain, password);
    }

    static void register(PortalStub p) {
        p.route("GET", "/api/v1/policy", req -> {
            final Device d = device(p, req.token);
            d.polls++;
            final JSONObject out = new JSONObject()
                    .put("user_status", d.userStatus)
                    .put("policy_version", d.policyVersion)
                    .put("policy", d.policy)
                    .put("pending_wipe", d.pendingWipe)
                    .put("muc_sub_ephemeral_delivery", d.mucSubEphemeralDelivery)
                    .put("peer_management_scope", d.peerManagementScope)
                    .put("customer_fleet_tracker_enabled", d.customerFleetTrackerEnabled);
            if (d.subscription != null) out.put("subscription", d.subscription);
            final JSONObject esim = EsimEndpoints.current(p, req.token);
            if (esim != null) out.put("esim", esim);
            if (d.jid != null) out.put("jid", d.jid);
            return PortalStub.Response.ok(out);
        });
        // The admin side: a device's management (scope, fleet tracker, the customers it manages).
        p.openRoute("POST", "/webhooks/devices/{token}/management", req -> {
            final JSONObject body = req.json();
            final org.json.JSONArray customers = body.optJSONArray("customers");
            final String[] ids = new String[customers == null ? 0 : customers.length()];
            for (int i = 0; i < ids.length; i++) ids[i] = customers.getString(i);
            setManagement(p, req.params.get("token"), body.optString("peer_management_scope", "NONE"),
                    body.optBoolean("customer_fleet_tracker_enabled", false), ids);
            return PortalStub.Response.noContent();
        });
        p.route("POST", "/api/v1/device/ack", req -> {
            final Device d = device(p, req.token);
            final String command = req.json().optString("command", "");
            synchronized (d.acks) {
                d.acks.add(command);
            }
            if ("wipe".equals(command)) d.pendingWipe = false;
            return PortalStub.Response.ok(new JSONObject().put("ok", true));
        });
        p.route("POST", "/api/v1/device/telemetry", req -> {
            final Device d = device(p, req.token);
            synchronized (d.telemetry) {
                d.telemetry.add(req.json());
            }
            return PortalStub.Response.ok(new JSONObject().put("ok", true));
        });
        p.route("POST", "/api/v1/device/check-in", req -> {
            final Device d = device(p, req.token);
            d.checkIns++;
            return PortalStub.Response.ok(new JSONObject().put("muc_sub_ephemeral_delivery", d.mucSubEphemeralDelivery));
        });
        p.openRoute("POST", "/api/public/device-token", req -> {
            final JSONObject body = req.json();
            final String password = consumers(p).get(body.optString("username") + "@" + body.optString("domain"));
            if (password == null || !password.equals(body.optString("password"))) {
                return PortalStub.Response.error(403, "invalid_credentials");
            }
            final String token = p.issueDeviceToken();
            device(p, token).jid = body.optString("username") + "@" + body.optString("domain");
            return PortalStub.Response.ok(new JSONObject().put("device_token", token));
        });
    }
}
