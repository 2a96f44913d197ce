/*
 * Obtains a device token from the portal for the first connected account on the brand domain,
 * using that account's stored credentials, and saves it as the policy activation.
 * repairInBackground is the entry point: it must run inside the connection service, picks an
 * account through eligibleAccount, allows one attempt per ten minutes and hands the network work
 * to the given executor. Each outcome is written as a readable status to a private preferences
 * file, which lastStatus reads back.
 */
package global.omemo.app.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.common.base.Strings;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import java.util.Locale;
import java.util.concurrent.Executor;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public final class ConsumerActivation {

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600,000.
     */
    private static final long RETRY_INTERVAL_MS = 10L * 60L * 1000L;

    private static final String PREFS = "consumer_activation";

    private static final String KEY_LAST_ATTEMPT = "last_attempt_ms";

    private static final String KEY_LAST_STATUS = "last_status";

    private static final String PORTAL_URL = "https://portal.brand.example";

    private static final String BRAND_DOMAIN = "brand.example";

    private ConsumerActivation() {
    }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Returns null when no status has been noted yet or when reading the preferences throws.
     */
    public static String lastStatus(@NonNull Context context) {
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_LAST_STATUS, null);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Returns the first account, in the service's order, that is connected, has a JID with a local
     * part, sits on the brand domain or a subdomain and has a stored password. Otherwise the
     * status records counts, such as "3 total, 1 offline, 2 other domain, 0 no stored password";
     * accounts without a local part fall into no count.
     */
    @Nullable
    private static Account eligibleAccount(@NonNull XmppConnectionService service,
                                           @Nullable String portalUrl) {
        if (Strings.isNullOrEmpty(BRAND_DOMAIN)) {
            note(service, "no brand domain in this build");
            return null;
        }
        int pending = 0;
        int foreign = 0;
        int noPassword = 0;
        for (Account account : service.getAccounts()) {
            if (!account.isOnlineAndConnected()) {
                pending++;
                continue;
            }
            Jid jid = account.getJid();
            if (jid == null || jid.getLocal() == null) {
                continue;
            }
            if (!isOwnBrandDomain(account.getJid().getDomain().toString(), BRAND_DOMAIN)) {
                foreign++;
                continue;
            }
            if (Strings.isNullOrEmpty(account.getPassword())) {
                noPassword++;
                continue;
            }
            return account;
        }
        note(service, "no eligible account (" + service.getAccounts().size() + " total, "
                + pending + " offline, " + foreign + " other domain, " + noPassword
                + " no stored password; expecting " + BRAND_DOMAIN + ")");
        return null;
    }

    /**
     * Write failures are ignored so that recording a status never interrupts the activation flow.
     */
    private static void note(@NonNull Context context, @NonNull String status) {
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(KEY_LAST_STATUS, status)
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The context must be the service itself because the accounts are read from it; any other
     * context only records a waiting status.
     */
    public static void repairInBackground(@NonNull Context context,
                                          @NonNull Executor executor) {
        if (!(context instanceof XmppConnectionService)) {
            note(context, "waiting for the background service");
            return;
        }
        // A system property can replace the portal origin; the built-in one is used when it is
        // unset.
        String portalUrl = System.getProperty("silento.portal.brand.origin", PORTAL_URL);
        if (Strings.isNullOrEmpty(portalUrl)) {
            note(context, "no portal URL in this build");
            return;
        }
        XmppConnectionService service = (XmppConnectionService) context;
        Account account = eligibleAccount(service, portalUrl);
        if (account == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        long lastAttempt = prefs.getLong(KEY_LAST_ATTEMPT, 0L);
        // Zero means never attempted. An attempt within ten minutes is dropped: last at t, a call
        // at t+5 minutes returns, at t+11 minutes it proceeds. A clock now earlier than the stored
        // time does not block.
        if (lastAttempt != 0L && now - lastAttempt < RETRY_INTERVAL_MS && now >= lastAttempt) {
            return;
        }
        // The time is stored before the request is sent, so a refused or failed request also waits
        // out the interval.
        prefs.edit().putLong(KEY_LAST_ATTEMPT, now).apply();
        // Credentials are read here and passed as plain strings, so the background task does not
        // touch the account.
        String domain = account.getJid().getDomain().toString();
        String username = account.getJid().getLocal();
        String password = account.getPassword();
        String bareJid = account.getJid().asBareJid().toString();
        executor.execute(() -> activateWithToken(portalUrl, domain, username, password,
                service, bareJid));
    }

    /**
     * Case-insensitive, and a subdomain matches only at a dot boundary: "chat.Brand.example"
     * matches "brand.example", while "otherbrand.example" does not.
     */
    private static boolean isOwnBrandDomain(@Nullable String domain,
                                             @NonNull String brandDomain) {
        if (Strings.isNullOrEmpty(domain)) {
            return false;
        }
        String normalizedDomain = domain.toLowerCase(Locale.ROOT);
        String normalizedBrand = brandDomain.toLowerCase(Locale.ROOT);
        return normalizedDomain.equals(normalizedBrand)
                || normalizedDomain.endsWith("." + normalizedBrand);
    }

    private static void activateWithToken(String portalUrl, String domain, String username,
                                           String password, Context context, String bareJid) {
        // A null or empty token leaves any earlier activation unchanged and records a refusal
        // naming the JID.
        String deviceToken = fetchToken(portalUrl, domain, username, password);
        if (Strings.isNullOrEmpty(deviceToken)) {
            note(context, "portal refused to issue a token for " + bareJid);
            return;
        }
        PolicyManager policy = new PolicyManager(context);
        policy.saveActivation(portalUrl, deviceToken, 0, new JSONObject());
        policy.saveJid(bareJid);
        note(context, "activated");
        Log.d(Config.LOGTAG, "ConsumerActivation: device token obtained");
    }

    /**
     * Returns null on a non-success status, a missing body, a missing "device_token" field or any
     * exception, including a body that is not JSON. A new client with default settings is built
     * for each call.
     */
    private static String fetchToken(String portalUrl, String domain, String username,
                                      String password) {
        try {
            JSONObject body = new JSONObject();
            body.put("domain", domain);
            body.put("username", username);
            body.put("password", password);
            Request request = new Request.Builder()
                    .url(portalUrl + "/api/public/device-token")
                    .post(RequestBody.create(body.toString(), JSON))
                    .build();
            try (Response response = new OkHttpClient.Builder().build().newCall(request)
                    .execute()) {
                ResponseBody responseBody = response.body();
                if (!response.isSuccessful() || responseBody == null) {
                    Log.d(Config.LOGTAG, "ConsumerActivation: device-token refused ("
                            + response.code() + ")");
                    return null;
                }
                return new JSONObject(responseBody.string()).optString("device_token", null);
            }
        } catch (Exception e) {
            Log.d(Config.LOGTAG, "ConsumerActivation: device-token failed", e);
            return null;
        }
    }
}
