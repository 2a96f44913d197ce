/*
 * Wraps the server's transfer-tracking REST API. Each public static method builds a path under
 * /api/v1/swift-transfers, sends it through getJson, postJson or delete, and maps the JSON reply
 * into immutable value classes. All three helpers take the base URL from PolicyManager, and
 * execute adds a Bearer header from the stored device token. Both values must be set, or the call
 * fails with IOException("not_activated") before any network traffic. Every failure is an
 * IOException rethrown unchecked through sneakyThrow, so no signature declares it but it still
 * propagates to callers. One OkHttpClient instance is shared by all calls.
 */
package global.omemo.app.miniapps.swift;

import android.content.Context;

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
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OkHttp client for /api/v1/swift-transfers. The server base URL comes from
 * {@link PolicyManager} and every request carries the device token stored there.
 *
 * Every method blocks the caller and MUST run off the main thread.
 */
public final class SwiftClient {

    /**
     * Content type for every POST body. The charset matches the UTF-8 bytes that
     * RequestBody.create writes for a String.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * A single shared client lets all calls reuse OkHttp's connection pool. The 45 s callTimeout
     * bounds the whole call, which covers the 8 s connect limit plus the 20 s read limit.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build();

    /**
     * Built from a list entry, a create response or the top level of a detail response. Only id is
     * required, because getString throws JSONException when it is absent; every other field falls
     * back to a default.
     */
    public static final class Transfer {
        public final String id;
        public final String uetr;           // nullable
        public final String senderBank;
        public final String beneficiaryBank;
        public final BigDecimal amount;
        public final String currency;
        public final BigDecimal fee;        // nullable
        public final String reference;      // nullable
        public final String status;
        public final String role;
        public final String ownerJid;       // nullable
        public final String createdAtIso;
        public final String updatedAtIso;
        /** Last tracker evidence ("", empty sources if never checked). */
        public final String trackerCheckedAt;
        public final java.util.List<SourceResult> trackerSources;

        public Transfer(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            // isNull is true both for a missing key and for an explicit JSON null, so uetr is null
            // in either case rather than an empty string.
            this.uetr = o.isNull("uetr") ? null : o.optString("uetr", null);
            this.senderBank = o.optString("senderBank", "");
            this.beneficiaryBank = o.optString("beneficiaryBank", "");
            // The value is read as text so BigDecimal parses it directly, and a missing amount
            // becomes zero. Text that is not numeric makes the constructor throw
            // NumberFormatException, which is not a JSONException.
            this.amount = new BigDecimal(o.optString("amount", "0"));
            this.currency = o.optString("currency", "USD");
            // Follows the same null rule as uetr: a missing or null fee stays null, and anything
            // else is parsed as a decimal.
            this.fee = o.isNull("fee") ? null : new BigDecimal(o.optString("fee", "0"));
            this.reference = o.isNull("reference") ? null : o.optString("reference", null);
            this.status = o.optString("status", "DRAFT");
            this.role = o.optString("role", "OWNER");
            this.ownerJid = o.isNull("ownerJid") ? null : o.optString("ownerJid", null);
            this.createdAtIso = o.optString("createdAt", "");
            this.updatedAtIso = o.optString("updatedAt", "");
            java.util.ArrayList<SourceResult> sources = new java.util.ArrayList<>();
            String checked = "";
            // The snapshot is optional. Each entry in its sources array goes through SourceResult.
            // An element that is not an object makes getJSONObject throw, which fails the whole
            // Transfer.
            JSONObject snap = o.optJSONObject("trackerSnapshot");
            if (snap != null) {
                checked = snap.optString("checkedAt", "");
                JSONArray arr = snap.optJSONArray("sources");
                if (arr != null) {
                    for (int i = 0; i < arr.length(); i++) {
                        sources.add(new SourceResult(arr.getJSONObject(i)));
                    }
                }
            }
            this.trackerCheckedAt = checked;
            this.trackerSources = sources;
        }
    }

    /**
     * Parsed from an addMilestone response or from a detail's milestones array. id is required,
     * and kind defaults to OTHER when absent.
     */
    public static final class Milestone {
        public final String id;
        public final String submitterJid;
        public final String kind;
        public final String description;   // nullable
        public final String occurredAtIso;

        public Milestone(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.submitterJid = o.optString("submitterJid", "");
            this.kind = o.optString("kind", "OTHER");
            this.description = o.isNull("description") ? null : o.optString("description", null);
            this.occurredAtIso = o.optString("occurredAt", "");
        }
    }

