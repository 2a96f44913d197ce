package global.omemo.app.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.silento.stubs.PortalStub;
import co.silento.stubs.UpdatesEndpoints;

import global.omemo.app.policy.PolicyManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdaterClientTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private PortalStub portal;
    private String token;

    @Before
    public void activate() throws Exception {
        portal = PortalStub.start();
        token = portal.issueDeviceToken();
        activate(new JSONObject());
    }

    private void activate(JSONObject policy) {
        new PolicyManager(ctx).saveActivation(portal.baseUrl() + "/", token, 1, policy);
    }

    @After
    public void stop() {
        portal.stop();
    }

    @Test
    public void latestReleaseDownloadsAndVerifies() throws Exception {
        assertNull(UpdaterClient.fetchLatest(ctx));
        UpdatesEndpoints.publish(portal, 41, "4.1", true, false);
        UpdatesEndpoints.publish(portal, 42, "4.2", true, true);
        final UpdaterClient.ReleaseInfo latest = UpdaterClient.fetchLatest(ctx);
        assertEquals(42, latest.versionCode);
        assertTrue(latest.mandatory);
        final File apk = UpdaterClient.download(ctx, latest);
        assertEquals("omemo-42.apk", apk.getName());
        assertArrayEquals(Files.readAllBytes(UpdatesEndpoints.apk(true).toPath()), Files.readAllBytes(apk.toPath()));
        assertEquals(41, UpdaterClient.fetchByVersionCode(ctx, 41).versionCode);
        assertNull(UpdaterClient.fetchByVersionCode(ctx, 7));
    }

    @Test
    public void aFileThatDoesNotMatchItsSha256IsDeletedAndRefused() throws Exception {
        UpdatesEndpoints.publish(portal, 43, "4.3", true, false);
        final UpdaterClient.ReleaseInfo real = UpdaterClient.fetchLatest(ctx);
        final UpdaterClient.ReleaseInfo forged = new UpdaterClient.ReleaseInfo(real.versionCode, real.versionName,
                real.url, "00" + real.sha256.substring(2), real.sizeBytes, false, "");
        final IOException e = assertThrows(IOException.class, () -> UpdaterClient.download(ctx, forged));
        assertTrue(e.getMessage().startsWith("SHA-256 mismatch"));
        assertFalse(new File(new File(ctx.getCacheDir(), "omemo-updates"), "omemo-43.apk").exists());
    }

    @Test
    public void aReleaseUrlWithAnUnencodedSpaceIsFetchedFromTheUpdaterHost() throws Exception {
        UpdatesEndpoints.publish(portal, 44, "4.4", true, false);
        final UpdaterClient.ReleaseInfo r = UpdaterClient.fetchLatest(ctx);
        final UpdaterClient.ReleaseInfo spaced = new UpdaterClient.ReleaseInfo(r.versionCode, r.versionName,
                r.url + "?name=Silento Chat", r.sha256, r.sizeBytes, false, "");
        assertEquals("omemo-44.apk", UpdaterClient.download(ctx, spaced).getName());
    }

    @Test
    public void refusalsBeforeAndAfterTheRequest() throws Exception {
        activate(new JSONObject().put("updater_requires_wg", true));
        assertThrows(UpdaterClient.WireGuardRequiredException.class, () -> UpdaterClient.fetchLatest(ctx));
        activate(new JSONObject());
        portal.revokeDeviceToken(token);
        assertEquals("unauthorized", assertThrows(IOException.class, () -> UpdaterClient.fetchLatest(ctx)).getMessage());
        new PolicyManager(ctx).saveActivation("", token, 1, new JSONObject());
        assertEquals("not_activated", assertThrows(IOException.class, () -> UpdaterClient.fetchLatest(ctx)).getMessage());
    }
}
