package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: A reacts to B's message with two emoji from the picker; B sees both, and who chose each. */
@RunWith(RobolectricTestRunner.class)
public class ReactionsTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private static ListView open(Conversation conversation) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                .putExtra(ConversationsActivity.EXTRA_CONVERSATION, conversation.getUuid());
        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((ConversationFragment) hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment))
                .binding.messagesView;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void pickQuickReaction(ListView list, int index) {
        row(list, 0).findViewById(R.id.message_body).performLongClick();
        final ViewGroup emojis = ShadowDialog.getLatestDialog().findViewById(R.id.emojis);
        emojis.getChildAt(index).performClick();
    }

    @Test
    public void reactionsReachTheSenderWithWhoReacted() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Message bobs = new Message(service.findOrCreateConversation(bob, alice.jid), "react to me",
                Message.ENCRYPTION_NONE, Message.STATUS_UNSEND);
        service.sendMessage(bobs);
        final Conversation aliceChat = service.findOrCreateConversation(alice, bob.jid);
        ChatBackend.await(() -> aliceChat.getLatestMessage() != null);

        final ListView aliceList = open(aliceChat);
        pickQuickReaction(aliceList, 0);
        pickQuickReaction(aliceList, 1);
        final List<String> chosen = Arrays.asList("\uD83D\uDC4D", "\u2764\uFE0F");
        final String aliceJid = alice.jid.asBareJid().toString();
        ChatBackend.await(() -> bobs.getAggregatedReactions().keySet().containsAll(chosen));
        assertEquals(Collections.singletonList(aliceJid), bobs.getAggregatedReactions().get(chosen.get(1)));

        final ListView bobList = open(bobs.conversation);
        final ChipGroup chips = row(bobList, 0).findViewById(R.id.reactions);
        assertEquals(2, chips.getChildCount());
        assertEquals(chosen.get(0) + " 1", ((Chip) chips.getChildAt(0)).getText().toString());
        chips.getChildAt(1).performLongClick();
        final AlertDialog who = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(chosen.get(1), ((android.widget.TextView) who.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(aliceJid, who.getListView().getAdapter().getItem(0));
    }

    /** In a room: A reacts to B's message with two emoji; B, another member, sees both as A's. */
    @Test
    public void reactionsInARoomReachAnotherMember() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Jid roomJid = Jid.of("r" + UUID.randomUUID().toString().substring(0, 8) + "@conference.chat.local");
        final Conversation alicesRoom = service.findOrCreateConversation(alice, roomJid);
        service.joinMuc(alicesRoom);
        ChatBackend.await(() -> alicesRoom.getMucOptions().participating());
        final Conversation bobsRoom = service.findOrCreateConversation(bob, roomJid);
        service.joinMuc(bobsRoom);
        ChatBackend.await(() -> bobsRoom.getMucOptions().participating() && alicesRoom.getMucOptions().getUsers().size() == 1);
        final Message bobs = new Message(bobsRoom, "react to me", Message.ENCRYPTION_NONE, Message.STATUS_UNSEND);
        service.sendMessage(bobs);
        ChatBackend.await(() -> alicesRoom.getLatestMessage() != null);

        final ListView aliceList = open(alicesRoom);
        pickQuickReaction(aliceList, 0);
        pickQuickReaction(aliceList, 1);
        final List<String> chosen = Arrays.asList("\uD83D\uDC4D", "\u2764\uFE0F");
        final List<String> byAlice = Collections.singletonList(alice.jid.asBareJid().toString());
        ChatBackend.await(() -> bobs.getAggregatedReactions().keySet().containsAll(chosen));
        assertEquals(byAlice, bobs.getAggregatedReactions().get(chosen.get(0)));
        assertEquals(byAlice, bobs.getAggregatedReactions().get(chosen.get(1)));
    }
}
