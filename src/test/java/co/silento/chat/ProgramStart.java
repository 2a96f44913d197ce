package co.silento.chat;

import android.app.Activity;

import co.silento.stubs.AndroidKeyStoreStandIn;
import co.silento.stubs.PortalStub;
import co.silento.stubs.PttRelayStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (README): starts the stand-ins (the portal, and the radio's relay in front of it,
 * which serves the portal over https) and points the origin settings at them, launches the launcher activity under
 * Robolectric and writes a PNG of the screen it shows to {@code screens/}. Run by tools/start,
 * not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    /** The settings that point the hosts the code names as constants at the stand-ins (README). */
    private static final String[] ORIGINS = {"silento.activation.origin", "silento.portal.brand.origin",
            "silento.esim.store.origin", "silento.maps.origin", "silento.maps.buildings.origin",
            "silento.adsbdb.origin", "silento.hexdb.origin", "silento.nominatim.origin", "silento.mail.diag.origin"};

    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install(); // the device keystore the encrypted preferences use
        final PortalStub portal = PortalStub.start();
        final PttRelayStub relay = PttRelayStub.start(portal); // the portal over https, with the radio's relay
        for (String origin : ORIGINS) System.setProperty(origin, relay.httpsBaseUrl());
        co.silento.stubs.PushServerStub.ensureRunning(); // the push server the chat's distributor registers with
        ChatBackend.install();
        try {
            Activity shown = Screens.launch();
            ChatBackend.await(() -> true);
            // A launcher that hands on (the hub leads to activation on a first run): show where it leads.
            final android.content.Intent next = org.robolectric.Shadows.shadowOf(shown).getNextStartedActivity();
            if (shown.isFinishing() && next != null) {
                shown = org.robolectric.Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            }
            final File png = Screens.snapshot(shown, new File(System.getProperty("screens.dir", "screens")),
                    shown.getClass().getSimpleName());
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            ChatBackend.shutdown();
            relay.stop();
            portal.stop();
        }
    }
}
