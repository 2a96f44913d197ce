package global.omemo.app.lock;

import static global.omemo.app.lock.AppLockTest.startNext;
import static global.omemo.app.lock.AppLockTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.Screens;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppLockSettingsDialogsTest {
    private PassphraseManager pm;

    @Before
    public void setUp() {
        pm = new PassphraseManager(RuntimeEnvironment.getApplication());
        AppLockState.get().lock();
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void tearDown() {
        ShadowProcess.clearKilledProcesses();
    }

    @Test
    public void policyForcesEnrollmentAtStartAndTheNewPasswordSchedulesTheRekey() throws Exception {
        new PolicyManager(RuntimeEnvironment.getApplication()).saveActivation("http://127.0.0.1:1", "token", 0,
                new JSONObject().put("force_app_password", true));
        final Activity launcher = Screens.launch();
        assertTrue(launcher.isFinishing());
        final EnrollAppPasswordActivity enroll = startNext(launcher, EnrollAppPasswordActivity.class);
        final AlertDialog dialog = latest();
        assertFalse(shadowOf(dialog).isCancelable());
        fill(dialog, "secret1", "secret1");
        waitFor(AppLockSettingsDialogsTest::restarted);
        assertTrue(pm.verifyPassphrase("secret1".toCharArray()) != null);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("rekey_state", 0).getBoolean("rekey_pending", false));
        assertTrue(enroll.isFinishing());
    }

    @Test
    public void appLockCardDialogsChangeSetDuressPickAutoLockAndDisable() throws Exception {
        pm.enrollPassphrase("secret1".toCharArray());
        AppLockState.get().unlock(new byte[]{1});
        final Activity hub = Screens.launch();

        AppLockSettingsDialogs.showAutoLock(hub, null);
        final ListView choices = latest().getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        assertEquals(60, pm.getAutoLockSeconds());

        AppLockSettingsDialogs.showChange(hub, null);
        fill(latest(), "secret1", "secret2", "secret2");
        waitFor(() -> pm.verifyPassphrase("secret2".toCharArray()) != null);

        AppLockSettingsDialogs.showDuress(hub, null);
        fill(latest(), "secret2", "secret2", "secret2");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("duress must differ", pm.isDuressSet());
        fill(latest(), "secret2", "duress1", "duress1");
        waitFor(pm::isDuressSet);

        AppLockSettingsDialogs.showDisable(hub, null);
        fill(latest(), "secret2");
        waitFor(AppLockSettingsDialogsTest::restarted);
        assertFalse(pm.isPassphraseSet());
        assertTrue(AppLockState.get().isLocked());
    }

    @Test
    public void disableIsRefusedWhenPolicyRequiresAPassword() throws Exception {
        pm.enrollPassphrase("secret1".toCharArray());
        AppLockState.get().unlock(new byte[]{1});
        final Activity hub = Screens.launch();
        new PolicyManager(hub).saveActivation("http://127.0.0.1:1", "token", 0,
                new JSONObject().put("force_app_password", true));
        AppLockSettingsDialogs.showDisable(hub, null);
        assertTrue(fields(latest()).isEmpty());
        assertTrue(pm.isPassphraseSet());
    }

    /** Enable and disable kill the process 700 ms after the change. */
    private static boolean restarted() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ShadowProcess.wasKilled(Process.myPid());
    }

    private static AlertDialog latest() {
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static void fill(AlertDialog dialog, String... texts) {
        final List<EditText> fields = fields(dialog);
        for (int i = 0; i < texts.length; i++) fields.get(i).setText(texts[i]);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static List<EditText> fields(AlertDialog dialog) {
        final List<EditText> out = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
