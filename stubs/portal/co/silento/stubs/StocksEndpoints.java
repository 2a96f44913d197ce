package co.silento.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the portal's stocks API (StocksClient): watchlists with price alerts, the portfolio
 * (positions by average cost from the stored transactions), quotes, candles, news and the market
 * dashboards. Prices are a walk computed from the symbol and the range, so the same symbol always
 * gets the same chart; the quote is the last candle of its one-day chart.
 */
final class StocksEndpoints {

    private StocksEndpoints() {}

    /** Dashboard markets by the ids the app's dashboard preferences send. */
    private static final Map<String, String[]> MARKETS = new LinkedHashMap<>();
    private static final String[] CRYPTO = {"BTC-USD", "ETH-USD", "SOL-USD", "XRP-USD"};

    static {
        market("sp500", "^GSPC", "S&P 500", "US", "INDEX");
        market("nasdaq100", "^NDX", "Nasdaq 100", "US", "INDEX");
        market("dow", "^DJI", "Dow Jones", "US", "INDEX");
        market("russell2000", "^RUT", "Russell 2000", "US", "INDEX");
        market("ftse100", "^FTSE", "FTSE 100", "UK", "INDEX");
        market("dax", "^GDAXI", "DAX", "DE", "INDEX");
        market("nikkei225", "^N225", "Nikkei 225", "JP", "INDEX");
        market("gold", "GC=F", "Gold", "US", "FUTURE");
        market("crude_oil", "CL=F", "Crude oil", "US", "FUTURE");
        market("bitcoin", "BTC-USD", "Bitcoin", "Global", "CRYPTO");
    }

    private static void market(String id, String symbol, String name, String region, String kind) {
        MARKETS.put(id, new String[] {symbol, name, region, kind});
    }

    private static final class State {
        final Map<String, JSONObject> watchlists = new LinkedHashMap<>();
        final Map<String, List<JSONObject>> stocks = new ConcurrentHashMap<>();
        final List<JSONObject> transactions = new ArrayList<>();
        final Set<String> acknowledged = ConcurrentHashMap.newKeySet();
    }

