package global.omemo.app.lock;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import co.silento.chat.R;
import co.silento.chat.Screens;

import eu.pelnemex.conversations.ui.ConversationsActivity;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PassphraseManager pm;

    @Before
    public void setUp() {
        pm = new PassphraseManager(app);
        AppLockState.get().lock();
    }

    @Test
    public void coldStartShowsTheLockScreenWrongPasswordBacksOffRightOneUnlocksAndRekeys() throws Exception {
        pm.enrollPassphrase("correct horse".toCharArray());
        DbRekeyHook.scheduleRekey(app, new byte[]{7, 7, 7});
        app.getDatabasePath("history").getParentFile().mkdirs();
        try (SQLiteDatabase history = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("history"), null)) {
            history.execSQL("CREATE TABLE probe (v TEXT)");
            history.execSQL("INSERT INTO probe VALUES (?)", new Object[]{"kept"});
        }
        final Activity launcher = Screens.launch();
        assertTrue(launcher.isFinishing());
        final LockScreenActivity lock = startNext(launcher, LockScreenActivity.class);

        type(lock, "wrong horse");
        final View unlock = lock.findViewById(R.id.unlock_button);
        await(() -> lock.findViewById(R.id.lock_error).getVisibility() == View.VISIBLE);
        assertFalse(unlock.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(32));
        assertTrue(unlock.isEnabled());
        assertTrue(AppLockState.get().isLocked());

        type(lock, "correct horse");
        await(lock::isFinishing);
        assertFalse(AppLockState.get().isLocked());
        assertFalse(app.getSharedPreferences("rekey_state", 0).getBoolean("rekey_pending", false));
        assertFalse(new java.io.File(app.getDatabasePath("history") + ".rekey.tmp").exists());
        try (SQLiteDatabase history = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("history"), null);
             android.database.Cursor row = history.rawQuery("SELECT v FROM probe", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("kept", row.getString(0));
        }
        assertEquals(ConversationsActivity.class.getName(),
                shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void duressPasswordAtTheLockScreenWipes() throws Exception {
        pm.enrollPassphrase("correct horse".toCharArray());
        pm.enrollDuressPassphrase("panic button".toCharArray());
        final LockScreenActivity lock = startNext(Screens.launch(), LockScreenActivity.class);
        type(lock, "panic button");
        await(lock::isFinishing);
        assertFalse(pm.isPassphraseSet());
        assertFalse(pm.isDuressSet());
        assertTrue(shadowOf((android.app.ActivityManager) app.getSystemService(Activity.ACTIVITY_SERVICE))
                .isApplicationUserDataCleared());
    }

    @Test
    public void forgotPasswordOffersToDeleteAllAppData() throws Exception {
        pm.enrollPassphrase("correct horse".toCharArray());
        final LockScreenActivity lock = startNext(Screens.launch(), LockScreenActivity.class);
        lock.findViewById(R.id.forgot_password_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(pm.isPassphraseSet());
    }

    @Test
    public void returningAfterTheAutoLockTimeLocksAndCoversTheScreen() throws Exception {
        pm.enrollPassphrase("correct horse".toCharArray());
        pm.setAutoLockSeconds(1);
        AppLockState.get().unlock(new byte[]{1});
        final ActivityController<ConversationsActivity> hub = Robolectric.buildActivity(ConversationsActivity.class).setup();
        hub.pause().stop();
        hub.restart();
        assertFalse("back within the time: still unlocked", AppLockState.get().isLocked());
        hub.pause().stop();
        Thread.sleep(1100);
        hub.restart();
        assertTrue(AppLockState.get().isLocked());
        final ViewGroup content = hub.get().findViewById(android.R.id.content);
        assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO,
                content.getChildAt(content.getChildCount() - 1).getImportantForAccessibility());
        assertEquals(LockScreenActivity.class.getName(),
                shadowOf(hub.get()).getNextStartedActivity().getComponent().getClassName());
        final int covered = content.getChildCount();
        AppLockState.get().unlock(new byte[]{1});
        hub.resume();
        assertEquals("unlocked, the screen shows again", covered - 1, content.getChildCount());
    }

    @Test
    public void autoLockRule() throws Exception {
        final AppLockState state = AppLockState.get();
        state.unlock(new byte[]{1});
        assertFalse("no background mark", state.shouldAutoLock(1));
        state.markBackgrounded();
        assertFalse("never", state.shouldAutoLock(0));
        assertFalse("too soon", state.shouldAutoLock(60));
        Thread.sleep(1000);
        assertTrue(state.shouldAutoLock(1));
        state.clearBackgroundMark();
        assertFalse(state.shouldAutoLock(1));
        pm.setAutoLockSeconds(0);
        assertEquals(0, pm.getEffectiveAutoLockSeconds(app));
        new PolicyManager(app).saveActivation("http://127.0.0.1:1", "token", 0,
                new JSONObject().put("force_app_password", true));
        assertEquals("never is not allowed when the policy forces a password", 300, pm.getEffectiveAutoLockSeconds(app));
    }

    @Test
    public void backOffDoublesUpTo32Seconds() {
        final int[] expected = {1, 2, 4, 8, 16, 32, 32};
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], LockScreenActivity.backoffSeconds(i));
    }

    @Test
    public void passwordRules() {
        final byte[] key = pm.enrollPassphrase("correct horse".toCharArray());
        assertEquals(32, key.length);
        assertTrue(java.util.Arrays.equals(key, pm.verifyPassphrase("correct horse".toCharArray())));
        assertNull(pm.verifyPassphrase("correct hors".toCharArray()));
        pm.enrollDuressPassphrase("panic button".toCharArray());
        assertTrue(pm.verifyDuressPassphrase("panic button".toCharArray()));
        assertFalse(pm.verifyDuressPassphrase("correct horse".toCharArray()));
        final PassphraseManager.Snapshot before = pm.snapshot();
        pm.changePassphrase("new horse!".toCharArray());
        assertNull(pm.verifyPassphrase("correct horse".toCharArray()));
        pm.restore(before);
        assertTrue(java.util.Arrays.equals(key, pm.verifyPassphrase("correct horse".toCharArray())));
    }

    static <T extends Activity> T startNext(Activity from, Class<T> type) {
        final Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return Robolectric.buildActivity(type, next).setup().get();
    }

    static void type(Activity screen, String text) {
        ((TextView) screen.findViewById(R.id.passphrase_input)).setText(text);
        screen.findViewById(R.id.unlock_button).performClick();
    }
}
