package co.silento.stubs;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN portal endpoint for device activation: POST /api/v1/activate redeems a one-time secret
 * (410 once redeemed, 402 for an inactive subscription, 403 for a suspended user) and answers with
 * a fresh account registered on the local prosody and a device token, whose account the policy then names.
 */
public final class ActivationEndpoints {

    /** What a secret stands for: a user whose subscription is active, inactive, or who is suspended. */
    public enum Holder { ACTIVE, INACTIVE, SUSPENDED }

    private ActivationEndpoints() {}

    private static Map<String, Object> secrets(PortalStub portal) {
        return portal.state("activation", ConcurrentHashMap::new);
    }

    /** A new one-time secret for a user with an active subscription. */
    public static String createSecret(PortalStub portal) {
        return createSecret(portal, Holder.ACTIVE);
    }

    public static String createSecret(PortalStub portal, Holder holder) {
        final String secret = "S" + PortalStub.randomHex(8).toUpperCase();
        secrets(portal).put(secret, holder);
        return secret;
    }

    static void register(PortalStub p) {
        p.openRoute("POST", "/api/v1/activate", req -> {
            final String secret = req.json().optString("secret", "");
            final Object holder;
            synchronized (secrets(p)) {
                holder = secrets(p).get(secret);
                if (holder == null) return PortalStub.Response.error(404, "unknown_secret");
                if (holder == Boolean.TRUE) return PortalStub.Response.error(410, "token_used");
                if (holder == Holder.INACTIVE) return PortalStub.Response.error(402, "subscription_inactive");
                if (holder == Holder.SUSPENDED) return PortalStub.Response.error(403, "user_suspended");
                secrets(p).put(secret, Boolean.TRUE);
            }
            final String user = "u" + PortalStub.randomHex(5);
            final String password = PortalStub.randomHex(12);
            XmppHost.register(user, password);
            final String token = p.issueDeviceToken();
            PolicyEndpoints.device(p, token).jid = user + "@" + XmppHost.DOMAIN;
            return PortalStub.Response.ok(new JSONObject()
                    .put("jid", user + "@" + XmppHost.DOMAIN)
                    .put("xmpp_password", password)
                    .put("hostname", XmppHost.HOST)
                    .put("port", XmppHost.PORT)
                    .put("device_token", token)
                    .put("policy_version", 1)
                    .put("policy", new JSONObject().put("secret_hint", secret.substring(0, 3))));
        });
    }
}
