package global.omemo.app.miniapps.esim;

import android.content.Context;

import global.omemo.app.miniapps.calls.CallsClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the eSIM store's public API: the plan catalog and checkout.
 *
 * <p>All network methods are BLOCKING (OkHttp sync) and must be
 * called off the main thread by the UI layer.
 */
public final class EsimStore {

    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");
    /**
     * One shared client for all calls; connects time out after 15 s and reads after 20 s.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    private EsimStore() {}

    /** A single eSIM plan from {@code GET /api/public/esim/plans}. */
    public static final class Plan {
        public final String slug;
        public final String name;
        public final int dataMb;
        public final boolean unlimited;
        public final int validityDays;
        public final int priceCents;
        public final String currency;
        public final String dataLabel;
        public final String coverage;

        public Plan(String slug, String name, int dataMb, boolean unlimited,
                    int validityDays, int priceCents, String currency,
                    String dataLabel, String coverage) {
            this.slug = slug;
            this.name = name;
            this.dataMb = dataMb;
            this.unlimited = unlimited;
            this.validityDays = validityDays;
            this.priceCents = priceCents;
            this.currency = currency;
            this.dataLabel = dataLabel;
            this.coverage = coverage;
        }

    }

    /**
     * Human-readable data allowance: the server's label if present,
     * otherwise derived from {@code data_mb} (MB below 1024, else whole GB).
     */
    public static String describeData(Plan p) {
        // A non-empty server label wins even over the unlimited flag.
        if (p.dataLabel != null && !p.dataLabel.isEmpty()) return p.dataLabel;
        if (p.unlimited) return "Unlimited";
        // Zero or negative data yields an empty string.
        if (p.dataMb <= 0) return "";
        if (p.dataMb < 1024) return p.dataMb + " MB";
        // Math.round rounds half up. For example, 1536 MB is 1.5 GB and shows as "2 GB", while
        // 1500 MB is about 1.46 GB and shows as "1 GB".
        double gb = p.dataMb / 1024.0;
        // ≥1024 MB is ≥1 GB by construction.
        return Math.round(gb) + " GB";
    }

    /**
     * Price from integer cents + the returned currency; whole amounts are
     * shown without decimals, others with exactly two.
     */
    public static String describePrice(Plan p) {
        // USD shows as "$". Any other code is used as a prefix with a space, for example 1250 EUR
        // cents gives "EUR 12.50".
        String symbol = "USD".equalsIgnoreCase(p.currency) ? "$"
                : p.currency + " ";
        // For example, 500 cents gives "$5". Locale.US keeps the decimal point regardless of the
        // device locale.
        if (p.priceCents % 100 == 0) {
            return symbol + (p.priceCents / 100);
        }
        return String.format(Locale.US, "%s%.2f", symbol,
                p.priceCents / 100.0);
    }

    /**
     * BLOCKING: fetch the live plan catalog. A non-2xx response,
     * malformed body or transport failure throws an {@link IOException}.
     * Must not run on the main thread.
     */
    public static List<Plan> loadPlans() throws IOException {
        String base = storeBase();
        if (base.isEmpty()) throw new IOException("no_store");
        Request req = new Request.Builder()
                .url(base + "/api/public/esim/plans")
                .get()
                .build();
        try (Response resp = HTTP.newCall(req).execute()) {
            // The body is read before the status check and inside try-with-resources, which closes
            // the response.
            String body = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code());
            }
            List<Plan> out;
            try {
                // A missing "plans" array yields an empty list. A body that is not a JSON object
                // fails as malformed_response.
                JSONArray arr = new JSONObject(body).optJSONArray("plans");
                if (arr == null) return Collections.emptyList();
                out = new ArrayList<>(arr.length());
                for (int i = 0; i < arr.length(); i++) {
                    // A single element that is not an object fails the whole catalog as
                    // malformed_response.
                    JSONObject o = arr.getJSONObject(i);
                    String slug = o.optString("slug", "");
                    // Entries without a slug are skipped, since checkout needs it.
                    if (slug.isEmpty()) continue;
                    out.add(new Plan(
                            slug,
                            o.optString("name", slug),
                            o.optInt("data_mb", 0),
                            o.optBoolean("unlimited", false),
                            o.optInt("validity_days", 0),
                            o.optInt("price_cents", 0),
                            o.optString("currency", "USD"),
                            o.isNull("data_label") ? null
                                    : o.optString("data_label", null),
                            o.isNull("coverage") ? null
                                    : o.optString("coverage", null)));
                }
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
            return out;
        }
    }

    /**
     * BLOCKING: start a checkout for {@code planSlug} with this device's
     * top-up token and return the checkout URL. A {@code 402} throws
     * {@code payments_unavailable}.
     */
    public static String startCheckout(Context ctx, String planSlug)
            throws IOException {
        String base = storeBase();
        if (base.isEmpty()) throw new IOException("no_store");
        String token = CallsClient.topUpToken(ctx);
        JSONObject body = new JSONObject();
        try {
            body.put("token", token);
            body.put("plan", planSlug);
        } catch (JSONException e) {
            throw new IOException("bad_request", e);
        }
        Request req = new Request.Builder()
                .url(base + "/api/public/esim/checkout")
                .method("POST", RequestBody.create(body.toString(), JSON))
                .build();
        try (Response resp = HTTP.newCall(req).execute()) {
            String raw = resp.body() == null ? "" : resp.body().string();
            // Checked before the generic non-2xx case so a 402 reports its own code.
            if (resp.code() == 402) {
                throw new IOException("payments_unavailable");
            }
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code());
            }
            String url;
            try {
                // A missing "url" becomes empty and is rejected as malformed_response.
                url = new JSONObject(raw).optString("url", "");
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
            if (url.isEmpty()) throw new IOException("malformed_response");
            // Only accept HTTPS URLs, never an arbitrary scheme from the network.
            if (!url.startsWith("https://")) {
                throw new IOException("bad_checkout_url");
            }
            return url;
        }
    }

    /** The store's host; the system property {@code silento.esim.store.origin} points it elsewhere. */
    private static String storeBase() {
        // Trailing slashes are stripped so the appended paths start with exactly one slash.
        return System.getProperty("silento.esim.store.origin", "https://store.example").replaceAll("/+$", "");
    }
}
