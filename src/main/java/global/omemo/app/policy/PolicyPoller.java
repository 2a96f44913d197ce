/*
 * Asks a policy server for this device's status on one background thread and acts on the answer.
 * The three public entry points (a context variant, an activity variant and a manual refresh) all
 * read the base URL and device token from PolicyManager, then call poll, which turns the HTTP
 * reply into a Result. Each caller then does one of three things: locks out, acknowledges a
 * pending wipe and wipes on the main thread, or stores policy and account facts. The context and
 * activity variants then check in the secondary accounts. Network and UI work are split between
 * the EXECUTOR thread and the MAIN handler.
 */
package global.omemo.app.policy;

import static eu.pelnemex.conversations.Config.LOGTAG;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.common.base.Strings;

import eu.pelnemex.conversations.ui.LockoutActivity;

import global.omemo.app.fleet.FleetTracker;
import global.omemo.app.ptt.PttManager;
import global.omemo.app.wipe.WipeManager;

import java.io.IOException;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Polls the QOmemo policy server ({@code /api/v1/policy}) to:
 *   - detect lockout (inactive account or revoked token)
 *   - detect a pending remote wipe and ack accordingly
 *   - apply policy fields
 *
 * Failure modes: 401 (revoked token) → lockout. Network errors → silent skip.
 */
public final class PolicyPoller {

    /**
     * Five minutes: 5 * 60 * 1000 = 300000 ms between successful telemetry uploads.
     */
    private static final long TELEMETRY_MIN_INTERVAL_MS = 5 * 60 * 1000L;

    private PolicyPoller() {}

    /**
     * Filled in by poll. Objects from lockout carry only lockoutReason and leave every other field
     * at its default, so callers test lockoutReason before anything else.
     */
    public static final class Result {
        boolean pendingWipe;
        boolean mucSubEphemeralDelivery;
        String lockoutReason;     // non-null = lock now
        String jid;
        int policyVersion;
        org.json.JSONObject policy;
        org.json.JSONObject subscription;
        org.json.JSONObject esim;
        /**
         * Same fallback that poll uses when peer_management_scope is missing from the reply.
         */
        String peerManagementScope = "NONE";
        boolean customerFleetTrackerEnabled = false;

        private Result() {}

        public static Result lockout(String reason) {
            Result result = new Result();
            result.lockoutReason = reason;
            return result;
        }
    }

    /**
     * Reads the PTT capability before and after applyJson so that a policy which switches PTT on
     * or off can be detected. The re-advertisement is posted to the main thread because it touches
     * the connection service and the conversation UI.
     */
    private static void applyPolicy(
            final Context context,
            final PolicyManager pm,
            final int policyVersion,
            final org.json.JSONObject policy) {
        final boolean pttWasEnabled = PttManager.isLocalCapabilityEnabled(context);
        pm.applyJson(policyVersion, policy);
        if (pttWasEnabled != PttManager.isLocalCapabilityEnabled(context)) {
            // Re-advertise the PTT capability when the policy toggled it.
            MAIN.post(() -> refreshPttAfterPolicyChange(context));
        }
    }

    /**
     * Runs on the main thread through MAIN. A manual refresh that ends in lockout or wipe returns
     * without calling it.
     */
    public interface RefreshCallback { void onResult(boolean refreshed); }
    /**
     * A single thread, so polls, acks, telemetry uploads and secondary check-ins queued by this
     * class run one after another, never in parallel. The same executor is passed to
     * ConsumerActivation.
     */
    private static final java.util.concurrent.ExecutorService EXECUTOR =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    private static final android.os.Handler MAIN =
            new android.os.Handler(android.os.Looper.getMainLooper());
    /** Shared client. */
    private static final okhttp3.OkHttpClient CLIENT = new okhttp3.OkHttpClient();

    // ---- background variant ----

