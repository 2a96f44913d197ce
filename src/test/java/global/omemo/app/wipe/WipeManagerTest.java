package global.omemo.app.wipe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import global.omemo.app.lock.AppLockState;
import global.omemo.app.lock.PassphraseManager;
import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WipeManagerTest {

    @Test
    public void manageSpaceDeleteAppDataWipesSecretsAndClearsTheAppData() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        new PolicyManager(app).saveActivation("http://127.0.0.1:1", "token", 0, new JSONObject());
        app.getSharedPreferences("db_key", Context.MODE_PRIVATE).edit().putString("device_seed_hex", "00").commit();
        app.getSharedPreferences("backup_passphrase", Context.MODE_PRIVATE).edit().putString("p", "x").commit();
        new PassphraseManager(app).enrollPassphrase("correct horse".toCharArray());
        AppLockState.get().unlock(new byte[]{1});

        // The system's "Manage space" button opens the activity the manifest names.
        final String manageSpace = app.getApplicationInfo().manageSpaceActivityName;
        Robolectric.buildActivity(Class.forName(manageSpace).asSubclass(android.app.Activity.class)).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(new PolicyManager(app).getDeviceToken());
        assertFalse(app.getSharedPreferences("db_key", Context.MODE_PRIVATE).contains("device_seed_hex"));
        assertTrue(app.getSharedPreferences("backup_passphrase", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(new PassphraseManager(app).isPassphraseSet());
        assertTrue(AppLockState.get().isLocked());
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
    }
}