    /**
     * Parsed from a grantShare response or from a detail's shares array. revokedAtIso is null when
     * that field is missing or JSON null.
     */
    public static final class Share {
        public final String id;
        public final String granteeJid;
        public final String createdAtIso;
        public final String revokedAtIso;  // nullable

        public Share(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.granteeJid = o.optString("granteeJid", "");
            this.createdAtIso = o.optString("createdAt", "");
            this.revokedAtIso = o.isNull("revokedAt") ? null : o.optString("revokedAt", null);
        }
    }

    /**
     * The transfer fields are read from the same top-level object that holds the milestones and
     * shares arrays. A detail response is therefore one transfer object with two extra arrays, and
     * an absent array yields an empty list.
     */
    public static final class Detail {
        public final Transfer transfer;
        public final java.util.List<Milestone> milestones;
        public final java.util.List<Share> shares;

        public Detail(JSONObject o) throws JSONException {
            this.transfer = new Transfer(o);
            this.milestones = new java.util.ArrayList<>();
            JSONArray ms = o.optJSONArray("milestones");
            if (ms != null) {
                for (int i = 0; i < ms.length(); i++) {
                    this.milestones.add(new Milestone(ms.getJSONObject(i)));
                }
            }
            this.shares = new java.util.ArrayList<>();
            JSONArray sh = o.optJSONArray("shares");
            if (sh != null) {
                for (int i = 0; i < sh.length(); i++) {
                    this.shares.add(new Share(sh.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Appears in three places: inside a transfer's tracker snapshot, in AutoCheck's list, and as
     * the whole response of checkOneHost. source and displayName sit at the top level, while the
     * outcome sits under a nested result object.
     */
    public static final class SourceResult {
        public final String source;
        public final String displayName;
        public final boolean ok;
        public final String status;
        public final String details;
        public final String reason;
        public final String message;
        public final SantanderParsed parsed;

        public SourceResult(JSONObject o) throws JSONException {
            this.source = o.optString("source", "");
            this.displayName = o.optString("displayName", "");
            JSONObject r = o.optJSONObject("result");
            // A missing result object gives ok=false, the fixed reason missing_result and empty
            // strings. The early return is allowed only because every final field has been
            // assigned just before it.
            if (r == null) {
                this.ok = false;
                this.status = "";
                this.details = "";
                this.reason = "missing_result";
                this.message = "";
                this.parsed = null;
                return;
            }
            this.ok = r.optBoolean("ok", false);
            this.status = r.optString("status", "");
            this.details = r.optString("details", "");
            this.reason = r.optString("reason", "");
            this.message = r.optString("message", "");
            // parsed is optional. When present it becomes the typed projection below; otherwise it
            // stays null.
            JSONObject p = r.optJSONObject("parsed");
            this.parsed = p == null ? null : new SantanderParsed(p);
        }
    }

    /** Typed projection of the santander source's parsed payload. */
    public static final class SantanderParsed {
        public final String statusText;
        public final String latestEvent;
        public final String lastUpdateText;
        public final String currency;
        public final String charges;
        public final String totalElapsed;
        public final String uetr;
        public final java.util.List<BankRow> banks;

        public SantanderParsed(JSONObject o) throws JSONException {
            this.statusText = o.optString("statusText", "");
            this.latestEvent = o.optString("latestEvent", "");
            this.lastUpdateText = o.optString("lastUpdateText", "");
            this.currency = o.optString("currency", "");
            this.charges = o.optString("charges", "");
            this.totalElapsed = o.optString("totalElapsed", "");
            this.uetr = o.optString("uetr", "");
            this.banks = new java.util.ArrayList<>();
            // Each bank entry becomes a BankRow in server order. A missing array leaves the list
            // empty.
            JSONArray arr = o.optJSONArray("banks");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    this.banks.add(new BankRow(arr.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Needs no throws clause, because optString never throws and each missing field becomes an
     * empty string.
     */
    public static final class BankRow {
        public final String name;
        public final String bic;
        public final String country;

        public BankRow(JSONObject o) {
            this.name = o.optString("name", "");
            this.bic = o.optString("bic", "");
            this.country = o.optString("country", "");
        }
    }

    /**
     * Result of checking every tracker source in one request. found defaults to false and uetr to
     * an empty string when absent.
     */
    public static final class AutoCheck {
        public final String uetr;
        public final boolean found;
        public final java.util.List<SourceResult> sources;

        public AutoCheck(JSONObject o) throws JSONException {
            this.uetr = o.optString("uetr", "");
            this.found = o.optBoolean("found", false);
            this.sources = new java.util.ArrayList<>();
            JSONArray arr = o.optJSONArray("sources");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    this.sources.add(new SourceResult(arr.getJSONObject(i)));
                }
            }
        }
    }

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SwiftClient() {
    }

    /**
     * A new PolicyManager is read on each request, so a changed base URL applies to the next call.
     * sneakyThrow itself throws; the leading throw only gives the compiler a path that does not
     * return.
     */
    private static String baseUrl(Context ctx) {
        String url = new PolicyManager(ctx).getBaseUrl();
        if (Strings.isNullOrEmpty(url)) {
            throw sneakyThrow(new IOException("not_activated"));
        }
        return url;
    }

    /**
     * Same contract as baseUrl. It is called from execute after the URL has been built, so on a
     * device with neither value set the baseUrl check fails first.
     */
    private static String token(Context ctx) {
        String token = new PolicyManager(ctx).getDeviceToken();
        if (Strings.isNullOrEmpty(token)) {
            throw sneakyThrow(new IOException("not_activated"));
        }
        return token;
    }

    // --- Transfers -------------------------------------------------------

    /** @return the transfers listed by the server, or null on a malformed response. */
    public static List<Transfer> listTransfers(Context ctx) {
        // A reply without a transfers array yields an empty list rather than an error.
        JSONObject obj = getJson(ctx, "/api/v1/swift-transfers");
        JSONArray arr = obj.optJSONArray("transfers");
        List<Transfer> out = new ArrayList<>();
        if (arr != null) {
            // One malformed element aborts the whole list, with malformed_transfers_response
            // wrapping the JSONException.
            try {
                for (int i = 0; i < arr.length(); i++) {
                    out.add(new Transfer(arr.getJSONObject(i)));
                }
            } catch (JSONException cause) {
                throw sneakyThrow(new IOException("malformed_transfers_response", cause));
            }
        }
        return out;
    }

    public static Transfer createTransfer(Context ctx, String uetr, String senderBank,
                                          String beneficiaryBank, BigDecimal amount,
                                          String currency, BigDecimal fee,
                                          String reference, String valueDate) {
        JSONObject body = new JSONObject();
        try {
            // Optional strings that are null or empty are left out of the body instead of being
            // sent as "".
            if (uetr != null && !uetr.isEmpty()) {
                body.put("uetr", uetr);
            }
            // org.json's put with a null value removes the key, so a null bank or currency is
            // simply absent from the body. A null amount instead throws NullPointerException at
            // doubleValue.
            body.put("senderBank", senderBank);
            body.put("beneficiaryBank", beneficiaryBank);
            // Amounts go out as JSON numbers through doubleValue, so the decimal is rounded to the
            // nearest double before sending.
            body.put("amount", amount.doubleValue());
            body.put("currency", currency);
            if (fee != null) {
                body.put("fee", fee.doubleValue());
            }
            if (reference != null && !reference.isEmpty()) {
                body.put("reference", reference);
            }
            if (valueDate != null && !valueDate.isEmpty()) {
                body.put("valueDate", valueDate);
            }
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("encode_failed", cause));
        }
        // The server replies with the created transfer, parsed the same way as a list entry.
        JSONObject resp = postJson(ctx, "/api/v1/swift-transfers", body);
        try {
            return new Transfer(resp);
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("malformed_create_response", cause));
        }
    }

    public static Detail getDetail(Context ctx, String id) {
        // id is concatenated into the path exactly as given.
        JSONObject resp = getJson(ctx, "/api/v1/swift-transfers/" + id);
        try {
            return new Detail(resp);
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("malformed_detail_response", cause));
        }
    }

    public static AutoCheck autoCheck(Context ctx, String id) {
        // An empty JSON object is posted as the body. The reply carries found plus one result per
        // source.
        JSONObject resp = postJson(ctx, "/api/v1/swift-transfers/" + id + "/auto-check",
                new JSONObject());
        try {
            return new AutoCheck(resp);
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("malformed_autocheck_response", cause));
        }
    }

    public static SourceResult checkOneHost(Context ctx, String id, String host) {
        // host goes into the query string as given. The reply is one source object at the root, so
        // SourceResult reads source, displayName and result from the top level.
        JSONObject resp = postJson(ctx,
                "/api/v1/swift-transfers/" + id + "/auto-check?host=" + host,
                new JSONObject());
        try {
            return new SourceResult(resp);
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("malformed_host_check_response", cause));
        }
    }

    public static Milestone addMilestone(Context ctx, String id, String kind,
                                         String description, String occurredAtIso) {
        JSONObject body = new JSONObject();
        try {
            body.put("kind", kind);
            // description is skipped when empty, but occurredAt is skipped only when null. An
            // empty occurredAt string is still sent.
            if (description != null && !description.isEmpty()) {
                body.put("description", description);
            }
            if (occurredAtIso != null) {
                body.put("occurredAt", occurredAtIso);
            }
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("encode_failed", cause));
        }
        JSONObject resp = postJson(ctx, "/api/v1/swift-transfers/" + id + "/milestones", body);
        try {
            return new Milestone(resp);
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("malformed_milestone_response", cause));
        }
    }

