package global.omemo.app.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInstaller;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.stubs.UpdatesEndpoints;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The self-updater: the chat service's start installs a newer release signed as this app; another signer is refused. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private String install() throws Exception {
        final String[] result = new String[1];
        UpdateChecker.installInBackground(ctx, new UpdateChecker.InstallProgress() {
            @Override public void onStart() {}
            @Override public void onProgress(long downloadedBytes, long totalBytes) {}
            @Override public void onFinished(String errorMessage) { result[0] = String.valueOf(errorMessage); }
        });
        ChatBackend.await(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void theChatServiceInstallsANewerReleaseSignedAsTheAppAndAnotherSignerIsRefused() throws Exception {
        final PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
        UpdatesEndpoints.publish(activated.portal, 4271900, "2.27.38+free", true, false);
        assertEquals("up_to_date", install());
        UpdatesEndpoints.publish(activated.portal, 4271901, "2.27.39", false, false);
        assertEquals("Update rejected: APK signer does not match the installed app", install());
        assertTrue(installer.getAllSessions().isEmpty());

        UpdatesEndpoints.publish(activated.portal, 4271902, "2.27.40", true, false);
        ChatBackend.install();
        ChatBackend.await(() -> !installer.getAllSessions().isEmpty());
        assertEquals(ctx.getPackageName(), installer.getAllSessions().get(0).getAppPackageName());
    }
}
