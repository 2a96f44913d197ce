package global.omemo.app.miniapps.currency;

import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import co.silento.stubs.PortalStub;

import global.omemo.app.miniapps.MiniAppTesting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class FxClientTest {

    private static void assertFails(String base, String message) {
        try {
            FxClient.getRates(context(), base);
            fail("expected " + message);
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void errorsBeforeActivationAndFromThePortal() throws Exception {
        assertFails("USD", "not_activated");
        final PortalStub portal = activatedPortal();
        try {
            assertFails("XYZ", "http_400");
            portal.revokeDeviceToken(MiniAppTesting.token());
            assertFails("USD", "http_401");
        } finally {
            portal.stop();
        }
    }

    @Test
    public void servesTheFreshCacheThenTheStaleCacheWhenThePortalFails() throws Exception {
        final PortalStub portal = activatedPortal();
        try {
            final FxClient.Rates first = FxClient.getRates(context(), "GBP");
            assertEquals(0.92 / 0.79, first.rates.get("EUR"), 1e-9);
            portal.revokeDeviceToken(MiniAppTesting.token());
            // Within the hour the cached table answers without the portal.
            final FxClient.Rates cached = FxClient.getRates(context(), "GBP");
            assertFalse(cached.stale);
            assertEquals(first.fetchedAtMs, cached.fetchedAtMs);
            // An hour later the portal is asked; it refuses, so the old table comes back as stale.
            context().getSharedPreferences("fx_cache", Context.MODE_PRIVATE).edit()
                    .putLong("fetched_GBP", first.fetchedAtMs - 61 * 60 * 1000L).commit();
            assertTrue(FxClient.getRates(context(), "GBP").stale);
        } finally {
            portal.stop();
        }
    }
}