    static void register(PortalStub p) {
        final State s = new State();
        p.state.put("stocks", s);

        p.route("GET", "/api/v1/watchlists", req -> {
            JSONArray out = new JSONArray();
            synchronized (s) {
                for (JSONObject w : s.watchlists.values()) out.put(summary(s, w));
            }
            return PortalStub.Response.ok(new JSONObject().put("watchlists", out));
        });
        p.route("POST", "/api/v1/watchlists", req -> {
            String name = req.json().optString("name", "").trim();
            if (name.isEmpty()) return PortalStub.Response.error(400, "name_required");
            String now = Instant.now().toString();
            JSONObject w = new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name)
                    .put("role", "OWNER").put("ownerJid", JSONObject.NULL).put("createdAt", now).put("updatedAt", now)
                    .put("shares", new JSONArray());
            synchronized (s) {
                s.watchlists.put(w.getString("id"), w);
                s.stocks.put(w.getString("id"), new ArrayList<>());
                return PortalStub.Response.json(201, summary(s, w));
            }
        });
        p.route("GET", "/api/v1/watchlists/{id}", req -> {
            synchronized (s) {
                JSONObject w = s.watchlists.get(req.params.get("id"));
                if (w == null) return PortalStub.Response.error(404, "watchlist_not_found");
                JSONArray rows = new JSONArray();
                for (JSONObject row : s.stocks.get(w.getString("id"))) rows.put(priced(row));
                return PortalStub.Response.ok(new JSONObject(w.toString()).put("stocks", rows));
            }
        });
        p.route("PATCH", "/api/v1/watchlists/{id}", req -> {
            String name = req.json().optString("name", "").trim();
            synchronized (s) {
                JSONObject w = s.watchlists.get(req.params.get("id"));
                if (w == null) return PortalStub.Response.error(404, "watchlist_not_found");
                if (name.isEmpty()) return PortalStub.Response.error(400, "name_required");
                w.put("name", name).put("updatedAt", Instant.now().toString());
                return PortalStub.Response.ok(summary(s, w));
            }
        });
        p.route("DELETE", "/api/v1/watchlists/{id}", req -> {
            synchronized (s) {
                if (s.watchlists.remove(req.params.get("id")) == null) return PortalStub.Response.error(404, "watchlist_not_found");
                s.stocks.remove(req.params.get("id"));
                return PortalStub.Response.noContent();
            }
        });
        p.route("POST", "/api/v1/watchlists/{id}/stocks", req -> {
            JSONObject body = req.json();
            String symbol = body.optString("symbol", "").trim().toUpperCase(Locale.US);
            if (!validSymbol(symbol)) return PortalStub.Response.error(400, "invalid_symbol");
            synchronized (s) {
                List<JSONObject> rows = s.stocks.get(req.params.get("id"));
                if (rows == null) return PortalStub.Response.error(404, "watchlist_not_found");
                for (JSONObject row : rows) {
                    if (row.getString("symbol").equals(symbol)) return PortalStub.Response.error(409, "already_in_watchlist");
                }
                JSONObject row = new JSONObject().put("id", UUID.randomUUID().toString()).put("symbol", symbol)
                        .put("label", body.has("label") ? body.getString("label") : JSONObject.NULL)
                        .put("alertAbove", JSONObject.NULL).put("alertBelow", JSONObject.NULL);
                rows.add(row);
                return PortalStub.Response.json(201, priced(row));
            }
        });
        p.route("PATCH", "/api/v1/watchlists/{id}/stocks/{stockId}", req -> {
            JSONObject body = req.json();
            synchronized (s) {
                JSONObject row = stockRow(s, req.params.get("id"), req.params.get("stockId"));
                if (row == null) return PortalStub.Response.error(404, "stock_not_found");
                for (String key : new String[] {"alertAbove", "alertBelow"}) {
                    if (body.has(key)) row.put(key, body.isNull(key) ? JSONObject.NULL : decimal(body.getDouble(key)));
                }
                return PortalStub.Response.ok(priced(row));
            }
        });
        p.route("DELETE", "/api/v1/watchlists/{id}/stocks/{stockId}", req -> {
            synchronized (s) {
                JSONObject row = stockRow(s, req.params.get("id"), req.params.get("stockId"));
                if (row == null) return PortalStub.Response.error(404, "stock_not_found");
                s.stocks.get(req.params.get("id")).remove(row);
                return PortalStub.Response.noContent();
            }
        });
        p.route("POST", "/api/v1/watchlists/{id}/shares", req -> {
            String jid = req.json().optString("granteeJid", "").trim();
            if (!jid.contains("@")) return PortalStub.Response.error(400, "invalid_jid");
            synchronized (s) {
                JSONObject w = s.watchlists.get(req.params.get("id"));
                if (w == null) return PortalStub.Response.error(404, "watchlist_not_found");
                JSONObject share = new JSONObject().put("id", UUID.randomUUID().toString()).put("granteeJid", jid)
                        .put("createdAt", Instant.now().toString());
                w.getJSONArray("shares").put(share);
                return PortalStub.Response.json(201, share);
            }
        });

        p.route("GET", "/api/v1/stocks/alerts", req -> {
            boolean unread = "1".equals(req.query.get("unread"));
            JSONArray out = new JSONArray();
            synchronized (s) {
                for (List<JSONObject> rows : s.stocks.values()) {
                    for (JSONObject row : rows) {
                        double price = quote(row.getString("symbol")).getDouble("c");
                        for (String dir : new String[] {"ABOVE", "BELOW"}) {
                            String key = dir.equals("ABOVE") ? "alertAbove" : "alertBelow";
                            if (row.isNull(key)) continue;
                            String line = row.getString(key);
                            double threshold = Double.parseDouble(line);
                            if (dir.equals("ABOVE") ? price < threshold : price > threshold) continue;
                            String id = row.getString("id") + ":" + dir + ":" + line;
                            boolean acked = s.acknowledged.contains(id);
                            if (unread && acked) continue;
                            out.put(new JSONObject().put("id", id).put("watchedStockId", row.getString("id"))
                                    .put("symbol", row.getString("symbol")).put("direction", dir).put("threshold", line)
                                    .put("price", decimal(price)).put("acknowledgedAt", acked ? Instant.now().toString() : JSONObject.NULL)
                                    .put("createdAt", Instant.now().toString()));
                        }
                    }
                }
            }
            return PortalStub.Response.ok(new JSONObject().put("alerts", out));
        });
        p.route("POST", "/api/v1/stocks/alerts/acknowledge", req -> {
            JSONArray ids = req.json().optJSONArray("ids");
            for (int i = 0; ids != null && i < ids.length(); i++) s.acknowledged.add(ids.getString(i));
            return PortalStub.Response.ok(new JSONObject().put("acknowledged", ids == null ? 0 : ids.length()));
        });

