/*
 * Calls the lookup service's HTTP API with blocking requests through one shared OkHttpClient and
 * parses the JSON replies into Bank and Lookup values. Each call first reads the base URL and
 * device bearer token from PolicyManager, and either one missing raises
 * IllegalStateException("not_activated") before any request is sent. Because the calls block,
 * callers must run them off the main thread, as SpeiActivity does with its executor. A non-2xx GET
 * or POST raises IOException "http_<code>:<body>", a reply that is not a JSON object raises
 * "malformed_response", and a failed delete reports only the code.
 */
package global.omemo.app.miniapps.spei;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Strings;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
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
 * Typed OkHttp client for the SPEI CEP lookup service. Uses the
 * PolicyManager device token and base URL.
 */
public final class SpeiClient {

    /**
     * Content type for the POST bodies built by postJson.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * One client is shared by all calls so connections are pooled; a connect gets 8 seconds, each
     * read 30, and the whole call is capped at 35.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(35, TimeUnit.SECONDS)
            .build();

    /**
     * Only static methods; no instances.
     */
    private SpeiClient() { }

    public static final class Bank {
        public final String code;
        public final String name;
        /**
         * Missing fields become empty strings.
         */
        public Bank(JSONObject json) {
            this.code = json.optString("code", "");
            this.name = json.optString("name", "");
        }
    }

    public static final class Lookup {
        public final String id;
        public final String status;
        public final String claveRastreo;
        public final BigDecimal amountPesos;
        public final String operationDate;
        public final String senderClabe;
        public final String receiverClabe;
        public final String senderBankCode;
        public final String cepUrl;
        public final String cepReceiptId;
        public final String label;
        public final String createdAtIso;
        public final String errorMessage;

        /**
         * Parsing is lenient: missing plain strings become empty, status defaults to "PENDING",
         * and a bad or missing amount becomes zero, so a malformed row never throws.
         */
        public Lookup(JSONObject json) {
            this.id = json.optString("id", "");
            this.status = json.optString("status", "PENDING");
            this.claveRastreo = json.optString("claveRastreo", "");
            BigDecimal pesos;
            try {
                // The server sends integer cents, and movePointLeft(2) turns 123456 into 1234.56
                // exactly, with no floating-point rounding. A non-numeric value throws and falls
                // back to zero.
                pesos = new BigDecimal(json.optString("amountCents", "0")).movePointLeft(2);
            } catch (Exception ignored) {
                pesos = BigDecimal.ZERO;
            }
            this.amountPesos = pesos;
            this.operationDate = json.optString("operationDate", "");
            this.senderClabe = json.optString("senderClabe", "");
            this.receiverClabe = json.optString("receiverClabe", "");
            this.senderBankCode = json.optString("senderBankCode", "");
            // isNull is true both for an absent key and for JSON null, so these four fields are
            // null in either case and otherwise hold the string.
            this.cepUrl = json.isNull("cepUrl") ? null : json.optString("cepUrl", null);
            this.cepReceiptId = json.isNull("cepReceiptId") ? null : json.optString("cepReceiptId", null);
            this.label = json.isNull("label") ? null : json.optString("label", null);
            this.createdAtIso = json.optString("createdAt", "");
            this.errorMessage = json.isNull("errorMessage") ? null : json.optString("errorMessage", null);
        }
    }

    @NonNull
    private static String baseUrl(@NonNull Context ctx) {
        // A new PolicyManager is built on every call; nothing is cached here.
        PolicyManager pm = new PolicyManager(ctx);
        String url = pm.getBaseUrl();
        if (Strings.isNullOrEmpty(url)) {
            // The same message as token, so callers can treat a missing URL or token as one "not
            // activated" case.
            throw new IllegalStateException("not_activated");
        }
        return url;
    }

