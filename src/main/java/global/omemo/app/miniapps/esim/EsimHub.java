/*
 * Fetches the device's eSIM subscription summary and its activation list from the backend named by
 * PolicyManager, authenticating with a bearer token read from the "esim_app_token" policy value.
 * loadSummary and loadActivations each send one blocking GET through the shared get helper and
 * pass the decoded JSON to parseSummary or parseActivations. Both parsers are public, so JSON
 * obtained elsewhere can be parsed without a request. Both parsers read text through optString, so
 * absent, JSON-null and empty-string fields all end up as Java null. isConfigured applies the same
 * host-and-token test that get enforces, so callers can skip a request that would only fail with
 * "not_configured".
 */
package global.omemo.app.miniapps.esim;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lightweight eSIM client that loads activation state and usage from the
 * configured backend.
 */
public final class EsimHub {

    /**
     * One client is shared by every request so OkHttp can reuse its connection pool and threads;
     * it uses the library's default timeouts.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    private EsimHub() {}

    /**
     * Decoded view of the "esim" object. The three data counters default to 0 when absent, so a 0
     * cannot be told apart from a missing value.
     */
    public static final class Summary {
        @Nullable public final String accountLabel;
        @Nullable public final String subscriptionKey;
        @Nullable public final String label;
        @NonNull public final String provider;
        @Nullable public final String iccid;
        @Nullable public final String status;
        @Nullable public final String activatedAt;
        @Nullable public final String expiresAt;
        @Nullable public final String coverage;
        @Nullable public final String usageSource;
        @Nullable public final String usageUpdatedAt;
        public final long dataTotalMb;
        public final long dataUsedMb;
        public final long dataRemainingMb;
        public final boolean verified;

        public Summary(
                @Nullable String accountLabel,
                @Nullable String subscriptionKey,
                @Nullable String label,
                @Nullable String provider,
                @Nullable String iccid,
                @Nullable String status,
                @Nullable String activatedAt,
                @Nullable String expiresAt,
                @Nullable String coverage,
                @Nullable String usageSource,
                @Nullable String usageUpdatedAt,
                long dataTotalMb,
                long dataUsedMb,
                long dataRemainingMb,
                boolean verified
        ) {
            this.accountLabel = accountLabel;
            this.subscriptionKey = subscriptionKey;
            this.label = label;
            // Provider is the only field not stored as given: it goes through
            // EsimProfileRules.normalizeProvider, the same as in Activation.
            this.provider = EsimProfileRules.normalizeProvider(provider);
            this.iccid = iccid;
            this.status = status;
            this.activatedAt = activatedAt;
            this.expiresAt = expiresAt;
            this.coverage = coverage;
            this.usageSource = usageSource;
            this.usageUpdatedAt = usageUpdatedAt;
            this.dataTotalMb = dataTotalMb;
            this.dataUsedMb = dataUsedMb;
            this.dataRemainingMb = dataRemainingMb;
            this.verified = verified;
        }
    }

    /**
     * One entry of the "activations" array. For entries built by parseActivations, lpa is always a
     * non-empty string.
     */
    public static final class Activation {
        @NonNull public final String lpa;
        @Nullable public final String subscriptionKey;
        @Nullable public final String label;
        @Nullable public final String iccid;
        @Nullable public final String smdp;
        @NonNull public final String provider;
        @Nullable public final String status;
        @Nullable public final String requestedAt;
        public final boolean current;
        public final boolean reusable;

        public Activation(
                @NonNull String lpa,
                @Nullable String subscriptionKey,
                @Nullable String label,
                @Nullable String iccid,
                @Nullable String smdp,
                @Nullable String provider,
                @Nullable String status,
                @Nullable String requestedAt,
                boolean current,
                boolean reusable
        ) {
            this.lpa = lpa;
            this.subscriptionKey = subscriptionKey;
            this.label = label;
            this.iccid = iccid;
            this.smdp = smdp;
            this.provider = EsimProfileRules.normalizeProvider(provider);
            this.status = status;
            this.requestedAt = requestedAt;
            this.current = current;
            this.reusable = reusable;
        }
    }

    /**
     * Applies the same host and token test as get without any network access, so a true result
     * means only that a request will be attempted, not that it will succeed.
     */
    public static boolean isConfigured(Context ctx) {
        PolicyManager policy = new PolicyManager(ctx);
        String host = policy.getBaseUrl();
        String token = policy.getString("esim_app_token", "");
        return host != null && !host.isEmpty() && !token.isEmpty();
    }

