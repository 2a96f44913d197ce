package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the portal's SWIFT transfer tracking (/api/v1/swift-transfers): each device token
 * owns its transfers; milestones move the status; the tracker answers from the transfer's own
 * state (the Santander gpi source needs a UETR, the JPMorgan source also a value date).
 */
final class SwiftEndpoints {

    private SwiftEndpoints() {}

    static final List<String> KINDS =
            List.of("INITIATED", "IN_TRANSIT", "COMPLETED", "EXCEPTION", "RETURNED", "OTHER");
    static final Map<String, String> SOURCES = Map.of(
            "santander", "Santander gpi tracker",
            "jpmorgan", "J.P. Morgan payment tracker");

    private static final class Transfer {
        String owner;
        JSONObject json;
        final List<JSONObject> milestones = new ArrayList<>();
        final List<JSONObject> shares = new ArrayList<>();
    }

    static void register(PortalStub p) {
        final Map<String, Transfer> transfers = new LinkedHashMap<>();
        p.state.put("swift", transfers);

        p.route("GET", "/api/v1/swift-transfers", req -> {
            final JSONArray out = new JSONArray();
            synchronized (transfers) {
                for (Transfer t : transfers.values()) if (t.owner.equals(req.token)) out.put(t.json);
            }
            return PortalStub.Response.ok(new JSONObject().put("transfers", out));
        });
        p.route("POST", "/api/v1/swift-transfers", req -> {
            final JSONObject in = req.json();
            final String uetr = in.optString("uetr", "");
            if (!uetr.isEmpty() && !uetr.replace("-", "").toLowerCase().matches("[0-9a-f]{32}")) {
                return PortalStub.Response.error(400, "invalid_uetr");
            }
            final BigDecimal amount = new BigDecimal(in.optString("amount", "0"));
            final String currency = in.optString("currency", "");
            if (amount.signum() <= 0) return PortalStub.Response.error(400, "invalid_amount");
            if (!currency.matches("[A-Z]{3}")) return PortalStub.Response.error(400, "invalid_currency");
            if (in.optString("senderBank").isEmpty() || in.optString("beneficiaryBank").isEmpty()) {
                return PortalStub.Response.error(400, "missing_bank");
            }
            final String now = Instant.now().toString();
            final Transfer t = new Transfer();
            t.owner = req.token;
            t.json = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("uetr", uetr.isEmpty() ? JSONObject.NULL : uetr)
                    .put("senderBank", in.getString("senderBank"))
                    .put("beneficiaryBank", in.getString("beneficiaryBank"))
                    .put("amount", amount.toPlainString())
                    .put("currency", currency)
                    .put("fee", in.has("fee") ? in.get("fee") : JSONObject.NULL)
                    .put("reference", in.opt("reference") == null ? JSONObject.NULL : in.get("reference"))
                    .put("valueDate", in.opt("valueDate") == null ? JSONObject.NULL : in.get("valueDate"))
                    .put("status", uetr.isEmpty() ? "DRAFT" : "INITIATED")
                    .put("role", "OWNER")
                    .put("createdAt", now)
                    .put("updatedAt", now);
            synchronized (transfers) {
                transfers.put(t.json.getString("id"), t);
            }
            return PortalStub.Response.json(201, t.json);
        });
        p.route("GET", "/api/v1/swift-transfers/{id}", req -> {
            final Transfer t = find(transfers, req);
            if (t == null) return PortalStub.Response.error(404, "not_found");
            final JSONObject out = new JSONObject(t.json.toString())
                    .put("milestones", new JSONArray(t.milestones))
                    .put("shares", new JSONArray(t.shares));
            return PortalStub.Response.ok(out);
        });
        p.route("DELETE", "/api/v1/swift-transfers/{id}", req -> {
            if (find(transfers, req) == null) return PortalStub.Response.error(404, "not_found");
            synchronized (transfers) {
                transfers.remove(req.params.get("id"));
            }
            return PortalStub.Response.noContent();
        });
        p.route("POST", "/api/v1/swift-transfers/{id}/auto-check", req -> {
            final Transfer t = find(transfers, req);
            if (t == null) return PortalStub.Response.error(404, "not_found");
            final String host = req.query.get("host");
            final JSONObject snapshot = t.json.optJSONObject("trackerSnapshot") != null
                    ? t.json.getJSONObject("trackerSnapshot")
                    : new JSONObject().put("sources", new JSONArray());
            final Map<String, JSONObject> bySource = new LinkedHashMap<>();
            final JSONArray old = snapshot.getJSONArray("sources");
            for (int i = 0; i < old.length(); i++) bySource.put(old.getJSONObject(i).getString("source"), old.getJSONObject(i));
            if (host != null) {
                if (!SOURCES.containsKey(host)) return PortalStub.Response.error(400, "unknown_host");
                bySource.put(host, check(t, host));
            } else {
                for (String s : SOURCES.keySet().stream().sorted().toList()) bySource.put(s, check(t, s));
            }
            snapshot.put("checkedAt", Instant.now().toString()).put("sources", new JSONArray(bySource.values()));
            t.json.put("trackerSnapshot", snapshot);
            if (host != null) return PortalStub.Response.ok(bySource.get(host));
            boolean found = false;
            for (JSONObject s : bySource.values()) found |= s.getJSONObject("result").getBoolean("ok");
            return PortalStub.Response.ok(new JSONObject().put("uetr", t.json.opt("uetr"))
                    .put("found", found).put("sources", snapshot.getJSONArray("sources")));
        });
        p.route("POST", "/api/v1/swift-transfers/{id}/milestones", req -> {
            final Transfer t = find(transfers, req);
            if (t == null) return PortalStub.Response.error(404, "not_found");
            final JSONObject in = req.json();
            final String kind = in.optString("kind");
            if (!KINDS.contains(kind)) return PortalStub.Response.error(400, "invalid_kind");
            final String occurred = in.optString("occurredAt", "");
            final JSONObject m = new JSONObject()
                    .put("id", UUID.randomUUID().toString())
                    .put("kind", kind)
                    .put("description", in.optString("description", "").isEmpty() ? JSONObject.NULL : in.getString("description"))
                    .put("occurredAt", occurred.isEmpty() ? Instant.now().toString() : occurred);
            t.milestones.add(m);
            if (!"OTHER".equals(kind)) t.json.put("status", kind);
            t.json.put("updatedAt", Instant.now().toString());
            return PortalStub.Response.json(201, m);
        });
        p.route("POST", "/api/v1/swift-transfers/{id}/shares", req -> {
            final Transfer t = find(transfers, req);
            if (t == null) return PortalStub.Response.error(404, "not_found");
            final String jid = req.json().optString("granteeJid");
            if (!jid.matches("[^@/\\s]+@[^@/\\s]+")) return PortalStub.Response.error(400, "invalid_jid");
            for (JSONObject s : t.shares) {
                if (s.isNull("revokedAt") && s.getString("granteeJid").equals(jid)) {
                    return PortalStub.Response.error(409, "already_shared");
                }
            }
            final JSONObject s = new JSONObject().put("id", UUID.randomUUID().toString()).put("granteeJid", jid)
                    .put("createdAt", Instant.now().toString()).put("revokedAt", JSONObject.NULL);
            t.shares.add(s);
            return PortalStub.Response.json(201, s);
        });
        p.route("DELETE", "/api/v1/swift-transfers/{id}/shares/{shareId}", req -> {
            final Transfer t = find(transfers, req);
            if (t == null) return PortalStub.Response.error(404, "not_found");
            for (JSONObject s : t.shares) {
                if (s.getString("id").equals(req.params.get("shareId")) && s.isNull("revokedAt")) {
                    s.put("revokedAt", Instant.now().toString());
                    return PortalStub.Response.noContent();
                }
            }
            return PortalStub.Response.error(404, "not_found");
        });
    }

