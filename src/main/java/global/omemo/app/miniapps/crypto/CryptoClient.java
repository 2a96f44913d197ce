/*
 * Wraps the backend REST routes for watched addresses, address detail, coin prices and alerts in
 * static methods that share one OkHttp client. Each public method builds a path and, where needed,
 * a JSON body, then calls getJson, postJson, patchJson or delete; all four end in execute, which
 * adds a bearer token from PolicyManager, runs the call synchronously and returns the parsed JSON
 * object. The JSONObject constructors of Watch, Alert, Detail, TokenBal and Tx turn responses into
 * immutable values. Failures, whether the device is not activated, the status is not 2xx or the
 * payload is malformed, surface as IOExceptions thrown undeclared through rethrowUnchecked.
 * Because execute blocks on the network, callers must run these methods off the Android main
 * thread.
 */
package global.omemo.app.miniapps.crypto;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * HTTP client for the Crypto Alerts mini-app, talking to the
 * `/api/v1/chain/*`, `/api/v1/crypto/alerts/*`, and `/api/v1/watched-addresses/*`
 * routes.
 *
 * Endpoint catalogue:
 *  - GET    /api/v1/watched-addresses
 *  - POST   /api/v1/watched-addresses      { chain, address, label?, category? }
 *  - PATCH  /api/v1/watched-addresses/:id
 *  - DELETE /api/v1/watched-addresses/:id
 *  - GET    /api/v1/chain/:chain/address/:addr   →  address-card detail JSON
 *  - GET    /api/v1/chain/prices?coins=...       →  price map
 *  - GET    /api/v1/crypto/alerts?limit&since&unread
 *  - POST   /api/v1/crypto/alerts/acknowledge    →  bulk-ack one or more alert ids
 *
 * Failures are thrown as {@link IOException}.
 */
public final class CryptoClient {

    /** Watch entry — server-side address row. */
    public static final class Watch {
        public final String id;
        public final String chain;
        public final String address;
        public final String label;
        public final String createdAtIso;
        public final BigDecimal alertThreshold;
        public final boolean alertOnDrain;
        // Sentinel alert settings.
        public final String category;
        public final BigDecimal alertLargeTransfer;
        public final String alertExchangeFlow;
        public final Integer alertOnDormancyDays;
        public final boolean alertOnTokenActivity;

        /**
         * Only id, chain and address are required and make getString throw JSONException when
         * absent; every other field falls back to a default or to null, so rows without the
         * sentinel settings still parse.
         */
        public Watch(JSONObject o) throws org.json.JSONException {
            this.id    = o.getString("id");
            this.chain = o.getString("chain");
            this.address = o.getString("address");
            // isNull is true for both a missing key and an explicit JSON null, so either case
            // leaves label null.
            this.label = o.isNull("label") ? null : o.optString("label", null);
            this.createdAtIso = o.optString("createdAt", "");
            // Unparseable thresholds are treated as unset.
            BigDecimal thr = null;
            // Any parse failure, such as a non-numeric string, leaves the threshold null instead
            // of failing the whole row.
            if (o.has("alertThreshold") && !o.isNull("alertThreshold")) {
                try { thr = new BigDecimal(o.getString("alertThreshold")); }
                catch (Exception ignored) { thr = null; }
            }
            this.alertThreshold = thr;
            this.alertOnDrain = o.optBoolean("alertOnDrain", false);

            // Sentinel optionals — defaults apply when a field is absent.
            this.category = o.optString("category", "WALLET");

            BigDecimal largeTransfer = null;
            if (o.has("alertLargeTransfer") && !o.isNull("alertLargeTransfer")) {
                try { largeTransfer = new BigDecimal(o.getString("alertLargeTransfer")); }
                catch (Exception ignored) { largeTransfer = null; }
            }
            this.alertLargeTransfer = largeTransfer;
            this.alertExchangeFlow = o.optString("alertExchangeFlow", "NONE");
            // An absent or null key gives null, meaning unset; when the key is present, optInt
            // falls back to 0 if the value cannot be read as an int, so null and 0 mean different
            // things.
            this.alertOnDormancyDays = (o.has("alertOnDormancyDays") && !o.isNull("alertOnDormancyDays"))
                    ? Integer.valueOf(o.optInt("alertOnDormancyDays"))
                    : null;
            this.alertOnTokenActivity = o.optBoolean("alertOnTokenActivity", false);
        }
    }

