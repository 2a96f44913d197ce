package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;

import co.silento.stubs.XmppHost;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.manager.EasyOnboardingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** Job 6: an invite is the server's invite link, or the account's own link where its server makes none. */
@RunWith(RobolectricTestRunner.class)
public class InvitesTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    /** What the hub's invite shows on the invite screen, and what its share button hands on. */
    private static String shownInvite(ConversationsActivity hub) throws Exception {
        ChatBackend.await(() -> shadowOf(hub).peekNextStartedActivity() != null);
        final EasyOnboardingInviteActivity screen = Robolectric.buildActivity(EasyOnboardingInviteActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        ChatBackend.await(() -> screen.findViewById(R.id.invite).isShown());
        screen.findViewById(R.id.share_button).performClick();
        final Intent shared = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        final String link = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(((TextView) screen.findViewById(R.id.tap_to_share)).getText().toString().contains(link));
        return link;
    }

    @Test
    public void theServersInviteLinkOrTheAccountsOwnWhereTheServerMakesNone() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account ana = ChatBackend.newAccount(service);
        ChatBackend.await(() -> ana.xmppConnection.getManager(EasyOnboardingManager.class)
                .getAddressForCommand("urn:xmpp:invite#invite").isPresent());
        final ConversationsActivity hub = (ConversationsActivity) Screens.launch();
        shadowOf(hub).clickMenuItem(R.id.action_invite);
        assertTrue(shownInvite(hub).matches("xmpp:" + ana.jid.asBareJid() + "\\?roster;preauth=[\\w-]+"));

        // brand.example, the other host, offers no invite command
        final String user = "b" + UUID.randomUUID().toString().substring(0, 8);
        XmppHost.register(user, "brand.example", "pw");
        final Account bob = new Account(Jid.of(user + "@brand.example"), "pw");
        bob.hostname = XmppHost.HOST;
        bob.port = XmppHost.PORT;
        service.createAccount(bob);
        ChatBackend.await(() -> bob.status == Account.STATUS_ONLINE);
        new ConversationsScreenActions(1, hub).accept(bob);
        assertEquals("xmpp:" + bob.jid.asBareJid(), shownInvite(hub));
    }
}
