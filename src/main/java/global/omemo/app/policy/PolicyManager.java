package global.omemo.app.policy;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's activation and policy store: the portal base URL and Bearer device token that every
 * portal client uses, the policy values, the account facts of the last policy poll and the
 * per-account device tokens of secondary activations. Kept in the shared preferences file
 * {@code omemo_policy}; keys starting {@code _sub_}, {@code _esim_} and {@code _jid} are the
 * account facts that AccountInfoActivity watches.
 */
public class PolicyManager {

    private static final String PREFS = "omemo_policy";
    private static final String BASE_URL = "base_url";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String POLICY_VERSION = "policy_version";
    private static final String POLICY = "policy_json";
    private static final String JID = "_jid";
    private static final String ACCOUNTS = "accounts_json";
    private static final String REDEEMED = "redeemed_secrets_json";
    private static final String PRUNE_PENDING = "omemo_prune_pending_";
    private static final String MUC_SUB = "muc_sub_ephemeral_delivery_";

    private final SharedPreferences prefs;

    public PolicyManager(Context context) {
        this.prefs = getPrefs(context);
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public String getBaseUrl() {
        return prefs.getString(BASE_URL, null);
    }

    public String getDeviceToken() {
        return prefs.getString(DEVICE_TOKEN, null);
    }

    public void saveActivation(String baseUrl, String deviceToken, int policyVersion, JSONObject policy) {
        prefs.edit().putString(BASE_URL, baseUrl).putString(DEVICE_TOKEN, deviceToken).apply();
        applyJson(policyVersion, policy);
    }

    /**
     * Stores an activated account: its device token and base URL per JID, and for the primary
     * account also the device-wide activation. The secret is remembered as redeemed.
     */
    public void recordActivatedAccount(String jid, String baseUrl, String token, int policyVersion,
                                       JSONObject policy, String secret, boolean isPrimary) {
        JSONObject accounts = json(ACCOUNTS);
        try {
            accounts.put(jid, new JSONObject().put("base", baseUrl).put("token", token));
            JSONObject redeemed = json(REDEEMED);
            if (secret != null) redeemed.put(secret, true);
            prefs.edit().putString(ACCOUNTS, accounts.toString()).putString(REDEEMED, redeemed.toString()).apply();
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
        if (isPrimary) {
            saveActivation(baseUrl, token, policyVersion, policy);
            saveJid(jid);
        }
    }

    public boolean isActivationSecretRedeemed(String secret) {
        return json(REDEEMED).optBoolean(secret, false);
    }

    public void markOmemoDeviceListPrunePending(String jid) {
        prefs.edit().putBoolean(PRUNE_PENDING + jid, true).apply();
    }

    public Map<String, String> getAccountDeviceTokens() {
        Map<String, String> tokens = new LinkedHashMap<>();
        JSONObject accounts = json(ACCOUNTS);
        accounts.keys().forEachRemaining(jid -> tokens.put(jid, accounts.optJSONObject(jid).optString("token", null)));
        return tokens;
    }

    public Iterable<String> getAccountJids() {
        List<String> jids = new ArrayList<>();
        json(ACCOUNTS).keys().forEachRemaining(jids::add);
        return jids;
    }

    public String getDeviceTokenForAccount(String jid) {
        JSONObject account = json(ACCOUNTS).optJSONObject(jid);
        return account == null ? null : account.optString("token", null);
    }

    public String getBaseUrlForAccount(String jid) {
        JSONObject account = json(ACCOUNTS).optJSONObject(jid);
        return account == null ? null : account.optString("base", null);
    }

    public void forgetAccount(String jid) {
        JSONObject accounts = json(ACCOUNTS);
        accounts.remove(jid);
        prefs.edit().putString(ACCOUNTS, accounts.toString()).remove(PRUNE_PENDING + jid).remove(MUC_SUB + jid).apply();
    }

    public void saveJid(String jid) {
        prefs.edit().putString(JID, jid).apply();
    }

    public String getJid() {
        return prefs.getString(JID, null);
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    public void applyJson(int policyVersion, JSONObject policy) {
        prefs.edit().putInt(POLICY_VERSION, policyVersion)
                .putString(POLICY, policy == null ? "{}" : policy.toString()).apply();
    }

    public boolean getBool(String key, boolean def) {
        return json(POLICY).optBoolean(key, def);
    }

    public String getString(String key, String def) {
        JSONObject policy = json(POLICY);
        return policy.has(key) && !policy.isNull(key) ? policy.optString(key, def) : def;
    }

    /** Keeps the subscription and eSIM objects of a policy poll; a missing object clears its facts. */
    public void saveAccountFacts(JSONObject subscription, JSONObject esim) {
        SharedPreferences.Editor edit = prefs.edit();
        if (subscription == null) {
            edit.remove("_sub_status").remove("_sub_period_start").remove("_sub_period_end").remove("_sub_entitled");
        } else {
            edit.putString("_sub_status", subscription.optString("status", "NONE"))
                    .putString("_sub_period_start", subscription.optString("current_period_start", null))
                    .putString("_sub_period_end", subscription.optString("current_period_end", null))
                    .putBoolean("_sub_entitled", subscription.optBoolean("entitled", false));
        }
        if (esim == null) {
            edit.remove("_esim_iccid").remove("_esim_expires_at").remove("_esim_json");
        } else {
            edit.putString("_esim_iccid", esim.optString("iccid", null))
                    .putString("_esim_expires_at", esim.optString("expires_at", null))
                    .putString("_esim_json", esim.toString());
        }
        edit.apply();
    }

    public String getSubscriptionStatus() {
        return prefs.getString("_sub_status", null);
    }

    public String getSubscriptionPeriodStart() {
        return prefs.getString("_sub_period_start", null);
    }

    public String getSubscriptionPeriodEnd() {
        return prefs.getString("_sub_period_end", null);
    }

    public boolean isSubscriptionEntitled() {
        return prefs.getBoolean("_sub_entitled", false);
    }

    public String getEsimIccid() {
        return prefs.getString("_esim_iccid", null);
    }

    public String getEsimExpiresAt() {
        return prefs.getString("_esim_expires_at", null);
    }

    public String getEsimJson() {
        return prefs.getString("_esim_json", null);
    }

    public void savePeerManagementScope(String scope) {
        prefs.edit().putString("peer_management_scope", scope).apply();
    }

    public String getPeerManagementScope() {
        return prefs.getString("peer_management_scope", "NONE");
    }

    public void saveCustomerFleetTrackerEnabled(boolean enabled) {
        prefs.edit().putBoolean("customer_fleet_tracker_enabled", enabled).apply();
    }

    public boolean isCustomerFleetTrackerEnabled() {
        return prefs.getBoolean("customer_fleet_tracker_enabled", false);
    }

    public void saveMucSubEphemeralDeliveryEligibility(String jid, boolean eligible) {
        prefs.edit().putBoolean(MUC_SUB + jid, eligible).apply();
    }

    private JSONObject json(String key) {
        try {
            return new JSONObject(prefs.getString(key, "{}"));
        } catch (org.json.JSONException e) {
            return new JSONObject();
        }
    }
}
