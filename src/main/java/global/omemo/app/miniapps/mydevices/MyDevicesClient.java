/*
 * Wraps the my-devices REST endpoints as static, blocking calls that turn JSON replies into
 * immutable value classes. Each public method builds a path and goes through doGet, doPost or
 * doPatch. Those helpers read the base URL and bearer token from PolicyManager on every request,
 * run the call on one shared OkHttpClient and return the top-level JSON object, or throw
 * IOException. A non-2xx reply becomes an IOException carrying the server's "error" string when it
 * has one. Most wrappers fall back to defaults for missing fields; Peer is stricter and needs
 * "id". Without a stored base URL or token, calls fail with "not_activated" before any network
 * traffic.
 */
package global.omemo.app.miniapps.mydevices;

import android.content.Context;

import androidx.annotation.Nullable;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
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
 * HTTP client for the {@code /api/v1/my-devices/*} API, authenticated with
 * the device bearer token held by {@link global.omemo.app.policy.PolicyManager}.
 *
 * <p>All methods do blocking I/O and must be called off the main thread.
 */
public final class MyDevicesClient {

    /**
     * Content type for the JSON bodies that doPost and doPatch send; GET requests carry no body.
     */
    private static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client shared by all calls, so connections are pooled across requests. A connect gets 8
     * s, each read waits up to 20 s, and callTimeout caps the whole call, including reading the
     * body, at 30 s.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Never instantiated; every entry point is static.
     */
    private MyDevicesClient() {
    }

    /**
     * One peer in the caller's scoped set. Optional fields are null when the
     * server sends them as JSON null.
     */
    public static final class Peer {
        /**
         * Required: getString throws JSONException when "id" is missing, and list turns that into
         * an IOException "malformed_peer" for the whole response.
         */
        public final String id;
        public final String jid;
        public final String displayName;      // nullable
        public final String customerId;
        public final String customerName;     // nullable

        public final String subscriptionStatus; // "NONE" when absent
        public final String currentPeriodStartIso; // nullable
        public final String currentPeriodEndIso;   // nullable
        public final Integer daysUntilExpiry;      // nullable
        public final boolean entitled;
        public final boolean deactivated;
        public final int deviceCount;
        public final String lastSeenAtIso;
        public final String policyId;
        public final String policyName;

        public Peer(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            // Empty string when the key is absent; unlike the fields below, it has no isNull
            // guard.
            this.jid = o.optString("jid", "");
            // isNull is true both for a missing key and for JSON null, so either case yields Java
            // null before optString is reached.
            this.displayName = o.isNull("displayName") ? null : o.optString("displayName", null);
            this.customerId = o.isNull("customerId") ? null : o.optString("customerId", null);
            this.customerName = o.isNull("customerName") ? null : o.optString("customerName", null);

            // Absent means the peer has no subscription data, not an error.
            this.subscriptionStatus = o.optString("subscriptionStatus", "NONE");
            this.currentPeriodStartIso = o.isNull("currentPeriodStart")
                    ? null : o.optString("currentPeriodStart", null);
            this.currentPeriodEndIso = o.isNull("currentPeriodEnd")
                    ? null : o.optString("currentPeriodEnd", null);
            // Boxed so that "no value" (null) differs from 0 days. getInt throws when the value
            // cannot be read as an int, which fails the whole list call.
            this.daysUntilExpiry = o.isNull("daysUntilExpiry") ? null : o.getInt("daysUntilExpiry");
            // Absent flags read as false and an absent deviceCount as 0, so a sparse row looks
            // like a plain, inactive peer.
            this.entitled = o.optBoolean("entitled", false);
            this.deactivated = o.optBoolean("deactivated", false);
            this.deviceCount = o.optInt("deviceCount", 0);
            // Null when missing or JSON null, like policyId and policyName below.
            this.lastSeenAtIso = o.isNull("lastSeenAt") ? null : o.optString("lastSeenAt", null);
            this.policyId = o.isNull("policyId") ? null : o.optString("policyId", null);
            this.policyName = o.isNull("policyName") ? null : o.optString("policyName", null);
        }
    }

    /**
     * Built only by list; when "peers" is missing, peers is an empty list rather than null.
     */
    public static final class PeerListResponse {
        /** The caller's scope; "NONE" when absent. */
        public final String scope;
        public final List<Peer> peers;

        public PeerListResponse(String scope, List<Peer> peers) {
            this.scope = scope;
            this.peers = peers;
        }
    }

    /**
     * A remote policy row: id, name, owning customer and default flag.
     */
    public static final class Policy {
        /**
         * Every string defaults to "" and the constructor never throws, so a row with missing
         * fields still yields a Policy with blank values.
         */
        public final String id;
        public final String customerId;
        public final String name;
        public final boolean isDefault;

        /**
         * Callers pass only real JSON objects; listPolicies skips other array entries before
         * reaching here.
         */
        public Policy(JSONObject o) {
            this.id = o.optString("id", "");
            this.customerId = o.optString("customerId", "");
            this.name = o.optString("name", "");
            this.isDefault = o.optBoolean("isDefault", false);
        }
    }

    /**
     * One declared policy key from {@code GET /api/v1/my-devices/policy-schema}.
     */
    public static final class PolicyField {
        /**
         * Empty string when the server omits "key".
         */
        public final String key;
        /** "boolean" when absent. */
        public final String type;
        public final String label;
        public final String hint;
        public final String category;
        /** The raw "default" value; null when absent. */
        @Nullable
        public final Object defaultValue;

        public PolicyField(JSONObject o) {
            this.key = o.optString("key", "");
            this.type = o.optString("type", "boolean");
            // Falls back to the key, so a field with key "x" and no label is shown as "x".
            this.label = o.optString("label", this.key);
            this.hint = o.optString("hint", "");
            this.category = o.optString("category", "");
            // opt keeps the value's own JSON type (Boolean, Number, String, nested object or
            // array), so readers must check it against the declared type before using it.
            this.defaultValue = o.opt("default");
        }
    }

    /** The schema response: category list + ordered fields. */
    public static final class PolicySchema {
        /**
         * Both lists keep the server's array order, which sets how categories and fields are laid
         * out.
         */
        public final List<String> categories;
        public final List<PolicyField> fields;

        public PolicySchema(List<String> categories, List<PolicyField> fields) {
            this.categories = categories;
            this.fields = fields;
        }
    }

    /**
     * Full detail of one policy from
     * {@code GET /api/v1/my-devices/policies/{id}}, including its values.
     */
    public static final class PolicyDetail {
        public final String id;
        public final String name;
        public final boolean isDefault;
        /**
         * Defaults to false, so a reply that omits it is treated as read-only.
         */
        public final boolean editable;
        /** The policy's values. Never null (empty object when the server
         *  omits it). */
        public final JSONObject values;

        public PolicyDetail(JSONObject o) {
            this.id = o.optString("id", "");
            this.name = o.optString("name", "");
            this.isDefault = o.optBoolean("isDefault", false);
            this.editable = o.optBoolean("editable", false);
            // optJSONObject returns null for a missing or non-object "values", which is replaced
            // by a fresh empty object so readers need no null check.
            JSONObject v = o.optJSONObject("values");
            this.values = v == null ? new JSONObject() : v;
        }
    }

    /**
     * One active eSIM as reported by a device. Every string field is null
     * when missing, JSON null or blank.
     */
    public static final class ActiveEsim {
        public final String deviceId;
        @Nullable
        public final String displayName;
        @Nullable
        public final String carrier;
        /**
         * Nullable in practice, like every string here that goes through nullableString, even
         * without the annotation.
         */
        public final String phoneNumber;
        public final String iccid;
        public final String imsi;
        /** Null when absent or negative. */
        @Nullable
        public final Integer subscriptionId;
        @Nullable
        public final String lastHeartbeatAtIso;

        public ActiveEsim(JSONObject o) {
            this.deviceId = nullableString(o, "deviceId");
            this.displayName = nullableString(o, "displayName");
            this.carrier = nullableString(o, "carrier");
            this.phoneNumber = nullableString(o, "phoneNumber");
            this.iccid = nullableString(o, "iccid");
            this.imsi = nullableString(o, "imsi");
            // -1 marks a missing key. For example, 3 becomes 3, while -1, -5 or no key become
            // null; 0 is kept.
            int sub = o.optInt("subscriptionId", -1);
            this.subscriptionId = sub >= 0 ? Integer.valueOf(sub) : null;
            this.lastHeartbeatAtIso = nullableString(o, "lastHeartbeatAt");
        }
    }

    /**
     * Parses an {@code activeEsims} array. Entries that are not JSON objects
     * are skipped; a null array yields an empty list.
     */
    private static List<ActiveEsim> parseActiveEsims(@Nullable JSONArray arr) {
        // Always returns a new mutable list, never null.
        ArrayList<ActiveEsim> out = new ArrayList<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) {
            // optJSONObject returns null for nulls, numbers and strings, so those entries are
            // dropped rather than failing the call.
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            out.add(new ActiveEsim(o));
        }
        return out;
    }

    /** The reissue response: the new activation secret and its QR body. */
    public static final class Reissue {
        /**
         * Read from the top level of the reply, not from a nested object. Missing strings become
         * "" and a missing count becomes 0, so the constructor never fails.
         */
        public final String activationSecret;
        public final String expiresAtIso;
        /** The QR body text. */
        public final String qrBody;
        public final int invalidatedDeviceCount;

        public Reissue(JSONObject o) {
            this.activationSecret = o.optString("activationSecret", "");
            this.expiresAtIso = o.optString("expiresAt", "");
            this.qrBody = o.optString("qrBody", "");
            this.invalidatedDeviceCount = o.optInt("invalidatedDeviceCount", 0);
        }
    }

    /**
     * Fetches the scoped peer list. Throws IOException on transport or HTTP
     * failure and on a malformed peer entry.
     */
    public static PeerListResponse list(Context ctx) throws IOException {
        // Throws "not_activated", an HTTP error or "malformed_response" before any peer parsing
        // starts.
        JSONObject body = doGet(ctx, "/api/v1/my-devices");
        String scope = body.optString("scope", "NONE");
        JSONArray arr = body.optJSONArray("peers");
        ArrayList<Peer> peers = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                try {
                    // getJSONObject throws on a non-object entry and Peer throws on a missing
                    // "id". Either aborts the whole list, unlike listPolicies, which skips bad
                    // entries.
                    peers.add(new Peer(arr.getJSONObject(i)));
                } catch (JSONException e) {
                    throw new IOException("malformed_peer", e);
                }
            }
        }
        return new PeerListResponse(scope, peers);
    }

    /**
     * Lists the remote policies.
     */
    public static List<Policy> listPolicies(Context ctx) throws IOException {
        // The reply is expected as {"policies":[...]}; a missing array yields an empty list.
        JSONObject body = doGet(ctx, "/api/v1/my-devices/policies");
        ArrayList<Policy> out = new ArrayList<>();
        JSONArray arr = body.optJSONArray("policies");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                // Non-object entries are dropped without an error, so the result may be shorter
                // than the server's array.
                if (o != null) out.add(new Policy(o));
            }
        }
        return out;
    }

    /**
     * Fetches the declared policy schema.
     */
    public static PolicySchema getPolicySchema(Context ctx) throws IOException {
        JSONObject body = doGet(ctx, "/api/v1/my-devices/policy-schema");
        ArrayList<String> categories = new ArrayList<>();
        JSONArray cats = body.optJSONArray("categories");
        if (cats != null) {
            // optString turns non-string entries into their text form, so a numeric category 5
            // becomes "5".
            for (int i = 0; i < cats.length(); i++) categories.add(cats.optString(i, ""));
        }
        ArrayList<PolicyField> fields = new ArrayList<>();
        JSONArray flds = body.optJSONArray("fields");
        if (flds != null) {
            for (int i = 0; i < flds.length(); i++) {
                JSONObject o = flds.optJSONObject(i);
                // Non-object entries are skipped; order among the kept fields is preserved.
                if (o != null) fields.add(new PolicyField(o));
            }
        }
        return new PolicySchema(categories, fields);
    }

    /**
     * Fetches one policy's full detail including its values.
     */
    public static PolicyDetail getPolicy(Context ctx, String policyId)
            throws IOException {
        // policyId is appended to the path as is, without URL encoding, so it must already be a
        // path-safe id.
        JSONObject body = doGet(ctx,
                "/api/v1/my-devices/policies/" + policyId);
        // Reply is {"policy":{...}}; a missing or non-object "policy" fails rather than returning
        // a blank PolicyDetail.
        JSONObject o = body.optJSONObject("policy");
        if (o == null) {
            throw new IOException("malformed_get_response");
        }
        return new PolicyDetail(o);
    }

    /**
     * Creates a policy with the given name and policy body.
     */
    public static Policy createPolicy(Context ctx, String name, JSONObject overrides)
            throws IOException {
        // Request shape is {"name": name, "policy": overrides}; the reply's "policy" row is parsed
        // into a Policy.
        JSONObject req = new JSONObject();
        try {
            req.put("name", name);
            req.put("policy", overrides);
        } catch (JSONException e) {
            throw new IOException("encode_failed", e);
        }
        JSONObject body = doPost(ctx, "/api/v1/my-devices/policies", req);
        JSONObject o = body.optJSONObject("policy");
        if (o == null) {
            throw new IOException("malformed_create_response");
        }
        return new Policy(o);
    }

    /**
     * Patches a policy. {@code name} and {@code overrides} may each be null
     * to leave them out of the request. Returns the updated policy row.
     */
    public static Policy updatePolicy(Context ctx, String policyId, @Nullable String name, @Nullable JSONObject overrides)
            throws IOException {
        JSONObject req = new JSONObject();
        try {
            // Only non-null arguments become keys, so passing both as null sends an empty object
            // {}.
            if (name != null) req.put("name", name);
            if (overrides != null) req.put("policy", overrides);
        } catch (JSONException e) {
            throw new IOException("encode_failed", e);
        }
        JSONObject body = doPatch(ctx, "/api/v1/my-devices/policies/" + policyId, req);
        JSONObject o = body.optJSONObject("policy");
        if (o == null) {
            throw new IOException("malformed_update_response");
        }
        return new Policy(o);
    }

    /**
     * Assigns (or clears, on null) the peer's policy.
     */
    public static void setPeerPolicy(Context ctx, String deviceId,
                                     @Nullable String policyId) throws IOException {
        JSONObject req = new JSONObject();
        try {
            // JSONObject.NULL is needed because putting a Java null removes the key; this way
            // clearing sends "policyId": null explicitly.
            req.put("policyId", policyId == null ? JSONObject.NULL : policyId);
        } catch (JSONException e) {
            throw new IOException("encode_failed", e);
        }
        // The reply is not used, but doPatch still parses it, so a 2xx reply that is not a JSON
        // object throws "malformed_response".
        doPatch(ctx, "/api/v1/my-devices/" + deviceId + "/policy", req);
    }

    /**
     * Requests a wipe of a peer's devices.
     *
     * @return the server's {@code devicesWiped} count, 0 when absent
     */
    public static int wipePeer(Context ctx, String deviceId) throws IOException {
        // An empty JSON object is sent, so the request has a JSON body and content type.
        JSONObject body = doPost(ctx, "/api/v1/my-devices/" + deviceId
                + "/wipe", new JSONObject());
        // For example, {"devicesWiped":2} returns 2, and a reply without the key returns 0.
        return body.optInt("devicesWiped", 0);
    }

    /**
     * Lists one peer's active eSIMs; empty when the server omits the field.
     */
    public static List<ActiveEsim> listPeerActiveEsims(Context ctx, String deviceId)
            throws IOException {
        JSONObject body = doGet(ctx, "/api/v1/my-devices/" + deviceId + "/esims");
        // A missing or non-array "activeEsims" yields an empty list through parseActiveEsims.
        return parseActiveEsims(body.optJSONArray("activeEsims"));
    }

    /**
     * Reissues the peer's activation secret.
     */
    public static Reissue reissuePeer(Context ctx, String deviceId)
            throws IOException {
        JSONObject body = doPost(ctx, "/api/v1/my-devices/" + deviceId
                + "/reissue", new JSONObject());
        // Missing fields give an empty secret and QR body rather than an error, so callers should
        // check for "".
        return new Reissue(body);
    }

    /** Reads a trimmed string field; a missing, JSON null or blank value
     *  reads as null. */
    @Nullable
    private static String nullableString(JSONObject o, String key) {
        // o is never null from the callers shown here; the guard makes the helper total.
        if (o == null || o.isNull(key)) return null;
        // Trimming means "  " becomes null and " 8944 " becomes "8944".
        String v = o.optString(key, "").trim();
        return v.isEmpty() ? null : v;
    }

    /**
     * The URL and token are resolved before the request is sent, so an unactivated device fails
     * without touching the network.
     */
    private static JSONObject doGet(Context ctx, String path) throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .header("Authorization", "Bearer " + token(ctx))
                .get()
                .build();
        // try-with-resources closes the response, which returns the connection to the shared pool
        // even when an exception is thrown.
        try (Response resp = CLIENT.newCall(request).execute()) {
            // The body is read fully before the status check, so error replies can pass their text
            // to httpError.
            String text = resp.body() == null ? "" : resp.body().string();
            // isSuccessful covers only 200 to 299. Any other code, including a redirect the client
            // does not follow, becomes an error.
            if (!resp.isSuccessful()) {
                throw httpError(resp.code(), text);
            }
            try {
                // The top level must be a JSON object. An array, or the empty text from a missing
                // body, fails here.
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    /**
     * Same flow as doGet, except the given JSON object is serialised and sent as the POST body.
     */
    private static JSONObject doPost(Context ctx, String path, JSONObject body)
            throws IOException {
        Request request = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .header("Authorization", "Bearer " + token(ctx))
                .post(RequestBody.create(body.toString(), JSON_TYPE))
                .build();
        try (Response resp = CLIENT.newCall(request).execute()) {
            String text = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw httpError(resp.code(), text);
            }
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    /** PATCH twin of doPost; returns the JSON object response body. */
    private static JSONObject doPatch(Context ctx, String path, JSONObject body)
            throws IOException {
        // Same flow as doPost, with the body sent under the PATCH method.
        Request request = new Request.Builder()
                .url(baseUrl(ctx) + path)
                .header("Authorization", "Bearer " + token(ctx))
                .method("PATCH", RequestBody.create(body.toString(), JSON_TYPE))
                .build();
        try (Response resp = CLIENT.newCall(request).execute()) {
            // As in doGet, the text is read before the status check so error details reach
            // httpError.
            String text = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw httpError(resp.code(), text);
            }
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }

    /**
     * For example, a 403 with {"error":"forbidden"} gives "forbidden", while a 500 with text
     * "oops" gives "http_500:oops". An empty "error" or non-JSON text uses the fallback, which
     * carries the raw body.
     */
    private static IOException httpError(int code, String text) {
        try {
            String msg = new JSONObject(text).optString("error", "");
            if (!msg.isEmpty()) return new IOException(msg);
        } catch (JSONException ignored) {
        }
        return new IOException("http_" + code + ":" + text);
    }

    /**
     * A new PolicyManager is built on each call, so every request sees the currently stored URL.
     * Paths start with "/" and are appended directly.
     */
    private static String baseUrl(Context ctx) throws IOException {
        String url = new PolicyManager(ctx).getBaseUrl();
        if (url == null || url.isEmpty()) {
            throw new IOException("not_activated");
        }
        return url;
    }

    /**
     * Read fresh on each request, like the base URL, so a changed token applies to the next call.
     * Null or empty fails with the same "not_activated" message as baseUrl.
     */
    private static String token(Context ctx) throws IOException {
        String token = new PolicyManager(ctx).getDeviceToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("not_activated");
        }
        return token;
    }
}
