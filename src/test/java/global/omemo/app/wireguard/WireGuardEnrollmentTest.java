package global.omemo.app.wireguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import co.silento.stubs.PortalStub;

import java.io.IOException;

import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WireGuardEnrollmentTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private PortalStub portal;
    private String token;

    @Before
    public void start() throws Exception {
        portal = PortalStub.start();
        token = portal.issueDeviceToken();
    }

    @After
    public void stop() {
        portal.stop();
    }

    private WireGuardEnrollment enrollment() {
        return new WireGuardEnrollment(ctx, new OkHttpClient(), portal.baseUrl() + "/", token);
    }

    @Test
    public void enrollmentRegistersTheDeviceKeyAndCachesThePeer() {
        assertNull(enrollment().loadCachedPeerConfig());
        final WireGuardManager.PeerConfig peer = enrollment().registerAndFetchConfig();
        assertEquals("10.66.0.2", peer.deviceIp);
        assertEquals(25, peer.persistentKeepaliveSeconds);
        assertEquals("", peer.presharedKeyBase64);
        assertEquals(peer.endpoint, enrollment().loadCachedPeerConfig().endpoint);
        // the key pair stays, so enrolling again keeps the device's address
        assertEquals("10.66.0.2", enrollment().registerAndFetchConfig().deviceIp);
    }

    @Test
    public void aFailedEnrollmentThrowsAndKeepsTheLastGoodConfig() {
        enrollment().registerAndFetchConfig();
        portal.revokeDeviceToken(token);
        final Exception e = assertThrows(Exception.class, () -> enrollment().registerAndFetchConfig());
        assertTrue(e instanceof IOException && e.getMessage().startsWith("WG enrollment HTTP 401"));
        assertEquals("10.66.0.2", enrollment().loadCachedPeerConfig().deviceIp);
    }
}
