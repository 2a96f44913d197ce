package co.silento.stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEuiccManager;

/**
 * STAND-IN for the device's eUICC and its LPA (Robolectric shadow, applied with
 * {@code @Config(shadows = EuiccStandIn.class)}): Robolectric's own shadow knows only
 * isEnabled/getEid, and the real download and resolution calls reach the telephony service. This one
 * takes the download and the consent screen's start, and {@link #answer} sends the LPA's result on
 * the PendingIntent the app handed over, as the system would.
 */
@Implements(value = EuiccManager.class, minSdk = Build.VERSION_CODES.P)
public class EuiccStandIn extends ShadowEuiccManager {

    public static volatile String lastActivationCode;
    public static volatile PendingIntent downloadCallback;
    public static volatile PendingIntent resolutionCallback;

    @Implementation
    protected void downloadSubscription(DownloadableSubscription subscription, boolean switchAfterDownload, PendingIntent callback) {
        lastActivationCode = subscription.getEncodedActivationCode();
        downloadCallback = callback;
    }

    @Implementation
    protected void startResolutionActivity(Activity activity, int requestCode, Intent resultIntent, PendingIntent callback) {
        resolutionCallback = callback;
    }

    /** The LPA's answer: {@code code} 0 (ok), 1 (resolvable) or 2 (error), with the error extras in {@code fillIn}. */
    public static void answer(PendingIntent callback, int code, Intent fillIn) throws PendingIntent.CanceledException {
        callback.send(RuntimeEnvironment.getApplication(), code, fillIn == null ? new Intent() : fillIn);
    }
}
