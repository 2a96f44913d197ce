package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the mail API's account side ({@code co.misazo.app.ApiClient}, paths under /api), per
 * mailbox: plan and usage (the bytes its messages take), two-factor sign-in (TOTP secrets, RFC 6238,
 * checked against the clock, and one-time recovery codes), extra addresses on the portal's mail domains
 * (catch-all only on the mailbox's verified custom domains; an alias's key pair kept as the client made it,
 * the private key encrypted), inbox rules (applied to each message
 * delivered, see {@link #applyRules}), profile settings (kept and served back), mbox imports (kept in
 * Archive), acknowledged local copies (the server copy is deleted), and the diagnostics server's crash
 * sink ({@code /api/diag/crash}, no auth) and the portal's crash reports ({@code /api/v1/crash-reports}).
 */
final class MailSettingsEndpoints {

    private static final String[] DOMAINS = {"keymail.test", "mail.keymail.test"};

    private MailSettingsEndpoints() {}

    /** Plans and their quotas; a mailbox without a plan is on "free". */
    private static long quota(String plan) {
        switch (plan) {
            case "premium": return 20L << 30;
            case "pro": return 50L << 30;
            case "business_essential": case "business_advanced": case "business_enterprise": return 100L << 30;
            default: return 1L << 30;
        }
    }

    static void register(PortalStub portal) {
        final Map<String, String> sessions = portal.state("mail.sessions", ConcurrentHashMap::new);
        final Map<String, List<JSONObject>> boxes = portal.state("mail.boxes", ConcurrentHashMap::new);
        final Map<String, String> plans = portal.state("mail.plans", ConcurrentHashMap::new);
        final Map<String, JSONObject> twoFactor = portal.state("mail.2fa", ConcurrentHashMap::new);
        final Map<String, List<String>> customDomains = portal.state("mail.customDomains", ConcurrentHashMap::new);
        final Map<String, JSONObject> aliases = portal.state("mail.aliases", ConcurrentHashMap::new);
        final Map<String, List<JSONObject>> filters = portal.state("mail.filters", ConcurrentHashMap::new);
        final Map<String, JSONObject> settings = portal.state("mail.settings", ConcurrentHashMap::new);
        final List<JSONObject> crashes = portal.state("mail.crashes", CopyOnWriteArrayList::new);

        // The recovery passphrase: the mailbox's wrap key sealed under it, kept with the key material that
        // activating an existing mailbox hands back; both null removes it.
        portal.openRoute("POST", "/provision/set-passphrase", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject held = portal.<Map<String, JSONObject>>state("mail.keys", ConcurrentHashMap::new).get(me);
            if (held == null) return PortalStub.Response.error(409, "no_keys");
            final JSONObject body = req.json();
            if (body.isNull("passphraseWrappedKey") && body.isNull("passSalt")) {
                held.remove("passphraseWrappedKey");
                held.remove("passSalt");
                return PortalStub.Response.noContent();
            }
            if (body.optString("passphraseWrappedKey", "").isEmpty() || body.optString("passSalt", "").isEmpty()) {
                return PortalStub.Response.error(400, "missing_fields");
            }
            held.put("passphraseWrappedKey", body.getString("passphraseWrappedKey")).put("passSalt", body.getString("passSalt"));
            return PortalStub.Response.noContent();
        });

        portal.openRoute("GET", "/api/usage", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            long used = 0;
            for (JSONObject m : list(boxes, me)) used += m.optString("raw", "").getBytes(StandardCharsets.UTF_8).length;
            final String plan = plans.getOrDefault(me, "free");
            return PortalStub.Response.ok(new JSONObject().put("usedBytes", used).put("quotaBytes", quota(plan)).put("plan", plan));
        });

        portal.openRoute("GET", "/api/2fa/status", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject state = twoFactor.get(me);
            return PortalStub.Response.ok(new JSONObject().put("enabled", state != null && state.optBoolean("enabled")));
        });

        portal.openRoute("POST", "/api/2fa/setup", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject state = twoFactor.computeIfAbsent(me, k -> new JSONObject());
            if (state.optBoolean("enabled")) return PortalStub.Response.error(409, "already_enabled");
            final byte[] secret = new byte[20];
            new java.security.SecureRandom().nextBytes(secret);
            final String base32 = base32(secret);
            state.put("pending", base32);
            return PortalStub.Response.ok(new JSONObject().put("secret", base32)
                    .put("otpauthUrl", "otpauth://totp/KeyMail:" + me + "?secret=" + base32 + "&issuer=KeyMail"));
        });

        portal.openRoute("POST", "/api/2fa/enable", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject state = twoFactor.get(me);
            if (state == null || !state.has("pending")) return PortalStub.Response.error(400, "setup_first");
            if (!totpMatches(state.getString("pending"), req.json().optString("code", ""))) {
                return PortalStub.Response.error(400, "invalid_code");
            }
            final JSONArray codes = new JSONArray();
            for (int i = 0; i < 8; i++) codes.put(PortalStub.randomHex(5));
            state.put("secret", state.remove("pending")).put("enabled", true).put("recoveryCodes", codes);
            return PortalStub.Response.ok(new JSONObject().put("recoveryCodes", codes));
        });

        portal.openRoute("POST", "/api/2fa/disable", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject state = twoFactor.get(me);
            if (state == null || !state.optBoolean("enabled")) return PortalStub.Response.error(409, "not_enabled");
            final String code = req.json().optString("code", "").trim();
            final JSONArray recovery = state.getJSONArray("recoveryCodes");
            boolean ok = totpMatches(state.getString("secret"), code);
            for (int i = 0; !ok && i < recovery.length(); i++) ok = recovery.getString(i).equalsIgnoreCase(code);
            if (!ok) return PortalStub.Response.error(400, "invalid_code");
            twoFactor.remove(me);
            return PortalStub.Response.noContent();
        });

        portal.openRoute("GET", "/api/aliases/domains", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONArray out = new JSONArray();
            for (String d : DOMAINS) out.put(new JSONObject().put("domain", d).put("canCatchAll", false));
            for (String d : customDomains.getOrDefault(me, List.of())) out.put(new JSONObject().put("domain", d).put("canCatchAll", true));
            return PortalStub.Response.ok(out);
        });

        portal.openRoute("GET", "/api/aliases", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONArray out = new JSONArray();
            for (JSONObject a : aliases.values()) if (me.equals(a.getString("owner"))) out.put(publicAlias(a));
            return PortalStub.Response.ok(out);
        });

        portal.openRoute("POST", "/api/aliases", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject body = req.json();
            final String domain = body.optString("domain", "").toLowerCase(Locale.US);
            final boolean own = customDomains.getOrDefault(me, List.of()).contains(domain);
            if (!own && !java.util.Arrays.asList(DOMAINS).contains(domain)) return PortalStub.Response.error(400, "unknown_domain");
            final boolean catchAll = body.optBoolean("catchAll", false);
            if (catchAll && !own) return PortalStub.Response.error(403, "catch_all_not_allowed");
            final String local = body.optString("localpart", "").trim().toLowerCase(Locale.US);
            if (!catchAll && !local.matches("[a-z0-9][a-z0-9._-]{0,63}")) return PortalStub.Response.error(400, "invalid_localpart");
            final String address = catchAll ? "*@" + domain : local + "@" + domain;
            final Map<String, String> mailboxes = portal.state("mail.addresses", ConcurrentHashMap::new);
            for (JSONObject a : aliases.values()) {
                if (a.getString("address").equals(address)) return PortalStub.Response.error(409, "address_taken");
            }
            if (mailboxes.containsKey(address)) return PortalStub.Response.error(409, "address_taken");
            final boolean hasKey = !body.optString("publicKeyArmored", "").isEmpty();
            final String id = "al_" + PortalStub.randomHex(6);
            final JSONObject alias = new JSONObject().put("id", id).put("owner", me).put("address", address)
                    .put("domain", domain).put("isCatchAll", catchAll).put("hasKey", hasKey)
                    .put("createdAt", java.time.Instant.now().toString());
            if (hasKey) alias.put("publicKeyArmored", body.getString("publicKeyArmored")).put("fingerprint", body.optString("fingerprint", ""))
                    .put("encryptedPrivateKeyArmored", body.optString("encryptedPrivateKeyArmored", ""));
            aliases.put(id, alias);
            return PortalStub.Response.ok(publicAlias(alias));
        });

        portal.openRoute("DELETE", "/api/aliases/{id}", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject alias = aliases.get(req.params.get("id"));
            if (alias == null || !me.equals(alias.getString("owner"))) return PortalStub.Response.error(404, "not_found");
            aliases.remove(req.params.get("id"));
            return PortalStub.Response.noContent();
        });

        ownedList(portal, sessions, "/api/filters", filters, body -> {
            final String field = body.optString("field", "from");
            final String action = body.optString("action", "archive");
            if (!field.equals("from") && !field.equals("subject")) throw new IllegalArgumentException("invalid_field");
            if (body.optString("contains", "").trim().isEmpty()) throw new IllegalArgumentException("empty_match");
            if (!java.util.Arrays.asList("archive", "star", "trash", "folder", "label").contains(action)) throw new IllegalArgumentException("invalid_action");
            if ((action.equals("folder") || action.equals("label")) && body.optString("actionValue", "").isEmpty()) throw new IllegalArgumentException("missing_target");
            return new JSONObject().put("field", field).put("contains", body.getString("contains").trim())
                    .put("action", action).put("actionValue", body.optString("actionValue", ""));
        });
        portal.openRoute("GET", "/api/settings", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            return PortalStub.Response.ok(settings.getOrDefault(me, new JSONObject()));
        });
        portal.openRoute("PUT", "/api/settings", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            settings.put(me, req.json());
            return PortalStub.Response.ok(req.json());
        });

        portal.openRoute("POST", "/api/messages/local-copy-ack", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONArray ids = req.json().optJSONArray("ids");
            final JSONArray deleted = new JSONArray();
            final List<JSONObject> box = list(boxes, me);
            for (int i = 0; ids != null && i < ids.length(); i++) {
                for (JSONObject m : box) {
                    if (m.optString("id").equals(ids.getString(i))) {
                        box.remove(m);
                        deleted.put(ids.getString(i));
                    }
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("deletedIds", deleted));
        });

        portal.openRoute("POST", "/api/import", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONArray items = req.json().optJSONArray("items");
            if (items == null) return PortalStub.Response.error(400, "no_items");
            if (items.length() > 5000) return PortalStub.Response.error(413, "too_many_messages");
            int imported = 0;
            for (int i = 0; i < items.length(); i++) {
                final JSONObject item = items.getJSONObject(i);
                final String mime = item.optString("rawMime", "");
                final int start = mime.indexOf("-----BEGIN PGP MESSAGE-----");
                final int end = mime.indexOf("-----END PGP MESSAGE-----");
                // Only encrypted mail is kept: the body is the PGP/MIME message's encrypted part.
                if (start < 0 || end < start) continue;
                list(boxes, me).add(new JSONObject().put("id", "m_" + PortalStub.randomHex(8)).put("direction", "inbound")
                        .put("from", item.optString("from", "")).put("to", item.optJSONArray("to") == null ? new JSONArray() : item.getJSONArray("to"))
                        .put("cc", new JSONArray()).put("subject", item.optString("subject", "")).put("date", item.optString("date", ""))
                        .put("state", "archive").put("seen", true).put("starred", false).put("labelIds", new JSONArray())
                        .put("raw", mime.substring(start, end + "-----END PGP MESSAGE-----".length())));
                imported++;
            }
            return PortalStub.Response.ok(new JSONObject().put("imported", imported));
        });

        portal.openRoute("POST", "/api/diag/crash", req -> {
            final JSONObject report = req.json();
            if (report.optString("kind", "").isEmpty()) return PortalStub.Response.error(400, "kind_required");
            crashes.add(report.put("sink", "diag"));
            return PortalStub.Response.noContent();
        });

        portal.route("POST", "/api/v1/crash-reports", req -> {
            final JSONObject report = req.json();
            if (report.optString("stackTrace", "").isEmpty()) return PortalStub.Response.error(400, "stack_required");
            crashes.add(report.put("sink", "portal"));
            return PortalStub.Response.ok(new JSONObject().put("id", "cr_" + PortalStub.randomHex(6)));
        });
    }

    /**
     * Files a message just delivered to a mailbox by that mailbox's inbox rules, in the order they were
     * made: a rule whose field (from or subject) contains its text, ignoring case, archives, stars or
     * trashes the message, or moves it into a folder or puts a label on it.
     */
    static void applyRules(PortalStub portal, String mailbox, JSONObject message) throws org.json.JSONException {
        final Map<String, List<JSONObject>> filters = portal.state("mail.filters", ConcurrentHashMap::new);
        for (JSONObject rule : filters.getOrDefault(mailbox, List.of())) {
            final String value = message.optString(rule.getString("field"), "").toLowerCase(Locale.ROOT);
            if (!value.contains(rule.getString("contains").toLowerCase(Locale.ROOT))) continue;
            switch (rule.getString("action")) {
                case "star": message.put("starred", true); break;
                case "trash": message.put("state", "trash"); break;
                case "folder": message.put("folderId", rule.getString("actionValue")); break;
                case "label": message.getJSONArray("labelIds").put(rule.getString("actionValue")); break;
                default: message.put("state", "archive");
            }
        }
    }

    interface Maker {
        JSONObject make(JSONObject body) throws Exception;
    }

    /** GET, POST and DELETE {id} of a per-mailbox list whose items the maker checks and builds. */
    private static void ownedList(PortalStub portal, Map<String, String> sessions, String path, Map<String, List<JSONObject>> lists, Maker maker) {
        portal.openRoute("GET", path, req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            return PortalStub.Response.ok(new JSONArray(list(lists, me)));
        });
        portal.openRoute("POST", path, req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject item;
            try {
                item = maker.make(req.json());
            } catch (IllegalArgumentException e) {
                return PortalStub.Response.error(400, e.getMessage());
            }
            item.put("id", path.substring(5, 7) + "_" + PortalStub.randomHex(6));
            list(lists, me).add(item);
            return PortalStub.Response.ok(item);
        });
        portal.openRoute("DELETE", path + "/{id}", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final boolean removed = list(lists, me).removeIf(o -> o.optString("id").equals(req.params.get("id")));
            return removed ? PortalStub.Response.noContent() : PortalStub.Response.error(404, "not_found");
        });
    }

    private static List<JSONObject> list(Map<String, List<JSONObject>> lists, String address) {
        return lists.computeIfAbsent(address, k -> new CopyOnWriteArrayList<>());
    }

    private static JSONObject publicAlias(JSONObject alias) throws org.json.JSONException {
        final JSONObject out = new JSONObject();
        for (String k : new String[] {"id", "address", "domain", "isCatchAll", "hasKey", "createdAt"}) out.put(k, alias.get(k));
        // The alias's own key pair, its private key as the client encrypted it, for the client to load again.
        for (String k : new String[] {"publicKeyArmored", "encryptedPrivateKeyArmored"}) if (alias.has(k)) out.put(k, alias.get(k));
        return out;
    }

    /** The alias that takes mail for an address: the address's own, else its domain's catch-all; null when none. */
    static JSONObject alias(PortalStub portal, String address) throws org.json.JSONException {
        JSONObject catchAll = null;
        for (JSONObject a : portal.<Map<String, JSONObject>>state("mail.aliases", ConcurrentHashMap::new).values()) {
            if (a.getString("address").equals(address)) return a;
            if (a.getString("address").equals("*" + address.substring(Math.max(0, address.indexOf('@'))))) catchAll = a;
        }
        return catchAll;
    }

    /** RFC 6238 with SHA-1, 30-second steps and 6 digits, one step of clock drift either way. */
    static boolean totpMatches(String base32Secret, String code) {
        final long step = System.currentTimeMillis() / 30000L;
        for (long s = step - 1; s <= step + 1; s++) {
            if (totp(base32Secret, s).equals(code.trim())) return true;
        }
        return false;
    }

    static String totp(String base32Secret, long step) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(unbase32(base32Secret), "HmacSHA1"));
            final byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(step).array());
            final int o = h[h.length - 1] & 0xf;
            final int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            return String.format(Locale.ROOT, "%06d", bin % 1_000_000);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    static String base32(byte[] data) {
        final StringBuilder out = new StringBuilder();
        int buffer = 0, bits = 0;
        for (byte b : data) {
            buffer = (buffer << 8) | (b & 0xff);
            bits += 8;
            while (bits >= 5) {
                out.append(ALPHABET.charAt((buffer >> (bits - 5)) & 31));
                bits -= 5;
            }
        }
        if (bits > 0) out.append(ALPHABET.charAt((buffer << (5 - bits)) & 31));
        return out.toString();
    }

    static byte[] unbase32(String text) {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : text.toUpperCase(Locale.ROOT).toCharArray()) {
            final int v = ALPHABET.indexOf(c);
            if (v < 0) continue;
            buffer = (buffer << 5) | v;
            bits += 5;
            if (bits >= 8) {
                out.write((buffer >> (bits - 8)) & 0xff);
                bits -= 8;
            }
        }
        return out.toByteArray();
    }
}
