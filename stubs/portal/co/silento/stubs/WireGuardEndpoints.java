package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for the portal's WireGuard routes: device enrollment ({@code /api/v1/device/wg},
 * WireGuardEnrollment) and the hub VPN with its exits ({@code /api/v1/device/wg/vpn[/exit]},
 * VpnHub). Each device token keeps its registered key, its addresses and its chosen exit in
 * memory; a device that enrolls again keeps its addresses until a DELETE revokes its peer.
 */
final class WireGuardEndpoints {

    /** The hub's exits: id, name, country code, city. */
    private static final String[][] EXITS = {
            {"nl-ams", "Amsterdam", "NL", "Amsterdam"},
            {"de-fra", "Frankfurt", "DE", "Frankfurt"},
            {"us-nyc", "New York", "US", "New York"},
    };

    private WireGuardEndpoints() {}

    private static final class Device {
        String publicKey;
        int host;
        String exitId = "";
        boolean strict;
    }

    static void register(PortalStub portal) {
        final Map<String, Device> devices = new ConcurrentHashMap<>();
        portal.state.put("wireguard.devices", devices);
        final SecureRandom random = new SecureRandom();
        final byte[] hubKey = new byte[32];
        random.nextBytes(hubKey);
        final String serverKey = Base64.getEncoder().encodeToString(hubKey);
        final AtomicInteger hosts = new AtomicInteger(2);

        portal.route("POST", "/api/v1/device/wg", req -> {
            final Device d = enroll(devices, hosts, req);
            if (d == null) return PortalStub.Response.error(400, "invalid_public_key");
            return PortalStub.Response.ok(new JSONObject()
                    .put("serverPublicKey", serverKey)
                    .put("serverEndpoint", "127.0.0.1:51820")
                    .put("deviceIp", "10.66.0." + d.host)
                    .put("deviceCidrSuffix", 24)
                    .put("allowedIps", new JSONArray().put("10.66.0.0/24"))
                    .put("dns", new JSONArray().put("10.66.0.1"))
                    .put("persistentKeepaliveSeconds", 25));
        });
        // A peer reset revokes the device's registration; its next enrollment gets a new address.
        portal.route("DELETE", "/api/v1/device/wg", req -> devices.remove(req.token) == null
                ? PortalStub.Response.error(404, "not_enrolled") : PortalStub.Response.noContent());
        portal.route("POST", "/api/v1/device/wg/vpn", req -> {
            final Device d = enroll(devices, hosts, req);
            if (d == null) return PortalStub.Response.error(400, "invalid_public_key");
            return PortalStub.Response.ok(vpn(serverKey, d));
        });
        portal.route("POST", "/api/v1/device/wg/vpn/exit", req -> {
            final Device d = devices.get(req.token);
            if (d == null) return PortalStub.Response.error(409, "not_enrolled");
            final JSONObject body = req.json();
            final String exitId = body.optString("exitId", "");
            if (!exitId.isEmpty() && exit(exitId) == null) return PortalStub.Response.error(404, "unknown_exit");
            d.exitId = exitId;
            d.strict = body.optBoolean("strict", false);
            return PortalStub.Response.ok(vpn(serverKey, d));
        });
    }

    private static Device enroll(Map<String, Device> devices, AtomicInteger hosts, PortalStub.Request req) throws Exception {
        final String key = req.json().optString("publicKey", "");
        try {
            if (Base64.getDecoder().decode(key).length != 32) return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
        final Device d = devices.computeIfAbsent(req.token, t -> {
            final Device fresh = new Device();
            fresh.host = hosts.getAndIncrement();
            return fresh;
        });
        d.publicKey = key;
        return d;
    }

    private static String[] exit(String id) {
        for (String[] e : EXITS) if (e[0].equals(id)) return e;
        return null;
    }

    private static JSONObject vpn(String serverKey, Device d) throws Exception {
        final String selected = d.exitId.isEmpty() ? EXITS[0][0] : d.exitId;
        final JSONArray exits = new JSONArray();
        for (String[] e : EXITS) {
            exits.put(new JSONObject().put("id", e[0]).put("name", e[1]).put("country_code", e[2]).put("city", e[3])
                    .put("default", e == EXITS[0]).put("selected", e[0].equals(selected)));
        }
        return new JSONObject()
                .put("hub_public_key", serverKey)
                .put("hub_endpoint", "127.0.0.1:51821")
                .put("overlay_ip", "10.77.0." + d.host)
                .put("allowed_ips", "0.0.0.0/0,::/0")
                .put("dns", "10.77.0.1")
                .put("exits", exits)
                .put("selected_exit_id", selected)
                .put("strict_exit", d.strict);
    }
}
