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
 */
final class MailEndpoints {

    private static final String[] DOMAINS = {"keymail.test", "mail.keymail.test"};
    private static final Pattern LOCALPART = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");

    private MailEndpoints() {}

    static void register(PortalStub portal) {
        // address -> activation token
        final Map<String, String> addresses = new ConcurrentHashMap<>();
        portal.state.put("mail.addresses", addresses);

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