    /** One alert row as returned by the alerts endpoint. */
    public static final class Alert {
        public final String id;
        public final String watchedAddressId;
        public final String chain;
        public final String address;
        public final String label;
        public final BigDecimal delta;
        public final BigDecimal newBalance;
        public final boolean acknowledged;
        public final String createdAtIso;
        /** Alert kind; defaults to THRESHOLD. */
        public final String kind;
        /** Alert severity bucket; defaults to MEDIUM. */
        public final String severity;
        /** Optional human-readable counterparty name. */
        public final String counterpartyLabel;

        /**
         * id, delta and newBalance are required: a missing key throws JSONException and a
         * non-numeric amount throws NumberFormatException, and listAlerts catches both to drop the
         * row.
         */
        public Alert(JSONObject o) throws org.json.JSONException {
            this.id = o.getString("id");
            this.watchedAddressId = o.optString("watchedAddressId", "");
            this.chain = o.optString("chain", "");
            this.address = o.optString("address", "");
            this.label = o.isNull("label") ? null : o.optString("label", null);
            this.delta = new BigDecimal(o.getString("delta"));
            this.newBalance = new BigDecimal(o.getString("newBalance"));
            // Acknowledgement is derived from acknowledgedAt alone: missing or null means unread,
            // and any other value, even an empty string, means read.
            this.acknowledged = !o.isNull("acknowledgedAt");
            this.createdAtIso = o.optString("createdAt", "");
            this.kind = o.optString("kind", "THRESHOLD");
            this.severity = o.optString("severity", "MEDIUM");
            // isNull is true both for an explicit JSON null and a missing key.
            this.counterpartyLabel = (!o.isNull("counterpartyLabel"))
                    ? o.optString("counterpartyLabel", null)
                    : null;
        }
    }

    /** Address-card detail view — balance + tokens + tx history. */
    public static final class Detail {
        public final String chain;
        public final String address;
        public final String label;
        public final BigDecimal balanceAmount;
        public final String balanceSymbol;
        public final String balanceSource;
        public final String balanceFetchedAtIso;
        public final List<TokenBal> tokens;
        public final List<Tx> transactions;
        public final boolean txHistoryAvailable;

        /**
         * chain, address and the balance object are required; tokens and transactions are optional
         * arrays that become empty lists, never null, when absent.
         */
        public Detail(JSONObject root) throws org.json.JSONException {
            this.chain = root.getString("chain");
            this.address = root.getString("address");
            this.label = root.isNull("label") ? null : root.optString("label", null);

            JSONObject b = root.getJSONObject("balance");
            // A missing amount reads as zero rather than failing the card.
            this.balanceAmount = new BigDecimal(b.optString("amount", "0"));
            this.balanceSymbol = b.optString("symbol", "");
            this.balanceSource = b.optString("source", "");
            this.balanceFetchedAtIso = b.optString("fetchedAt", "");

            this.tokens = new ArrayList<>();
            JSONArray tk = root.optJSONArray("tokens");
            if (tk != null) {
                for (int i = 0; i < tk.length(); i++) {
                    tokens.add(new TokenBal(tk.getJSONObject(i)));
                }
            }

            JSONArray tx = root.optJSONArray("transactions");
            this.transactions = new ArrayList<>();
            if (tx != null) {
                for (int i = 0; i < tx.length(); i++) {
                    transactions.add(new Tx(tx.getJSONObject(i)));
                }
            }
            this.txHistoryAvailable = root.optBoolean("txHistoryAvailable", false);
        }
    }

    public static final class TokenBal {
        public final String symbol;
        public final BigDecimal amount;
        public final String contract;
        public final String coingeckoId;
        /**
         * Uses only opt accessors, so it declares no JSONException; missing fields become empty
         * strings and the amount becomes 0.
         */
        public TokenBal(JSONObject o) {
            this.symbol = o.optString("symbol", "");
            this.amount = new BigDecimal(o.optString("amount", "0"));
            this.contract = o.optString("contract", "");
            this.coingeckoId = o.optString("coingeckoId", "");
        }
    }