    @NonNull
    private static String token(@NonNull Context ctx) {
        PolicyManager pm = new PolicyManager(ctx);
        String tok = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(tok)) {
            throw new IllegalStateException("not_activated");
        }
        return tok;
    }

    @NonNull
    private static JSONObject doGet(@NonNull Context ctx, @NonNull String url) throws IOException {
        Request req = new Request.Builder()
                .url(url)
                .header("Authorization", "Bearer " + token(ctx))
                .get()
                .build();
        try (Response resp = CLIENT.newCall(req).execute()) {
            // The body is read before the status check so the error message includes the server's
            // reply; try-with-resources closes the response afterwards.
            String bodyStr = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                // A 404, for example, becomes "http_404:" followed by the response body.
                throw new IOException("http_" + resp.code() + ":" + bodyStr);
            }
            try {
                // The top level must be a JSON object; a top-level array fails as malformed.
                return new JSONObject(bodyStr);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    @NonNull
    private static JSONObject postJson(@NonNull Context ctx, @NonNull String path, @NonNull JSONObject body)
            throws IOException {
        Request req = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .header("Authorization", "Bearer " + token(ctx))
                .method("POST", RequestBody.create(body.toString(), JSON_TYPE))
                .build();
        try (Response resp = CLIENT.newCall(req).execute()) {
            String bodyStr = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code() + ":" + bodyStr);
            }
            try {
                return new JSONObject(bodyStr);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    // -------------------------------------------------------------------- api

    @NonNull
    public static List<Bank> listBanks(@NonNull Context ctx) throws IOException {
        JSONObject response = doGet(ctx, baseUrl(ctx) + "/api/v1/spei/banks");
        List<Bank> out = new ArrayList<>();
        // A missing "banks" array gives an empty list, and entries that are not objects are
        // skipped.
        JSONArray arr = response.optJSONArray("banks");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row != null) out.add(new Bank(row));
            }
        }
        return out;
    }

    @NonNull
    public static List<Lookup> listLookups(@NonNull Context ctx) throws IOException {
        JSONObject response = doGet(ctx, baseUrl(ctx) + "/api/v1/spei/lookups");
        List<Lookup> out = new ArrayList<>();
        // Same handling as listBanks: no "lookups" array gives an empty list, and non-object
        // entries are dropped.
        JSONArray arr = response.optJSONArray("lookups");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject row = arr.optJSONObject(i);
                if (row != null) out.add(new Lookup(row));
            }
        }
        return out;
    }

    @NonNull
    public static Lookup getLookup(@NonNull Context ctx, @NonNull String id) throws IOException {
        JSONObject response = doGet(ctx, baseUrl(ctx) + "/api/v1/spei/lookups/" + id);
        // The lookup object is expected at the top level of the reply, not wrapped.
        return new Lookup(response);
    }

    @NonNull
    public static Lookup createLookup(
            @NonNull Context ctx,
            @NonNull String claveRastreo,
            long amountCents,
            @NonNull String operationDate,
            @NonNull String senderClabe,
            @NonNull String receiverClabe,
            @NonNull String senderBankCode,
            @Nullable String label) throws IOException {
        // amountCents goes out as integer cents, so a caller holding pesos multiplies by 100
        // (1234.56 becomes 123456). The label key is left out when the label is null or empty.
        JSONObject body = new JSONObject();
        try {
            body.put("claveRastreo", claveRastreo);
            body.put("amountCents", amountCents);
            body.put("operationDate", operationDate);
            body.put("senderClabe", senderClabe);
            body.put("receiverClabe", receiverClabe);
            body.put("senderBankCode", senderBankCode);
            if (label != null && !label.isEmpty()) body.put("label", label);
        } catch (JSONException e) {
            // The checked JSONException is rethrown unchecked, so callers only handle IOException.
            throw new IllegalStateException("encode_failed", e);
        }
        // The created lookup is parsed from the reply the same way getLookup parses one.
        JSONObject response = postJson(ctx, "/api/v1/spei/lookup", body);
        return new Lookup(response);
    }

    /**
     * Only the status is checked; the body is never read, so a failure reports "http_<code>"
     * without the server's message.
     */
    public static void deleteLookup(@NonNull Context ctx, @NonNull String id) throws IOException {
        Request req = new Request.Builder()
                .url(baseUrl(ctx) + "/api/v1/spei/lookups/" + id)
                .header("Authorization", "Bearer " + token(ctx))
                .delete()
                .build();
        try (Response resp = CLIENT.newCall(req).execute()) {
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code());
            }
        }
    }
}
