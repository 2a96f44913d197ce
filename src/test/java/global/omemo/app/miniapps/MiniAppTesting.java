package global.omemo.app.miniapps;

import android.content.Context;

import co.silento.stubs.PortalStub;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Test support for the mini-apps: an activated device against the portal stand-in. */
public final class MiniAppTesting {

    private MiniAppTesting() {}

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the portal stand-in and activates this device against it; returns the portal. */
    public static PortalStub activatedPortal() throws Exception {
        final PortalStub portal = PortalStub.start();
        activate(portal, portal.issueDeviceToken());
        return portal;
    }

    public static void activate(PortalStub portal, String token) {
        new PolicyManager(context()).saveActivation(portal.baseUrl(), token, 0, new JSONObject());
    }

    public static String token() {
        return new PolicyManager(context()).getDeviceToken();
    }
}