    public static void checkInBackground(Context context) {
        // Unlike the activity variant, a missing base URL or token does not just return: it starts
        // the consumer activation repair on the shared executor and does no poll.
        PolicyManager pm = new PolicyManager(context);
        String base = pm.getBaseUrl();
        String token = pm.getDeviceToken();
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
            ConsumerActivation.repairInBackground(context, EXECUTOR);
            return;
        }
        EXECUTOR.execute(() -> pollAndApplyInBackground(base, token, pm, context));
    }

    /**
     * Runs on EXECUTOR. Every outcome still reaches checkInSecondaryAccounts. With no activity to
     * show it, a lockout is only logged here.
     */
    private static void pollAndApplyInBackground(String base, String token, PolicyManager pm, Context context) {
        Result r;
        r = poll(base, token);
        if (r == null) {
            // Primary poll failed — still check secondary accounts
            checkInSecondaryAccounts(pm, token);
            return;
        }
        if (r.lockoutReason != null) {
            Log.w(LOGTAG, "PolicyPoller(bg): lockout (" + r.lockoutReason + ")");
            checkInSecondaryAccounts(pm, token);
            return;
        }
        // The ack and the secondary check-ins run synchronously on this thread, so both finish
        // before the wipe is queued on the main thread.
        if (r.pendingWipe) {
            ackCommand(base, token, "wipe");
            checkInSecondaryAccounts(pm, token);
            MAIN.post(() -> wipeFromBackground(context));
            return;
        }
        // A missing policy object leaves the current policy alone. Account facts, scope and the
        // fleet flag are saved either way, including null subscription or esim objects.
        if (r.policy != null) applyPolicy(context, pm, r.policyVersion, r.policy);
        pm.saveAccountFacts(r.subscription, r.esim);
        pm.savePeerManagementScope(r.peerManagementScope);
        pm.saveCustomerFleetTrackerEnabled(r.customerFleetTrackerEnabled);
        // Called after the fleet flag is saved, so the tracker service is started or stopped from
        // the new value.
        FleetTracker.maybeStartOrStopBackgroundService(context);
        if (r.jid != null && !r.jid.isEmpty()) {
            pm.saveJid(r.jid);
            pm.saveMucSubEphemeralDeliveryEligibility(r.jid, r.mucSubEphemeralDelivery);
        }
        // Only this background path uploads telemetry, and only after the policy results are
        // stored.
        maybeReportTelemetry(context, base, token, pm);

        checkInSecondaryAccounts(pm, token);
    }

    /**
     * Opt-in telemetry upload. Sends the latest aggregated session
     * stats at most once per {@link #TELEMETRY_MIN_INTERVAL_MS}.
     */
    private static void maybeReportTelemetry(Context context, String base, String token, PolicyManager pm) {
        // Catches Throwable so that a telemetry problem never propagates, and the secondary
        // check-in that follows it in the caller still runs.
        try {
            if (!pm.getBool("qomemo_telemetry", false)) return;
            SharedPreferences sp = context.getSharedPreferences("qomemo_telemetry", Context.MODE_PRIVATE);
            if (!sp.getBoolean("has_data", false)) return;
            long now = System.currentTimeMillis();
            long lastSent = sp.getLong("last_sent_at", 0);
            // Example: with last_sent_at of 0 the first upload goes out at once. With lastSent
            // 1000000 and now 1200000, the gap is 200000 < 300000, so the method skips.
            if (now - lastSent < TELEMETRY_MIN_INTERVAL_MS) return;
            org.json.JSONObject payload = new org.json.JSONObject();
            payload.put("quantumSessions", sp.getInt("snap_quantum", 0));
            payload.put("classicSessions", sp.getInt("snap_classic", 0));
            payload.put("kyberOneTimeAvailable", sp.getInt("snap_pool", 0));
            payload.put("oneTimeUsed", sp.getLong("one_time_used", 0));
            payload.put("lastResortUsed", sp.getLong("last_resort_used", 0));
            payload.put("decapErrors", sp.getLong("decap_errors", 0));
            payload.put("encapFailures", sp.getLong("encap_failures", 0));
            payload.put("appVersionCode", 4271900);
            okhttp3.Request r = new okhttp3.Request.Builder()
                    .url(base + "/api/v1/device/telemetry")
                    .header("Authorization", "Bearer " + token)
                    .method("POST", okhttp3.RequestBody.create(
                            payload.toString(), okhttp3.MediaType.parse("application/json")))
                    .build();
            try (okhttp3.Response resp = CLIENT.newCall(r).execute()) {
                if (resp.isSuccessful()) {
                    // Only a 2xx reply moves last_sent_at forward, so a failed upload is retried
                    // on the next poll instead of waiting another five minutes.
                    sp.edit().putLong("last_sent_at", now).apply();
                }
                Log.d(LOGTAG, "qomemo telemetry => " + resp.code());
            }
        } catch (Throwable t) {
            Log.w(LOGTAG, "qomemo telemetry send failed", t);
        }
    }

    // ---- activity variant (show lockout / wipe) ----

    public static void checkInBackground(Activity activity) {
        PolicyManager pm = new PolicyManager(activity);
        String base = pm.getBaseUrl();
        String token = pm.getDeviceToken();
        // Without a base URL or token this variant returns quietly: no repair and no secondary
        // check-ins.
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) return;
        EXECUTOR.execute(() -> pollAndApplyInActivity(base, token, pm, activity));
    }

    private static void pollAndApplyInActivity(String base, String token, PolicyManager pm, Activity activity) {
        Result r;
        r = poll(base, token);
        if (r == null) {
            checkInSecondaryAccounts(pm, token);
            return;
        }
        // Unlike the wipe branch, lockout does not return here. The lockout screen is posted, and
        // the secondary accounts are still checked in below.
        if (r.lockoutReason != null) {
            MAIN.post(() -> showLockout(activity, r.lockoutReason));
        } else if (r.pendingWipe) {
            ackCommand(base, token, "wipe");
            checkInSecondaryAccounts(pm, token);
            MAIN.post(() -> wipeFromActivity(activity));
            return;
        } else {
            if (r.policy != null) applyPolicy(activity, pm, r.policyVersion, r.policy);
            pm.saveAccountFacts(r.subscription, r.esim);
            pm.savePeerManagementScope(r.peerManagementScope);
            pm.saveCustomerFleetTrackerEnabled(r.customerFleetTrackerEnabled);
            FleetTracker.maybeStartOrStopBackgroundService(activity.getApplicationContext());
            if (r.jid != null && !r.jid.isEmpty()) {
                pm.saveJid(r.jid);
                pm.saveMucSubEphemeralDeliveryEligibility(r.jid, r.mucSubEphemeralDelivery);
            }
        }
        // also refresh secondary accounts
        checkInSecondaryAccounts(pm, token);
    }

    // ---- manual full refresh ----

    public static void refreshNow(Activity activity, RefreshCallback callback) {
        PolicyManager pm = new PolicyManager(activity);
        String base = pm.getBaseUrl();
        String token = pm.getDeviceToken();
        // An unconfigured device gets an immediate false through the callback, delivered on the
        // main thread like every other answer.
        if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
            MAIN.post(() -> callback.onResult(false));
            return;
        }
        EXECUTOR.execute(() -> pollAndApplyForRefresh(base, token, callback, activity, pm));
    }

    /**
     * Differs from the other two paths: no secondary check-ins, no telemetry and no fleet tracker
     * update. Only a completed apply reports true.
     */
    private static void pollAndApplyForRefresh(String base, String token, RefreshCallback callback,
                                               Activity activity, PolicyManager pm) {
        Result r;
        r = poll(base, token);
        if (r == null) {
            MAIN.post(() -> notifyNotRefreshed(callback));
            return;
        }
        if (r.lockoutReason != null) {
            MAIN.post(() -> showLockoutForRefresh(activity, r.lockoutReason));
            return;
        }
        if (r.pendingWipe) {
            ackCommand(base, token, "wipe");
            MAIN.post(() -> wipeFromRefresh(activity));
            return;
        }
        if (r.policy != null) applyPolicy(activity, pm, r.policyVersion, r.policy);
        pm.saveAccountFacts(r.subscription, r.esim);
        pm.savePeerManagementScope(r.peerManagementScope);
        pm.saveCustomerFleetTrackerEnabled(r.customerFleetTrackerEnabled);
        if (r.jid != null && !r.jid.isEmpty()) {
            pm.saveJid(r.jid);
            pm.saveMucSubEphemeralDeliveryEligibility(r.jid, r.mucSubEphemeralDelivery);
        }
        MAIN.post(() -> notifyRefreshed(callback));
    }

    private static void notifyRefreshed(RefreshCallback callback) {
        callback.onResult(true);
    }

    private static void notifyNotRefreshed(RefreshCallback callback) {
        callback.onResult(false);
    }

    /**
     * Does nothing if the activity is already going away. NEW_TASK with CLEAR_TASK replaces the
     * current task with the lockout screen, and the calling activity is finished as well.
     */
    private static void showLockoutForRefresh(Activity activity, String reason) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        android.content.Intent intent = new android.content.Intent(activity, LockoutActivity.class);
        intent.putExtra("reason", reason);
        intent.setFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void wipeFromRefresh(Activity activity) {
        WipeManager.executeWipe(activity.getApplicationContext());
    }

    /**
     * Checks in every secondary account whose device token differs from the primary one.
     */
    private static void checkInSecondaryAccounts(PolicyManager pm, String primaryToken) {
        Map<String, String> secondaries = pm.getAccountDeviceTokens();
        for (Map.Entry<String, String> entry : secondaries.entrySet()) {
            String token = entry.getValue();
            if (Strings.isNullOrEmpty(token) || token.equals(primaryToken)) continue;
            String base = pm.getBaseUrlForAccount(entry.getKey());
            if (Strings.isNullOrEmpty(base)) continue;
            checkIn(pm, base, token, entry.getKey());
        }
    }

    /**
     * POSTs an empty JSON object. The only value kept from a 2xx reply is the MUC ephemeral
     * delivery flag, stored under this account's key. An empty body makes the JSONObject
     * constructor throw JSONException, which is caught and logged like a network error.
     */
    private static void checkIn(PolicyManager pm, String base, String token, String account) {
        try {
            okhttp3.Request r = new okhttp3.Request.Builder()
                    .url(base + "/api/v1/device/check-in")
                    .header("Authorization", "Bearer " + token)
                    .header("X-App-Version-Code", String.valueOf(4271900))
                    .header("X-App-Version-Name", "2.27.38+free")
                    .method("POST", okhttp3.RequestBody.create(
                            "{}", okhttp3.MediaType.parse("application/json")))
                    .build();
            try (okhttp3.Response resp = CLIENT.newCall(r).execute()) {
                if (!resp.isSuccessful()) {
                    Log.w(LOGTAG, "PolicyPoller: secondary check-in for " + account
                            + " returned HTTP " + resp.code());
                } else {
                    String responseJson = resp.body() == null ? "" : resp.body().string();
                    org.json.JSONObject response = new org.json.JSONObject(responseJson);
                    pm.saveMucSubEphemeralDeliveryEligibility(
                            account,
                            response.optBoolean("muc_sub_ephemeral_delivery", false));
                }
            }
        } catch (java.io.IOException | org.json.JSONException e) {
            Log.w(LOGTAG, "PolicyPoller: secondary check-in for " + account + " failed", e);
        }
    }

    // ---- shared poll logic ----

    private static Result poll(String base, String token) {
        Response resp;
        try {
            Request r = new Request.Builder()
                    .url(base + "/api/v1/policy")
                    .header("Authorization", "Bearer " + token)
                    .header("X-App-Version-Code", String.valueOf(4271900))
                    .header("X-App-Version-Name", "2.27.38+free")
                    .get()
                    .build();
            resp = CLIENT.newCall(r).execute();
        } catch (IOException e) {
            Log.w(LOGTAG, "PolicyPoller failed", e);
            return null;
        }
        // Binding resp in try-with-resources closes the response on every return path, including
        // the early lockout and error returns.
        try (Response ignored = resp) {
            int code = resp.code();
            // Checked before isSuccessful, because 401 would otherwise fall into the generic
            // failure branch and return null instead of locking out.
            if (code == 401) return Result.lockout("Device token revoked");
            if (!resp.isSuccessful()) {
                Log.w(LOGTAG, "PolicyPoller: HTTP " + code);
                return null;
            }
            ResponseBody body = resp.body();
            String json = body == null ? "" : body.string();
            org.json.JSONObject o = new org.json.JSONObject(json);
            // A reply without user_status counts as ACTIVE, so only an explicit other value locks
            // the device.
            String status = o.optString("user_status", "ACTIVE");
            if (!"ACTIVE".equals(status)) {
                org.json.JSONObject sub = o.optJSONObject("subscription");
                // Example: subscription {"status":"EXPIRED","reason":"unpaid"} gives "Subscription
                // EXPIRED (unpaid)". A subscription without a status gives "Subscription ?". No
                // subscription object gives "Account suspended".
                String reason = sub != null
                        ? "Subscription " + sub.optString("status", "?")
                            + (sub.has("reason") ? " (" + sub.optString("reason") + ")" : "")
                        : "Account suspended";
                return Result.lockout(reason);
            }
            Result out = new Result();
            out.policyVersion = o.optInt("policy_version", 0);
            out.policy = o.optJSONObject("policy");
            out.subscription = o.optJSONObject("subscription");
            out.esim = o.optJSONObject("esim");
            // A null default means a missing jid stays null. Callers skip saving when it is null
            // or empty.
            out.jid = o.optString("jid", null);
            out.pendingWipe = o.optBoolean("pending_wipe", false);
            out.mucSubEphemeralDelivery = o.optBoolean("muc_sub_ephemeral_delivery", false);
            out.peerManagementScope = o.optString("peer_management_scope", "NONE");
            out.customerFleetTrackerEnabled = o.optBoolean("customer_fleet_tracker_enabled", false);
            return out;
        } catch (IOException | org.json.JSONException e) {
            Log.w(LOGTAG, "PolicyPoller failed", e);
            return null;
        }
    }

    /**
     * The command is placed into the JSON text without escaping; the only value passed in this
     * class is "wipe". The reply code is only logged, and a failed ack does not stop the caller
     * from wiping.
     */
    private static void ackCommand(String base, String token, String command) {
        try {
            String json = "{\"command\":\"" + command + "\"}";
            Request r = new Request.Builder()
                    .url(base + "/api/v1/device/ack")
                    .header("Authorization", "Bearer " + token)
                    .method("POST", RequestBody.create(json, MediaType.parse("application/json")))
                    .build();
            try (Response resp = CLIENT.newCall(r).execute()) {
                Log.d(LOGTAG, "ack(" + command + ") => " + resp.code());
            }
        } catch (IOException e) {
            Log.w(LOGTAG, "ack(" + command + ") failed", e);
        }
    }

    /**
     * Same guard and flags as showLockoutForRefresh. Used by the activity variant, which then goes
     * on to the secondary check-ins.
     */
    private static void showLockout(Activity activity, String reason) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        Intent intent = new Intent(activity, LockoutActivity.class);
        intent.putExtra("reason", reason);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    private static void wipeFromActivity(Activity activity) {
        WipeManager.executeWipe(activity.getApplicationContext());
    }

    private static void wipeFromBackground(Context context) {
        WipeManager.executeWipe(context.getApplicationContext());
    }

    private static void refreshPttAfterPolicyChange(Context context) {
        refreshPttCapabilityAdvertisement(context);
    }

    /**
     * The service comes from the context itself or from an XmppActivity's field. Any other
     * context, or an activity whose service is still null, gets only the disarm and no presence
     * update. Presence is re-sent only for accounts that have a connection and are ONLINE; the
     * conversation UI is then refreshed once.
     */
    public static void refreshPttCapabilityAdvertisement(Context context) {
        // Disarm PTT and send a fresh presence so peers see the updated capability.
        PttManager.get(context.getApplicationContext()).disarm("policy-changed");
        eu.pelnemex.conversations.services.XmppConnectionService service = null;
        if (context instanceof eu.pelnemex.conversations.services.XmppConnectionService) {
            service =
                    (eu.pelnemex.conversations.services.XmppConnectionService) context;
        } else if (context instanceof eu.pelnemex.conversations.ui.XmppActivity) {
            service = ((eu.pelnemex.conversations.ui.XmppActivity) context).xmppConnectionService;
        }
        if (service == null) return;
        for (eu.pelnemex.conversations.entities.Account account : service.getAccounts()) {
            if (account.getXmppConnection() != null
                    && account.getStatus() == eu.pelnemex.conversations.entities.Account.State.ONLINE) {
                account.getXmppConnection()
                        .getManager(eu.pelnemex.conversations.xmpp.manager.PresenceManager.class)
                        .available();
            }
        }
        service.updateConversationUi();
    }

}
