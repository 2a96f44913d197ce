package global.omemo.app.fleet;

import android.content.Context;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP client for the portal's {@code /api/v1/fleet/*} API (the users in this tenant's scope and
 * their location fixes, and this device's own fix reports), authenticated with the device bearer token held by {@link PolicyManager}.
 * Blocking; call off the main thread.
 */
public final class FleetClient {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(30, TimeUnit.SECONDS)
            .build();

    private FleetClient() {
    }

    /** One user in scope with the last fix, if any; the coordinates are 0 when there is none. */
    public static final class TrackedUser {
        public final String id;
        public final String jid;
        public final String displayName;
        public final double latitude;
        public final double longitude;
        public final String capturedAtIso; // nullable
        public final String placeName;     // nullable
        public final Double accuracyM;     // nullable
        private final boolean fix;

        TrackedUser(JSONObject o) throws JSONException {
            this.id = o.getString("id");
            this.jid = o.optString("jid", "");
            // The list and the sheet need a name; a user without one goes by the JID.
            this.displayName = o.isNull("displayName") ? jid : o.optString("displayName", jid);
            this.fix = !o.isNull("latitude") && !o.isNull("longitude");
            this.latitude = fix ? o.getDouble("latitude") : 0d;
            this.longitude = fix ? o.getDouble("longitude") : 0d;
            this.capturedAtIso = o.isNull("capturedAt") ? null : o.optString("capturedAt", null);
            this.placeName = o.isNull("placeName") ? null : o.optString("placeName", null);
            this.accuracyM = o.isNull("accuracyM") ? null : o.getDouble("accuracyM");
        }

        public boolean hasFix() {
            return fix;
        }
    }

    /** One point of a user's trail. */
    public static final class Fix {
        public final double latitude;
        public final double longitude;

        Fix(JSONObject o) throws JSONException {
            this.latitude = o.getDouble("latitude");
            this.longitude = o.getDouble("longitude");
        }
    }

    /** The users in this device's fleet scope, each with the last fix the portal holds. */
    public static List<TrackedUser> listUsers(Context ctx) throws Exception {
        JSONArray arr = doGet(ctx, url(ctx).addPathSegment("users").build()).optJSONArray("users");
        List<TrackedUser> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            out.add(new TrackedUser(arr.getJSONObject(i)));
        }
        return out;
    }

    /** A user's fixes over the last {@code hours} hours, oldest first. */
    public static List<Fix> getHistory(Context ctx, String userId, int hours) throws Exception {
        HttpUrl u = url(ctx).addPathSegment("users").addPathSegment(userId).addPathSegment("history")
                .addQueryParameter("hours", String.valueOf(hours)).build();
        JSONArray arr = doGet(ctx, u).optJSONArray("fixes");
        List<Fix> out = new ArrayList<>();
        for (int i = 0; arr != null && i < arr.length(); i++) {
            out.add(new Fix(arr.getJSONObject(i)));
        }
        return out;
    }

    /** Reports one location fix of this device (the portal knows the device's user by its token). */
    public static void reportFix(Context ctx, double latitude, double longitude, Double accuracyM, String capturedAtIso)
            throws Exception {
        JSONObject body = new JSONObject().put("latitude", latitude).put("longitude", longitude)
                .put("accuracyM", accuracyM == null ? JSONObject.NULL : accuracyM).put("capturedAt", capturedAtIso);
        execute(ctx, new Request.Builder().url(url(ctx).addPathSegment("location").build())
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))));
    }

    private static HttpUrl.Builder url(Context ctx) throws IOException {
        String base = new PolicyManager(ctx).getBaseUrl();
        HttpUrl url = base == null || base.isEmpty() ? null : HttpUrl.parse(base + "/api/v1/fleet");
        if (url == null) {
            throw new IOException("not_activated");
        }
        return url.newBuilder();
    }

    private static JSONObject doGet(Context ctx, HttpUrl url) throws IOException {
        return execute(ctx, new Request.Builder().url(url).get());
    }

    private static JSONObject execute(Context ctx, Request.Builder builder) throws IOException {
        String token = new PolicyManager(ctx).getDeviceToken();
        if (token == null || token.isEmpty()) {
            throw new IOException("not_activated");
        }
        Request request = builder.header("Authorization", "Bearer " + token).build();
        try (Response resp = CLIENT.newCall(request).execute()) {
            String text = resp.body() == null ? "" : resp.body().string();
            if (!resp.isSuccessful()) {
                String msg = "";
                try {
                    msg = new JSONObject(text).optString("error", "");
                } catch (JSONException ignored) {
                }
                throw new IOException(msg.isEmpty() ? "http_" + resp.code() : msg);
            }
            try {
                return new JSONObject(text);
            } catch (JSONException e) {
                throw new IOException("malformed_response", e);
            }
        }
    }
}
