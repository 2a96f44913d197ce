package global.omemo.app.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.silento.chat.ChatBackend;
import co.silento.stubs.PolicyEndpoints;
import co.silento.stubs.PortalStub;
import co.silento.stubs.PttRelayStub;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The talk screen opened on a channel joins it: relay token from the portal over https, relay connected, ready. */
@RunWith(RobolectricTestRunner.class)
public class PttTalkActivityTest {

    private PortalStub portal;
    private PttRelayStub relay;

    @After
    public void tearDown() throws Exception {
        PttManager.get(RuntimeEnvironment.getApplication()).disarm("test");
        ChatBackend.shutdown();
        relay.stop();
        portal.stop();
    }

    @Test
    public void openingTheTalkScreenOnAChannelGetsItReady() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        portal = PortalStub.start();
        relay = PttRelayStub.start(portal);
        final XmppConnectionService service = ChatBackend.install();
        final Account account = ChatBackend.newAccount(service);
        final String token = portal.issueDeviceToken();
        final JSONObject radioOn = new JSONObject().put("apps_ptt_disabled", false).put("ptt_relay_url", relay.wssUrl());
        PolicyEndpoints.setPolicy(portal, token, 1, radioOn);
        final PolicyManager policy = new PolicyManager(app);
        policy.saveActivation(relay.httpsBaseUrl(), token, 1, radioOn);
        policy.saveJid(account.getJid().asBareJid().toString());
        final Conversation chat = service.findOrCreateConversation(account, Jid.of("peer@chat.local"));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        final ActivityController<PttTalkActivity> controller = Robolectric.buildActivity(PttTalkActivity.class,
                new Intent(app, PttTalkActivity.class).putExtra(PttListeningService.EXTRA_CHANNEL_JID, "peer@chat.local"))
                .setup();
        final PttTalkActivity screen = controller.get();
        ChatBackend.await(() -> "Ready".equals(text(screen, 1)));

        assertEquals(chat.getName(), text(screen, 0));
        assertEquals(true, PttManager.get(app).isArmedOn(chat));

        // left with no chat attached and listening off, the channel disarms after a while; back on the screen, it arms again
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(PttManager.get(app).isArmedOn(chat));
        controller.resume();
        assertTrue(PttManager.get(app).isArmedOn(chat));

        // with listening off, turning transmit controls off starts no service (it would stop before going foreground)
        shadowOf(app).clearStartedServices();
        PttListeningService.setTransmitControlsEnabled(app, false);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The screen's {@code index}th line (0 the channel, 1 the radio state). */
    private static String text(PttTalkActivity screen, int index) {
        final View root = ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        return String.valueOf(((TextView) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(index)).getText());
    }
}
