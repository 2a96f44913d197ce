package global.omemo.app.lock;

import static global.omemo.app.lock.AppLockTest.type;
import static global.omemo.app.lock.AppLockTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CredentialBridgesTest {
    private static final String PINNED = "cdd8d7e9a29ebbe0e62491cc359f98a4d74d082246a8ff5c754aa663d4a71903";

    @Before
    public void setUp() {
        new PassphraseManager(RuntimeEnvironment.getApplication()).enrollPassphrase("correct horse".toCharArray());
        AppLockState.get().lock();
    }

    @Test
    public void keyMailBridgeRefusesAnUnpinnedKeyMailAndGivesThisAppTheScopedSecret() throws Exception {
        final SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(new byte[]{1, 2, 3})});
        final PackageInfo keymail = new PackageInfo();
        keymail.packageName = "global.omemo.keymail";
        keymail.signingInfo = signing;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(keymail);
        final Activity refused = start(KeyMailCredentialBridgeActivity.class, "global.omemo.keymail", new Intent());
        assertTrue(refused.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());

        final Activity own = start(KeyMailCredentialBridgeActivity.class, RuntimeEnvironment.getApplication().getPackageName(), new Intent());
        type(own, "correct horse");
        waitFor(own::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
        assertEquals(32, shadowOf(own).getResultIntent().getByteArrayExtra(KeyMailCredentialBridgeActivity.EXTRA_SECRET).length);
        assertFalse(AppLockState.get().isLocked());
    }

    @Test
    public void vaultAuthenticationRefusesOtherCallersAndGivesTheVaultItsKey() throws Exception {
        final Activity refused = start(VaultAuthenticationActivity.class, "com.example.other", new Intent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
        assertEquals("caller_not_allowed", shadowOf(refused).getResultIntent().getStringExtra(VaultAuthenticationActivity.EXTRA_ERROR));

        final Activity vault = start(VaultAuthenticationActivity.class, "global.omemo.vault", new Intent());
        type(vault, "correct horse");
        waitFor(vault::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(vault).getResultCode());
        assertEquals(32, shadowOf(vault).getResultIntent().getByteArrayExtra(VaultAuthenticationActivity.EXTRA_SCOPED_KEY).length);
    }

    @Test
    public void imagePickerBridgeRefusesOtherCallersAndForwardsTheVaultPick() throws Exception {
        AppLockState.get().unlock(new byte[]{1});
        final Activity refused = start(VaultImagePickerBridgeActivity.class, "com.example.other", new Intent());
        assertTrue(refused.isFinishing());
        assertNull(shadowOf(refused).getNextStartedActivityForResult());

        final Activity own = start(VaultImagePickerBridgeActivity.class, RuntimeEnvironment.getApplication().getPackageName(), new Intent());
        final ShadowActivity.IntentForResult pick = shadowOf(own).getNextStartedActivityForResult();
        assertEquals("global.omemo.vault.ui.VaultImagePickerActivity", pick.intent.getComponent().getClassName());
        assertEquals("image/*", pick.intent.getType());
        final Uri image = Uri.parse("content://global.omemo.vault/images/1");
        shadowOf(own).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        assertEquals(Activity.RESULT_OK, shadowOf(own).getResultCode());
        final Intent result = shadowOf(own).getResultIntent();
        assertEquals(image, result.getData());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void trustedCallerIsTheKeyMailPackageWithThePinnedCertificate() {
        assertTrue(KeyMailCredentialBridgeActivity.isTrustedCaller("global.omemo.keymail", PINNED.toUpperCase(), false));
        assertFalse(KeyMailCredentialBridgeActivity.isTrustedCaller("global.omemo.keymail", "00" + PINNED.substring(2), false));
        assertFalse(KeyMailCredentialBridgeActivity.isTrustedCaller("com.example.other", PINNED, false));
        assertFalse(KeyMailCredentialBridgeActivity.isTrustedCaller(null, "", false));
        assertTrue(KeyMailCredentialBridgeActivity.isTrustedCaller("global.omemo.keymail", "", true));
    }

    private static <T extends Activity> T start(Class<T> type, String caller, Intent intent) {
        final ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.setup().get();
    }
}
