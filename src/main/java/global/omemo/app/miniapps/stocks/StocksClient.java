/*
 * Wraps a token-authenticated JSON HTTP API for watchlists, price alerts, a transaction-based
 * portfolio, quotes, candles, news, symbol search and market dashboards, and turns each response
 * into immutable model objects. Every public call reads the base URL and device token from
 * PolicyManager. It sends one request through the shared OkHttp client and parses the JSON body
 * with the matching model constructor. Transport errors, non-2xx statuses, non-JSON bodies and
 * model parse failures all reach callers as IOException with a short code message. Some list calls
 * fail on the first bad entry, while listAlerts silently drops bad entries instead.
 */
package global.omemo.app.miniapps.stocks;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp client for the stocks backend.
 * All blocking calls — invoke off the main thread.
 */
public final class StocksClient {

    private StocksClient() {}

    /**
     * One client is shared by every call so connections are pooled. A connect may take 8 s and
     * each read may wait 20 s, but the whole call, including reading the body, is cut off after 30
     * s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Content type for the serialized JSONObject bodies that postJson and patchJson send.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Reads the base URL afresh on each request, so a change in PolicyManager takes effect on the
     * next call. A null or empty value fails with "not_activated" before any network work.
     */
    private static String baseUrl(Context ctx) throws IOException {
        String url = new PolicyManager(ctx).getBaseUrl();
        if (!Strings.isNullOrEmpty(url)) return url;
        throw new IOException("not_activated");
    }

    /**
     * Same lookup-and-fail rule as baseUrl, applied to the bearer token that executeJson attaches
     * to every request.
     */
    private static String token(Context ctx) throws IOException {
        String tok = new PolicyManager(ctx).getDeviceToken();
        if (!Strings.isNullOrEmpty(tok)) return tok;
        throw new IOException("not_activated");
    }

    // ---- Models ---------------------------------------------------------

    public static final class Watchlist {
        public final String id;
        public final String name;
        public final String role;
        @Nullable public final String ownerJid;
        public final int stockCount;
        public final String createdAtIso;
        public final String updatedAtIso;
        /**
         * id and name are required, and a missing one throws JSONException, which callers rethrow
         * as IOException. org.json's isNull is true for an absent key as well as an explicit null,
         * so ownerJid is null in both cases. Missing role defaults to "OWNER", stockCount to 0,
         * and timestamps to empty strings.
         */
        public Watchlist(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.name = o.getString("name");
            this.role = o.optString("role", "OWNER");
            this.stockCount = o.optInt("stockCount", 0);
            this.ownerJid = o.isNull("ownerJid") ? null : o.optString("ownerJid", null);
            this.createdAtIso = o.optString("createdAt", "");
            this.updatedAtIso = o.optString("updatedAt", "");
        }
    }

    /**
     * Unlike Watchlist, ownerJid here is an empty string, never null, when absent. The stocks and
     * shares lists are empty when the arrays are missing. Any element that is not an object makes
     * getJSONObject throw, so the whole detail fails to parse.
     */
    public static final class WatchlistDetail {
        public final String id;
        public final String name;
        public final String role;
        public final String ownerJid;
        public final List<StockRow> stocks;
        public final List<ShareRow> shares;
        public WatchlistDetail(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.name = o.getString("name");
            this.role = o.optString("role", "OWNER");
            this.ownerJid = o.isNull("ownerJid") ? "" : o.optString("ownerJid", "");
            this.stocks = new ArrayList<>();
            JSONArray ss = o.optJSONArray("stocks");
            if (ss != null) for (int i = 0; i < ss.length(); i++) this.stocks.add(new StockRow(ss.getJSONObject(i)));
            this.shares = new ArrayList<>();
            JSONArray sh = o.optJSONArray("shares");
            if (sh != null) for (int i = 0; i < sh.length(); i++) this.shares.add(new ShareRow(sh.getJSONObject(i)));
        }
    }

