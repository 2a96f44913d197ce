package co.silento.stubs;

import org.json.JSONObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN portal endpoint for Secure Radio: POST /api/v1/ptt/relay-token issues a relay token to
 * a device; the relay stand-in ({@link PttRelayStub}) admits only tokens issued here.
 */
public final class PttEndpoints {

    private PttEndpoints() {}

    /** The relay tokens the portal issued. */
    static Set<String> relayTokens(PortalStub portal) {
        return portal.state("ptt.relayTokens", ConcurrentHashMap::newKeySet);
    }

    static void register(PortalStub p) {
        p.route("POST", "/api/v1/ptt/relay-token", req -> {
            final String token = "rt_" + PortalStub.randomHex(24);
            relayTokens(p).add(token);
            return PortalStub.Response.ok(new JSONObject().put("token", token));
        });
    }
}
