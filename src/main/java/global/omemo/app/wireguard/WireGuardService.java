package global.omemo.app.wireguard;

import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.util.Log;

/**
 * {@link VpnService} entry point. The tunnel itself is managed by {@link
 * WireGuardManager}; a revoke from the system marks the tunnel as down there.
 */
public class WireGuardService extends VpnService {

    private static final String TAG = "WireGuardService";

    @Override
    public IBinder onBind(Intent intent) {

        // Binds only for the VPN service action; any other bind request gets null.
        if (intent != null && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {

            return super.onBind(intent);
        }
        return null;
    }

    @Override
    public void onDestroy() {

        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onRevoke() {

        Log.d(TAG, "onRevoke — system or user revoked VPN permission");

        // Marks the manager DOWN so isUp stops reporting a tunnel after permission is revoked.
        WireGuardManager.get(getApplicationContext()).handleSystemRevoke();

        super.onRevoke();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d(TAG, "onStartCommand intent=" + intent);

        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }
}
