package co.silento.chat;

import co.silento.stubs.PortalStub;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

/** Test rule: the portal stand-in started and this device activated against it before each test, stopped after. */
public final class ActivatedPortal extends ExternalResource {

    public PortalStub portal;
    public String token;

    @Override
    protected void before() throws Exception {
        portal = PortalStub.start();
        token = portal.issueDeviceToken();
        new PolicyManager(RuntimeEnvironment.getApplication()).saveActivation(portal.baseUrl(), token, 0, new JSONObject());
    }

    @Override
    protected void after() {
        portal.stop();
    }
}