        p.route("GET", "/api/v1/portfolio/transactions", req -> {
            String symbol = req.query.get("symbol");
            synchronized (s) {
                Map<String, Position> positions = positions(s.transactions);
                if (symbol != null) {
                    Position pos = positions.containsKey(symbol) ? positions.get(symbol) : new Position(symbol);
                    JSONArray txs = new JSONArray();
                    for (JSONObject tx : s.transactions) if (tx.getString("symbol").equals(symbol)) txs.put(tx);
                    return PortalStub.Response.ok(new JSONObject().put("symbol", symbol).put("position", pos.json())
                            .put("transactions", txs));
                }
                JSONArray out = new JSONArray();
                BigDecimal value = BigDecimal.ZERO, cost = BigDecimal.ZERO, realized = BigDecimal.ZERO;
                for (Position pos : positions.values()) {
                    realized = realized.add(pos.realized);
                    if (pos.shares.signum() == 0) continue;
                    out.put(pos.json());
                    value = value.add(pos.marketValue());
                    cost = cost.add(pos.cost);
                }
                JSONObject totals = new JSONObject().put("marketValue", value.doubleValue()).put("costBasis", cost.doubleValue())
                        .put("unrealized", value.subtract(cost).doubleValue()).put("realized", realized.doubleValue());
                return PortalStub.Response.ok(new JSONObject().put("positions", out).put("totals", totals));
            }
        });
        p.route("POST", "/api/v1/portfolio/transactions", req -> {
            JSONObject body = req.json();
            String symbol = body.optString("symbol", "").trim().toUpperCase(Locale.US);
            String kind = body.optString("kind", "");
            BigDecimal shares = BigDecimal.valueOf(body.optDouble("shares", 0));
            BigDecimal price = BigDecimal.valueOf(body.optDouble("pricePerShare", -1));
            BigDecimal fee = body.has("fee") ? BigDecimal.valueOf(body.getDouble("fee")) : null;
            if (!validSymbol(symbol) || !(kind.equals("BUY") || kind.equals("SELL")) || shares.signum() <= 0
                    || price.signum() < 0 || (fee != null && fee.signum() < 0)) {
                return PortalStub.Response.error(400, "invalid_transaction");
            }
            synchronized (s) {
                Position held = positions(s.transactions).get(symbol);
                if (kind.equals("SELL") && (held == null || held.shares.compareTo(shares) < 0)) {
                    return PortalStub.Response.error(409, "insufficient_shares");
                }
                JSONObject tx = new JSONObject().put("id", UUID.randomUUID().toString()).put("symbol", symbol).put("kind", kind)
                        .put("shares", shares.toPlainString()).put("pricePerShare", price.toPlainString())
                        .put("fee", fee == null ? JSONObject.NULL : fee.toPlainString())
                        .put("occurredAt", body.optString("occurredAt", Instant.now().toString()))
                        .put("note", body.has("note") ? body.getString("note") : JSONObject.NULL);
                s.transactions.add(tx);
                return PortalStub.Response.json(201, tx);
            }
        });
        p.route("DELETE", "/api/v1/portfolio/transactions/{id}", req -> {
            synchronized (s) {
                boolean removed = s.transactions.removeIf(tx -> tx.optString("id").equals(req.params.get("id")));
                return removed ? PortalStub.Response.noContent()
                        : PortalStub.Response.error(404, "transaction_not_found");
            }
        });