    /**
     * Blocks the calling thread for the whole request, so on Android it must run off the main
     * thread. Returns null when the response has no "esim" object.
     */
    @Nullable
    public static Summary loadSummary(Context ctx) throws IOException {
        JSONObject response = get(ctx, "/api/v1/esim");
        return parseSummary(response);
    }

    /**
     * Follows the same blocking request pattern as loadSummary. An absent or non-array
     * "activations" field yields an empty list rather than an error.
     */
    @NonNull
    public static List<Activation> loadActivations(Context ctx) throws IOException {
        JSONObject response = get(ctx, "/api/v1/esim/activation");
        return parseActivations(response);
    }

    @Nullable
    public static Summary parseSummary(JSONObject response) {
        // optJSONObject returns null both when "esim" is missing and when it holds a non-object
        // such as JSON null or a string, so all of these mean no subscription.
        JSONObject subscription = response.optJSONObject("esim");
        if (subscription == null) return null;
        return new Summary(
                optString(subscription, "account_label"),
                optString(subscription, "subscription_key"),
                optString(subscription, "label"),
                optString(subscription, "provider"),
                optString(subscription, "iccid"),
                optString(subscription, "status"),
                optString(subscription, "activated_at"),
                optString(subscription, "expires_at"),
                optString(subscription, "coverage"),
                optString(subscription, "usage_source"),
                optString(subscription, "usage_updated_at"),
                subscription.optLong("data_total_mb", 0L),
                subscription.optLong("data_used_mb", 0L),
                subscription.optLong("data_remaining_mb", 0L),
                subscription.optBoolean("verified", false)
        );
    }

    @NonNull
    public static List<Activation> parseActivations(JSONObject response) {
        JSONArray activations = response.optJSONArray("activations");
        // This empty list is immutable, while the normal path returns a fresh ArrayList, so
        // callers should not add to the result.
        if (activations == null) return Collections.emptyList();
        ArrayList<Activation> out = new ArrayList<>(activations.length());
        for (int i = 0; i < activations.length(); i++) {
            JSONObject item = activations.optJSONObject(i);
            // Non-object elements and entries without a usable lpa are dropped silently, so the
            // result can be shorter than the array. For example, three entries where one has an
            // empty lpa yield two activations, in their original order.
            if (item == null) continue;
            String lpa = optString(item, "lpa");
            if (lpa == null || lpa.isEmpty()) continue;
            out.add(new Activation(
                    lpa,
                    optString(item, "subscription_key"),
                    optString(item, "label"),
                    optString(item, "iccid"),
                    optString(item, "smdp"),
                    optString(item, "provider"),
                    optString(item, "status"),
                    optString(item, "requested_at"),
                    item.optBoolean("current", false),
                    item.optBoolean("reusable", false)
            ));
        }
        return out;
    }

    private static JSONObject get(Context ctx, String path) throws IOException {
        PolicyManager policy = new PolicyManager(ctx);
        String host = policy.getBaseUrl();
        String token = policy.getString("esim_app_token", "");
        // Missing configuration fails before any request is built, with the message
        // "not_configured".
        if (host == null || host.isEmpty() || token.isEmpty()) {
            throw new IOException("not_configured");
        }

        Request req = new Request.Builder()
                .url(host + path)
                .header("Authorization", "Bearer " + token)
                .get()
                .build();
        // try-with-resources closes the response, and with it the body stream, on every path,
        // including the errors thrown below.
        try (Response res = HTTP.newCall(req).execute()) {
            // Any status outside 200-299 becomes an IOException whose message carries the code,
            // e.g. a 401 gives "esim_http_401"; the body is not read.
            if (!res.isSuccessful()) {
                throw new IOException("esim_http_" + res.code());
            }
            // A missing body becomes an empty string, which then fails JSON parsing and surfaces
            // as "esim_parse_failed", so callers see every failure as an IOException.
            String raw = res.body() != null ? res.body().string() : "";
            try {
                return new JSONObject(raw);
            } catch (JSONException error) {
                throw new IOException("esim_parse_failed", error);
            }
        }
    }

    @Nullable
    private static String optString(JSONObject object, String key) {
        // org.json's isNull is true both for a missing key and for an explicit JSON null.
        if (object.isNull(key)) return null;
        // optString coerces non-string values to text, e.g. the number 42 becomes "42". An empty
        // string is folded into null so callers test only for null.
        String value = object.optString(key, "");
        return value.isEmpty() ? null : value;
    }
}