    public static void deleteTransfer(Context ctx, String id) {
        // The parsed reply is discarded. A non-2xx status still throws from execute.
        delete(ctx, "/api/v1/swift-transfers/" + id);
    }

    public static Share grantShare(Context ctx, String id, String granteeJid) {
        JSONObject body = new JSONObject();
        try {
            // A null granteeJid removes the key, leaving the body as {}.
            body.put("granteeJid", granteeJid);
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("encode_failed", cause));
        }
        JSONObject resp = postJson(ctx, "/api/v1/swift-transfers/" + id + "/shares", body);
        try {
            return new Share(resp);
        } catch (JSONException cause) {
            throw sneakyThrow(new IOException("malformed_share_response", cause));
        }
    }

    public static void revokeShare(Context ctx, String id, String shareId) {
        delete(ctx, "/api/v1/swift-transfers/" + id + "/shares/" + shareId);
    }

    // --- Transport --------------------------------------------------------

    private static void delete(Context ctx, String path) {
        // A DELETE with no body. Its reply goes through the same status and JSON checks as any
        // other call.
        Request.Builder rb = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .delete();
        execute(ctx, rb);
    }

    private static JSONObject getJson(Context ctx, String path) {
        Request.Builder rb = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .get();
        return execute(ctx, rb);
    }