    public static final class Tx {
        public final String hash;
        /** Defaults to "in". */
        public final String direction;
        public final BigDecimal amount;
        public final String symbol;
        public final String counterparty;
        public final String atIso;
        public final int confirmations;
        /**
         * Only hash is required; a transaction without it makes the whole Detail parse fail.
         */
        public Tx(JSONObject o) throws org.json.JSONException {
            this.hash = o.getString("hash");
            this.direction = o.optString("direction", "in");
            this.amount = new BigDecimal(o.optString("amount", "0"));
            this.symbol = o.optString("symbol", "");
            this.counterparty = o.optString("counterparty", "");
            this.atIso = o.optString("at", "");
            this.confirmations = o.optInt("confirmations", 0);
        }
    }

    /**
     * Content type for the POST and PATCH bodies built from JSONObject.toString().
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Split connect/read/call timeouts so the request can connect quickly
     * but is allowed to read slowly. The overall `callTimeout` is the
     * wall-clock cap.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    private CryptoClient() {}

    /**
     * A new PolicyManager is read on every request; a null or empty base URL means the device is
     * not activated and fails with "not_activated" before any request is built. Paths here all
     * start with "/" and are appended directly.
     */
    private static String baseUrl(Context ctx) {
        PolicyManager pm = new PolicyManager(ctx);
        String url = pm.getBaseUrl();
        if (Strings.isNullOrEmpty(url)) {
            throw rethrowUnchecked(new IOException("not_activated"));
        }
        return url;
    }

