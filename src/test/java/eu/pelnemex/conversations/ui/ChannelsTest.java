package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Room;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Job 4: a channel found by discovery is joined, bookmarked, and joined again after a restart; the auto-join rule. */
@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

    private static final String NS_PUBSUB = "http://jabber.org/protocol/pubsub";

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private static Jid newRoom() {
        return Jid.of("c" + UUID.randomUUID().toString().substring(0, 8) + "@conference.chat.local");
    }

    /** The account's bookmark of the room as its server keeps it, or null. */
    private static Element bookmark(XmppConnectionService service, Account account, Jid room) throws Exception {
        final Element iq = new Element("iq").setAttribute("type", "get");
        iq.addChild("pubsub", NS_PUBSUB).addChild("items", null).setAttribute("node", BookmarkManager.NAMESPACE);
        final Element pubsub = service.sendIq(account, iq).get(20, TimeUnit.SECONDS).findChild("pubsub", NS_PUBSUB);
        for (Element item : pubsub == null ? new java.util.ArrayList<Element>() : pubsub.findChild("items").getChildren()) {
            if (room.toString().equals(item.getAttribute("id"))) return item.findChild("conference", BookmarkManager.NAMESPACE);
        }
        return null;
    }

    private static boolean joined(XmppConnectionService service, Account account, Jid room) {
        final Conversation conversation = service.findMuc(account, room);
        return conversation != null && conversation.getMucOptions().participating();
    }

    /** A restart of the app: the service ends and starts again over the same database. */
    private static XmppConnectionService restart() throws Exception {
        ChatBackend.shutdown();
        return ChatBackend.install();
    }

    @Test
    public void aDiscoveredChannelIsJoinedBookmarkedAndJoinedAgainAfterARestart() throws Exception {
        XmppConnectionService service = ChatBackend.install();
        final Account ana = ChatBackend.newAccount(service);
        final Account ben = ChatBackend.newAccount(service);
        final Jid room = newRoom();
        service.findOrCreateConversation(ben, room, true, true, null, true);
        ChatBackend.await(() -> joined(service, ben, room));

        final ConversationsActivity hub = (ConversationsActivity) Screens.launch();
        shadowOf(hub).clickMenuItem(R.id.action_discover_channels);
        final ChannelDiscoveryActivity discovery = Robolectric.buildActivity(ChannelDiscoveryActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        final ListView list = discovery.findViewById(R.id.list);
        ChatBackend.await(() -> position(list, room) >= 0);
        final int row = position(list, room);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        // two accounts: the one to join with is chosen
        final ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);

        final Intent opened = shadowOf(discovery).getNextStartedActivity();
        assertEquals(ConversationsActivity.ACTION_VIEW_CONVERSATION, opened.getAction());
        assertEquals(service.findMuc(ana, room).getUuid(), opened.getStringExtra(ConversationsActivity.EXTRA_CONVERSATION));
        ChatBackend.await(() -> joined(service, ana, room));
        assertEquals("true", bookmark(service, ana, room).getAttribute("autojoin"));

        final XmppConnectionService again = restart();
        final Account anaAgain = again.findAccountByJid(ana.jid);
        ChatBackend.await(() -> joined(again, anaAgain, room));
    }

    private static int position(ListView list, Jid room) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (room.toString().equals(((Room) list.getAdapter().getItem(i)).address)) return i;
        }
        return -1;
    }

    /** Stores a bookmark on the server as another client of the account would. */
    private static void publish(XmppConnectionService service, Account account, Jid room, boolean autoJoin, boolean withOptions)
            throws Exception {
        final Element iq = new Element("iq").setAttribute("type", "set");
        final Element pubsub = iq.addChild("pubsub", NS_PUBSUB);
        final Element conference = pubsub.addChild("publish", null).setAttribute("node", BookmarkManager.NAMESPACE)
                .addChild("item", null).setAttribute("id", room.toString())
                .addChild("conference", BookmarkManager.NAMESPACE).setAttribute("autojoin", String.valueOf(autoJoin))
                .setAttribute("name", "Team");
        conference.addChild("nick", null).setContent("anna");
        if (withOptions) {
            final Element form = pubsub.addChild("publish-options", null).addChild("x", "jabber:x:data").setAttribute("type", "submit");
            final String[][] fields = {{"FORM_TYPE", NS_PUBSUB + "#publish-options"}, {"pubsub#persist_items", "true"},
                    {"pubsub#max_items", "max"}, {"pubsub#send_last_published_item", "never"}, {"pubsub#access_model", "whitelist"}};
            for (String[] field : fields) form.addChild("field", null).setAttribute("var", field[0]).addChild("value", null).setContent(field[1]);
        }
        assertEquals("result", service.sendIq(account, iq).get(20, TimeUnit.SECONDS).getAttribute("type"));
    }

    @Test
    public void onlyAutoJoinBookmarksAreJoinedAtLoginAndMakingOneAutoJoinKeepsWhatItHad() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account ana = ChatBackend.newAccount(service);
        final Jid kept = newRoom();
        final Jid joinedAtLogin = newRoom();
        publish(service, ana, kept, false, true);
        publish(service, ana, joinedAtLogin, true, true);

        final XmppConnectionService again = restart();
        final Account anaAgain = again.findAccountByJid(ana.jid);
        ChatBackend.await(() -> joined(again, anaAgain, joinedAtLogin));
        assertTrue(again.getConversations().stream().noneMatch(conversation -> kept.equals(conversation.getJid())));

        final Conversation room = again.findOrCreateConversation(anaAgain, kept, true, true, null, true);
        anaAgain.xmppConnection.getManager(BookmarkManager.class).ensureBookmarkIsAutoJoin(room);
        ChatBackend.await(() -> {
            try {
                return "true".equals(bookmark(again, anaAgain, kept).getAttribute("autojoin"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals("Team", bookmark(again, anaAgain, kept).getAttribute("name"));
        assertEquals("anna", bookmark(again, anaAgain, kept).findChildContent("nick"));
    }

    @Test
    public void aBookmarkNodeThatAnotherClientMadeWithOtherSettingsStillTakesTheBookmark() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account ana = ChatBackend.newAccount(service);
        publish(service, ana, newRoom(), false, false);
        final Jid room = newRoom();
        ana.xmppConnection.getManager(BookmarkManager.class)
                .ensureBookmarkIsAutoJoin(service.findOrCreateConversation(ana, room, true, true, null, true));
        ChatBackend.await(() -> {
            try {
                return bookmark(service, ana, room) != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
