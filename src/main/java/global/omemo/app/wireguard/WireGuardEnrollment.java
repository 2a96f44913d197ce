package global.omemo.app.wireguard;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import global.omemo.app.wireguard.WireGuardManager.PeerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Client side of the WireGuard enrollment flow.
 *
 * <p>Three jobs:
 *
 * <ol>
 *   <li>Get or generate the device's public key via
 *       {@link WireGuardManager}.</li>
 *   <li>POST {@code {publicKey}} to the portal's
 *       {@code /api/v1/device/wg} endpoint, get the assigned peer
 *       fields back.</li>
 *   <li>Cache the response JSON in SharedPreferences so the boot-time
 *       auto-bring-up can re-create the {@link PeerConfig} without a
 *       network request.</li>
 * </ol>
 */
public final class WireGuardEnrollment {

    private static final String TAG = "WireGuardEnrollment";

    /**
     * This is a separate preferences file from the default one that holds wg_enabled and wg_only.
     */
    private static final String PREFS_NAME = "omemo_wireguard";
    /** SharedPreferences key for the cached last-successful enrollment JSON. */
    static final String PREF_CACHED_PEER_CONFIG = "cached_peer_config_json";

    private static final MediaType JSON_TYPE;

    static {
        MediaType mt;
        try {
            mt = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException e) {
            mt = null;
        }
        JSON_TYPE = mt;
    }

    @NonNull private final OkHttpClient httpClient;

    @NonNull private final String portalBaseUrl;

    @NonNull private final String deviceToken;

    @NonNull private final Context appContext;

    public WireGuardEnrollment(Context context, @NonNull OkHttpClient client,
                               @NonNull String portalBaseUrl, @NonNull String deviceToken) {
        this.appContext = context.getApplicationContext();
        this.httpClient = client;
        // One trailing slash is stripped so the path appended later does not produce "//". For
        // example, "base/" becomes "base". Only one slash is removed.
        this.portalBaseUrl = portalBaseUrl.endsWith("/")
                ? portalBaseUrl.substring(0, portalBaseUrl.length() - 1)
                : portalBaseUrl;
        this.deviceToken = deviceToken;
    }

    /**
     * A JSONException from getString reaches parseResponse, which rethrows it as
     * IllegalStateException.
     */
    private static List<String> jsonStringArrayToList(JSONArray arr) throws JSONException {
        ArrayList<String> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) {
            out.add(arr.getString(i));
        }
        return out;
    }

    /** Parse the portal's enrollment JSON into a {@link PeerConfig}. */
    private static PeerConfig parseResponse(String body) {
        try {
            JSONObject obj = new JSONObject(body);
            // serverPublicKey, serverEndpoint, deviceIp, allowedIps and dns are required; if any
            // is missing, this throws. The defaults are an empty preshared key, a /24 suffix and a
            // 90 s keepalive. An empty array yields an empty list.
            return new PeerConfig(
                    obj.getString("serverPublicKey"),
                    obj.getString("serverEndpoint"),
                    obj.optString("presharedKey", ""),
                    obj.getString("deviceIp"),
                    obj.optInt("deviceCidrSuffix", 24),
                    jsonStringArrayToList(obj.getJSONArray("allowedIps")),
                    jsonStringArrayToList(obj.getJSONArray("dns")),
                    obj.optInt("persistentKeepaliveSeconds", 90));
        } catch (JSONException e) {
            throw new IllegalStateException("malformed WG enrollment response: " + e.getMessage(), e);
        }
    }

    private void saveCachedPeerConfig(String json) {
        SharedPreferences prefs = appContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // apply() writes to disk in the background, but loadCachedPeerConfig() in this process
        // sees the new value at once.
        prefs.edit().putString(PREF_CACHED_PEER_CONFIG, json).apply();
    }

    /**
     * Read the cached peer config from the last successful enrollment.
     *
     * @return {@code null} if nothing's cached or the cache is
     *     malformed (treated as "no config available; user must
     *     re-enroll manually").
     */
    @Nullable
    public PeerConfig loadCachedPeerConfig() {
        SharedPreferences prefs = appContext.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        // This uses the same file and key that saveCachedPeerConfig() writes.
        String json = prefs.getString(PREF_CACHED_PEER_CONFIG, null);
        if (json == null) {
            return null;
        }
        try {
            return parseResponse(json);
        } catch (IllegalStateException e) {
            Log.w(TAG, "cached peer config is malformed; ignoring", e);
            return null;
        }
    }

    /**
     * Get or generate the public key, register it with the portal,
     * and cache the response. Blocks on HTTP I/O — call from a worker
     * thread. Throws on any non-2xx response or malformed JSON; the
     * returned {@link PeerConfig} is usable as-is by the
     * {@link WireGuardManager}.
     */
    public PeerConfig registerAndFetchConfig() {
        WireGuardManager tm = WireGuardManager.get(appContext);
        String publicKey = tm.getOrGeneratePublicKey();

        JSONObject body = new JSONObject();
        try {
            body.put("publicKey", publicKey);
        } catch (JSONException e) {
            throw new IllegalStateException("JSON build failure", e);
        }

        Request request = new Request.Builder()
                .url(portalBaseUrl + "/api/v1/device/wg")
                .header("Authorization", "Bearer " + deviceToken)
                .method("POST", RequestBody.create(body.toString(), JSON_TYPE))
                .build();

        // try-with-resources closes the response, which releases its connection on every path.
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody respBody = response.body();
            // A missing body is read as "". On a 2xx response, "" fails parsing, so nothing is
            // cached.
            String text = respBody != null ? respBody.string() : "";
            // The body is read before the status check so that the error message includes the
            // server's reply.
            if (!response.isSuccessful()) {
                throw new IOException("WG enrollment HTTP " + response.code()
                        + " " + text);
            }
            // Parsing comes before saving. A 2xx response with malformed JSON throws here and
            // never replaces the cached config.
            PeerConfig config = parseResponse(text);
            // Only cache on success. A failed enrollment leaves
            // the previous good config intact so boot-time
            // auto-bring-up still works.
            saveCachedPeerConfig(text);
            return config;
        } catch (IOException e) {
            // Rethrown unchecked; the method declares no checked exceptions.
            throw sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site, T is inferred as RuntimeException, and the generic cast has no effect
        // at runtime. The original IOException is therefore thrown itself, and a catch of
        // RuntimeException will not see it. The return type only lets callers write "throw".
        throw (T) thrown;
    }
}