    /**
     * Called from execute after the URL is resolved; the same "not_activated" failure applies when
     * no device token is stored.
     */
    private static String token(Context ctx) {
        PolicyManager pm = new PolicyManager(ctx);
        String t = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(t)) {
            throw rethrowUnchecked(new IOException("not_activated"));
        }
        return t;
    }

    /**
     * GET /api/v1/watched-addresses — parsed Watch rows.
     */
    public static List<Watch> listWatches(Context ctx) {
        // Expects {"addresses":[...]}; a missing array yields an empty list, but a single
        // malformed row fails the whole call, unlike listAlerts, which skips bad rows.
        JSONObject resp = getJson(ctx, "/api/v1/watched-addresses");
        JSONArray arr = resp.optJSONArray("addresses");
        List<Watch> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    out.add(new Watch(arr.getJSONObject(i)));
                } catch (org.json.JSONException e) {
                    throw rethrowUnchecked(new IOException("malformed_watches_response", e));
                }
            }
        }
        return out;
    }

    /**
     * Delegates with category "WALLET", which is also the default Watch applies when the server
     * omits the category.
     */
    public static Watch addWatch(Context ctx, String chain, String address, @Nullable String label) {
        return addWatch(ctx, chain, address, label, "WALLET");
    }

    /**
     * Variant that also sends the server-side category; the overload
     * above uses `"WALLET"`.
     */
    public static Watch addWatch(Context ctx, String chain, String address, @Nullable String label,
                                 @Nullable String category) {
        JSONObject body = new JSONObject();
        try {
            body.put("chain", chain);
            body.put("address", address);
            // Empty strings are treated like null, so the key is left out of the body.
            if (label != null && !label.isEmpty()) body.put("label", label);
            if (category != null && !category.isEmpty()) body.put("category", category);
        } catch (org.json.JSONException e) {
            throw rethrowUnchecked(new IOException("encode_failed", e));
        }
        JSONObject resp = postJson(ctx, "/api/v1/watched-addresses", body);
        // The create response is parsed as the Watch row itself, not from a wrapper object.
        try { return new Watch(resp); }
        catch (org.json.JSONException e) {
            throw rethrowUnchecked(new IOException("malformed_create_response", e));
        }
    }

    public static void removeWatch(Context ctx, String watchedId) {
        // The response body is discarded; only a non-2xx status or a network error is reported.
        delete(ctx, "/api/v1/watched-addresses/" + watchedId);
    }

    /**
     * GET /api/v1/chain/:chain/address/:addr — address card detail.
     */
    public static Detail getDetail(Context ctx, String chain, String address) {
        // chain and address are inserted as raw path segments, e.g.
        // "/api/v1/chain/ETH/address/0xabc".
        JSONObject resp = getJson(ctx, "/api/v1/chain/" + chain + "/address/" + address);
        try { return new Detail(resp); }
        catch (org.json.JSONException e) {
            throw rethrowUnchecked(new IOException("malformed_detail_response", e));
        }
    }

    /**
     * GET /api/v1/chain/prices?coins=id1,id2.
     * Returns a map keyed by coin id; entries without a numeric price are skipped.
     */
    public static Map<String, Double> getPrices(Context ctx, List<String> coingeckoIds) {
        // An empty list returns at once with no request and no activation check, so even an
        // unactivated device gets an empty map here.
        if (coingeckoIds.isEmpty()) return new HashMap<>();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < coingeckoIds.size(); i++) {
            if (i > 0) joined.append(",");
            joined.append(coingeckoIds.get(i));
        }
        // Ids are comma-joined, e.g. ["bitcoin","solana"] gives "?coins=bitcoin,solana".
        JSONObject resp = getJson(ctx, "/api/v1/chain/prices?coins=" + joined);
        Map<String, Double> out = new HashMap<>();
        JSONObject prices = resp.optJSONObject("prices");
        if (prices != null) {
            for (java.util.Iterator<String> it = prices.keys(); it.hasNext(); ) {
                String key = it.next();
                // The NaN fallback marks values that cannot be read as a number, and those keys
                // are left out of the map.
                double v = prices.optDouble(key, Double.NaN);
                if (!Double.isNaN(v)) out.put(key, v);
            }
        }
        return out;
    }

    /**
     * GET /api/v1/crypto/alerts?limit=&since=&unread=1
     */
    public static List<Alert> listAlerts(Context ctx, @Nullable String sinceIso, boolean unreadOnly, int pageSize) {
        // For example pageSize 50, no since and unreadOnly true give "?limit=50&unread=1"; since
        // is URI-encoded so characters such as ':' and '+' in a timestamp reach the server intact.
        StringBuilder qs = new StringBuilder("?limit=").append(pageSize);
        if (sinceIso != null && !sinceIso.isEmpty()) qs.append("&since=").append(Uri.encode(sinceIso));
        if (unreadOnly) qs.append("&unread=1");
        JSONObject resp = getJson(ctx, "/api/v1/crypto/alerts" + qs);
        JSONArray arr = resp.optJSONArray("alerts");
        List<Alert> out = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Malformed rows are dropped silently, so the list can be shorter than pageSize
                // even when the server returned a full page.
                try { out.add(new Alert(arr.getJSONObject(i))); }
                catch (org.json.JSONException | NumberFormatException ignored) { /* skip malformed row */ }
            }
        }
        return out;
    }

    public static void acknowledgeAlerts(Context ctx, List<String> ids) {
        // A null or empty list sends no request; the server's response body is not read.
        if (ids == null || ids.isEmpty()) return;
        JSONObject body = new JSONObject();
        JSONArray arr = new JSONArray();
        for (String s : ids) arr.put(s);
        try { body.put("ids", arr); } catch (org.json.JSONException e) { throw rethrowUnchecked(new IOException("encode_failed", e)); }
        postJson(ctx, "/api/v1/crypto/alerts/acknowledge", body);
    }

    /**
     * Map a hub chain key to a CoinGecko coin id for the native currency.
     */
    public static String coingeckoIdForChain(String chain) {
        // Chain keys are matched exactly, so lowercase keys fall to the default; a null chain
        // throws NullPointerException from the switch. Callers must handle the null returned for
        // unknown chains, and BASE and ETH share the same price id.
        switch (chain) {
            case "BTC":  return "bitcoin";
            case "ETH":  return "ethereum";
            case "SOL":  return "solana";
            case "TRON": return "tron";
            case "BASE": return "ethereum";       // Base uses ETH as native
            case "POLYGON": return "matic-network";
            default: return null;
        }
    }

    /**
     * Partial-update payload for {@link #updateSentinelAlerts}.
     *
     * Each field is "set if present". `clearLargeTransfer` /
     * `clearDormancyDays` are explicit "NULL these out" flags so clearing
     * a value isn't coalesced into "no change".
     */
    public static final class SentinelAlertSpec {
        public BigDecimal largeTransfer;
        /**
         * When true, this wins over largeTransfer and sends an explicit JSON null.
         */
        public boolean clearLargeTransfer;
        /** Setting to null leaves the column untouched. */
        public String exchangeFlow;
        /**
         * Ignored when clearDormancyDays is true; otherwise null leaves the column untouched.
         */
        public Integer dormancyDays;
        public boolean clearDormancyDays;
        /**
         * Boxed so that null can mean unchanged, distinct from false.
         */
        public Boolean tokenActivity;
    }

    /**
     * Sends only the label, and a null label clears it; the alertOnDrain value false is ignored
     * because updateAlertOnDrain is false.
     */
    public static Watch renameWatch(Context ctx, String watchedAddressId, @Nullable String label) {
        return updateWatch(ctx, watchedAddressId, label, true, null, false, false, false);
    }

    /**
     * PATCH /api/v1/watched-addresses/:id — partial-update for the
     * per-watch alert configuration. `updateLabel`, `updateThreshold` and
     * `updateAlertOnDrain` select which fields are sent; a null `label`
     * or `threshold` is sent as JSON null to clear it.
     * Returns the updated `Watch` row.
     */
    public static Watch updateWatch(Context ctx,
                                    String watchedAddressId,
                                    @Nullable String label,
                                    boolean updateLabel,
                                    @Nullable BigDecimal threshold,
                                    boolean updateThreshold,
                                    boolean alertOnDrain,
                                    boolean updateAlertOnDrain) {
        // If no update flag is set the body stays {} and is still sent as a PATCH, unlike
        // updateSentinelAlerts, which skips the request.
        JSONObject body = new JSONObject();
        try {
            if (updateLabel) {
                body.put("label", label == null ? JSONObject.NULL : label);
            }
            if (updateThreshold) {
                if (threshold == null) {
                    body.put("alertThreshold", JSONObject.NULL);
                } else {
                    // Normalises the amount before sending: "1.500" becomes "1.5" and "1E+3" is
                    // written plainly as "1000"; zero is sent as "0", and a negative value keeps
                    // its sign.
                    BigDecimal abs = threshold.signum() == 0 ? BigDecimal.ZERO : threshold.stripTrailingZeros();
                    body.put("alertThreshold", abs.toPlainString());
                }
            }
            if (updateAlertOnDrain) {
                body.put("alertOnDrain", alertOnDrain);
            }
        } catch (org.json.JSONException e) {
            throw rethrowUnchecked(new IOException("encode_failed", e));
        }
        // The PATCH response is parsed as the updated Watch row.
        JSONObject resp = patchJson(ctx, "/api/v1/watched-addresses/" + watchedAddressId, body);
        try { return new Watch(resp); }
        catch (org.json.JSONException e) {
            throw rethrowUnchecked(new IOException("malformed_update_response", e));
        }
    }

    /**
     * Sentinel-alert variant of {@link #updateWatch}. Sends the sentinel
     * rules (Large Transfer, Exchange Flow, dormancy window, token
     * activity) in a single PATCH call. Null fields are left untouched.
     */
    public static Watch updateSentinelAlerts(Context ctx,
                                             String watchedAddressId,
                                             SentinelAlertSpec spec) {
        // spec must be non-null; each field is written only when set or explicitly cleared, so the
        // body holds just the requested changes.
        JSONObject body = new JSONObject();
        try {
            if (spec.clearLargeTransfer) {
                body.put("alertLargeTransfer", JSONObject.NULL);
            } else if (spec.largeTransfer != null) {
                BigDecimal abs = spec.largeTransfer.signum() == 0
                        ? BigDecimal.ZERO : spec.largeTransfer.stripTrailingZeros();
                body.put("alertLargeTransfer", abs.toPlainString());
            }
            if (spec.exchangeFlow != null) {
                body.put("alertExchangeFlow", spec.exchangeFlow);
            }
            if (spec.clearDormancyDays) {
                body.put("alertOnDormancyDays", JSONObject.NULL);
            } else if (spec.dormancyDays != null) {
                body.put("alertOnDormancyDays", spec.dormancyDays.intValue());
            }
            if (spec.tokenActivity != null) {
                body.put("alertOnTokenActivity", spec.tokenActivity.booleanValue());
            }
        } catch (org.json.JSONException e) {
            throw rethrowUnchecked(new IOException("encode_failed", e));
        }
        // An empty body sends no PATCH; the whole watch list is fetched instead and searched by
        // id, and "watch_not_found" is thrown if the id is absent.
        if (body.length() == 0) {
            // Nothing to send — return the current row by refetching the
            // list and picking out the matching id.
            List<Watch> rows = listWatches(ctx);
            for (Watch w : rows) {
                if (w.id.equals(watchedAddressId)) return w;
            }
            throw rethrowUnchecked(new IOException("watch_not_found"));
        }
        JSONObject resp = patchJson(ctx, "/api/v1/watched-addresses/" + watchedAddressId, body);
        try { return new Watch(resp); }
        catch (org.json.JSONException e) {
            throw rethrowUnchecked(new IOException("malformed_update_response", e));
        }
    }

    /**
     * Builds the request without auth; execute adds the Authorization header before sending.
     */
    private static JSONObject patchJson(Context ctx, String path, JSONObject body) {
        Request.Builder req = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .method("PATCH", RequestBody.create(body.toString(), JSON));
        return execute(ctx, req);
    }

    // ── internals ─────────────────────────────────────────────────────────

    private static JSONObject getJson(Context ctx, String path) {
        // baseUrl runs here, so an unactivated device fails before token() is ever read.
        Request.Builder req = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .get();
        return execute(ctx, req);
    }

    /**
     * Shares execute's error handling, but the parsed response is discarded.
     */
    private static void delete(Context ctx, String path) {
        Request.Builder req = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .delete();
        execute(ctx, req);
    }

    /**
     * Used for creates and for acknowledging alerts; the body is serialised once with the JSON
     * media type.
     */
    private static JSONObject postJson(Context ctx, String path, JSONObject body) {
        Request.Builder req = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .method("POST", RequestBody.create(body.toString(), JSON));
        return execute(ctx, req);
    }

    private static JSONObject execute(Context ctx, Request.Builder builder) {
        // token() runs here and can throw "not_activated" after the URL was already resolved.
        builder.header("Authorization", "Bearer " + token(ctx));
        Request req = builder.build();
        // try-with-resources closes the response after the body is read fully into a string, so
        // the connection is released on every path.
        try (Response res = CLIENT.newCall(req).execute()) {
            String text = res.body() == null ? "" : res.body().string();
            if (!res.isSuccessful()) {
                // Error messages combine the status and the server's error text, e.g. a 404 with
                // body {"error":"not_found"} becomes "http_404: not_found"; a non-JSON body is
                // appended raw.
                throw new IOException("http_" + res.code() + (text.isEmpty() ? "" : ": " + tryError(text)));
            }
            // An empty successful body, as a DELETE may return, becomes an empty object so callers
            // never get null.
            if (text.isEmpty()) return new JSONObject();
            try { return new JSONObject(text); }
            catch (org.json.JSONException e) { throw new IOException("non_json_response", e); }
        } catch (IOException ioe) {
            // Both network IOExceptions and the ones created above leave undeclared; because the
            // methods declare no IOException, Java rejects a catch of IOException around them, so
            // callers must catch Exception or Throwable.
            throw rethrowUnchecked(ioe);
        }
    }

    /**
     * Returns the "error" field when the body is a JSON object that has one, otherwise the whole
     * body text.
     */
    private static String tryError(String body) {
        try {
            JSONObject o = new JSONObject(body);
            return o.optString("error", body);
        } catch (org.json.JSONException e) {
            return body;
        }
    }

    /**
     * Throws the given exception unchanged without requiring callers to
     * declare it; the return type only lets call sites write `throw`.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        // The cast to T is erased and never checked, so the original exception propagates with its
        // own type and stack trace; this method never returns normally.
        throw (T) t;
    }
}
