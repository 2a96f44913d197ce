package global.omemo.app.wireguard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.preference.PreferenceManager;
import android.util.Log;

import global.omemo.app.policy.PolicyManager;
import global.omemo.app.updater.ManagedDeviceHelper;
import global.omemo.app.wireguard.WireGuardManager.PeerConfig;
import global.omemo.app.wireguard.WireGuardManager.RoutingMode;

import okhttp3.OkHttpClient;

/**
 * Brings the WireGuard tunnel back up on boot if the user had it enabled.
 *
 * <p>Gates on two flags before doing anything:
 *
 * <ol>
 *   <li>{@code wg_enabled} in default {@link SharedPreferences}.</li>
 *   <li>{@code wireguard_enabled} policy key from
 *       {@link PolicyManager}.</li>
 * </ol>
 *
 * <p>Skipped on devices managed by a device owner, whose DPC owns the
 * VPN, and when VPN consent has not been granted yet, since a receiver
 * has no activity to ask for it.
 *
 * <p>Only the cached peer config is used; no enrollment request is made
 * at boot. If the cache is empty or malformed, the receiver does nothing
 * and the user has to enroll again from Settings.
 */
public final class WireGuardBootReceiver extends BroadcastReceiver {

    private static final String TAG = "WireGuardBootReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        // QUICKBOOT_POWERON is treated the same as BOOT_COMPLETED. Every other action is ignored.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)
                && !"android.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return;
        }
        Log.d(TAG, "BOOT_COMPLETED — checking if WG should auto-start");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The default is false, so auto-start happens only after the user has turned the tunnel
        // on.
        boolean userEnabled = prefs.getBoolean("wg_enabled", false);
        if (!userEnabled) {
            Log.d(TAG, "wg_enabled=false in prefs; skipping auto-start");
            return;
        }
        PolicyManager pm = new PolicyManager(context);
        // The user flag and the policy flag must both be true. A missing policy key counts as
        // false.
        if (!pm.getBool("wireguard_enabled", false)) {
            Log.d(TAG, "wireguard_enabled=false in policy; skipping auto-start");
            return;
        }
        // On device-owner managed devices the DPC owns the VPN.
        if (ManagedDeviceHelper.isManagedByDeviceOwner(context)) {
            Log.d(TAG, "device is MDM-managed — DPC owns the VPN; skipping WG auto-start");
            return;
        }
        // Without prior VPN consent the tunnel cannot be started from here.
        if (VpnService.prepare(context) != null) {
            Log.d(TAG, "VPN permission not pre-granted; can't auto-start from boot receiver");
            return;
        }
        // Do the work on a background thread.
        Thread t = new Thread(() -> autoStart(context, prefs));
        t.setName("wg-boot-autostart");
        t.start();
    }

    private static void autoStart(Context context, SharedPreferences prefs) {
        try {
            // The service is started before any config is checked, so it is running even when the
            // method returns early below.
            context.startService(new Intent(context, WireGuardService.class));
            WireGuardEnrollment enrollment = buildEnrollment(context);
            if (enrollment == null) {
                Log.d(TAG, "no portal config available; skipping auto-start");
                return;
            }
            // Boot auto-bring-up uses the cached peer config only.
            PeerConfig config = enrollment.loadCachedPeerConfig();
            if (config == null) {
                Log.d(TAG, "no cached peer config; user must re-enroll via Settings");
                return;
            }
            // wg_only=true routes everything through the tunnel. Absent or false means split
            // tunnel.
            RoutingMode mode = prefs.getBoolean("wg_only", false)
                    ? RoutingMode.FULL_TUNNEL
                    : RoutingMode.SPLIT_TUNNEL;
            WireGuardManager mgr = WireGuardManager.get(context);
            mgr.setMode(mode, config);
            mgr.bringUp(config);
            Log.d(TAG, "WG auto-started after boot; mode=" + mode);
        } catch (Exception e) {
            Log.w(TAG, "auto-start failed", e);
        }
    }

    private static WireGuardEnrollment buildEnrollment(Context context) {
        PolicyManager pm = new PolicyManager(context);
        String portalBaseUrl = pm.getBaseUrl();
        String deviceToken = pm.getDeviceToken();
        // Without both a base URL and a device token, no enrollment is built. In that case, a
        // cached peer config is not read either.
        if (portalBaseUrl == null || portalBaseUrl.isEmpty()
                || deviceToken == null || deviceToken.isEmpty()) {
            return null;
        }
        return new WireGuardEnrollment(context, new OkHttpClient(),
                portalBaseUrl, deviceToken);
    }
}
