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
 * (delivered to the mailboxes held here, also through their aliases; any other recipient counts as a
 * relay failure, as the stand-in relays nowhere), the auto-responder's answers, flags and states, the
 * key directory of the held mailboxes and their aliases (no WKD), and each mailbox's pinned contact
 * keys, answered with the trust held for them. New mail to an address is pushed to the KEYMAIL endpoint of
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
                // A self-destructing message is gone once its time has passed.
                if (!m.optString("expiresAt", "").isEmpty() && !MailOrganizeEndpoints.later(m.getString("expiresAt"))) continue;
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
            // Cc and Bcc get copies too; Bcc stays off every copy.
            final java.util.Set<String> all = new java.util.LinkedHashSet<>();
            for (String list : new String[] {"to", "cc", "bcc"}) {
                final JSONArray some = body.optJSONArray(list);
                for (int i = 0; some != null && i < some.length(); i++) all.add(some.getString(i).toLowerCase());
            }
            final JSONArray everyone = new JSONArray(all);
            final String id = "m_" + PortalStub.randomHex(8);
            final JSONObject sent = new JSONObject().put("id", id).put("direction", "outbound").put("from", me)
                    .put("to", to).put("cc", body.optJSONArray("cc") == null ? new JSONArray() : body.getJSONArray("cc"))
                    .put("subject", body.optString("subject", "")).put("date", java.time.Instant.now().toString())
                    .put("state", "normal").put("seen", true).put("starred", false).put("labelIds", new JSONArray())
                    .put("raw", armored);
            // A future sendAt keeps every copy hidden until then (MailOrganizeEndpoints lists and cancels it).
            if (!body.isNull("sendAt") && MailOrganizeEndpoints.later(body.optString("sendAt", ""))) sent.put("sendAt", body.getString("sendAt")).put("scheduleId", id);
            if (body.optInt("expiresInHours", 0) > 0) sent.put("expiresAt", java.time.Instant.now().plus(java.time.Duration.ofHours(body.getInt("expiresInHours"))).toString());
            if (!body.optString("fromName", "").isEmpty()) sent.put("fromName", body.getString("fromName"));
            box(boxes, me).add(sent);
            boolean relayFailed = false;
            for (int i = 0; i < everyone.length(); i++) {
                if (!deliver(portal, sent, everyone.getString(i).toLowerCase())) relayFailed = true;
            }
            return PortalStub.Response.ok(new JSONObject().put("id", id).put("recipientCount", everyone.length()).put("relayFailed", relayFailed));
        });

        // Secure links for outside recipients: the password-encrypted message, kept until it expires.
        final Map<String, JSONObject> outside = portal.state("mail.outside", ConcurrentHashMap::new);
        portal.openRoute("POST", "/api/outside", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject body = req.json();
            if (!body.optString("ciphertext", "").startsWith("-----BEGIN PGP MESSAGE-----")) return PortalStub.Response.error(400, "not_encrypted");
            final String id = "o_" + PortalStub.randomHex(8);
            outside.put(id, new JSONObject(body.toString()).put("from", me)
                    .put("expiresAt", java.time.Instant.now().plus(java.time.Duration.ofDays(body.optInt("expiresInDays", 28))).toString()));
            return PortalStub.Response.ok(new JSONObject().put("id", id).put("link", portal.baseUrl() + "/o/" + id)
                    .put("delivery", body.optString("to", "").contains("@") ? "emailed" : "stored"));
        });

        portal.openRoute("GET", "/api/keys/{addr}", req -> {
            if (!sessions.containsKey(String.valueOf(req.token))) return PortalStub.Response.error(401, "invalid_session");
            // An alias answers with its own key, else with the key of the mailbox it delivers into.
            final String addr = req.params.get("addr").toLowerCase();
            final JSONObject alias = keys.containsKey(addr) ? null : MailSettingsEndpoints.alias(portal, addr);
            final JSONObject held = alias == null ? keys.get(addr) : alias.optBoolean("hasKey")
                    ? new JSONObject().put("publicKey", alias.getString("publicKeyArmored")).put("fingerprint", alias.getString("fingerprint"))
                    : keys.get(alias.getString("owner"));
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
                    .put("trust", mine.containsKey(contact) ? mine.get(contact).optString("trust", "tofu") : "tofu").put("source", body.optString("source", "manual"))));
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

    /**
     * Delivers a copy of a sent message to one recipient: a held mailbox, or the mailbox that one of its
     * aliases (or its domain's catch-all) delivers into, filed by that mailbox's rules, its device told.
     * While the mailbox's auto-responder is on, the sender gets its subject and message back, encrypted
     * to the sender's key; an auto-reply is not answered. False when no mailbox here takes the address.
     */
    private static boolean deliver(PortalStub portal, JSONObject sent, String rcpt) throws Exception {
        final Map<String, JSONObject> keys = portal.state("mail.keys", ConcurrentHashMap::new);
        final JSONObject alias = keys.containsKey(rcpt) ? null : MailSettingsEndpoints.alias(portal, rcpt);
        final String mailbox = alias == null ? rcpt : alias.getString("owner");
        if (!keys.containsKey(mailbox)) return false;
        final JSONObject delivered = new JSONObject(sent.toString()).put("id", "m_" + PortalStub.randomHex(8))
                .put("direction", "inbound").put("seen", false);
        MailSettingsEndpoints.applyRules(portal, mailbox, delivered);
        box(portal.state("mail.boxes", ConcurrentHashMap::new), mailbox).add(delivered);
        final Map<String, String> devices = portal.state("mail.devices", ConcurrentHashMap::new);
        if (devices.containsKey(mailbox)) PortalPush.send(portal, devices.get(mailbox), "KEYMAIL", new JSONObject().put("type", "keymail.new-mail"));
        final JSONObject settings = portal.<Map<String, JSONObject>>state("mail.settings", ConcurrentHashMap::new).get(mailbox);
        final JSONObject responder = settings == null ? null : settings.optJSONObject("autoResponder");
        final String sender = sent.getString("from");
        if (responder == null || !responder.optBoolean("enabled") || sent.optBoolean("autoReply") || sent.has("sendAt") || !keys.containsKey(sender)) return true;
        final org.bouncycastle.openpgp.api.OpenPGPApi pgp = new org.bouncycastle.openpgp.api.bc.BcOpenPGPApi();
        final java.io.ByteArrayOutputStream armored = new java.io.ByteArrayOutputStream();
        try (java.io.OutputStream out = pgp.signAndOrEncryptMessage().setArmored(true)
                .addEncryptionCertificate(pgp.readKeyOrCertificate().parseCertificate(keys.get(sender).getString("publicKey"))).open(armored)) {
            out.write(responder.optString("message", "").getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        deliver(portal, new JSONObject().put("direction", "outbound").put("from", rcpt).put("to", new JSONArray().put(sender)).put("cc", new JSONArray())
                .put("fromName", settings.optString("displayName", "")).put("subject", responder.optString("subject", "")).put("date", java.time.Instant.now().toString()).put("state", "normal")
                .put("seen", true).put("starred", false).put("labelIds", new JSONArray()).put("autoReply", true)
                .put("raw", armored.toString(java.nio.charset.StandardCharsets.UTF_8)), sender);
        return true;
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
