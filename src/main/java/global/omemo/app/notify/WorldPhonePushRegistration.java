/*
 * Registers two push instances, this app's own and the mail application's, with the local push
 * database, then posts any endpoint it already holds for them to the policy server. prepare fills
 * in missing push account and server settings from the given account, registers both instances and
 * looks up each stored endpoint. publish maps an application and instance pair to a purpose, skips
 * a repeat of the same endpoint within twelve hours and posts on a new thread. The last posted
 * endpoint and its time are kept per purpose in the policy preferences and written only after the
 * post call returns without an IOException.
 */
package global.omemo.app.notify;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import co.silento.chat.R;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.UnifiedPushDatabase;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public final class WorldPhonePushRegistration {

    static final String INSTANCE = "omemo-world-phone";

    static final String KEYMAIL_APPLICATION = "global.omemo.keymail";

    static final String KEYMAIL_INSTANCE = "keymail-new-mail";

    private static final String PREF_LAST_ENDPOINT = "world_phone_push_last_endpoint";

    private static final String PREF_LAST_ENDPOINT_POSTED_AT =
            "world_phone_push_last_endpoint_posted_at";

    /**
     * Twelve hours in milliseconds: 12 * 60 * 60 * 1000 = 43,200,000.
     */
    private static final long ENDPOINT_REPUBLISH_INTERVAL_MS = 12L * 60L * 60L * 1000L;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Shared by every post; a connect over 6 seconds or a read wait over 15 seconds fails the call
     * with an IOException.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .connectTimeout(6L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .build();

    private WorldPhonePushRegistration() {
    }

    /**
     * Does nothing for a null or disabled account. Only unset values are filled: an account that
     * is missing, blank or "none" becomes the anchor's bare JID, and a blank server becomes the
     * default, so values the user set are kept.
     */
    public static void prepare(Context context, Account anchor) {
        if (context == null || anchor == null || !anchor.isEnabled()) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
        String pushAccount = preferences.getString("up_push_account", "none");
        String storedServer = preferences.getString("up_push_server", appContext.getString(R.string.default_push_server));
        String pushServer;
        // A blank value can be stored even though a default exists, so blank falls back to the
        // default here, and the trimmed server is what the endpoint lookup uses.
        if (storedServer == null || storedServer.trim().isEmpty()) {
            pushServer = appContext.getString(R.string.default_push_server);
        } else {
            pushServer = storedServer.trim();
        }
        SharedPreferences.Editor editor = preferences.edit();
        if (pushAccount == null
                || pushAccount.trim().isEmpty()
                || "none".equalsIgnoreCase(pushAccount.trim())) {
            editor.putString("up_push_account", anchor.getJid().asBareJid().toString());
        }
        if (storedServer == null || storedServer.trim().isEmpty()) {
            editor.putString("up_push_server", pushServer);
        }
        editor.apply();

        // An instance with no stored endpoint yet is skipped by publishExistingEndpoint, so only
        // endpoints the database already holds are posted from here.
        UnifiedPushDatabase pushDatabase = UnifiedPushDatabase.getInstance(appContext);
        pushDatabase.register(appContext.getPackageName(), INSTANCE);
        pushDatabase.register(KEYMAIL_APPLICATION, KEYMAIL_INSTANCE);
        publishExistingEndpoint(appContext, anchor, pushServer, INSTANCE);
        publishExistingEndpoint(appContext, anchor, pushServer, KEYMAIL_INSTANCE);
    }

    private static void publishExistingEndpoint(
            Context context,
            Account anchor,
            String pushServer,
            String instance
    ) {
        if (context == null
                || anchor == null
                || pushServer == null
                || pushServer.trim().isEmpty()
                || instance == null
                || instance.isEmpty()) {
            return;
        }
        // Any failure, including a runtime error from the database, is swallowed, so prepare does
        // not throw from this step.
        try {
            UnifiedPushDatabase.ApplicationEndpoint stored =
                    UnifiedPushDatabase.getInstance(context).getEndpoint(
                            anchor.getUuid(), pushServer.trim(), instance);
            if (stored != null) {
                publish(context, stored.application, instance, stored.endpoint);
            }
        } catch (Throwable ignored) {
            // Best-effort registration only.
        }
    }

    /**
     * Only two pairs are accepted: INSTANCE with this app's package name gives WORLD_PHONE, and
     * KEYMAIL_INSTANCE with KEYMAIL_APPLICATION gives KEYMAIL; any other pair returns. Without a
     * base URL and device token from the policy manager nothing is sent.
     */
    public static void publish(Context context, String application, String instance, String endpoint) {
        if (context == null || endpoint == null || endpoint.isEmpty()) {
            return;
        }
        final String version;
        final String purpose;
        if (INSTANCE.equals(instance) && context.getPackageName().equals(application)) {
            version = "_purpose_v1";
            purpose = "WORLD_PHONE";
        } else if (KEYMAIL_INSTANCE.equals(instance) && KEYMAIL_APPLICATION.equals(application)) {
            version = "_keymail_purpose_v1";
            purpose = "KEYMAIL";
        } else {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final PolicyManager policyManager = new PolicyManager(appContext);
        final String baseUrl = policyManager.getBaseUrl();
        final String deviceToken = policyManager.getDeviceToken();
        if (baseUrl == null || baseUrl.isEmpty() || deviceToken == null || deviceToken.isEmpty()) {
            return;
        }
        final SharedPreferences preferences = PolicyManager.getPrefs(appContext);
        final long now = System.currentTimeMillis();
        // Suffixing the keys with the version keeps a separate record per purpose, so posting one
        // purpose never suppresses the other.
        final String lastEndpointKey = PREF_LAST_ENDPOINT + version;
        final String lastPostedAtKey = PREF_LAST_ENDPOINT_POSTED_AT + version;
        final long lastPostedAt = preferences.getLong(lastPostedAtKey, 0L);
        // Skipped only when the endpoint matches and less than twelve hours have passed: posted at
        // hour 0, the same endpoint at hour 11 returns, at hour 13 it is posted again; a changed
        // endpoint is posted at once.
        if (endpoint.equals(preferences.getString(lastEndpointKey, ""))
                && (now - lastPostedAt) < ENDPOINT_REPUBLISH_INTERVAL_MS) {
            return;
        }
        // The network call runs off the caller's thread; the record is updated only after
        // postEndpoint returns, so a post that throws leaves the old record and a later publish
        // tries again.
        new Thread(() -> {
            try {
                postEndpoint(appContext, baseUrl, deviceToken, endpoint, purpose);
                preferences.edit()
                        .putString(lastEndpointKey, endpoint)
                        .putLong(lastPostedAtKey, System.currentTimeMillis())
                        .apply();
            } catch (IOException ignored) {
                // Best-effort; a failed post is retried on a later publish.
            }
        }, "omemo-push-register").start();
    }

    private static void postEndpoint(
            Context context,
            String baseUrl,
            String deviceToken,
            String endpoint,
            String purpose
    ) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("endpoint", endpoint);
            body.put("deviceLabel", Build.MANUFACTURER + " " + Build.MODEL);
            body.put("purpose", purpose);
        } catch (Exception e) {
            Log.w(Config.LOGTAG, "json", e);
            return;
        }
        Request request = new Request.Builder()
                .url(baseUrl.replaceAll("/+$", "") + "/api/v1/me/push/endpoints")
                .header("Authorization", "Bearer " + deviceToken)
                .post(RequestBody.create(body.toString(), JSON))
                .build();
        try (Response response = HTTP.newCall(request).execute()) {
            // Any non-2xx status becomes an IOException named after the code, such as "http_401",
            // so publish does not record the endpoint; the response is closed either way.
            if (!response.isSuccessful()) {
                throw new IOException("http_" + response.code());
            }
        }
    }
}
