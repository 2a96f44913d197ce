package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/** Jobs 2–4: accounts log in and keep their state, the chats list, and a text sent and received. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    @Test
    public void twoAccountsExchangeMessagesThroughTheirConversations() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        service.findOrCreateConversation(alice, bob.jid);

        final ConversationsActivity hub = (ConversationsActivity) Screens.launch();
        ChatBackend.await(() -> ((RecyclerView) hub.findViewById(R.id.list)).getChildCount() == 1);
        ((RecyclerView) hub.findViewById(R.id.list)).getChildAt(0).performClick();
        final Intent opened = shadowOf(hub).getNextStartedActivity();
        assertEquals(ConversationsActivity.ACTION_VIEW_CONVERSATION, opened.getAction());
        final ConversationsActivity again = Robolectric.buildActivity(ConversationsActivity.class, opened).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ConversationFragment aliceSide =
                (ConversationFragment) again.getSupportFragmentManager().findFragmentById(R.id.main_fragment);

        Screens.send(aliceSide, "hello bob");
        ChatBackend.await(() -> service.getConversations().size() == 2);
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);
        ChatBackend.await(() -> bobsChat.getLatestMessage() != null);
        assertEquals("hello bob", bobsChat.getLatestMessage().body);
        assertEquals(Message.STATUS_RECEIVED, bobsChat.getLatestMessage().status);

        final ConversationFragment bobSide = Screens.openChat(bobsChat);
        Screens.send(bobSide, "hi alice");
        final ListView aliceList = aliceSide.binding.messagesView;
        ChatBackend.await(() -> aliceList.getAdapter().getCount() == 2);
        assertEquals("hi alice", ((Message) aliceList.getAdapter().getItem(1)).body);
        assertTrue(((Message) aliceList.getAdapter().getItem(1)).isReceived());
    }

    private static long unreadBadges(RecyclerView list) {
        long shown = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.unread_count).getVisibility() == android.view.View.VISIBLE) shown++;
        }
        return shown;
    }

    @Test
    public void openingAChatMarksWhatArrivedThereAsRead() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);
        service.sendMessage(new Message(service.findOrCreateConversation(alice, bob.jid), "unread news", 0, Message.STATUS_UNSEND));
        ChatBackend.await(() -> bobsChat.getLatestMessage() != null);

        final ConversationsActivity hub = (ConversationsActivity) Screens.launch();
        final RecyclerView list = hub.findViewById(R.id.list);
        ChatBackend.await(() -> list.getChildCount() == 2 && unreadBadges(list) == 1);
        assertEquals(1, bobsChat.unreadCount());

        Screens.openChat(bobsChat);
        assertEquals(0, bobsChat.unreadCount());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, unreadBadges(list));
    }

    @Test
    public void accountsRosterAndMessagesOutliveTheService() throws Exception {
        XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        service.createContact(bob.getRoster().getContact(alice.jid));
        ChatBackend.await(() -> "none".equals(bob.getRoster().getContact(alice.jid).subscription));
        service.createContact(alice.getRoster().getContact(bob.jid));
        ChatBackend.await(() -> alice.getRoster().getContact(bob.jid).online);
        final Message sent = new Message(service.findOrCreateConversation(alice, bob.jid), "kept", 0, Message.STATUS_UNSEND);
        service.sendMessage(sent);
        ChatBackend.await(() -> sent.status == Message.STATUS_SEND);

        ChatBackend.shutdown();
        service = ChatBackend.install();
        assertEquals(2, service.accounts.size());
        final Account aliceAgain = service.findAccountByJid(alice.jid);
        ChatBackend.await(() -> aliceAgain.status == Account.STATUS_ONLINE);
        assertEquals(bob.jid, aliceAgain.getRoster().getContacts().get(0).jid);
        final Conversation kept = service.findOrCreateConversation(aliceAgain, bob.jid);
        assertEquals("kept", kept.getLatestMessage().body);
        assertEquals(Message.STATUS_SEND, kept.getLatestMessage().status);
    }
}
