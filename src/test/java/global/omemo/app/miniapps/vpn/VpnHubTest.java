package global.omemo.app.miniapps.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.silento.stubs.PortalStub;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VpnHubTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private PortalStub portal;

    @Before
    public void activate() throws Exception {
        portal = PortalStub.start();
        new PolicyManager(ctx).saveActivation(portal.baseUrl(), portal.issueDeviceToken(), 0, new JSONObject());
    }

    @After
    public void stop() {
        portal.stop();
    }

    @Test
    public void enrollListsExitsAndSelectingOneIsRemembered() throws Exception {
        final VpnHub.VpnConfig config = VpnHub.enroll(ctx);
        assertEquals(3, config.exits.size());
        assertTrue(config.exits.get(0).isDefault);
        assertEquals(config.exits.get(0).id, config.selectedExitId);
        assertEquals(32, config.peer.deviceCidrSuffix);
        final VpnHub.VpnConfig chosen = VpnHub.selectExit(ctx, "de-fra", true);
        assertEquals("de-fra", chosen.selectedExitId);
        assertTrue(chosen.strict);
        assertEquals("vpn_hub_http_404", assertThrows(IOException.class, () -> VpnHub.selectExit(ctx, "xx-nowhere", false)).getMessage());
        assertEquals("nl-ams", VpnHub.selectExit(ctx, null, false).selectedExitId);
    }

    @Test
    public void anUnactivatedDeviceNeverCallsTheHub() {
        new PolicyManager(ctx).saveActivation("", "", 0, new JSONObject());
        assertEquals("not_activated", assertThrows(IOException.class, () -> VpnHub.enroll(ctx)).getMessage());
    }
}