    private static Transfer find(Map<String, Transfer> transfers, PortalStub.Request req) {
        synchronized (transfers) {
            final Transfer t = transfers.get(req.params.get("id"));
            return t != null && t.owner.equals(req.token) ? t : null;
        }
    }

    /** One tracker source's answer, from what the transfer carries. */
    private static JSONObject check(Transfer t, String source) throws Exception {
        final JSONObject out = new JSONObject().put("source", source).put("displayName", SOURCES.get(source));
        final JSONObject tr = t.json;
        if (tr.isNull("uetr")) {
            return out.put("result", new JSONObject().put("ok", false).put("reason", "no_uetr")
                    .put("message", "The tracker needs the transfer's UETR."));
        }
        if ("jpmorgan".equals(source) && tr.isNull("valueDate")) {
            return out.put("result", new JSONObject().put("ok", false).put("reason", "needs_value_date")
                    .put("message", "This tracker needs the value date, amount and currency."));
        }
        final String status = tr.getString("status");
        final String text = switch (status) {
            case "COMPLETED" -> "Credited to beneficiary";
            case "EXCEPTION", "RETURNED" -> "Rejected";
            case "IN_TRANSIT" -> "In progress";
            default -> "Pending";
        };
        final JSONObject last = t.milestones.isEmpty() ? null : t.milestones.get(t.milestones.size() - 1);
        // a milestone without a description holds JSON null, which optString would read as "null"
        final String latest = last == null ? "Payment initiated"
                : last.getString(last.isNull("description") ? "kind" : "description");
        final Duration elapsed = Duration.between(Instant.parse(tr.getString("createdAt")), Instant.now());
        final JSONObject parsed = new JSONObject()
                .put("statusText", text)
                .put("latestEvent", latest)
                .put("lastUpdateText", tr.getString("updatedAt"))
                .put("currency", tr.getString("currency"))
                .put("charges", tr.isNull("fee") ? "" : tr.get("fee").toString())
                .put("totalElapsed", elapsed.toHours() + "h " + elapsed.toMinutesPart() + "m")
                .put("uetr", tr.getString("uetr"))
                .put("banks", new JSONArray()
                        .put(new JSONObject().put("name", tr.getString("senderBank")))
                        .put(new JSONObject().put("name", tr.getString("beneficiaryBank"))));
        return out.put("result", new JSONObject().put("ok", true).put("status", status).put("parsed", parsed));
    }
}