    /**
     * Quote fields are boxed Doubles so the UI can tell "no price" (null) apart from a real zero.
     */
    public static final class StockRow {
        public final String id;
        public final String symbol;
        @Nullable public final String label;
        @Nullable public final Double price;
        @Nullable public final Double change;
        @Nullable public final Double changePct;
        @Nullable public final String alertAbove;
        @Nullable public final String alertBelow;
        public StockRow(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.symbol = o.getString("symbol");
            this.label = o.isNull("label") ? null : o.optString("label", null);
            // null only when the key is missing or JSON null. A present but non-numeric value
            // falls through to optDouble's 0.0 fallback.
            this.price = o.isNull("price") ? null : o.optDouble("price", 0.0);
            this.change = o.isNull("change") ? null : o.optDouble("change", 0.0);
            this.changePct = o.isNull("changePct") ? null : o.optDouble("changePct", 0.0);
            // Alert bounds are kept as the server's strings. A numeric JSON value is turned into
            // its string form by optString, for example 150.5 becomes "150.5".
            this.alertAbove = o.isNull("alertAbove") ? null : o.optString("alertAbove", null);
            this.alertBelow = o.isNull("alertBelow") ? null : o.optString("alertBelow", null);
        }
    }

    /**
     * granteeJid and createdAt default to empty strings, and only id is required.
     */
    public static final class ShareRow {
        public final String id;
        public final String granteeJid;
        public final String createdAtIso;
        public ShareRow(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.granteeJid = o.optString("granteeJid", "");
            this.createdAtIso = o.optString("createdAt", "");
        }
    }

    /**
     * Maps the server's short quote keys (c, d, dp, h, l, o, pc, t) to readable fields. Every
     * numeric key defaults to 0, so a quote with only a symbol still parses. symbol is required.
     */
    public static final class Quote {
        public final String symbol;
        public final double current;
        public final double change;
        public final double changePct;
        public final double dayHigh;
        public final double dayLow;
        public final double dayOpen;
        public final double previousClose;
        public final long quoteTime;
        public final String source;
        public Quote(JSONObject o) throws JSONException {
            JSONObject q = o;
            this.symbol = q.getString("symbol");
            this.current = q.optDouble("c", 0.0);
            this.change = q.optDouble("d", 0.0);
            this.changePct = q.optDouble("dp", 0.0);
            this.dayHigh = q.optDouble("h", 0.0);
            this.dayLow = q.optDouble("l", 0.0);
            this.dayOpen = q.optDouble("o", 0.0);
            this.previousClose = q.optDouble("pc", 0.0);
            this.quoteTime = q.optLong("t", 0L);
            this.source = q.optString("source", "");
        }
    }

    /**
     * One OHLC bar with its timestamp t. Invalid prices are replaced, so h is always at least
     * max(o, c) and l is at most min(o, c).
     */
    public static final class Candle {
        public final long t;
        public final double o;
        public final double h;
        public final double l;
        public final double c;
        public Candle(JSONObject o) {
            this.t = o.optLong("t", 0);
            // c must be set first, because the fallbacks below read the field c, not a JSON key. c
            // itself is not checked by valid, so a missing close of 0 makes every missing or
            // invalid price 0 too.
            this.c = o.optDouble("c", 0);
            // Make the OHLC self-consistent: use close as the fallback for a missing
            // or invalid open/high/low, and widen the high/low to always bracket the
            // open-close range.
            double oo = o.optDouble("o", c);
            double hh = o.optDouble("h", c);
            double ll = o.optDouble("l", c);
            // Example: o=12, h=11, l=9, c=10 give o=12, h=max(11, max(12,10))=12 and l=min(9,
            // min(12,10))=9. With o missing and l=0, o falls back to 10, and l is invalid, so
            // l=min(10,10)=10.
            this.o = valid(oo) ? oo : c;
            this.h = Math.max(valid(hh) ? hh : c, Math.max(this.o, c));
            this.l = Math.min(valid(ll) ? ll : c, Math.min(this.o, c));
        }

        /**
         * Rejects NaN, infinities, zero and negative values, so a zero price from the server
         * counts as missing.
         */
        private static boolean valid(double v) {
            return !Double.isNaN(v) && !Double.isInfinite(v) && v > 0;
        }
    }

