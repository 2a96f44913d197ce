package global.omemo.app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
}
