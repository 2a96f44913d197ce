/*
 * Authenticated synchronous HTTP calls to the calls and billing endpoints, turning JSON replies
 * into small immutable value objects. Each request first builds a PolicyManager from the context
 * and reads the base URL and device token; if either is null or empty it throws
 * IllegalStateException("not_activated") before any network traffic. The token goes out as a
 * Bearer header over one shared OkHttpClient. A non-2xx reply becomes IOException "http_<code>",
 * or the server's "error" string for POSTs. A body that is not a JSON object becomes IOException
 * "malformed_response". Every call uses execute(), so it blocks the calling thread until the reply
 * or a timeout.
 */
package global.omemo.app.miniapps.calls;

import android.content.Context;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CallsClient {

    /**
     * One client is shared by every request so connections are pooled; connecting may take 6 s and
     * each read 15 s, while callTimeout caps the whole call, redirects and body included, at 20 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(6, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();

    private CallsClient() {
    }

    /**
     * Prices are whole cents per minute; when the server omits a field, getQuote fills in 0, "USD"
     * or false rather than failing.
     */
    public static final class Quote {
        public final String destination;
        public final int wholesaleCentsPerMin;
        public final int retailCentsPerMin;
        public final String currency;
        public final boolean isPlaceholder;

        public Quote(String destination,
                     int wholesaleCentsPerMin,
                     int retailCentsPerMin,
                     String currency,
                     boolean isPlaceholder) {
            this.destination = destination;
            this.wholesaleCentsPerMin = wholesaleCentsPerMin;
            this.retailCentsPerMin = retailCentsPerMin;
            this.currency = currency;
            this.isPlaceholder = isPlaceholder;
        }
    }

    /**
     * Held as long cents; getBalance reports a missing field as 0, the same as a real zero
     * balance.
     */
    public static final class Balance {
        public final long balanceCents;
        public final String currency;

        public Balance(long balanceCents, String currency) {
            this.balanceCents = balanceCents;
            this.currency = currency;
        }
    }

    public static final class CallerId {
        public final String id;
        public final String e164;
        public final String label;

        public CallerId(String id, String e164, String label) {
            this.id = id;
            this.e164 = e164;
            this.label = label;
        }
    }

    /**
     * Same shape as CallerId plus a verification status, which defaults to "pending" when the
     * server leaves it out.
     */
    public static final class VerifiedCallerId {
        public final String id;
        public final String e164;
        public final String label;
        public final String status;

        public VerifiedCallerId(String id, String e164, String label, String status) {
            this.id = id;
            this.e164 = e164;
            this.label = label;
            this.status = status;
        }
    }

    /**
     * validationCode is null when the server sends JSON null or no such key.
     */
    public static final class VerificationStart {
        public final String id;
        public final String status;
        public final String validationCode;

        public VerificationStart(String id, String status, String validationCode) {
            this.id = id;
            this.status = status;
            this.validationCode = validationCode;
        }
    }

    /**
     * Shared GET helper for endpoints that answer with a JSON object; pathAndQuery is appended to
     * the base URL as is, so any query string must already be encoded.
     */
    private static JSONObject getJson(final Context context, final String pathAndQuery)
            throws IOException {
        final PolicyManager pm = new PolicyManager(context);
        final String baseUrl = pm.getBaseUrl();
        final String jwt = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(baseUrl) || Strings.isNullOrEmpty(jwt)) {
            throw new IllegalStateException("not_activated");
        }
        final Request req = new Request.Builder()
                .url(baseUrl + pathAndQuery)
                .header("Authorization", "Bearer " + jwt)
                .get()
                .build();
        // try-with-resources closes the response and returns its connection to the pool on every
        // path, thrown exceptions included.
        try (final Response resp = CLIENT.newCall(req).execute()) {
            // The body is read before the status check; a missing body is treated as "", which on
            // a 2xx reply fails JSON parsing and surfaces as "malformed_response".
            final String body = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) throw new IOException("http_" + resp.code());
            try {
                return new JSONObject(body);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    /** Throws IOException on network error or non-2xx response, although it is not declared. */
    private static JSONObject postJson(final Context context, final String path, final JSONObject body) {
        final PolicyManager pm = new PolicyManager(context);
        final String baseUrl = pm.getBaseUrl();
        final String jwt = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(baseUrl) || Strings.isNullOrEmpty(jwt)) {
            throw new IllegalStateException("not_activated");
        }
        final Request req = new Request.Builder()
                .url(baseUrl + path)
                .header("Authorization", "Bearer " + jwt)
                .post(okhttp3.RequestBody.create(body.toString(),
                        MediaType.get("application/json; charset=utf-8")))
                .build();
        // Unlike getJson, a failed POST tries to parse the error body for an "error" field:
        // {"error":"already_verified"} with status 400 throws IOException("already_verified"),
        // while a non-JSON or field-less body gives "http_400".
        try (final Response resp = CLIENT.newCall(req).execute()) {
            final String respBody = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                String code = "";
                try {
                    code = new JSONObject(respBody).optString("error", "");
                } catch (JSONException ignored) {}
                throw new IOException(code.isEmpty() ? "http_" + resp.code() : code);
            }
            try {
                return new JSONObject(respBody);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        } catch (IOException e) {
            // This catch sees network failures and the IOExceptions thrown just above; sneakyThrow
            // rethrows the same object unchanged, and writing throw in front of its result only
            // tells the compiler this path never returns.
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is erased, so the cast does nothing at run time; at the call site T is inferred as
        // RuntimeException, which is why no throws clause is required.
        throw (T) thrown;
    }

    /** Requests a top-up token for this device. */
    public static String topUpToken(final Context context) throws IOException {
        final PolicyManager pm = new PolicyManager(context);
        final String baseUrl = pm.getBaseUrl();
        final String jwt = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(baseUrl) || Strings.isNullOrEmpty(jwt)) {
            throw new IllegalStateException("not_activated");
        }
        // OkHttp needs a body for POST, so an empty byte array with no media type is sent.
        final Request req = new Request.Builder()
                .url(baseUrl + "/api/v1/billing/topup-token")
                .header("Authorization", "Bearer " + jwt)
                .post(okhttp3.RequestBody.create(new byte[0], null))
                .build();
        try (final Response resp = CLIENT.newCall(req).execute()) {
            final String body = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) throw new IOException("http_" + resp.code());
            try {
                // getString throws JSONException when "token" is missing or null, which becomes
                // IOException("malformed_response").
                return new JSONObject(body).getString("token");
            } catch (JSONException e) { throw new IOException("malformed_response", e); }
        }
    }

    public static void deleteCallerIdVerification(final Context context, final String id)
            throws IOException {
        final PolicyManager pm = new PolicyManager(context);
        final String baseUrl = pm.getBaseUrl();
        final String jwt = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(baseUrl) || Strings.isNullOrEmpty(jwt)) {
            throw new IllegalStateException("not_activated");
        }
        // addQueryParameter percent-encodes id, so reserved characters in it cannot alter the URL;
        // if baseUrl cannot be parsed, HttpUrl.parse returns null and the newBuilder() call throws
        // NullPointerException.
        final HttpUrl url = HttpUrl.parse(baseUrl + "/api/v1/calls/caller-ids/verify")
                .newBuilder()
                .addQueryParameter("id", id)
                .build();
        final Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + jwt)
                .delete()
                .build();
        // Only the status matters here, so the body is never read; closing the response still
        // releases it.
        try (final Response resp = CLIENT.newCall(req).execute()) {
            if (!resp.isSuccessful()) throw new IOException("http_" + resp.code());
        }
    }

    /** Null when the server answers 409. IOException on network/other HTTP error. */
    public static Quote getQuote(final Context context, final String destinationE164) throws IOException {
        final PolicyManager pm = new PolicyManager(context);
        final String baseUrl = pm.getBaseUrl();
        final String jwt = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(baseUrl) || Strings.isNullOrEmpty(jwt)) {
            throw new IllegalStateException("not_activated");
        }
        final HttpUrl url = HttpUrl.parse(baseUrl + "/api/v1/calls/quote")
                .newBuilder()
                .addQueryParameter("destination", destinationE164)
                .build();
        final Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + jwt)
                .get()
                .build();
        try (final Response resp = CLIENT.newCall(req).execute()) {
            // The 409 check comes before the body is read and before isSuccessful, so this status
            // returns null rather than IOException("http_409"); callers must check for null.
            if (resp.code() == 409) {
                return null;
            }
            final String body = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) throw new IOException("http_" + resp.code());
            try {
                final JSONObject j = new JSONObject(body);
                // Missing keys fall back: {"retailCentsPerMin":12} gives Quote(destinationE164, 0,
                // 12, "USD", false), with the destination echoed from the request.
                return new Quote(
                        j.optString("destination", destinationE164),
                        j.optInt("wholesaleCentsPerMin", 0),
                        j.optInt("retailCentsPerMin", 0),
                        j.optString("currency", "USD"),
                        j.optBoolean("isPlaceholder", false)
                );
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    /** IOException on network error or non-2xx response. */
    public static Balance getBalance(final Context context) throws IOException {
        final JSONObject j = getJson(context, "/api/v1/calls/balance");
        // Any 2xx object is accepted; {} yields Balance(0, "USD").
        return new Balance(j.optLong("balanceCents", 0L), j.optString("currency", "USD"));
    }

    /** IOException on network error or non-2xx response. */
    public static List<CallerId> listCallerIds(final Context context) throws IOException {
        final JSONObject j = getJson(context, "/api/v1/calls/caller-ids");
        // A missing or non-array "callerIds" gives an empty list, not an error.
        final JSONArray arr = j.optJSONArray("callerIds");
        final List<CallerId> result = new ArrayList<>();
        if (arr == null) return result;
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject o = arr.optJSONObject(i);
            // Entries that are not JSON objects are skipped without notice, so the list may be
            // shorter than the array.
            if (o == null) continue;
            // isNull is true both for an absent "label" and for JSON null, so either one gives a
            // null label; id and e164 default to "".
            result.add(new CallerId(
                    o.optString("id", ""),
                    o.optString("e164", ""),
                    o.isNull("label") ? null : o.optString("label", null)
            ));
        }
        return result;
    }

    /** IOException on network error or non-2xx response. */
    public static List<VerifiedCallerId> listCallerIdVerifications(final Context context)
            throws IOException {
        // This path is shared by three verbs: GET lists verifications, POST starts one and DELETE
        // with an id query removes one.
        final JSONObject j = getJson(context, "/api/v1/calls/caller-ids/verify");
        final JSONArray arr = j.optJSONArray("callerIds");
        final List<VerifiedCallerId> result = new ArrayList<>();
        if (arr == null) return result;
        for (int i = 0; i < arr.length(); i++) {
            final JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            result.add(new VerifiedCallerId(
                    o.optString("id", ""),
                    o.optString("e164", ""),
                    o.isNull("label") ? null : o.optString("label", null),
                    o.optString("status", "pending")
            ));
        }
        return result;
    }

    /** IOException on network error or non-2xx response (the server's "error" field becomes the message). */
    public static VerificationStart startCallerIdVerification(final Context context,
                                                              final String e164,
                                                              final String label) {
        // label is added only when non-null and non-empty, so the server sees no "label" key
        // rather than an empty string.
        final JSONObject body = new JSONObject();
        try {
            body.put("e164", e164);
            if (!Strings.isNullOrEmpty(label)) body.put("label", label);
        } catch (JSONException e) {
            // Any JSONException from building the body is rethrown as an unchecked
            // IllegalStateException, so this method declares no checked exception.
            throw new IllegalStateException("json", e);
        }
        // IOExceptions from postJson pass through undeclared, carrying the server's error code as
        // their message when there is one.
        final JSONObject j = postJson(context, "/api/v1/calls/caller-ids/verify", body);
        return new VerificationStart(
                j.optString("id", ""),
                j.optString("status", "pending"),
                j.isNull("validationCode") ? null : j.optString("validationCode", null)
        );
    }
}