    /**
     * Every field is optional, so this constructor never throws. The JSON key "image" fills
     * imageUrl, and publishedAt defaults to 0.
     */
    public static final class NewsItem {
        public final String id;
        public final String headline;
        public final String summary;
        public final String source;
        public final String url;
        public final String imageUrl;
        public final long publishedAt;
        public NewsItem(JSONObject o) {
            this.id = o.optString("id", "");
            this.headline = o.optString("headline", "");
            this.summary = o.optString("summary", "");
            this.source = o.optString("source", "");
            this.url = o.optString("url", "");
            this.imageUrl = o.optString("image", "");
            this.publishedAt = o.optLong("publishedAt", 0);
        }
    }

    /**
     * name falls back to the symbol and kind falls back to "INDEX". quote stays null when the
     * nested object is absent.
     */
    public static final class DashboardMarket {
        public final String id;
        public final String symbol;
        public final String name;
        public final String region;
        public final String kind;
        @Nullable public final Quote quote;
        public final List<Candle> candles;
        public DashboardMarket(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.symbol = o.getString("symbol");
            this.name = o.optString("name", this.symbol);
            this.region = o.optString("region", "");
            this.kind = o.optString("kind", "INDEX");
            JSONObject q = o.optJSONObject("quote");
            // A present quote object without a symbol throws JSONException, which fails the whole
            // market and, in the callers, the whole list.
            this.quote = q == null ? null : new Quote(q);
            this.candles = new ArrayList<>();
            JSONArray arr = o.optJSONArray("candles");
            // Non-object candle entries are skipped instead of failing the market.
            if (arr != null) for (int j = 0; j < arr.length(); j++) {
                JSONObject c = arr.optJSONObject(j);
                if (c != null) this.candles.add(new Candle(c));
            }
        }
    }

    /**
     * All fields are optional. displaySymbol falls back to symbol, then to an empty string.
     */
    public static final class SymbolMatch {
        public final String symbol;
        public final String description;
        public final String type;
        public final String displaySymbol;
        public SymbolMatch(JSONObject o) {
            this.symbol = o.optString("symbol", "");
            this.description = o.optString("description", "");
            this.type = o.optString("type", "");
            this.displaySymbol = o.optString("displaySymbol", o.optString("symbol", ""));
        }
    }

    /**
     * Amounts are parsed as BigDecimal from their string form, so decimal strings such as "0.1"
     * keep their exact value.
     */
    public static final class Transaction {
        public final String id;
        public final String symbol;
        public final String kind;
        public final BigDecimal shares;
        public final BigDecimal pricePerShare;
        @Nullable public final BigDecimal fee;
        public final String occurredAtIso;
        @Nullable public final String note;
        public Transaction(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.symbol = o.getString("symbol");
            this.kind = o.getString("kind");
            // optString turns a JSON number into its text first. A value that is not a decimal
            // string makes the BigDecimal constructor throw NumberFormatException, which the
            // JSONException handlers in the callers do not catch.
            this.shares = new BigDecimal(o.optString("shares", "0"));
            this.pricePerShare = new BigDecimal(o.optString("pricePerShare", "0"));
            this.fee = o.isNull("fee") ? null : new BigDecimal(o.optString("fee", "0"));
            this.occurredAtIso = o.optString("occurredAt", "");
            // note and fee are null when missing or JSON null, unlike the other optional fields
            // here.
            this.note = o.isNull("note") ? null : o.optString("note", null);
        }
    }

