package global.omemo.app.wipe;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.persistance.BackupPassphraseStore;

import global.omemo.app.lock.AppLockState;
import global.omemo.app.lock.PassphraseManager;
import global.omemo.app.policy.PolicyManager;

/**
 * Wipes the app's stored secrets and asks Android to clear the app's
 * data. Triggered from {@link DeleteAppDataActivity} after the user
 * confirms.
 *
 * <p>Each step is best-effort; failures are ignored so the remaining
 * steps still run. If Android cannot clear the data, the process is
 * killed.
 */
public final class WipeManager {

    private WipeManager() {
    }

    /**
     * Secrets are removed inside the app before Android is asked to clear data. That way they are
     * gone even if only the kill fallback runs. Each step catches Throwable so that one failure
     * does not skip the later steps.
     */
    public static void executeWipe(Context context) {
        // Clear the stored policy.
        try {
            new PolicyManager(context).clear();
        } catch (Throwable t) {
            // best-effort
        }

        // Remove the device DB-key seed.
        try {
            Context app = context.getApplicationContext();
            // Only the seed entry is removed; any other entries in "db_key" stay.
            app.getSharedPreferences("db_key", Context.MODE_PRIVATE)
                    .edit()
                    .remove("device_seed_hex")
                    .apply();
        } catch (Throwable t) {
            // best-effort
        }

        // Clear the stored backup passphrase.
        try {
            BackupPassphraseStore.clear(context);
        } catch (Throwable t) {
            // best-effort
        }

        // Clear the user-supplied DB passphrase and lock the app.
        try {
            new PassphraseManager(context).clearPassphrase();
            // This shares the try with clearPassphrase(), so a throw there also skips the lock.
            AppLockState.get().lock();
        } catch (Throwable t) {
            // best-effort
        }

        // Hand off to Android to clear the app's user data.
        try {
            ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // A true result means Android accepted the clear request, so the method returns
            // without killing the process. False, a null service or a throw all fall through to
            // the kill.
            if (am != null && am.clearApplicationUserData()) {
                Log.i(Config.LOGTAG, "WipeManager: clearApplicationUserData fired");
                return;
            }
        } catch (Throwable t) {
            Log.w(Config.LOGTAG, "WipeManager: clearApplicationUserData failed", t);
        }
        // Fallback: kill our own process.
        Log.w(Config.LOGTAG, "WipeManager: no wipe path available; killing process");
        // Killing the process deletes no files. On this path, only the secrets removed above are
        // gone.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
