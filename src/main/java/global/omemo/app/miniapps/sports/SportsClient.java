/*
 * Fetches sports leagues and per-sport odds from a configured HTTP API, and parses the JSON into
 * immutable model objects: League, and SportEvent with its nested Bookmaker, Market and Outcome
 * lists. Both API calls go through getJson, which reads a base URL and device token, sends an
 * authenticated GET on one shared OkHttp client, and reports every failure as an IOException. That
 * exception's message starts with a short code such as not_activated, http_<status>,
 * non_json_response or malformed_*. friendlyError maps those codes to user-facing messages. The
 * odds helpers compare American prices on a single payout scale to pick the bookmaker that pays
 * most for an outcome.
 */
package global.omemo.app.miniapps.sports;

import android.content.Context;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for the Sportsbook API.
 */
public final class SportsClient {

    /**
     * One client shared by all calls; callTimeout caps the whole request at 30 seconds, connect
     * and read included.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    private SportsClient() {
    }

    // ── Data models ────────────────────────────────────────────────────────────

    public static final class League {
        public final String key;
        public final String title;
        public final String group;
        public final String description;
        public final boolean active;

        public League(JSONObject o) throws JSONException {
            // key is required: getString throws JSONException when it is absent, which listLeagues
            // rethrows as malformed_leagues. Other fields fall back to empty strings, and a league
            // without "active" counts as active.
            this.key = o.getString("key");
            this.group = o.optString("group", "");
            this.title = o.optString("title", "");
            this.description = o.optString("description", "");
            this.active = o.optBoolean("active", true);
        }
    }

    public static final class SportEvent {
        public final String id;
        public final String sportKey;
        public final String sportTitle;
        public final String commenceTime;
        public final String homeTeam;
        public final String awayTeam;
        public final List<Bookmaker> bookmakers;

        public SportEvent(JSONObject o) throws JSONException {
            // Of this object's own fields only id is required; a missing bookmakers array yields
            // an empty list rather than null, so callers can iterate without checks.
            this.id = o.getString("id");
            this.sportKey = o.optString("sportKey", "");
            this.sportTitle = o.optString("sportTitle", "");
            this.commenceTime = o.optString("commenceTime", "");
            this.homeTeam = o.optString("homeTeam", "");
            this.awayTeam = o.optString("awayTeam", "");
            List<Bookmaker> books = new ArrayList<>();
            JSONArray arr = o.optJSONArray("bookmakers");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    books.add(new Bookmaker(arr.getJSONObject(i)));
                }
            }
            this.bookmakers = books;
        }
    }

    public static final class Bookmaker {
        public final String key;
        public final String title;
        public final String lastUpdate;
        public final List<Market> markets;

        public Bookmaker(JSONObject o) throws JSONException {
            // A missing markets array gives an empty list, but one malformed market object makes
            // the whole bookmaker throw JSONException.
            this.key = o.getString("key");
            this.title = o.optString("title", "");
            this.lastUpdate = o.optString("lastUpdate", "");
            List<Market> ms = new ArrayList<>();
            JSONArray arr = o.optJSONArray("markets");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    ms.add(new Market(arr.getJSONObject(i)));
                }
            }
            this.markets = ms;
        }
    }

    public static final class Market {
        public final String key;
        public final String lastUpdate;
        public final List<Outcome> outcomes;

        public Market(JSONObject o) throws JSONException {
            this.key = o.getString("key");
            this.lastUpdate = o.optString("lastUpdate", "");
            List<Outcome> outs = new ArrayList<>();
            JSONArray arr = o.optJSONArray("outcomes");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    outs.add(new Outcome(arr.getJSONObject(i)));
                }
            }
            this.outcomes = outs;
        }
    }

    public static final class Outcome {
        public final String name;
        public final int price;
        public final Double point;

        public Outcome(JSONObject o) throws JSONException {
            this.name = o.getString("name");
            // name and price are required; point stays null when the key is absent or explicitly
            // JSON null, so "no point" is kept distinct from 0.0.
            this.price = o.getInt("price");
            this.point = o.has("point") && !o.isNull("point") ? o.getDouble("point") : null;
        }
    }

    /**
     * The best available price for an outcome across every bookmaker.
     */
    public static final class BestBook {
        public final String bookKey;
        public final String bookTitle;
        public final int price;
        public final Double point;

        public BestBook(String bookKey, String bookTitle, int price, Double point) {
            this.bookKey = bookKey;
            this.bookTitle = bookTitle;
            this.price = price;
            this.point = point;
        }
    }

    // ── Odds display helpers ───────────────────────────────────────────────────

    /**
     * Returns the profit per 100 units staked for the given American odds,
     * so prices can be compared across favourite (negative) and underdog
     * (positive) lines in a single, directly comparable scale.
     */
    public static double payoutPer100(int price) {
        // Positive odds already state the profit per 100 staked; for example, +110 gives 110.0.
        if (price >= 0) {
            return (double) price;
        }
        // Negative odds state the stake needed to win 100, so profit per 100 is 10000 / |price|.
        // For example, -120 gives 83.33, which ranks below +110, while -100 and +100 both give
        // 100.0.
        return 10000.0 / (double) Math.abs(price);
    }

