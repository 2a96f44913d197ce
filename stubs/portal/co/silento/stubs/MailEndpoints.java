package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;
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
 * <p>
 * And the mail API ({@code co.misazo.app.ApiClient}, paths under /api): each mailbox's messages
 * (envelopes in the clear, bodies as the armored OpenPGP messages the clients made), sending
 * (delivered to the mailboxes held here; any other recipient counts as a relay failure, as the
 * stand-in relays nowhere), flags and states, the key directory of the held mailboxes (no WKD),
 * and each mailbox's pinned contact keys. New mail to an address is pushed to the KEYMAIL endpoint of
 * the device that provisioned it.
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
        // address -> the device token that provisioned it (its new mail is pushed there)
        final Map<String, String> devices = portal.state("mail.devices", ConcurrentHashMap::new);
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

        // address -> its messages, newest last; each envelope also holds "raw" (the armored message)
        final Map<String, List<JSONObject>> boxes = portal.state("mail.boxes", ConcurrentHashMap::new);
        // address -> contact address -> pinned fingerprint
        final Map<String, Map<String, String>> pins = portal.state("mail.pins", ConcurrentHashMap::new);

        portal.openRoute("GET", "/api/messages", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final String mailbox = req.query.getOrDefault("mailbox", "inbox");
            final JSONArray list = new JSONArray();
            for (JSONObject m : box(boxes, me)) {
                if (!inMailbox(m, mailbox) || MailOrganizeEndpoints.later(m.optString("sendAt", ""))) continue;
                final JSONObject envelope = new JSONObject(m.toString());
                envelope.remove("raw");
                list.put(envelope);
            }
            return PortalStub.Response.ok(list);
        });

        portal.openRoute("GET", "/api/messages/{id}/raw", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject m = find(box(boxes, me), req.params.get("id"));
            return m == null ? PortalStub.Response.error(404, "not_found")
                    : PortalStub.Response.ok(new JSONObject().put("raw", m.getString("raw")));
        });

        portal.openRoute("PATCH", "/api/messages/{id}", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject m = find(box(boxes, me), req.params.get("id"));
            if (m == null) return PortalStub.Response.error(404, "not_found");
            final JSONObject body = req.json();
            for (String k : new String[] {"state", "seen", "starred", "folderId"}) {
                if (body.has(k)) m.put(k, body.get(k));
            }
            return PortalStub.Response.noContent();
        });

        portal.openRoute("POST", "/api/messages", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject body = req.json();
            final String armored = body.optString("armored", "");
            if (!armored.startsWith("-----BEGIN PGP MESSAGE-----")) return PortalStub.Response.error(400, "not_encrypted");
            final JSONArray to = body.optJSONArray("to");
            if (to == null || to.length() == 0) return PortalStub.Response.error(400, "no_recipients");
            final String id = "m_" + PortalStub.randomHex(8);
            final JSONObject sent = new JSONObject().put("id", id).put("direction", "outbound").put("from", me)
                    .put("to", to).put("cc", body.optJSONArray("cc") == null ? new JSONArray() : body.getJSONArray("cc"))
                    .put("subject", body.optString("subject", "")).put("date", java.time.Instant.now().toString())
                    .put("state", "normal").put("seen", true).put("starred", false).put("labelIds", new JSONArray())
                    .put("raw", armored);
            // A future sendAt keeps every copy hidden until then (MailOrganizeEndpoints lists and cancels it).
            if (!body.isNull("sendAt") && MailOrganizeEndpoints.later(body.optString("sendAt", ""))) sent.put("sendAt", body.getString("sendAt")).put("scheduleId", id);
            box(boxes, me).add(sent);
            boolean relayFailed = false;
            for (int i = 0; i < to.length(); i++) {
                final String rcpt = to.getString(i).toLowerCase();
                if (!keys.containsKey(rcpt)) {
                    relayFailed = true;
                    continue;
                }
                final JSONObject delivered = new JSONObject(sent.toString()).put("id", "m_" + PortalStub.randomHex(8))
                        .put("direction", "inbound").put("seen", false);
                MailSettingsEndpoints.applyRules(portal, rcpt, delivered);
                box(boxes, rcpt).add(delivered);
                if (devices.containsKey(rcpt)) PortalPush.send(portal, devices.get(rcpt), "KEYMAIL", new JSONObject().put("type", "keymail.new-mail"));
            }
            return PortalStub.Response.ok(new JSONObject().put("id", id).put("recipientCount", to.length()).put("relayFailed", relayFailed));
        });

        portal.openRoute("GET", "/api/keys/{addr}", req -> {
            if (!sessions.containsKey(String.valueOf(req.token))) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject held = keys.get(req.params.get("addr").toLowerCase());
            return held == null ? PortalStub.Response.error(404, "no_key") : PortalStub.Response.ok(new JSONObject()
                    .put("armored", held.getString("publicKey")).put("fingerprint", held.getString("fingerprint")));
        });

        portal.openRoute("GET", "/api/wkd-lookup", req -> PortalStub.Response.error(404, "no_key"));

        portal.openRoute("PUT", "/api/contacts", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject body = req.json();
            final String contact = body.getString("contactAddress");
            final String fingerprint = body.getString("fingerprint");
            final String before = pins.computeIfAbsent(me, k -> new ConcurrentHashMap<>()).putIfAbsent(contact, fingerprint);
            final boolean changed = before != null && !before.equals(fingerprint);
            final Map<String, JSONObject> mine = portal.<Map<String, Map<String, JSONObject>>>state("mail.contacts", ConcurrentHashMap::new).computeIfAbsent(me, k -> new ConcurrentHashMap<>());
            if (!changed) mine.put(contact, new JSONObject().put("contactAddress", contact).put("name", body.isNull("name") ? JSONObject.NULL : body.get("name"))
                    .put("fingerprint", fingerprint).put("trust", mine.containsKey(contact) ? mine.get(contact).optString("trust", "tofu") : "tofu")
                    .put("source", body.optString("source", "manual")).put("pinnedAt", java.time.Instant.now().toString()));
            return PortalStub.Response.ok(new JSONObject().put("changed", changed).put("pinned", new JSONObject()
                    .put("contactAddress", contact).put("fingerprint", changed ? before : fingerprint)
                    .put("name", mine.containsKey(contact) ? mine.get(contact).get("name") : JSONObject.NULL)
                    .put("trust", "tofu").put("source", body.optString("source", "manual"))));
        });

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
            devices.put(address, req.token);
            return PortalStub.Response.ok(new JSONObject()
                    .put("activationToken", token)
                    .put("address", address)
                    .put("server", "mail." + domain));
        });
    }

    private static List<JSONObject> box(Map<String, List<JSONObject>> boxes, String address) {
        return boxes.computeIfAbsent(address, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
    }

    private static JSONObject find(List<JSONObject> box, String id) {
        for (JSONObject m : box) if (m.optString("id").equals(id)) return m;
        return null;
    }

    /** Mailboxes by name: inbox, sent, starred, archive, spam, trash, and all (neither spam nor trash). */
    private static boolean inMailbox(JSONObject m, String mailbox) {
        final String state = m.optString("state", "normal");
        switch (mailbox) {
            case "inbox": return "inbound".equals(m.optString("direction")) && "normal".equals(state);
            case "sent": return "outbound".equals(m.optString("direction")) && !"trash".equals(state);
            case "starred": return m.optBoolean("starred") && !"trash".equals(state);
            case "archive": case "spam": case "trash": return mailbox.equals(state);
            case "any": return true;
            default: return !"spam".equals(state) && !"trash".equals(state);
        }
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