    private static JSONObject postJson(Context ctx, String path, JSONObject body) {
        // The whole body is serialized to one string before the request is built.
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        Request.Builder builder = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .method("POST", rb);
        return execute(ctx, builder);
    }

    /**
     * Runs the request with the device Bearer token. Non-2xx → throws IOException
     * with message "http_<code>", followed by the server's {error} field (or the raw
     * body) when the body is not empty. A success with an empty body yields an empty
     * object.
     */
    private static JSONObject execute(Context ctx, Request.Builder rb) {
        try {
            // The Authorization header is added here, once for every verb.
            Request request = rb.header("Authorization", "Bearer " + token(ctx)).build();
            // try-with-resources closes the response and frees its connection. body.string() reads
            // the full body into memory before any status check.
            try (Response response = CLIENT.newCall(request).execute()) {
                ResponseBody body = response.body();
                String raw = body == null ? "" : body.string();
                // For example, a 404 with body {"error":"not_found"} becomes "http_404:
                // not_found". A 502 with an HTML page carries the raw HTML after the colon.
                if (!response.isSuccessful()) {
                    throw new IOException("http_" + response.code()
                            + (raw.isEmpty() ? "" : (": " + tryError(raw))));
                }
                // A 2xx reply with no body, such as a 204, becomes an empty object. Callers that
                // then need an id get a JSONException from getString.
                if (raw.isEmpty()) {
                    return new JSONObject();
                }
                try {
                    return new JSONObject(raw);
                } catch (JSONException cause) {
                    throw new IOException("non_json_response", cause);
                }
            }
        } catch (IOException cause) {
            throw sneakyThrow(cause);
        }
    }

    private static String tryError(String raw) {
        try {
            // When the body is a JSON object without an error field, the fallback is the raw body.
            // Text that is not JSON takes the catch branch below and also returns it unchanged.
            return new JSONObject(raw).optString("error", raw);
        } catch (JSONException cause) {
            return raw;
        }
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception object is thrown as-is.
        // Callers infer T as RuntimeException, and the RuntimeException return type lets them
        // write "throw sneakyThrow(...)".
        throw (T) thrown;
    }
}
