package co.misazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import co.silento.stubs.PortalStub;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeymailZeroTouchTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private PortalStub portal;
    private String deviceToken;

    @Before
    public void activate() throws Exception {
        portal = PortalStub.start();
        deviceToken = portal.issueDeviceToken();
        new PolicyManager(ctx).saveActivation(portal.baseUrl() + "//", deviceToken, 0, new JSONObject());
    }

    @After
    public void stop() {
        portal.stop();
    }

    private JSONObject provision(String localpart, String domain) throws Exception {
        final String body = new JSONObject().put("localpart", localpart).put("domain", domain).toString();
        return KeymailZeroTouch.send(ctx, new Request.Builder()
                .url(KeymailZeroTouch.url(ctx, "/api/v1/keymail/provision"))
                .post(RequestBody.create(body, KeymailZeroTouch.JSON)));
    }

    @Test
    public void domainsThenProvisionGivesAnActivationToken() throws Exception {
        final JSONObject domains = KeymailZeroTouch.send(ctx,
                new Request.Builder().url(KeymailZeroTouch.url(ctx, "/api/v1/keymail/domains")).get());
        final String domain = domains.getString("default");
        final JSONObject provisioned = provision(domains.getString("suggestedLocalpart"), domain);
        assertTrue(provisioned.getString("activationToken").length() > 0);
    }

    @Test
    public void serverErrorsBecomeKeymailMarkers() throws Exception {
        provision("alice", "keymail.test");
        assertEquals("keymail_address_taken",
                assertThrows(IOException.class, () -> provision("alice", "keymail.test")).getMessage());
        assertEquals("keymail_unknown_domain",
                assertThrows(IOException.class, () -> provision("bob", "elsewhere.test")).getMessage());
        portal.revokeDeviceToken(deviceToken);
        assertEquals("keymail_unauthorized",
                assertThrows(IOException.class, () -> provision("carol", "keymail.test")).getMessage());
    }

    @Test
    public void urlNeedsAnActivatedDevice() {
        new PolicyManager(ctx).saveActivation("", deviceToken, 0, new JSONObject());
        assertEquals("not_activated",
                assertThrows(IllegalStateException.class, () -> KeymailZeroTouch.url(ctx, "/x")).getMessage());
    }
}
