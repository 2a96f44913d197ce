package global.omemo.app.miniapps;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import co.silento.stubs.PortalStub;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Test support for the mini-apps: an activated device against the portal stand-in, and waits. */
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

    /** Idles the main looper until the condition holds (background work posts back to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in time");
            Thread.sleep(20);
        }
    }
}
