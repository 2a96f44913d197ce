package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * STAND-IN for the portal's KeyMail zero-touch endpoints ({@code co.misazo.app.KeymailZeroTouch}):
 * the mail domains a device may take an address on, and the provisioning of one address, which
 * hands back the activation token the mail client then redeems. Addresses and tokens are kept in
 * memory; a taken address is refused.
 * <p>
 * Also the mail client's provisioning server ({@code co.misazo.app.Provisioner}, paths under
 * /provision): an activation token is redeemed for a device session token; a new mailbox then
 * registers the public key and wrapped private key it made on the device; a mailbox with keys
 * comes back as "existing" with that key material. Session tokens are the mail API's bearer
 * tokens (not device tokens).
 */
final class MailEndpoints {

    private static final String[] DOMAINS = {"keymail.test", "mail.keymail.test"};
    private static final Pattern LOCALPART = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");

    private MailEndpoints() {}

    static void register(PortalStub portal) {
        // address -> activation token
        final Map<String, String> addresses = new ConcurrentHashMap<>();
        portal.state.put("mail.addresses", addresses);

        // address -> {publicKey, encryptedPrivateKey, fingerprint, wrapSalt, pqc}
        final Map<String, JSONObject> keys = portal.state("mail.keys", ConcurrentHashMap::new);
        // device session token -> address
        final Map<String, String> sessions = portal.state("mail.sessions", ConcurrentHashMap::new);

        portal.openRoute("POST", "/provision/activate", req -> {
            final String token = req.json().optString("activationToken", "");
            String address = null;
            for (Map.Entry<String, String> e : addresses.entrySet()) {
                if (e.getValue().equals(token)) address = e.getKey();
            }
            if (address == null) return PortalStub.Response.error(404, "unknown_activation_token");
            final String session = "ms_" + PortalStub.randomHex(24);
            sessions.put(session, address);
            final JSONObject answer = new JSONObject().put("address", address).put("deviceSessionToken", session);
            final JSONObject held = keys.get(address);
            if (held == null) return PortalStub.Response.ok(answer.put("status", "new").put("pqc", false));
            answer.put("status", "existing");
            for (java.util.Iterator<String> k = held.keys(); k.hasNext(); ) { final String name = k.next(); answer.put(name, held.get(name)); }
            return PortalStub.Response.ok(answer);
        });

        portal.openRoute("POST", "/provision/complete", req -> {
            final String address = sessions.get(String.valueOf(req.token));
            if (address == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject body = req.json();
            final JSONObject held = new JSONObject();
            for (String k : new String[] {"publicKey", "encryptedPrivateKey", "fingerprint", "wrapSalt"}) {
                if (body.optString(k, "").isEmpty()) return PortalStub.Response.error(400, "missing_" + k);
                held.put(k, body.getString(k));
            }
            held.put("pqc", body.optBoolean("pqc", false));
            if (keys.putIfAbsent(address, held) != null) return PortalStub.Response.error(409, "already_provisioned");
            return PortalStub.Response.noContent();
        });

        portal.openRoute("GET", "/provision/session", req ->
                PortalStub.Response.ok(new JSONObject().put("valid", sessions.containsKey(String.valueOf(req.token)))));

        portal.route("GET", "/api/v1/keymail/domains", req -> PortalStub.Response.ok(new JSONObject()
                .put("domains", new JSONArray(DOMAINS))
                .put("default", DOMAINS[0])
                .put("suggestedLocalpart", freeLocalpart("user" + Math.abs(req.token.hashCode() % 10000), addresses))));

        portal.route("POST", "/api/v1/keymail/provision", req -> {
            final JSONObject body = req.json();
            final String domain = body.optString("domain", "");
            if (!java.util.Arrays.asList(DOMAINS).contains(domain)) {
                return PortalStub.Response.error(400, "unknown_domain");
            }
            String local = body.optString("localpart", "").trim().toLowerCase();
            if (local.isEmpty()) {
                local = freeLocalpart("user" + Math.abs(req.token.hashCode() % 10000), addresses);
            }
            if (!LOCALPART.matcher(local).matches()) {
                return PortalStub.Response.error(400, "invalid_localpart");
            }
            final String address = local + "@" + domain;
            final String token = "act_" + PortalStub.randomHex(16);
            if (addresses.putIfAbsent(address, token) != null) {
                return PortalStub.Response.error(409, "address_taken");
            }
            return PortalStub.Response.ok(new JSONObject()
                    .put("activationToken", token)
                    .put("address", address)
                    .put("server", "mail." + domain));
        });
    }

    /** The base itself, or the base with the first number that makes it free on every domain. */
    private static String freeLocalpart(String base, Map<String, String> addresses) {
        String candidate = base;
        for (int n = 2; taken(candidate, addresses); n++) candidate = base + "." + n;
        return candidate;
    }

    private static boolean taken(String local, Map<String, String> addresses) {
        for (String domain : DOMAINS) {
            if (addresses.containsKey(local + "@" + domain)) return true;
        }
        return false;
    }
}
