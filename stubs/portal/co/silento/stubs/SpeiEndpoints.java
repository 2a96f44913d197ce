package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * STAND-IN for the portal's SPEI CEP lookups (/api/v1/spei): a small catalogue of participant
 * banks; a lookup is INVALID when a CLABE fails its check digit or the sender bank does not match
 * the sender CLABE, NOT_FOUND for a future date or an unknown receiving bank, else FOUND with a
 * receipt folio and PDF link computed from the transfer.
 */
final class SpeiEndpoints {

    private SpeiEndpoints() {}

    /** SPEI participant codes (5 digits; the last 3 open every CLABE of that bank). */
    static final Map<String, String> BANKS = new LinkedHashMap<>();

    static {
        BANKS.put("40002", "BANAMEX");
        BANKS.put("40012", "BBVA MEXICO");
        BANKS.put("40014", "SANTANDER");
        BANKS.put("40021", "HSBC");
        BANKS.put("40072", "BANORTE");
        BANKS.put("90646", "STP");
    }

    static void register(PortalStub p) {
        final Map<String, JSONObject> lookups = new LinkedHashMap<>();
        final Map<String, String> owners = new LinkedHashMap<>();
        p.state.put("spei", lookups);

        p.route("GET", "/api/v1/spei/banks", req -> {
            final JSONArray banks = new JSONArray();
            BANKS.forEach((code, name) -> banks.put(new JSONObject(Map.of("code", code, "name", name))));
            return PortalStub.Response.ok(new JSONObject().put("banks", banks));
        });
        p.route("GET", "/api/v1/spei/lookups", req -> {
            final List<JSONObject> mine = new ArrayList<>();
            synchronized (lookups) {
                lookups.forEach((id, l) -> { if (req.token.equals(owners.get(id))) mine.add(0, l); });
            }
            return PortalStub.Response.ok(new JSONObject().put("lookups", new JSONArray(mine)));
        });
        p.route("GET", "/api/v1/spei/lookups/{id}", req -> {
            synchronized (lookups) {
                final String id = req.params.get("id");
                return req.token.equals(owners.get(id)) ? PortalStub.Response.ok(lookups.get(id))
                        : PortalStub.Response.error(404, "not_found");
            }
        });
        p.route("DELETE", "/api/v1/spei/lookups/{id}", req -> {
            synchronized (lookups) {
                final String id = req.params.get("id");
                if (!req.token.equals(owners.get(id))) return PortalStub.Response.error(404, "not_found");
                lookups.remove(id);
                owners.remove(id);
            }
            return PortalStub.Response.noContent();
        });
        p.route("POST", "/api/v1/spei/lookup", req -> {
            final JSONObject in = req.json();
            final String clave = in.optString("claveRastreo");
            final long cents = in.optLong("amountCents", 0);
            final String date = in.optString("operationDate");
            final String sender = in.optString("senderClabe");
            final String receiver = in.optString("receiverClabe");
            final String bank = in.optString("senderBankCode");
            if (clave.isEmpty() || cents <= 0 || !date.matches("\\d{4}-\\d{2}-\\d{2}")
                    || !sender.matches("\\d{18}") || !receiver.matches("\\d{18}") || !bank.matches("\\d{5}")) {
                return PortalStub.Response.error(400, "invalid_request");
            }
            final String id = UUID.randomUUID().toString();
            String status;
            String error = null;
            if (!clabeValid(sender) || !clabeValid(receiver)) {
                status = "INVALID";
                error = "CLABE check digit does not match";
            } else if (!BANKS.containsKey(bank) || !bank.endsWith(sender.substring(0, 3))) {
                status = "INVALID";
                error = "Sender bank does not hold the sender CLABE";
            } else if (LocalDate.parse(date).isAfter(LocalDate.now(ZoneOffset.ofHours(-6)))
                    || bankOf(receiver) == null) {
                status = "NOT_FOUND";
            } else {
                status = "FOUND";
            }
            final JSONObject l = new JSONObject()
                    .put("id", id)
                    .put("status", status)
                    .put("claveRastreo", clave)
                    .put("amountCents", cents)
                    .put("operationDate", date)
                    .put("senderClabe", sender)
                    .put("receiverClabe", receiver)
                    .put("senderBankCode", bank)
                    .put("label", in.optString("label", "").isEmpty() ? JSONObject.NULL : in.getString("label"))
                    .put("cepUrl", "FOUND".equals(status)
                            ? "https://www.banxico.org.mx/cep/go?i=" + bank + "&s=" + bankOf(receiver)
                            + "&d=" + date.replace("-", "") + "&r=" + clave + "&m=" + cents
                            : JSONObject.NULL)
                    .put("cepReceiptId", "FOUND".equals(status)
                            ? "CEP" + date.replace("-", "") + String.format("%08d", Math.floorMod(clave.hashCode(), 100_000_000))
                            : JSONObject.NULL)
                    .put("createdAt", java.time.Instant.now().toString())
                    .put("errorMessage", error == null ? JSONObject.NULL : error);
            synchronized (lookups) {
                lookups.put(id, l);
                owners.put(id, req.token);
            }
            return PortalStub.Response.json(201, l);
        });
    }

    /** The CLABE's 18th digit: weights 3, 7, 1 over the first 17, each product taken mod 10. */
    static boolean clabeValid(String clabe) {
        int sum = 0;
        final int[] weights = {3, 7, 1};
        for (int i = 0; i < 17; i++) sum += ((clabe.charAt(i) - '0') * weights[i % 3]) % 10;
        return (10 - sum % 10) % 10 == clabe.charAt(17) - '0';
    }

    private static String bankOf(String clabe) {
        for (String code : BANKS.keySet()) if (code.endsWith(clabe.substring(0, 3))) return code;
        return null;
    }
}