    /** Formats American odds with an explicit sign: {@code +110}, {@code -120}. */
    public static String formatPrice(int price) {
        // Zero takes the plus branch, giving "+0".
        return price >= 0 ? "+" + price : String.valueOf(price);
    }

    /**
     * Scans every bookmaker for the named outcome in the named market and
     * returns where it pays the most, or {@code null} if no book offers it.
     */
    public static BestBook bestBookFor(SportEvent event, String marketKey, String outcomeName) {
        BestBook best = null;
        for (Bookmaker b : event.bookmakers) {
            for (Market m : b.markets) {
                // Bookmakers lacking the market or outcome are skipped, so the result is null only
                // when no book offers it at all.
                if (!marketKey.equals(m.key)) {
                    continue;
                }
                for (Outcome o : m.outcomes) {
                    if (!outcomeName.equals(o.name)) {
                        continue;
                    }
                    // Strict greater-than keeps the earlier bookmaker on a tie. With -110 (90.9)
                    // at one book and +105 (105.0) at a later one, the later book replaces it.
                    if (best == null || payoutPer100(o.price) > payoutPer100(best.price)) {
                        best = new BestBook(b.key, b.title, o.price, o.point);
                    }
                }
            }
        }
        return best;
    }

    // ── API calls ──────────────────────────────────────────────────────────────

    /** Returns all leagues/sports. Throws on network or HTTP failure. */
    public static List<League> listLeagues(Context context) throws IOException {
        JSONObject resp = getJson(context, "/api/v1/sports/leagues");
        List<League> out = new ArrayList<>();
        // A response with no leagues array yields an empty list rather than an error.
        JSONArray arr = resp.optJSONArray("leagues");
        if (arr != null) {
            try {
                for (int i = 0; i < arr.length(); i++) {
                    out.add(new League(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                // One bad entry fails the whole call instead of returning a partial list; the
                // malformed_ prefix lets friendlyError recognise it.
                throw new IOException("malformed_leagues", e);
            }
        }
        return out;
    }

    /** Returns all events with odds for the given sport. Throws on network or HTTP failure. */
    public static List<SportEvent> getOdds(Context context, String sportKey) throws IOException {
        JSONObject resp = getJson(context, "/api/v1/sports/" + sportKey + "/odds");
        List<SportEvent> out = new ArrayList<>();
        // Handled the same way as in listLeagues: a missing array means no events, and a malformed
        // entry fails the call as malformed_odds.
        JSONArray arr = resp.optJSONArray("events");
        if (arr != null) {
            try {
                for (int i = 0; i < arr.length(); i++) {
                    out.add(new SportEvent(arr.getJSONObject(i)));
                }
            } catch (JSONException e) {
                throw new IOException("malformed_odds", e);
            }
        }
        return out;
    }

    // ── Error mapping ──────────────────────────────────────────────────────────

    public static String friendlyError(String error) {
        // Null means the exception carried no message; it gets the same generic text as
        // unrecognised codes.
        if (error == null) {
            return "Couldn't load right now. Check your connection and try again.";
        }
        if (error.startsWith("not_activated")) {
            return "This feature isn't set up on your account yet. Contact your admin.";
        }
        // Checks use prefixes because getJson may append ": detail" after the status, so
        // "http_429: slow_down" still matches http_429.
        if (error.startsWith("http_401") || error.startsWith("http_403")) {
            return "Your session has expired. Contact your admin.";
        }
        if (error.startsWith("http_429")) {
            return "You're refreshing too quickly. Wait a moment and try again.";
        }
        if (error.startsWith("http_400")) {
            return "That sport or event isn't available right now.";
        }
        if (error.startsWith("http_404")) {
            return "This content is no longer available.";
        }
        // Matches every 5xx status.
        if (error.startsWith("http_5")) {
            return "The server is having trouble right now. Try again in a moment.";
        }
        // non_json covers the non_json_response code thrown by getJson.
        if (error.startsWith("malformed_") || error.startsWith("non_json")) {
            return "Couldn't read the latest data. Try again.";
        }
        return "Couldn't load right now. Check your connection and try again.";
    }

    // ── Internal helpers ───────────────────────────────────────────────────────

    private static JSONObject getJson(Context context, String path) throws IOException {
        PolicyManager pm = new PolicyManager(context);
        String base = pm.getBaseUrl();
        String token = pm.getDeviceToken();
        // Without both values no request is sent; not_activated maps to the account set-up
        // message.
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
            throw new IOException("not_activated");
        }
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(base + path)
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        // execute blocks until the call finishes, so this runs on a background thread;
        // try-with-resources closes the response on every path.
        try (okhttp3.Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            // The body is read before the status check so the text of an error response can go
            // into the exception message.
            String text = body == null ? "" : body.string();
            if (!response.isSuccessful()) {
                // For a 404 whose body is {"error":"gone"}, the message becomes "http_404: gone";
                // an empty body gives just "http_404".
                String detail = text.isEmpty() ? "" : ": " + tryError(text);
                throw new IOException("http_" + response.code() + detail);
            }
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("non_json_response", e);
            }
        }
    }

    private static String tryError(String body) {
        try {
            // Uses the "error" field when the body is a JSON object, and falls back to the raw
            // text when the field is missing or the body isn't JSON.
            return new JSONObject(body).optString("error", body);
        } catch (JSONException e) {
            return body;
        }
    }
}