    /**
     * Cost-side amounts are exact BigDecimals defaulting to 0. Market-side values (price,
     * marketValue, unrealized) are Doubles that are null when the server has no price.
     */
    public static final class Position {
        public final String symbol;
        public final BigDecimal shares;
        public final BigDecimal avgCost;
        public final BigDecimal totalCostBasis;
        public final BigDecimal realized;
        @Nullable public final Double price;
        @Nullable public final Double marketValue;
        @Nullable public final Double unrealized;
        public Position(JSONObject o) throws JSONException {
            this.symbol = o.getString("symbol");
            this.shares = new BigDecimal(o.optString("shares", "0"));
            this.avgCost = new BigDecimal(o.optString("avgCost", "0"));
            this.totalCostBasis = new BigDecimal(o.optString("totalCostBasis", "0"));
            this.realized = new BigDecimal(o.optString("realized", "0"));
            this.price = o.isNull("price") ? null : o.optDouble("price", 0);
            this.marketValue = o.isNull("marketValue") ? null : o.optDouble("marketValue", 0);
            this.unrealized = o.isNull("unrealized") ? null : o.optDouble("unrealized", 0);
        }
    }

    /**
     * When "totals" is missing, the market-dependent totals are null and the cost totals are 0.
     * Inside totals, marketValue and unrealized can still be null on their own.
     */
    public static final class Portfolio {
        public final List<Position> positions;
        @Nullable public final Double totalMarketValue;
        public final double totalCostBasis;
        @Nullable public final Double totalUnrealized;
        public final double totalRealized;
        public Portfolio(JSONObject o) throws JSONException {
            this.positions = new ArrayList<>();
            JSONArray arr = o.optJSONArray("positions");
            if (arr != null) for (int i = 0; i < arr.length(); i++) this.positions.add(new Position(arr.getJSONObject(i)));
            JSONObject t = o.optJSONObject("totals");
            if (t != null) {
                this.totalMarketValue = t.isNull("marketValue") ? null : t.optDouble("marketValue", 0);
                this.totalCostBasis = t.optDouble("costBasis", 0);
                this.totalUnrealized = t.isNull("unrealized") ? null : t.optDouble("unrealized", 0);
                this.totalRealized = t.optDouble("realized", 0);
            } else {
                this.totalMarketValue = null;
                this.totalCostBasis = 0;
                this.totalUnrealized = null;
                this.totalRealized = 0;
            }
        }
    }

    /**
     * position is required and must be an object, otherwise getJSONObject throws. The transactions
     * list is empty when the array is missing.
     */
    public static final class SymbolView {
        public final String symbol;
        public final Position position;
        public final List<Transaction> transactions;
        public SymbolView(JSONObject o) throws JSONException {
            this.symbol = o.getString("symbol");
            this.position = new Position(o.getJSONObject("position"));
            this.transactions = new ArrayList<>();
            JSONArray arr = o.optJSONArray("transactions");
            if (arr != null) for (int i = 0; i < arr.length(); i++) this.transactions.add(new Transaction(arr.getJSONObject(i)));
        }
    }

    /**
     * direction defaults to "ABOVE". threshold and price stay as strings and default to "0".
     */
    public static final class Alert {
        public final String id;
        public final String watchedStockId;
        public final String symbol;
        public final String direction;
        public final String threshold;
        public final String price;
        public final boolean acknowledged;
        public final String createdAtIso;
        public Alert(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.watchedStockId = o.optString("watchedStockId", "");
            this.symbol = o.getString("symbol");
            this.direction = o.optString("direction", "ABOVE");
            this.threshold = o.optString("threshold", "0");
            this.price = o.optString("price", "0");
            // Derived from presence: true whenever acknowledgedAt exists and is not JSON null,
            // whatever its value.
            this.acknowledged = !o.isNull("acknowledgedAt");
            this.createdAtIso = o.optString("createdAt", "");
        }
    }

    // ---- API calls ------------------------------------------------------

