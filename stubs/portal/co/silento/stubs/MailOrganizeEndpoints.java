package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

/**
 * STAND-IN for the rest of the mail client's provisioning and mail API that its lists and tools use
 * ({@code co.misazo.app}): another mailbox made or restored from an open one (self-service), key
 * material for a device that restores a mailbox, each mailbox's folders, labels (also on messages),
 * pinned contacts (listed, verified, removed), encrypted drafts, deleting messages, and scheduled
 * sends (a send with a future sendAt, whose copies stay hidden until then). State is the portal's,
 * shared with {@link MailEndpoints} (sessions, keys, mailboxes, pins).
 */
final class MailOrganizeEndpoints {

    private static final Pattern LOCALPART = Pattern.compile("[a-z0-9][a-z0-9._-]{0,63}");

    private MailOrganizeEndpoints() {}

    static void register(PortalStub portal) {
        final Map<String, String> sessions = portal.state("mail.sessions", ConcurrentHashMap::new);
        final Map<String, JSONObject> keys = portal.state("mail.keys", ConcurrentHashMap::new);
        final Map<String, List<JSONObject>> boxes = portal.state("mail.boxes", ConcurrentHashMap::new);
        // address -> contact address -> {contactAddress, name, fingerprint, trust, source, pinnedAt}
        final Map<String, Map<String, JSONObject>> contacts = portal.state("mail.contacts", ConcurrentHashMap::new);
        // address -> kind ("folders", "labels", "drafts", "scheduled") -> items
        final Map<String, Map<String, List<JSONObject>>> lists = portal.state("mail.lists", ConcurrentHashMap::new);

        portal.openRoute("POST", "/provision/self-service", req -> {
            if (!sessions.containsKey(String.valueOf(req.token))) return PortalStub.Response.error(401, "invalid_session");
            final String address = address(req.json());
            if (address == null) return PortalStub.Response.error(400, "invalid_address");
            final Map<String, String> addresses = portal.state("mail.addresses", ConcurrentHashMap::new);
            final String token = "act_" + PortalStub.randomHex(16);
            if (keys.containsKey(address) || addresses.putIfAbsent(address, token) != null) return PortalStub.Response.error(409, "address_taken");
            return PortalStub.Response.ok(new JSONObject().put("activationToken", token));
        });

        portal.openRoute("POST", "/provision/self-service/restore", req -> {
            if (!sessions.containsKey(String.valueOf(req.token))) return PortalStub.Response.error(401, "invalid_session");
            final String address = address(req.json());
            if (address == null || !keys.containsKey(address)) return PortalStub.Response.error(404, "no_such_mailbox");
            final String token = "act_" + PortalStub.randomHex(16);
            portal.<Map<String, String>>state("mail.addresses", ConcurrentHashMap::new).put(address, token);
            return PortalStub.Response.ok(new JSONObject().put("activationToken", token));
        });

        portal.openRoute("POST", "/provision/recover", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject held = keys.get(me);
            if (held == null) return PortalStub.Response.error(404, "no_keys");
            return PortalStub.Response.ok(new JSONObject(held.toString()));
        });

