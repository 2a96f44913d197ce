package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * STAND-IN for the portal's crypto (Sentinel) endpoints: watched addresses per device token, the
 * on-chain ledger of the addresses (balances and transfers), prices, and the alerts that the
 * watches' rules raise when a transfer is recorded with {@link #recordTransfer}.
 */
public final class CryptoEndpoints {

    private static final Map<String, Pattern> ADDRESS = Map.of(
            "BTC", Pattern.compile("(bc1[0-9a-z]{20,80}|[13][1-9A-HJ-NP-Za-km-z]{25,34})"),
            "ETH", Pattern.compile("0x[0-9a-fA-F]{40}"),
            "POLYGON", Pattern.compile("0x[0-9a-fA-F]{40}"),
            "BASE", Pattern.compile("0x[0-9a-fA-F]{40}"),
            "TRON", Pattern.compile("T[1-9A-HJ-NP-Za-km-z]{33}"),
            "SOL", Pattern.compile("[1-9A-HJ-NP-Za-km-z]{32,44}"));
    private static final Map<String, String> SYMBOL = Map.of(
            "BTC", "BTC", "ETH", "ETH", "POLYGON", "POL", "BASE", "ETH", "TRON", "TRX", "SOL", "SOL");

    /** The area's state in {@code portal.state}. */
    static final class State {
        final AtomicLong ids = new AtomicLong();
        /** Watches by id; each knows the device token that owns it. */
        final Map<String, JSONObject> watches = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, String> owners = new ConcurrentHashMap<>();
        /** Ledger by "CHAIN:address": balance and transfers, newest last. */
        final Map<String, BigDecimal> balances = new ConcurrentHashMap<>();
        final Map<String, List<JSONObject>> transfers = new ConcurrentHashMap<>();
        /** Alerts, newest last; each knows its owner token. */
        final List<JSONObject> alerts = Collections.synchronizedList(new ArrayList<>());
        final Map<String, Double> prices = new ConcurrentHashMap<>();
        final Set<String> activeChains = ConcurrentHashMap.newKeySet();
    }

    private CryptoEndpoints() {}

    static State state(PortalStub p) {
        return p.state("crypto", () -> {
            State s = new State();
            s.activeChains.addAll(ADDRESS.keySet());
            return s;
        });
    }

    /** Sets the USD price of a coin id. */
    public static void setPrice(PortalStub p, String coinId, double usd) {
        state(p).prices.put(coinId, usd);
    }

    public static void setChainActive(PortalStub p, String chain, boolean active) {
        if (active) state(p).activeChains.add(chain);
        else state(p).activeChains.remove(chain);
    }

