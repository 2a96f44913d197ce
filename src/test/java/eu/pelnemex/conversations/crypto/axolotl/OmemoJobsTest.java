package eu.pelnemex.conversations.crypto.axolotl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationFragment;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;


/** Jobs 1 and 5 of OMEMO: a chat encrypted both ways, and a new device of the account noticed. */
@RunWith(RobolectricTestRunner.class)
public class OmemoJobsTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    @Test
    public void aChatIsEncryptedForThePeerAndItsReplyDecrypts() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        service.findOrCreateConversation(alice, bob.jid);
        final ConversationsActivity hub = (ConversationsActivity) Screens.launch();
        ChatBackend.await(() -> ((RecyclerView) hub.findViewById(R.id.list)).getChildCount() == 1);
        ((RecyclerView) hub.findViewById(R.id.list)).getChildAt(0).performClick();
        final ConversationsActivity chat = Robolectric.buildActivity(ConversationsActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        final ConversationFragment aliceSide =
                (ConversationFragment) chat.getSupportFragmentManager().findFragmentById(R.id.main_fragment);

        Screens.send(aliceSide, "first secret");
        Screens.send(aliceSide, "second secret");
        ChatBackend.await(() -> service.getConversations().size() == 2);
        final Conversation bobsChat = service.findOrCreateConversation(bob, alice.jid);
        ChatBackend.await(() -> bobsChat.getMessages().size() == 2);
        final ListView bobList = Screens.openChat(bobsChat).binding.messagesView;
        for (int i = 0; i < 2; i++) {
            final Message received = (Message) bobList.getAdapter().getItem(i);
            assertEquals(i == 0 ? "first secret" : "second secret", received.body);
            assertEquals(Message.ENCRYPTION_AXOLOTL, received.getEncryption());
            assertTrue(received.isTrusted());
            assertEquals(View.VISIBLE, bobList.getChildAt(i).findViewById(R.id.security_indicator).getVisibility());
        }

        final ConversationFragment bobSide = Screens.openChat(bobsChat);
        Screens.send(bobSide, "reply in secret");
        final ListView aliceList = aliceSide.binding.messagesView;
        ChatBackend.await(() -> aliceList.getAdapter().getCount() == 3);
        final Message reply = (Message) aliceList.getAdapter().getItem(2);
        assertEquals("reply in secret", reply.body);
        assertEquals(Message.ENCRYPTION_AXOLOTL, reply.getEncryption());
        assertTrue(reply.isReceived());
    }

    /** Another phone of the account: its own preferences, its own connection and OMEMO identity. */
    private static class SecondDevice extends ContextWrapper implements XmppConnection.Listener {
        XmppConnection connection;

        SecondDevice(Context base) {
            super(base);
        }

        @Override
        public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences("second-device-" + name, mode);
        }

        @Override public void onStatusChanged(Account account) {}

        @Override
        public void onOnline(Account account) {
            connection.getAxolotlService().publishBundlesIfNeeded();
        }

        @Override
        public void onStanza(Account account, Element stanza) {
            if ("iq".equals(stanza.getName())) connection.getAxolotlService().onIqResponse(stanza);
        }
    }

    @Test
    public void aSecondDeviceOfTheAccountShowsTheNewDeviceNotice() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final AxolotlService first = alice.getXmppConnection().getAxolotlService();
        final NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        final SecondDevice phone = new SecondDevice(RuntimeEnvironment.getApplication());
        final Account again = new Account(alice.jid, alice.password);
        again.hostname = alice.hostname;
        again.port = alice.port;
        phone.connection = again.xmppConnection = new XmppConnection(again, phone);
        final int secondId = phone.connection.getAxolotlService().getAxolotlStore().getLocalRegistrationId();
        new Thread(phone.connection).start();

        ChatBackend.await(() -> first.getOwnDeviceIds().contains(secondId));
        ChatBackend.await(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.new_device_notification_body, alice.jid.toString(), 2),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        again.xmppConnection.disconnect();
    }

    @Test
    public void aDeviceListRequestLeftUnansweredWhenItsStreamEndsStillTellsItsCallback() throws Exception {
        final Account alice = ChatBackend.newAccount(ChatBackend.install());
        final Account again = new Account(alice.jid, alice.password);
        again.hostname = alice.hostname;
        again.port = alice.port;
        // this phone reads no answer, so its request is still waiting when the stream ends
        final SecondDevice phone = new SecondDevice(RuntimeEnvironment.getApplication()) {
            @Override public void onStanza(Account account, Element stanza) {}
        };
        phone.connection = again.xmppConnection = new XmppConnection(again, phone);
        new Thread(phone.connection).start();
        ChatBackend.await(phone.connection::isOnline);
        final CountDownLatch told = new CountDownLatch(1);
        phone.connection.getAxolotlService().fetchDeviceIds(alice.jid, jid -> told.countDown());
        phone.connection.disconnect();
        assertTrue(told.await(20, TimeUnit.SECONDS));
    }
}