        portal.openRoute("DELETE", "/api/messages/{id}", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final List<JSONObject> box = boxes.computeIfAbsent(me, k -> new CopyOnWriteArrayList<>());
            return box.removeIf(m -> m.optString("id").equals(req.params.get("id")))
                    ? PortalStub.Response.noContent() : PortalStub.Response.error(404, "not_found");
        });

        for (String kind : new String[] {"folders", "labels"}) {
            portal.openRoute("GET", "/api/" + kind, req -> {
                final String me = sessions.get(String.valueOf(req.token));
                if (me == null) return PortalStub.Response.error(401, "invalid_session");
                return PortalStub.Response.ok(new JSONArray(list(lists, me, kind)));
            });
            portal.openRoute("POST", "/api/" + kind, req -> {
                final String me = sessions.get(String.valueOf(req.token));
                if (me == null) return PortalStub.Response.error(401, "invalid_session");
                final JSONObject body = req.json();
                final String name = body.optString("name", "").trim();
                if (name.isEmpty()) return PortalStub.Response.error(400, "name_required");
                for (JSONObject item : list(lists, me, kind)) {
                    if (item.getString("name").equalsIgnoreCase(name)) return PortalStub.Response.error(409, "name_taken");
                }
                final JSONObject item = new JSONObject().put("id", kind.charAt(0) + "_" + PortalStub.randomHex(6)).put("name", name);
                if ("labels".equals(kind)) item.put("color", body.optString("color", "#2563EB"));
                list(lists, me, kind).add(item);
                return PortalStub.Response.ok(item);
            });
            portal.openRoute("DELETE", "/api/" + kind + "/{id}", req -> {
                final String me = sessions.get(String.valueOf(req.token));
                if (me == null) return PortalStub.Response.error(401, "invalid_session");
                final String id = req.params.get("id");
                if (!list(lists, me, kind).removeIf(item -> item.optString("id").equals(id))) return PortalStub.Response.error(404, "not_found");
                // A deleted folder's messages go back to the inbox; a deleted label comes off every message.
                for (JSONObject m : boxes.getOrDefault(me, List.of())) {
                    if ("folders".equals(kind) && id.equals(m.optString("folderId"))) m.put("folderId", JSONObject.NULL);
                    if ("labels".equals(kind)) m.put("labelIds", without(m.optJSONArray("labelIds"), id));
                }
                return PortalStub.Response.noContent();
            });
        }

        portal.openRoute("POST", "/api/messages/{id}/labels", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject m = message(boxes, me, req.params.get("id"));
            final String labelId = req.json().optString("labelId", "");
            if (m == null) return PortalStub.Response.error(404, "not_found");
            if (find(list(lists, me, "labels"), labelId) == null) return PortalStub.Response.error(404, "no_such_label");
            final JSONArray labels = without(m.optJSONArray("labelIds"), labelId);
            m.put("labelIds", labels.put(labelId));
            return PortalStub.Response.noContent();
        });

        portal.openRoute("DELETE", "/api/messages/{id}/labels/{labelId}", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject m = message(boxes, me, req.params.get("id"));
            if (m == null) return PortalStub.Response.error(404, "not_found");
            m.put("labelIds", without(m.optJSONArray("labelIds"), req.params.get("labelId")));
            return PortalStub.Response.noContent();
        });

        portal.openRoute("GET", "/api/contacts", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            return PortalStub.Response.ok(new JSONArray(contacts.getOrDefault(me, Map.of()).values()));
        });

        portal.openRoute("DELETE", "/api/contacts/{addr}", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final String contact = req.params.get("addr").toLowerCase();
            portal.<Map<String, Map<String, String>>>state("mail.pins", ConcurrentHashMap::new).getOrDefault(me, new ConcurrentHashMap<>()).remove(contact);
            return contacts.getOrDefault(me, new ConcurrentHashMap<>()).remove(contact) == null
                    ? PortalStub.Response.error(404, "not_found") : PortalStub.Response.noContent();
        });

        portal.openRoute("POST", "/api/contacts/{addr}/verify", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject contact = contacts.getOrDefault(me, Map.of()).get(req.params.get("addr").toLowerCase());
            if (contact == null) return PortalStub.Response.error(404, "not_found");
            if (!contact.getString("fingerprint").equalsIgnoreCase(req.json().optString("fingerprint", ""))) return PortalStub.Response.error(409, "fingerprint_mismatch");
            contact.put("trust", "verified");
            return PortalStub.Response.noContent();
        });

        portal.openRoute("GET", "/api/drafts", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            return PortalStub.Response.ok(new JSONArray(list(lists, me, "drafts")));
        });

        portal.openRoute("POST", "/api/drafts", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONObject body = req.json();
            if (!body.optString("blob", "").startsWith("-----BEGIN PGP MESSAGE-----")) return PortalStub.Response.error(400, "not_encrypted");
            final List<JSONObject> drafts = list(lists, me, "drafts");
            JSONObject draft = find(drafts, body.optString("id", ""));
            if (draft == null) {
                draft = new JSONObject().put("id", "d_" + PortalStub.randomHex(6));
                drafts.add(draft);
            }
            draft.put("subject", body.optString("subject", "")).put("blob", body.getString("blob")).put("updatedAt", Instant.now().toString());
            return PortalStub.Response.ok(new JSONObject().put("id", draft.getString("id")).put("updatedAt", draft.getString("updatedAt")));
        });

        portal.openRoute("DELETE", "/api/drafts/{id}", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final String id = req.params.get("id");
            return list(lists, me, "drafts").removeIf(d -> d.optString("id").equals(id))
                    ? PortalStub.Response.noContent() : PortalStub.Response.error(404, "not_found");
        });

        portal.openRoute("GET", "/api/scheduled", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final JSONArray pending = new JSONArray();
            for (JSONObject m : boxes.getOrDefault(me, List.of())) {
                if (!"outbound".equals(m.optString("direction")) || !later(m.optString("sendAt", ""))) continue;
                pending.put(new JSONObject().put("id", m.getString("scheduleId")).put("subject", m.optString("subject")).put("sendAt", m.getString("sendAt"))
                        .put("createdAt", m.optString("date")).put("to", m.getJSONArray("to")));
            }
            return PortalStub.Response.ok(pending);
        });

        portal.openRoute("DELETE", "/api/scheduled/{id}", req -> {
            final String me = sessions.get(String.valueOf(req.token));
            if (me == null) return PortalStub.Response.error(401, "invalid_session");
            final String id = req.params.get("id");
            boolean cancelled = false;
            for (List<JSONObject> box : boxes.values()) cancelled |= box.removeIf(m -> id.equals(m.optString("scheduleId")) && later(m.optString("sendAt", "")));
            return cancelled ? PortalStub.Response.noContent() : PortalStub.Response.error(404, "not_found");
        });
    }

    /** Whether a send time is still to come (a scheduled send's copies stay hidden until then). */
    static boolean later(String sendAt) {
        return !sendAt.isEmpty() && Instant.parse(sendAt).isAfter(Instant.now());
    }

    private static String address(JSONObject body) {
        final String local = body.optString("localpart", "").trim().toLowerCase();
        final String domain = body.optString("domain", "").trim().toLowerCase();
        return LOCALPART.matcher(local).matches() && !domain.isEmpty() ? local + "@" + domain : null;
    }

    private static List<JSONObject> list(Map<String, Map<String, List<JSONObject>>> lists, String me, String kind) {
        return lists.computeIfAbsent(me, k -> new ConcurrentHashMap<>()).computeIfAbsent(kind, k -> new CopyOnWriteArrayList<>());
    }

    private static JSONObject find(List<JSONObject> items, String id) {
        for (JSONObject item : items) if (item.optString("id").equals(id)) return item;
        return null;
    }

    private static JSONObject message(Map<String, List<JSONObject>> boxes, String me, String id) {
        for (JSONObject m : boxes.getOrDefault(me, List.of())) if (m.optString("id").equals(id)) return m;
        return null;
    }

    private static JSONArray without(JSONArray array, String value) {
        final JSONArray out = new JSONArray();
        if (array != null) for (int i = 0; i < array.length(); i++) if (!value.equals(array.optString(i))) out.put(array.optString(i));
        return out;
    }
}