    /**
     * Records a transfer on chain (positive = received) and raises the alerts that the watches of
     * that address ask for.
     */
    public static void recordTransfer(PortalStub p, String chain, String address, String amount,
                                      String counterparty) throws Exception {
        State s = state(p);
        String key = chain + ":" + address;
        BigDecimal delta = new BigDecimal(amount);
        BigDecimal balance = s.balances.getOrDefault(key, BigDecimal.ZERO).add(delta);
        s.balances.put(key, balance);
        String at = Instant.now().toString();
        s.transfers.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).add(new JSONObject()
                .put("hash", Long.toHexString(s.ids.incrementAndGet() * 0x9E3779B97F4A7C15L))
                .put("direction", delta.signum() >= 0 ? "in" : "out")
                .put("amount", delta.abs().toPlainString())
                .put("symbol", SYMBOL.get(chain))
                .put("counterparty", counterparty == null ? JSONObject.NULL : counterparty)
                .put("at", at)
                .put("confirmations", 1));
        for (Map.Entry<String, JSONObject> e : new ArrayList<>(s.watches.entrySet())) {
            JSONObject w = e.getValue();
            if (!w.getString("chain").equals(chain) || !w.getString("address").equals(address)) continue;
            String kind = alertKind(w, delta, balance);
            if (kind == null) continue;
            BigDecimal magnitude = delta.abs();
            String severity = kind.equals("DRAIN") || (w.isNull("alertThreshold") ? false
                    : magnitude.compareTo(new BigDecimal(w.getString("alertThreshold")).multiply(BigDecimal.TEN)) >= 0)
                    ? "HIGH" : kind.equals("THRESHOLD") ? "MEDIUM" : "LOW";
            s.alerts.add(new JSONObject()
                    .put("id", "al_" + s.ids.incrementAndGet())
                    .put("watchedAddressId", w.getString("id"))
                    .put("chain", chain)
                    .put("address", address)
                    .put("label", w.opt("label"))
                    .put("delta", delta.toPlainString())
                    .put("newBalance", balance.toPlainString())
                    .put("acknowledgedAt", JSONObject.NULL)
                    .put("createdAt", at)
                    .put("kind", kind)
                    .put("severity", severity)
                    .put("counterpartyLabel", counterparty == null ? JSONObject.NULL : counterparty)
                    .put("owner", s.owners.get(w.getString("id"))));
        }
    }

    private static String alertKind(JSONObject w, BigDecimal delta, BigDecimal balance) throws Exception {
        if (w.optBoolean("alertOnDrain") && delta.signum() < 0 && balance.signum() == 0) return "DRAIN";
        if (!w.isNull("alertLargeTransfer")
                && delta.abs().compareTo(new BigDecimal(w.getString("alertLargeTransfer"))) >= 0) {
            return "LARGE_TRANSFER";
        }
        if (!w.isNull("alertThreshold")) {
            BigDecimal t = new BigDecimal(w.getString("alertThreshold"));
            if (delta.compareTo(t) > 0 || (w.optBoolean("alertOnDrain") && delta.compareTo(t.negate()) < 0)) {
                return "THRESHOLD";
            }
        }
        return null;
    }

    static void register(PortalStub p) {
        State s = state(p);
        p.route("GET", "/api/v1/watched-addresses", req -> {
            JSONArray out = new JSONArray();
            synchronized (s.watches) {
                for (JSONObject w : s.watches.values()) {
                    if (req.token.equals(s.owners.get(w.getString("id")))) out.put(w);
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("addresses", out));
        });
        p.route("POST", "/api/v1/watched-addresses", req -> {
            JSONObject body = req.json();
            String chain = body.optString("chain", "");
            String address = body.optString("address", "").trim();
            if (!ADDRESS.containsKey(chain) || !ADDRESS.get(chain).matcher(address).matches()) {
                return PortalStub.Response.error(400, "invalid_address");
            }
            if (!s.activeChains.contains(chain)) return PortalStub.Response.error(409, "chain_not_active");
            synchronized (s.watches) {
                for (JSONObject w : s.watches.values()) {
                    if (req.token.equals(s.owners.get(w.getString("id"))) && w.getString("chain").equals(chain)
                            && w.getString("address").equals(address)) {
                        return PortalStub.Response.error(409, "already_watched");
                    }
                }
                String id = "wa_" + s.ids.incrementAndGet();
                JSONObject w = new JSONObject()
                        .put("id", id).put("chain", chain).put("address", address)
                        .put("label", body.isNull("label") ? JSONObject.NULL : body.getString("label"))
                        .put("createdAt", Instant.now().toString())
                        .put("alertThreshold", JSONObject.NULL).put("alertOnDrain", false)
                        .put("category", body.optString("category", "WALLET"))
                        .put("alertLargeTransfer", JSONObject.NULL).put("alertExchangeFlow", "NONE")
                        .put("alertOnDormancyDays", JSONObject.NULL).put("alertOnTokenActivity", false);
                s.watches.put(id, w);
                s.owners.put(id, req.token);
                return PortalStub.Response.json(201, w);
            }
        });
        p.route("PATCH", "/api/v1/watched-addresses/{id}", req -> {
            JSONObject w = s.watches.get(req.params.get("id"));
            if (w == null || !req.token.equals(s.owners.get(w.getString("id")))) {
                return PortalStub.Response.error(404, "not_found");
            }
            JSONObject body = req.json();
            for (String key : new String[]{"label", "alertThreshold", "alertOnDrain", "alertLargeTransfer",
                    "alertExchangeFlow", "alertOnDormancyDays", "alertOnTokenActivity"}) {
                if (!body.has(key)) continue;
                Object v = body.get(key);
                if ((key.equals("alertThreshold") || key.equals("alertLargeTransfer")) && v != JSONObject.NULL) {
                    try {
                        if (new BigDecimal(v.toString()).signum() < 0) return PortalStub.Response.error(400, "negative_amount");
                    } catch (NumberFormatException e) {
                        return PortalStub.Response.error(400, "invalid_amount");
                    }
                }
                w.put(key, v);
            }
            return PortalStub.Response.ok(w);
        });
        p.route("DELETE", "/api/v1/watched-addresses/{id}", req -> {
            String id = req.params.get("id");
            if (!req.token.equals(s.owners.get(id))) return PortalStub.Response.error(404, "not_found");
            s.watches.remove(id);
            s.owners.remove(id);
            return PortalStub.Response.noContent();
        });
        p.route("GET", "/api/v1/chain/{chain}/address/{address}", req -> {
            String chain = req.params.get("chain");
            String address = req.params.get("address");
            if (!ADDRESS.containsKey(chain)) return PortalStub.Response.error(404, "unknown_chain");
            String key = chain + ":" + address;
            String label = null;
            synchronized (s.watches) {
                for (JSONObject w : s.watches.values()) {
                    if (req.token.equals(s.owners.get(w.getString("id"))) && key.equals(w.getString("chain") + ":" + w.getString("address"))) {
                        label = w.isNull("label") ? null : w.getString("label");
                    }
                }
            }
            JSONArray txs = new JSONArray();
            List<JSONObject> ledger = s.transfers.getOrDefault(key, List.of());
            synchronized (ledger) {
                for (int i = ledger.size() - 1; i >= 0; i--) txs.put(ledger.get(i));
            }
            return PortalStub.Response.ok(new JSONObject()
                    .put("chain", chain).put("address", address).put("label", label == null ? JSONObject.NULL : label)
                    .put("balance", new JSONObject()
                            .put("amount", s.balances.getOrDefault(key, BigDecimal.ZERO).toPlainString())
                            .put("symbol", SYMBOL.get(chain)).put("source", "stand-in ledger")
                            .put("fetchedAt", Instant.now().toString()))
                    .put("tokens", new JSONArray())
                    .put("transactions", txs)
                    .put("txHistoryAvailable", true));
        });
        p.route("GET", "/api/v1/chain/prices", req -> {
            JSONObject prices = new JSONObject();
            for (String id : req.query.getOrDefault("coins", "").split(",")) {
                Double usd = s.prices.get(id.trim());
                if (usd != null) prices.put(id.trim(), usd);
            }
            return PortalStub.Response.ok(new JSONObject().put("prices", prices));
        });
        p.route("GET", "/api/v1/crypto/alerts", req -> {
            int limit = Integer.parseInt(req.query.getOrDefault("limit", "50"));
            boolean unread = "1".equals(req.query.get("unread"));
            Instant since = req.query.containsKey("since") ? Instant.parse(req.query.get("since")) : null;
            JSONArray out = new JSONArray();
            synchronized (s.alerts) {
                for (int i = s.alerts.size() - 1; i >= 0 && out.length() < limit; i--) {
                    JSONObject a = s.alerts.get(i);
                    if (!req.token.equals(a.optString("owner"))) continue;
                    if (unread && !a.isNull("acknowledgedAt")) continue;
                    if (since != null && Instant.parse(a.getString("createdAt")).isBefore(since)) continue;
                    JSONObject copy = new JSONObject(a.toString());
                    copy.remove("owner");
                    out.put(copy);
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("alerts", out));
        });
        p.route("POST", "/api/v1/crypto/alerts/acknowledge", req -> {
            JSONArray ids = req.json().optJSONArray("ids");
            int acknowledged = 0;
            synchronized (s.alerts) {
                for (JSONObject a : s.alerts) {
                    for (int i = 0; ids != null && i < ids.length(); i++) {
                        if (a.getString("id").equals(ids.getString(i)) && req.token.equals(a.optString("owner"))
                                && a.isNull("acknowledgedAt")) {
                            a.put("acknowledgedAt", Instant.now().toString());
                            acknowledged++;
                        }
                    }
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("acknowledged", acknowledged));
        });
    }
}
