package co.misazo.app;

import static co.misazo.app.MailScreenTest.find;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1 of the mail client: KeyMail's own app lock and the shared-password bridge. */
@RunWith(RobolectricTestRunner.class)
public class MailLockTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    @Rule public final MailRule mail = new MailRule();

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    static List<EditText> fields(View root) {
        final List<EditText> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View root, List<EditText> out) {
        if (root instanceof EditText) out.add((EditText) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) collect(((ViewGroup) root).getChildAt(i), out);
    }

    /** The first text on screen that matches the pattern, or null. */
    static String matching(View root, String regex) {
        if (root instanceof TextView && ((TextView) root).getText().toString().matches(regex)) return ((TextView) root).getText().toString();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final String found = matching(((ViewGroup) root).getChildAt(i), regex);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void twoPasswords(String first, String second, String button) {
        final List<EditText> f = fields(mail.activity.content);
        f.get(0).setText(first);
        f.get(1).setText(second);
        text(mail.activity.content, button).performClick();
    }

    @Test
    public void theLockIsSetUpUnlocksAndRecoversWithItsCode() throws Exception {
        mail.activate("lena");
        text(mail.activity.content, "App lock").performClick();
        await(() -> text(mail.activity.content, "Set app lock") != null);

        // The shared password is only asked of a trusted provider installation, which this device lacks.
        text(mail.activity.content, "Use the shared app password").performClick();
        assertTrue(mail.activity.status.getText().toString().contains("isn't available"));

        twoPasswords("short1", "short1", "Set app lock");
        assertEquals("Use at least 8 characters.", mail.activity.status.getText().toString());
        twoPasswords("longpassword1", "longpassword2", "Set app lock");
        assertEquals("Passwords don't match.", mail.activity.status.getText().toString());
        twoPasswords("longpassword1", "longpassword1", "Set app lock");
        await(() -> text(mail.activity.content, "Save your recovery code") != null);
        final String recovery = matching(mail.activity.content, "[0-9A-Z]{4}(-[0-9A-Z]{4}){3}");
        assertNotNull(recovery);
        text(mail.activity.content, "I saved it").performClick();
        await(() -> text(mail.activity.content, "Inbox") != null);

        // The next start asks for the password before any mail shows.
        mail.reopen();
        await(() -> text(mail.activity.content, "Unlock KeyMail") != null);
        assertNull(text(mail.activity.content, "Compose"));
        fields(mail.activity.content).get(0).setText("wrongpassword");
        text(mail.activity.content, "Unlock").performClick();
        await(() -> "Incorrect password.".equals(mail.activity.status.getText().toString()));

        // The recovery code (typed in lower case, without dashes) opens it and a new password replaces the old one.
        text(mail.activity.content, "Use a recovery code").performClick();
        fields(mail.activity.content).get(0).setText(recovery.replace("-", "").toLowerCase());
        text(mail.activity.content, "Unlock").performClick();
        await(() -> text(mail.activity.content, "New KeyMail password") != null);
        twoPasswords("newpassword9", "newpassword9", "Save password");
        await(() -> text(mail.activity.content, "Compose") != null);

        mail.reopen();
        await(() -> text(mail.activity.content, "Unlock KeyMail") != null);
        fields(mail.activity.content).get(0).setText("longpassword1");
        text(mail.activity.content, "Unlock").performClick();
        await(() -> "Incorrect password.".equals(mail.activity.status.getText().toString()));
        fields(mail.activity.content).get(0).setText("newpassword9");
        text(mail.activity.content, "Unlock").performClick();
        await(() -> text(mail.activity.content, "Compose") != null);
    }

    /** A start in shared-password mode whose provider returns no secret offers the recovery code. */
    @Test
    public void aCancelledSharedPasswordUnlockOffersTheRecoveryCode() throws Exception {
        mail.activate("nina");
        mail.activity.setBridgeMode(2);
        mail.activity.onActivityResult(MainActivity.BRIDGE_REQUEST, android.app.Activity.RESULT_CANCELED, null);
        assertNotNull(text(mail.activity.content, "Use a recovery code"));
    }

    @Test
    public void aWrongRecoveryCodeOpensNothing() throws Exception {
        mail.activate("mona");
        final AppLock.Setup setup = mail.activity.getAppLock().setup("longpassword1".toCharArray());
        assertNull(mail.activity.getAppLock().unlockWithRecovery("0000-0000-0000-0000".toCharArray()));
        assertNull(mail.activity.getAppLock().unlock("longpassword2".toCharArray()));
        assertTrue(java.util.Arrays.equals(setup.dek, mail.activity.getAppLock().unlockWithRecovery(setup.recoveryCode.toLowerCase().toCharArray())));
        // A linked shared secret must be the provider's 32 bytes.
        try {
            mail.activity.getAppLock().linkToOmemoSecret(new byte[16], setup.dek);
            throw new AssertionError("a short bridge secret was taken");
        } catch (SecurityException expected) {
            assertEquals(2, mail.activity.getAppLock().passwordMode());
        }
    }
}
