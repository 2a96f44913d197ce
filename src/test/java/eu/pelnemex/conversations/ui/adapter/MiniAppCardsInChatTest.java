package eu.pelnemex.conversations.ui.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationFragment;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.utils.MiniAppCard;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Mini-app cards received in a chat: shown as their text, a tap opens what they point at. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppCardsInChatTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private ListView received(String... bodies) throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation toAlice = service.findOrCreateConversation(bob, alice.jid);
        for (String body : bodies) service.sendMessage(new Message(toAlice, body, 0, Message.STATUS_UNSEND));
        final Conversation fromBob = service.findOrCreateConversation(alice, bob.jid);
        ChatBackend.await(() -> fromBob.getMessages().size() == bodies.length);
        final Intent open = new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                .putExtra(ConversationsActivity.EXTRA_CONVERSATION, fromBob.getUuid());
        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ((ConversationFragment) hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment)).binding.messagesView;
    }

    private static Intent tap(ListView list, int row) {
        final TextView body = list.getAdapter().getView(row, null, list).findViewById(R.id.message_body);
        body.performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void tappingAReceivedCardOpensItsAlertOrItsPositionOnTheMap() throws Exception {
        final ListView list = received(
                MiniAppCard.encode(MiniAppCard.Kind.MARKET_ALERT_CRYPTO,
                        new JSONObject().put("alertId", "a-7").put("severity", "HIGH").put("chain", "ETH"), "ETH alert: balance fell"),
                MiniAppCard.encode(MiniAppCard.Kind.MARINE_POSITION,
                        new JSONObject().put("lat", 19.43).put("lon", -99.13), "Vessel at 19.43, -99.13"));

        final TextView alertText = list.getAdapter().getView(0, null, list).findViewById(R.id.message_body);
        assertEquals("ETH alert: balance fell", alertText.getText().toString());
        final Intent alert = tap(list, 0);
        assertEquals("global.omemo.app.miniapps.crypto.sentinel.AlertDetailActivity", alert.getComponent().getClassName());
        assertEquals("a-7", alert.getStringExtra("alert_id"));
        assertEquals("HIGH", alert.getStringExtra("severity"));
        assertEquals("THRESHOLD", alert.getStringExtra("kind"));

        final Intent map = tap(list, 1);
        assertEquals("global.omemo.app.miniapps.marine.MarineActivity", map.getComponent().getClassName());
        assertEquals(19.43, map.getDoubleExtra("focus_lat", 0), 0);
    }

    @Test
    public void onlyWellFormedCardsWithSafeLinksAndPositionsOpenAnything() throws Exception {
        assertNull(MiniAppCard.decode("[OMEMO_CARD/1] NO_SUCH_KIND e30\nx"));
        assertNull(MiniAppCard.decode("[OMEMO_CARD/1] SPEI_RECEIPT not*base64\nx"));
        final ListView list = received(
                "just words",
                MiniAppCard.encode(MiniAppCard.Kind.SPEI_RECEIPT, new JSONObject().put("cepUrl", "javascript:alert(1)"), "Receipt"),
                MiniAppCard.encode(MiniAppCard.Kind.AVIATION_TRACK, new JSONObject().put("lat", 19.4), "Flight"),
                MiniAppCard.encode(MiniAppCard.Kind.SPEI_RECEIPT, new JSONObject().put("cepUrl", "https://cep.example/r/1"), "Receipt"));
        assertNull(tap(list, 0));
        assertNull(tap(list, 1));
        assertNull(tap(list, 2));
        final Intent receipt = tap(list, 3);
        assertEquals(Intent.ACTION_VIEW, receipt.getAction());
        assertEquals("https://cep.example/r/1", receipt.getDataString());
    }
}