        p.route("GET", "/api/v1/stocks/{symbol}/quote", req -> {
            String symbol = req.params.get("symbol");
            if (!validSymbol(symbol)) return PortalStub.Response.error(404, "unknown_symbol");
            return PortalStub.Response.ok(new JSONObject().put("quote", quote(symbol)));
        });
        p.route("GET", "/api/v1/stocks/{symbol}/candles", req -> {
            String symbol = req.params.get("symbol");
            if (!validSymbol(symbol)) return PortalStub.Response.error(404, "unknown_symbol");
            String range = req.query.getOrDefault("range", "1d");
            if (!STEPS.containsKey(range)) return PortalStub.Response.error(400, "invalid_range");
            return PortalStub.Response.ok(new JSONObject().put("candles", candles(symbol, range)));
        });
        p.route("GET", "/api/v1/stocks/{symbol}/news", req -> {
            String symbol = req.params.get("symbol");
            if (!validSymbol(symbol)) return PortalStub.Response.error(404, "unknown_symbol");
            JSONArray daily = candles(symbol, "1m");
            JSONArray news = new JSONArray();
            for (int i = daily.length() - 1; i >= daily.length() - 3; i--) {
                JSONObject c = daily.getJSONObject(i);
                double move = (c.getDouble("c") - c.getDouble("o")) / c.getDouble("o") * 100;
                news.put(new JSONObject().put("id", symbol + "-" + c.getLong("t"))
                        .put("headline", String.format(Locale.US, "%s closes %s %.2f%% at %.2f", symbol, move >= 0 ? "up" : "down", Math.abs(move), c.getDouble("c")))
                        .put("summary", "").put("source", "Market wire")
                        .put("url", "https://news.example/" + symbol + "/" + c.getLong("t")).put("image", "")
                        .put("publishedAt", c.getLong("t")));
            }
            return PortalStub.Response.ok(new JSONObject().put("news", news));
        });
        p.route("GET", "/api/v1/stocks/dashboard", req -> {
            JSONArray out = new JSONArray();
            for (String id : req.query.getOrDefault("markets", "").split(",")) {
                String[] m = MARKETS.get(id);
                if (m != null) out.put(marketJson(id, m[0], m[1], m[2], m[3], req.query.getOrDefault("range", "1d")));
            }
            return PortalStub.Response.ok(new JSONObject().put("markets", out));
        });
        p.route("GET", "/api/v1/stocks/crypto", req -> {
            JSONArray out = new JSONArray();
            for (String symbol : CRYPTO) {
                out.put(marketJson(symbol.toLowerCase(Locale.US), symbol, symbol.substring(0, symbol.indexOf('-')), "Global", "CRYPTO",
                        req.query.getOrDefault("range", "1d")));
            }
            return PortalStub.Response.ok(new JSONObject().put("markets", out));
        });
    }

    // ---- market data: a walk seeded by symbol and range ------------------------------------

    private static final Map<String, long[]> STEPS = Map.of(
            "1d", new long[] {78, 300}, "5d", new long[] {130, 900}, "1m", new long[] {22, 86400},
            "3m", new long[] {64, 86400}, "1y", new long[] {252, 86400});

    private static boolean validSymbol(String symbol) {
        return symbol != null && symbol.matches("[A-Z0-9^][A-Z0-9.=^-]{0,14}");
    }

    private static JSONArray candles(String symbol, String range) throws org.json.JSONException {
        long[] step = STEPS.get(range);
        long now = Instant.now().getEpochSecond() / step[1] * step[1];
        double base = 20 + Math.floorMod(symbol.hashCode(), 48000) / 100.0;
        if (symbol.endsWith("-USD")) base *= 40;
        Random walk = new Random(symbol.hashCode() * 31L + range.hashCode());
        double price = base;
        double[][] ohlc = new double[(int) step[0]][];
        for (int i = 0; i < step[0]; i++) {
            double open = price;
            price = Math.max(0.01, price * (1 + (walk.nextDouble() - 0.49) * 0.02));
            ohlc[i] = new double[] {open, Math.max(open, price) * (1 + walk.nextDouble() * 0.004),
                    Math.min(open, price) * (1 - walk.nextDouble() * 0.004), price};
        }
        // every range ends at the symbol's one price, so quote, charts and news agree
        double scale = base / price;
        JSONArray out = new JSONArray();
        for (int i = 0; i < step[0]; i++) {
            out.put(new JSONObject().put("t", now - (step[0] - 1 - i) * step[1]).put("o", round(ohlc[i][0] * scale))
                    .put("h", round(ohlc[i][1] * scale)).put("l", round(ohlc[i][2] * scale)).put("c", round(ohlc[i][3] * scale)));
        }
        return out;
    }

    /** The one-day chart's summary: last close, change from the first open, its high and low. */
    static JSONObject quote(String symbol) throws org.json.JSONException {
        JSONArray day = candles(symbol, "1d");
        double open = day.getJSONObject(0).getDouble("o");
        double close = day.getJSONObject(day.length() - 1).getDouble("c");
        double high = 0, low = Double.MAX_VALUE;
        for (int i = 0; i < day.length(); i++) {
            high = Math.max(high, day.getJSONObject(i).getDouble("h"));
            low = Math.min(low, day.getJSONObject(i).getDouble("l"));
        }
        return new JSONObject().put("symbol", symbol).put("c", close).put("d", round(close - open))
                .put("dp", round((close - open) / open * 100)).put("h", high).put("l", low).put("o", open).put("pc", open)
                .put("t", day.getJSONObject(day.length() - 1).getLong("t")).put("source", "stand-in");
    }

    private static JSONObject marketJson(String id, String symbol, String name, String region, String kind, String range)
            throws org.json.JSONException {
        return new JSONObject().put("id", id).put("symbol", symbol).put("name", name).put("region", region).put("kind", kind)
                .put("quote", quote(symbol)).put("candles", candles(symbol, STEPS.containsKey(range) ? range : "1d"));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String decimal(double v) {
        return BigDecimal.valueOf(v).stripTrailingZeros().toPlainString();
    }

    // ---- watchlists --------------------------------------------------------------------------

    private static JSONObject summary(State s, JSONObject w) throws org.json.JSONException {
        return new JSONObject().put("id", w.getString("id")).put("name", w.getString("name")).put("role", w.getString("role"))
                .put("ownerJid", JSONObject.NULL).put("stockCount", s.stocks.get(w.getString("id")).size())
                .put("createdAt", w.getString("createdAt")).put("updatedAt", w.getString("updatedAt"));
    }

    private static JSONObject priced(JSONObject row) throws org.json.JSONException {
        JSONObject q = quote(row.getString("symbol"));
        return new JSONObject(row.toString()).put("price", q.getDouble("c")).put("change", q.getDouble("d"))
                .put("changePct", q.getDouble("dp"));
    }

    private static JSONObject stockRow(State s, String watchlistId, String stockId) throws org.json.JSONException {
        List<JSONObject> rows = s.stocks.get(watchlistId);
        if (rows != null) for (JSONObject row : rows) if (row.getString("id").equals(stockId)) return row;
        return null;
    }

    // ---- portfolio: average cost ---------------------------------------------------------------

    private static final class Position {
        final String symbol;
        BigDecimal shares = BigDecimal.ZERO;
        BigDecimal cost = BigDecimal.ZERO;
        BigDecimal realized = BigDecimal.ZERO;

        Position(String symbol) {
            this.symbol = symbol;
        }

        BigDecimal avgCost() {
            return shares.signum() == 0 ? BigDecimal.ZERO : cost.divide(shares, 8, RoundingMode.HALF_UP);
        }

        BigDecimal marketValue() throws org.json.JSONException {
            return shares.multiply(BigDecimal.valueOf(quote(symbol).getDouble("c")));
        }

        JSONObject json() throws org.json.JSONException {
            BigDecimal value = marketValue();
            return new JSONObject().put("symbol", symbol).put("shares", shares.stripTrailingZeros().toPlainString())
                    .put("avgCost", avgCost().stripTrailingZeros().toPlainString())
                    .put("totalCostBasis", cost.stripTrailingZeros().toPlainString())
                    .put("realized", realized.stripTrailingZeros().toPlainString())
                    .put("price", quote(symbol).getDouble("c")).put("marketValue", value.doubleValue())
                    .put("unrealized", value.subtract(cost).doubleValue());
        }
    }

    /** Buys add shares and cost (fee included); sells take out shares at the average cost and realize the rest. */
    private static Map<String, Position> positions(List<JSONObject> transactions) throws org.json.JSONException {
        List<JSONObject> ordered = new ArrayList<>(transactions);
        ordered.sort((a, b) -> a.optString("occurredAt").compareTo(b.optString("occurredAt")));
        Map<String, Position> out = new TreeMap<>();
        for (JSONObject tx : ordered) {
            Position pos = out.computeIfAbsent(tx.getString("symbol"), Position::new);
            BigDecimal shares = new BigDecimal(tx.getString("shares"));
            BigDecimal price = new BigDecimal(tx.getString("pricePerShare"));
            BigDecimal fee = tx.isNull("fee") ? BigDecimal.ZERO : new BigDecimal(tx.getString("fee"));
            if ("BUY".equals(tx.getString("kind"))) {
                pos.shares = pos.shares.add(shares);
                pos.cost = pos.cost.add(shares.multiply(price)).add(fee);
            } else {
                BigDecimal basis = shares.multiply(pos.avgCost());
                pos.realized = pos.realized.add(shares.multiply(price)).subtract(fee).subtract(basis);
                pos.cost = pos.shares.compareTo(shares) == 0 ? BigDecimal.ZERO : pos.cost.subtract(basis);
                pos.shares = pos.shares.subtract(shares);
            }
        }
        return out;
    }
}
