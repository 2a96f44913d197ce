package global.omemo.app.miniapps.currency;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Thin HTTP client for the `/api/v1/fx/latest` endpoint.
 *
 * This client adds its own on-device cache on top so that even if the relay is
 * unavailable, we return the last known rates.
 */
public final class FxClient {

    /**
     * Cache entries are keyed per base currency. Base "EUR" uses "data_EUR" for the raw response
     * body and "fetched_EUR" for its fetch time in epoch milliseconds.
     */
    private static final String PREFS = "fx_cache";
    private static final String KEY_PREFIX_DATA = "data_";
    private static final String KEY_PREFIX_AT = "fetched_";

    /**
     * This client is shared across calls so OkHttp can pool connections. callTimeout caps the
     * whole request at 20 s, even when connect and read each stay within their own limits.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * A snapshot of rates from exactly one base currency. `stale == true` means
     * we served from on-device cache because the network call failed entirely.
     */
    public static final class Rates {
        public final String base;
        public final Map<String, Double> rates;
        public final long fetchedAtMs;
        public final boolean stale;
        public final String source;

        public Rates(String base, Map<String, Double> rates, long fetchedAtMs,
                     boolean stale, String source) {
            this.base = base;
            this.rates = rates;
            this.fetchedAtMs = fetchedAtMs;
            this.stale = stale;
            this.source = source;
        }
    }

    /**
     * 60 × 60 × 1000 = 3,600,000 ms. Cached bodies younger than this are served without a network
     * call.
     */
    private static final long FRESH_MS = 60 * 60 * 1000L; // 1 hour

    private FxClient() {}

    /**
     * Synchronous rate lookup for `base`. Returns the device cache immediately
     * if it's fresh; otherwise attempts a network refresh and falls back to
     * the cache on failure.
     *
     * @return a Rates snapshot.
     * @throws IOException if we have no cache AND the network failed (e.g. first
     *         launch while offline).
     */
    public static Rates getRates(Context ctx, String base) throws IOException {
        SharedPreferences prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String keyData = KEY_PREFIX_DATA + base;
        String keyAt = KEY_PREFIX_AT + base;
        long now = System.currentTimeMillis();
        // A missing timestamp reads as 0, so any cached body without one looks far older than
        // FRESH_MS.
        long cachedAt = prefs.getLong(keyAt, 0L);
        String cachedBody = prefs.getString(keyData, null);

        // A fresh cache entry that fails to parse is ignored, and the network is tried instead.
        if (cachedBody != null && (now - cachedAt) < FRESH_MS) {
            try {
                return parseRates(base, cachedBody, cachedAt, /*stale*/ false);
            } catch (JSONException ignored) {
                // fall through to network fetch
            }
        }

        try {
            String body = fetchUpstream(ctx, base);
            // The raw body is stored only after it parses, with this call's clock reading as its
            // fetch time.
            Rates fresh = parseRates(base, body, now, /*stale*/ false);
            prefs.edit().putString(keyData, body).putLong(keyAt, now).apply();
            return fresh;
        } catch (IOException netErr) {
            // The fallback keeps the original fetch time and flags the snapshot as stale.
            if (cachedBody != null) {
                try {
                    return parseRates(base, cachedBody, cachedAt, /*stale*/ true);
                } catch (JSONException ignored) {
                    // fall through
                }
            }
            // Reached only when there is no cached body or it does not parse; callers then see the
            // network error itself.
            throw netErr;
        } catch (JSONException jsonErr) {
            // Only parseRates can throw this here, so a malformed upstream body does not fall back
            // to the cache.
            throw new IOException("malformed fx response", jsonErr);
        }
    }

    private static String fetchUpstream(Context ctx, String base) throws IOException {
        PolicyManager policy = new PolicyManager(ctx);
        String host = policy.getBaseUrl();
        String token = policy.getDeviceToken();
        if (Strings.isNullOrEmpty(host) || Strings.isNullOrEmpty(token)) {
            // This is an IOException, so getRates still falls back to cached rates when the base
            // URL or token is missing.
            throw new IOException("not_activated");
        }
        Request req = new Request.Builder()
                .url(host + "/api/v1/fx/latest?base=" + base)
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        try (Response resp = CLIENT.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code());
            }
            ResponseBody b = resp.body();
            // A missing body becomes "", which then fails JSON parsing in getRates.
            return b == null ? "" : b.string();
        }
    }

    private static Rates parseRates(String base, String body, long at, boolean stale)
            throws JSONException {
        JSONObject root = new JSONObject(body);
        JSONObject ratesObj = root.getJSONObject("rates");
        HashMap<String, Double> m = new HashMap<>(ratesObj.length() * 2);
        Iterator<String> keys = ratesObj.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            // Non-numeric, zero and negative rates are dropped, so the map may hold fewer
            // currencies than the response.
            double v = ratesObj.optDouble(k, Double.NaN);
            if (!Double.isNaN(v) && v > 0) m.put(k, v);
        }
        // The base reported in the response wins over the requested one. source is "" when the
        // response has none.
        String baseEcho = root.optString("base", base);
        String src = root.optString("source", "");
        return new Rates(baseEcho, m, at, stale, src);
    }
}
