/*
 * Wraps the on-call schedule HTTP endpoints in blocking static calls that return small immutable
 * value objects. Each public method builds a path, and the get/post/patch/delete helpers join it
 * to the base URL from PolicyManager. execute then adds the bearer device token, sends the request
 * synchronously on the shared client, and turns the reply into a JSONObject. Non-2xx statuses,
 * unparsable bodies and missing activation data all surface as IOException. JSON shape errors are
 * also wrapped as IOException, except in listSchedules, which drops bad rows instead.
 */
package global.omemo.app.miniapps.oncall;

import android.content.Context;

import androidx.annotation.Nullable;

import global.omemo.app.policy.PolicyManager;

import java.time.Instant;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the OnCall cloud API ({@code /api/v1/oncall/*}), authenticated
 * with the device token and base URL from the {@link PolicyManager}.
 */
public final class OnCallClient {

    /**
     * Only static members exist, so the constructor is private and never called.
     */
    private OnCallClient() {
    }

    /**
     * Content type sent with every POST and PATCH body.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client instance is shared by every call, so all requests reuse its connection pool and
     * dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * A new PolicyManager is built on each call, so a token stored after activation is seen
     * without restarting; null and empty both count as not activated.
     */
    private static String token(Context ctx) throws IOException {
        String t = new PolicyManager(ctx).getDeviceToken();
        if (t == null || t.isEmpty()) {
            throw new IOException("not_activated");
        }
        return t;
    }

    /**
     * Throws the same "not_activated" message as token, so a caller cannot tell from the message
     * whether the URL or the token was missing.
     */
    private static String baseUrl(Context ctx) throws IOException {
        String b = new PolicyManager(ctx).getBaseUrl();
        if (b == null || b.isEmpty()) {
            throw new IOException("not_activated");
        }
        return b;
    }

    /**
     * Every verb goes through here, which is why the Authorization header is set once in this
     * method; the token check runs after the caller has already resolved the base URL.
     */
    private static JSONObject execute(Context ctx, Request.Builder builder) throws IOException {
        String tok = token(ctx);
        builder.header("Authorization", "Bearer " + tok);
        // try-with-resources closes the response and its body even when an IOException is thrown
        // below.
        try (Response resp = CLIENT.newCall(builder.build()).execute()) {
            // The body is read before the status check so that error text can be attached, e.g. a
            // 403 with body {"error":"x"} becomes "http_403: {"error":"x"}".
            String bodyStr = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                throw new IOException("http_" + resp.code() + (bodyStr.isEmpty() ? "" : ": " + bodyStr));
            }
            // A successful empty body, such as a bodiless DELETE reply, yields an empty object
            // rather than a parse error.
            if (bodyStr.isEmpty()) return new JSONObject();
            try {
                return new JSONObject(bodyStr);
            } catch (JSONException e) {
                // A 2xx reply that is not a JSON object, for example a JSON array or HTML, is
                // reported as IOException with the parse error as cause.
                throw new IOException("non_json_response", e);
            }
        }
    }

    private static JSONObject getJson(Context ctx, String path) throws IOException {
        String base = baseUrl(ctx);
        Request.Builder b = new Request.Builder().url(base + path).get();
        return execute(ctx, b);
    }

    /**
     * The body is serialized before the base URL is checked, so an unactivated device fails only
     * after this step.
     */
    private static JSONObject postJson(Context ctx, String path, JSONObject body) throws IOException {
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        String base = baseUrl(ctx);
        Request.Builder b = new Request.Builder().url(base + path).post(rb);
        return execute(ctx, b);
    }

    private static JSONObject patchJson(Context ctx, String path, JSONObject body) throws IOException {
        RequestBody rb = RequestBody.create(body.toString(), JSON);
        String base = baseUrl(ctx);
        // PATCH is set by method name; the body is required because OkHttp rejects PATCH without
        // one.
        Request.Builder b = new Request.Builder().url(base + path).method("PATCH", rb);
        return execute(ctx, b);
    }

    /**
     * The parsed reply is discarded; only success or IOException matters to callers.
     */
    private static void deleteJson(Context ctx, String path) throws IOException {
        String base = baseUrl(ctx);
        Request.Builder b = new Request.Builder().url(base + path).delete();
        execute(ctx, b);
    }

    /* ----------------------------------------------------------- */

    public static final class Shift {
        public final String id;
        public final String jid;
        public final String name;
        @Nullable public final String role;
        @Nullable public final String ward;
        public final String startsAtIso;
        public final String endsAtIso;
        /**
         * Derived from the ISO strings by parseIsoMillis, so an unparsable timestamp shows up here
         * as 0 while the ISO field keeps the raw text.
         */
        public final long startsAtMillis;
        public final long endsAtMillis;

        /**
         * id, jid, name, startsAt and endsAt are mandatory: getString throws JSONException when
         * any is missing or null.
         */
        public Shift(JSONObject j) throws JSONException {
            this.id = j.getString("id");
            this.jid = j.getString("jid");
            this.name = j.getString("name");
            // isNull is true both for a missing key and for a JSON null, so role ends up null in
            // either case; the same pattern applies to ward.
            this.role = j.isNull("role") ? null : j.optString("role", null);
            this.ward = j.isNull("ward") ? null : j.optString("ward", null);
            this.startsAtIso = j.getString("startsAt");
            this.endsAtIso = j.getString("endsAt");
            this.startsAtMillis = parseIsoMillis(startsAtIso);
            this.endsAtMillis = parseIsoMillis(endsAtIso);
        }
    }

    /**
     * Built from separately parsed parts in getCurrent rather than from a JSONObject; now and next
     * are null when the server sends null or omits them.
     */
    public static final class CurrentSchedule {
        @Nullable public final String ward;
        @Nullable public final Shift now;
        @Nullable public final Shift next;
        public final java.util.List<Shift> upcoming;
        public CurrentSchedule(@Nullable String ward, @Nullable Shift now,
                        @Nullable Shift next, java.util.List<Shift> upcoming) {
            this.ward = ward; this.now = now; this.next = next; this.upcoming = upcoming;
        }
    }

    public static final class ScheduleSummary {
        public final String id;
        public final String name;
        @Nullable public final String ward;
        public final String role;
        @Nullable public final String archivedAtIso;
        public final String createdAtIso;
        public ScheduleSummary(JSONObject j) throws JSONException {
            this.id = j.getString("id");
            this.name = j.getString("name");
            this.ward = j.isNull("ward") ? null : j.optString("ward", null);
            // When the server omits role, the summary defaults to "GRANTEE".
            this.role = j.optString("role", "GRANTEE");
            this.archivedAtIso = j.isNull("archivedAt") ? null : j.optString("archivedAt", null);
            // createdAt falls back to an empty string rather than null.
            this.createdAtIso = j.optString("createdAt", "");
        }
    }

    public static final class ShareRow {
        public final String id;
        public final String granteeJid;
        public final String role;
        @Nullable public final String revokedAtIso;
        public final String createdAtIso;
        public ShareRow(JSONObject j) throws JSONException {
            this.id = j.getString("id");
            // A missing granteeJid becomes an empty string, and a missing role defaults to
            // "VIEWER".
            this.granteeJid = j.optString("granteeJid", "");
            this.role = j.optString("role", "VIEWER");
            this.revokedAtIso = j.isNull("revokedAt") ? null : j.optString("revokedAt", null);
            this.createdAtIso = j.optString("createdAt", "");
        }
    }

    public static final class ScheduleDetail {
        public final String id;
        public final String name;
        @Nullable public final String ward;
        public final String role;
        public final java.util.List<Shift> shifts;
        public final java.util.List<ShareRow> shares;
        /**
         * Unlike listSchedules, one malformed shift or share makes the whole constructor throw;
         * missing arrays just leave the lists empty.
         */
        public ScheduleDetail(JSONObject j) throws JSONException {
            this.id = j.getString("id");
            this.name = j.getString("name");
            this.ward = j.isNull("ward") ? null : j.optString("ward", null);
            this.role = j.optString("role", "GRANTEE");
            this.shifts = new java.util.ArrayList<>();
            org.json.JSONArray a = j.optJSONArray("shifts");
            if (a != null) for (int i = 0; i < a.length(); i++) shifts.add(new Shift(a.getJSONObject(i)));
            this.shares = new java.util.ArrayList<>();
            org.json.JSONArray s = j.optJSONArray("shares");
            if (s != null) for (int i = 0; i < s.length(); i++) shares.add(new ShareRow(s.getJSONObject(i)));
        }
    }

    /* ----------------------------------------------------------- */

    /** {@code GET /api/v1/oncall/current} */
    public static CurrentSchedule getCurrent(Context ctx) throws IOException {
        JSONObject j = getJson(ctx, "/api/v1/oncall/current");
        try {
            // Any JSONException from a malformed now, next or upcoming entry is turned into
            // IOException below, so callers get all or nothing.
            String ward = j.isNull("ward") ? null : j.optString("ward", null);
            Shift now = j.isNull("now") ? null : new Shift(j.getJSONObject("now"));
            Shift next = j.isNull("next") ? null : new Shift(j.getJSONObject("next"));
            java.util.List<Shift> upcoming = new java.util.ArrayList<>();
            // A missing "upcoming" key leaves the list empty instead of failing.
            org.json.JSONArray arr = j.optJSONArray("upcoming");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    upcoming.add(new Shift(arr.getJSONObject(i)));
                }
            }
            return new CurrentSchedule(ward, now, next, upcoming);
        } catch (JSONException je) {
            throw new IOException("malformed_oncall_response", je);
        }
    }

    /** {@code GET /api/v1/oncall/schedules} */
    public static java.util.List<ScheduleSummary> listSchedules(Context ctx) throws IOException {
        JSONObject j = getJson(ctx, "/api/v1/oncall/schedules");
        java.util.List<ScheduleSummary> out = new java.util.ArrayList<>();
        // If the reply has no "schedules" array the result is an empty list, indistinguishable
        // from having no schedules.
        org.json.JSONArray arr = j.optJSONArray("schedules");
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                // Rows that fail to parse, such as one missing id or name, are silently skipped so
                // the rest of the list still loads.
                try { out.add(new ScheduleSummary(arr.getJSONObject(i))); } catch (JSONException ignored) {}
            }
        }
        return out;
    }

    /** {@code POST /api/v1/oncall/schedules} */
    public static ScheduleSummary createSchedule(Context ctx, String name, @Nullable String ward) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            // An empty ward is treated like null and left out of the request body.
            if (ward != null && !ward.isEmpty()) body.put("ward", ward);
        } catch (JSONException je) { throw new IOException("encode_failed", je); }
        // The created schedule is read from the reply; if the server omits role it defaults to
        // "GRANTEE" as in ScheduleSummary.
        JSONObject resp = postJson(ctx, "/api/v1/oncall/schedules", body);
        try {
            return new ScheduleSummary(resp);
        } catch (JSONException e) {
            throw new IOException("malformed_response", e);
        }
    }

    /** {@code GET /api/v1/oncall/schedules/{id}} */
    public static ScheduleDetail getSchedule(Context ctx, String id) throws IOException {
        // The id is concatenated into the path as is, without URL encoding.
        JSONObject j = getJson(ctx, "/api/v1/oncall/schedules/" + id);
        try {
            return new ScheduleDetail(j);
        } catch (JSONException je) {
            throw new IOException("malformed_response", je);
        }
    }

    /** {@code DELETE /api/v1/oncall/schedules/{id}} */
    public static void deleteSchedule(Context ctx, String id) throws IOException {
        // Succeeds on any 2xx status, including one with an empty body.
        deleteJson(ctx, "/api/v1/oncall/schedules/" + id);
    }

    /** {@code POST /api/v1/oncall/schedules/{id}/shifts} */
    public static Shift addShift(Context ctx, String scheduleId,
                                  String jid, String name, @Nullable String role,
                                  @Nullable String ward,
                                  String startsAtIso, String endsAtIso) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("jid", jid);
            body.put("name", name);
            // Empty role and ward strings are omitted, same as null, so the server sees no value
            // for them.
            if (role != null && !role.isEmpty()) body.put("role", role);
            if (ward != null && !ward.isEmpty()) body.put("ward", ward);
            // The timestamps are sent exactly as given; the reply's startsAt/endsAt are reparsed
            // into millis by the Shift constructor.
            body.put("startsAt", startsAtIso);
            body.put("endsAt", endsAtIso);
        } catch (JSONException e) {
            throw new IOException("encode_failed", e);
        }
        JSONObject j = postJson(ctx, "/api/v1/oncall/schedules/" + scheduleId + "/shifts", body);
        try {
            return new Shift(j);
        } catch (JSONException e) {
            throw new IOException("malformed_response", e);
        }
    }

    /** {@code POST /api/v1/oncall/schedules/{scheduleId}/shares} */
    public static void shareSchedule(Context ctx, String scheduleId,
                                      String granteeJid, @Nullable String role) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("granteeJid", granteeJid);
            // Only null is omitted here; an empty role string is still sent, unlike in addShift.
            if (role != null) body.put("role", role);
        } catch (JSONException e) { throw new IOException(e); }
        // The reply body is ignored, so no ShareRow is returned.
        postJson(ctx, "/api/v1/oncall/schedules/" + scheduleId + "/shares", body);
    }

    /** {@code PATCH /api/v1/oncall/schedules/{scheduleId}/shares/{shareId}} */
    public static void setShareRole(Context ctx, String scheduleId, String shareId,
                                     String newRole) throws IOException {
        JSONObject body = new JSONObject();
        // A JSONException here is wrapped with no message, unlike the "encode_failed" message in
        // addShift.
        try { body.put("role", newRole); } catch (JSONException e) { throw new IOException(e); }
        patchJson(ctx, "/api/v1/oncall/schedules/" + scheduleId + "/shares/" + shareId, body);
    }

    /** {@code DELETE /api/v1/oncall/schedules/{scheduleId}/shares/{shareId}} */
    public static void revokeShare(Context ctx, String scheduleId, String shareId) throws IOException {
        // Revokes one share by its own id; both ids go into the path unencoded.
        deleteJson(ctx, "/api/v1/oncall/schedules/" + scheduleId + "/shares/" + shareId);
    }

    /** {@code DELETE /api/v1/oncall/schedules/{id}/shifts/{shiftId}} */
    public static void deleteShift(Context ctx, String scheduleId, String shiftId) throws IOException {
        // Same empty-body handling as deleteSchedule applies.
        deleteJson(ctx, "/api/v1/oncall/schedules/" + scheduleId + "/shifts/" + shiftId);
    }

    /* ----------------------------------------------------------- */

    private static long parseIsoMillis(String iso) {
        try {
            // Instant.parse accepts only instant-style ISO-8601 text; a null input throws
            // NullPointerException, which is also a RuntimeException and so is caught below.
            return Instant.parse(iso).toEpochMilli();
        } catch (RuntimeException e) {
            // 0 is used as the failure value, so callers cannot tell a bad timestamp from a real
            // one at the epoch itself.
            return 0L;
        }
    }
}