    public static List<Watchlist> listWatchlists(Context ctx) throws IOException {
        // A single malformed entry fails the whole call with "malformed_watchlists". A missing
        // "watchlists" array, or an empty 2xx body, returns an empty list.
        JSONObject resp = getJson(ctx, "/api/v1/watchlists");
        JSONArray arr = resp.optJSONArray("watchlists");
        List<Watchlist> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            try { out.add(new Watchlist(arr.getJSONObject(i))); } catch (JSONException e) {
                throw new IOException("malformed_watchlists", e);
            }
        }
        return out;
    }

    /**
     * The response body is parsed as the created Watchlist, so it must include id and name.
     */
    public static Watchlist createWatchlist(Context ctx, String name) throws IOException {
        JSONObject body = new JSONObject();
        try { body.put("name", name); } catch (JSONException e) { throw new IOException(e); }
        JSONObject j = postJson(ctx, "/api/v1/watchlists", body);
        try { return new Watchlist(j); } catch (JSONException e) {
            throw new IOException("malformed_watchlist", e);
        }
    }

    /**
     * id is appended to the path as is, without encoding, so it must already be a valid path
     * segment. The response body is ignored.
     */
    public static void renameWatchlist(Context ctx, String id, String name) throws IOException {
        JSONObject body = new JSONObject();
        try { body.put("name", name); } catch (JSONException e) { throw new IOException(e); }
        patchJson(ctx, "/api/v1/watchlists/" + id, body);
    }

    public static void deleteWatchlist(Context ctx, String id) throws IOException {
        delete(ctx, "/api/v1/watchlists/" + id);
    }

    /**
     * Any parse failure in the detail, its stocks or its shares surfaces as
     * "malformed_watchlist_detail".
     */
    public static WatchlistDetail getWatchlist(Context ctx, String id) throws IOException {
        JSONObject resp = getJson(ctx, "/api/v1/watchlists/" + id);
        try { return new WatchlistDetail(resp); } catch (JSONException e) {
            throw new IOException("malformed_watchlist_detail", e);
        }
    }

    /**
     * label is left out of the body when null or empty, so the server sees no label rather than an
     * empty one.
     */
    public static StockRow addStock(Context ctx, String watchlistId, String symbol, @Nullable String label) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("symbol", symbol);
            if (label != null && !label.isEmpty()) body.put("label", label);
        } catch (JSONException e) { throw new IOException(e); }
        JSONObject resp = postJson(ctx, "/api/v1/watchlists/" + watchlistId + "/stocks", body);
        try { return new StockRow(resp); } catch (JSONException e) {
            throw new IOException("malformed_stock", e);
        }
    }

    /**
     * Sends both bounds on every call, so one call sets or clears the two alerts together.
     */
    public static void setStockAlerts(Context ctx, String watchlistId, String symbol,
                                      @Nullable Double above, @Nullable Double below) throws IOException {
        JSONObject body = new JSONObject();
        try {
            // A null bound is sent as an explicit JSON null rather than left out, which lets the
            // PATCH clear an alert. put(double) rejects NaN and infinities, which surfaces as
            // "encode_failed".
            if (above != null) body.put("alertAbove", above.doubleValue());
            else body.put("alertAbove", JSONObject.NULL);
            if (below != null) body.put("alertBelow", below.doubleValue());
            else body.put("alertBelow", JSONObject.NULL);
        } catch (JSONException e) { throw new IOException("encode_failed", e); }
        // This route is addressed by symbol, while removeStock addresses the same stock by its id.
        // The symbol is appended without encoding.
        patchJson(ctx, "/api/v1/watchlists/" + watchlistId + "/stocks/" + symbol, body);
    }

    public static void removeStock(Context ctx, String watchlistId, String stockId) throws IOException {
        delete(ctx, "/api/v1/watchlists/" + watchlistId + "/stocks/" + stockId);
    }

    /**
     * Builds the query string by hand. limit is always sent, since is percent-encoded with
     * Uri.encode, and unread is sent only as "1".
     */
    public static List<Alert> listAlerts(Context ctx, @Nullable String sinceIso,
                                         boolean unreadOnly, int limit) throws IOException {
        // Example: limit 50, sinceIso null and unreadOnly true give
        // "/api/v1/stocks/alerts?limit=50&unread=1".
        StringBuilder path = new StringBuilder("?limit=").append(limit);
        if (sinceIso != null && !sinceIso.isEmpty()) {
            path.append("&since=").append(Uri.encode(sinceIso));
        }
        if (unreadOnly) path.append("&unread=1");
        JSONObject resp = getJson(ctx, "/api/v1/stocks/alerts" + path);
        JSONArray arr = resp.optJSONArray("alerts");
        List<Alert> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            // Unlike the other list calls, a malformed alert is dropped and the rest are still
            // returned.
            try { out.add(new Alert(arr.getJSONObject(i))); } catch (JSONException ignored) {}
        }
        return out;
    }

    public static void acknowledgeStockAlerts(Context ctx, List<String> alertIds) throws IOException {
        // A null or empty list returns at once, with no network request and no need for
        // activation.
        if (alertIds == null || alertIds.isEmpty()) return;
        JSONObject body = new JSONObject();
        JSONArray arr = new JSONArray();
        for (String id : alertIds) arr.put(id);
        try { body.put("ids", arr); } catch (JSONException e) {
            throw new IOException("encode_failed", e);
        }
        postJson(ctx, "/api/v1/stocks/alerts/acknowledge", body);
    }

    /**
     * The response is ignored. Any non-2xx status still throws from executeJson.
     */
    public static void shareWatchlist(Context ctx, String id, String granteeJid) throws IOException {
        JSONObject body = new JSONObject();
        try { body.put("granteeJid", granteeJid); } catch (JSONException e) { throw new IOException(e); }
        postJson(ctx, "/api/v1/watchlists/" + id + "/shares", body);
    }

    /**
     * Both ids are appended without encoding.
     */
    public static void revokeShare(Context ctx, String watchlistId, String shareId) throws IOException {
        delete(ctx, "/api/v1/watchlists/" + watchlistId + "/shares/" + shareId);
    }

    /**
     * The same path with no query returns the aggregated portfolio, while getSymbolView adds a
     * symbol parameter.
     */
    public static Portfolio getPortfolio(Context ctx) throws IOException {
        JSONObject resp = getJson(ctx, "/api/v1/portfolio/transactions");
        try { return new Portfolio(resp); } catch (JSONException e) {
            throw new IOException("malformed_portfolio", e);
        }
    }

    /**
     * The exact amounts are sent as JSON numbers through doubleValue. The returned Transaction
     * reads them back through optString into BigDecimal.
     */
    public static Transaction addTransaction(Context ctx, String symbol, String kind,
            BigDecimal shares, BigDecimal pricePerShare, @Nullable BigDecimal fee,
            String occurredAtIso, @Nullable String note) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("symbol", symbol);
            body.put("kind", kind);
            body.put("shares", shares.doubleValue());
            body.put("pricePerShare", pricePerShare.doubleValue());
            if (fee != null) body.put("fee", fee.doubleValue());
            body.put("occurredAt", occurredAtIso);
            // fee and note are left out when absent, and an empty note counts as absent.
            if (note != null && !note.isEmpty()) body.put("note", note);
        } catch (JSONException e) { throw new IOException(e); }
        JSONObject resp = postJson(ctx, "/api/v1/portfolio/transactions", body);
        try { return new Transaction(resp); } catch (JSONException e) {
            throw new IOException("malformed_transaction", e);
        }
    }

    public static SymbolView getSymbolView(Context ctx, String symbol) throws IOException {
        // Builds the URL with HttpUrl so the symbol is percent-encoded as a query value. An
        // unparsable base URL fails with "bad_base_url". This path calls executeJson directly,
        // which adds the same token header as the string-path helpers.
        HttpUrl endpoint = HttpUrl.parse(baseUrl(ctx));
        if (endpoint == null) throw new IOException("bad_base_url");
        HttpUrl url = endpoint.newBuilder()
                .addPathSegments("api/v1/portfolio/transactions")
                .addQueryParameter("symbol", symbol)
                .build();
        Request.Builder req = new Request.Builder().url(url).get();
        JSONObject resp = executeJson(ctx, req);
        try { return new SymbolView(resp); } catch (JSONException e) {
            throw new IOException("malformed_symbol_view", e);
        }
    }

    public static void deleteTransaction(Context ctx, String id) throws IOException {
        delete(ctx, "/api/v1/portfolio/transactions/" + id);
    }

    /**
     * The symbol goes in through addPathSegment, so characters such as '/' are encoded and stay
     * inside one path segment.
     */
    public static Quote getQuote(Context ctx, String symbol) throws IOException {
        HttpUrl endpoint = HttpUrl.parse(baseUrl(ctx));
        if (endpoint == null) throw new IOException("bad_base_url");
        HttpUrl url = endpoint.newBuilder()
                .addPathSegments("api/v1/stocks")
                .addPathSegment(symbol)
                .addPathSegment("quote")
                .build();
        Request.Builder req = new Request.Builder().url(url).get();
        JSONObject resp = executeJson(ctx, req);
        // The quote sits under a "quote" key. A missing wrapper, or a quote without a symbol,
        // gives "malformed_quote".
        try { return new Quote(resp.getJSONObject("quote")); } catch (JSONException e) {
            throw new IOException("malformed_quote", e);
        }
    }

    /**
     * The raw query is percent-encoded as q. A missing "matches" array gives an empty list.
     */
    public static List<SymbolMatch> searchSymbols(Context ctx, String query) throws IOException {
        HttpUrl endpoint = HttpUrl.parse(baseUrl(ctx));
        if (endpoint == null) throw new IOException("bad_base_url");
        HttpUrl url = endpoint.newBuilder()
                .addPathSegments("api/v1/stocks/search")
                .addQueryParameter("q", query)
                .build();
        Request.Builder req = new Request.Builder().url(url).get();
        JSONObject resp = executeJson(ctx, req);
        JSONArray arr = resp.optJSONArray("matches");
        List<SymbolMatch> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            out.add(new SymbolMatch(arr.optJSONObject(i)));
        }
        return out;
    }

    /** Candles for a symbol over the given range. */
    public static List<Candle> getCandles(Context ctx, String symbol, String range) throws IOException {
        // range is passed through to the server unchecked. Each returned bar is made
        // self-consistent by the Candle constructor.
        HttpUrl endpoint = HttpUrl.parse(baseUrl(ctx));
        if (endpoint == null) throw new IOException("bad_base_url");
        HttpUrl url = endpoint.newBuilder()
                .addPathSegments("api/v1/stocks")
                .addPathSegment(symbol)
                .addPathSegment("candles")
                .addQueryParameter("range", range)
                .build();
        Request.Builder req = new Request.Builder().url(url).get();
        JSONObject resp = executeJson(ctx, req);
        JSONArray arr = resp.optJSONArray("candles");
        List<Candle> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            out.add(new Candle(arr.optJSONObject(i)));
        }
        return out;
    }

    public static List<DashboardMarket> getDashboardMarkets(Context ctx,
            List<String> ids, String range) throws IOException {
        HttpUrl endpoint = HttpUrl.parse(baseUrl(ctx));
        if (endpoint == null) throw new IOException("bad_base_url");
        // The ids are joined with commas before encoding, so ["a","b"] becomes the single
        // parameter markets=a,b, and an empty list sends an empty value. One malformed market
        // fails the whole call.
        HttpUrl url = endpoint.newBuilder()
                .addPathSegments("api/v1/stocks/dashboard")
                .addQueryParameter("markets", TextUtils.join(",", ids))
                .addQueryParameter("range", range)
                .build();
        Request.Builder req = new Request.Builder().url(url).get();
        JSONObject resp = executeJson(ctx, req);
        JSONArray arr = resp.optJSONArray("markets");
        List<DashboardMarket> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            try {
                out.add(new DashboardMarket(arr.getJSONObject(i)));
            } catch (JSONException e) {
                throw new IOException("malformed_market_dashboard", e);
            }
        }
        return out;
    }

    /**
     * Same parsing as getDashboardMarkets, but the market set is chosen by the server and only the
     * range is sent.
     */
    public static List<DashboardMarket> getCryptoMarkets(Context ctx, String range) throws IOException {
        HttpUrl endpoint = HttpUrl.parse(baseUrl(ctx));
        if (endpoint == null) throw new IOException("bad_base_url");
        HttpUrl url = endpoint.newBuilder()
                .addPathSegments("api/v1/stocks/crypto")
                .addQueryParameter("range", range)
                .build();
        Request.Builder req = new Request.Builder().url(url).get();
        JSONObject resp = executeJson(ctx, req);
        JSONArray arr = resp.optJSONArray("markets");
        List<DashboardMarket> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            try {
                out.add(new DashboardMarket(arr.getJSONObject(i)));
            } catch (JSONException e) {
                throw new IOException("malformed_crypto_markets", e);
            }
        }
        return out;
    }

    /** News items for an instrument. */
    public static List<NewsItem> getNews(Context ctx, String symbol) throws IOException {
        // Entries that are not objects are skipped. Every field of a NewsItem is optional, so the
        // list can only fail on HTTP or JSON-level errors.
        HttpUrl endpoint = HttpUrl.parse(baseUrl(ctx));
        if (endpoint == null) throw new IOException("bad_base_url");
        HttpUrl url = endpoint.newBuilder()
                .addPathSegments("api/v1/stocks")
                .addPathSegment(symbol)
                .addPathSegment("news")
                .build();
        Request.Builder req = new Request.Builder().url(url).get();
        JSONObject resp = executeJson(ctx, req);
        JSONArray arr = resp.optJSONArray("news");
        List<NewsItem> out = new ArrayList<>();
        if (arr != null) for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(new NewsItem(o));
        }
        return out;
    }

    // ---- HTTP plumbing --------------------------------------------------

    private static JSONObject getJson(Context ctx, String path) throws IOException {
        // Paths start with '/' and are appended verbatim to the base URL, so any query or id in
        // them must already be encoded by the caller.
        Request.Builder req = new Request.Builder().url(baseUrl(ctx) + path).get();
        return execute(ctx, req);
    }

    private static JSONObject postJson(Context ctx, String path, JSONObject body) throws IOException {
        // The body is serialized once with toString and sent as UTF-8 JSON.
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request.Builder req = new Request.Builder().url(baseUrl(ctx) + path).post(rb);
        return execute(ctx, req);
    }

    /**
     * Same encoding as postJson, but with PATCH. The callers here ignore the parsed result.
     */
    private static JSONObject patchJson(Context ctx, String path, JSONObject body) throws IOException {
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request.Builder req = new Request.Builder().url(baseUrl(ctx) + path).patch(rb);
        return execute(ctx, req);
    }

    /**
     * Any 2xx status counts as success, and the parsed body is thrown away.
     */
    private static void delete(Context ctx, String path) throws IOException {
        Request.Builder req = new Request.Builder().url(baseUrl(ctx) + path).delete();
        execute(ctx, req);
    }

    /**
     * All string-path helpers pass through here, so they share the auth, status and parse rules of
     * executeJson.
     */
    private static JSONObject execute(Context ctx, Request.Builder b) throws IOException {
        return executeJson(ctx, b);
    }

    private static JSONObject executeJson(Context ctx, Request.Builder b) throws IOException {
        // The token is read and attached last, on the already built-up request, so every route
        // gets it. A missing token fails here before any network call.
        b.header("Authorization", "Bearer " + token(ctx));
        Request req = b.build();
        try (Response resp = CLIENT.newCall(req).execute()) {
            // The body is read in full before the status check, so error responses can contribute
            // their message. try-with-resources closes the response on every path.
            String raw = resp.body() == null ? "" : resp.body().string();
            // Example: a 404 whose body is {"error":"x"} throws "http_404: x", and an empty error
            // body gives just "http_404".
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code()
                        + (raw.isEmpty() ? "" : ": " + tryError(raw)));
            }
            // An empty 2xx body, such as a 204 on delete, becomes an empty object, so callers see
            // missing arrays and return empty lists.
            if (raw.isEmpty()) return new JSONObject();
            // A body that is not a JSON object, including a top-level JSON array, fails with
            // "non_json_response".
            try { return new JSONObject(raw); } catch (JSONException e) {
                throw new IOException("non_json_response", e);
            }
        }
    }

    /**
     * Returns the "error" field when the body is a JSON object that has one, otherwise the raw
     * body unchanged.
     */
    private static String tryError(String body) {
        try { return new JSONObject(body).optString("error", body); } catch (JSONException e) { return body; }
    }
}
