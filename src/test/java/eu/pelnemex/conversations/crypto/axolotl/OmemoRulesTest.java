package eu.pelnemex.conversations.crypto.axolotl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationFragment;
import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.Curve;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/** What an OMEMO message must pass to be shown, and what a chat does with a peer that has no OMEMO device. */
@RunWith(RobolectricTestRunner.class)
public class OmemoRulesTest {

    private XmppConnectionService service;
    private Account alice;
    private Account bob;

    @Before
    public void setUp() throws Exception {
        service = ChatBackend.install();
        alice = ChatBackend.newAccount(service);
        bob = ChatBackend.newAccount(service);
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    /** Alice's encrypted message as the server hands it to {@code to}. */
    private void deliver(Account to, Element encrypted) {
        final Element message = new Element("message").setAttribute("type", "chat")
                .setAttribute("from", alice.getXmppConnection().getBoundJid().toString()).setAttribute("to", to.jid.toString());
        message.addChild(encrypted);
        service.onStanza(to, message);
    }

    /** {@code account} has fetched Alice's device list, so what it receives from her is decided at once. */
    private void knowsAlicesDevices(Account account) throws InterruptedException {
        account.getAxolotlService().fetchDeviceIds(alice.jid, jid -> { });
        ChatBackend.await(() -> account.getAxolotlService().fetchDeviceListStatus.containsKey(alice.jid));
    }

    private List<Message> received(Account account) {
        for (Conversation conversation : service.getConversations()) {
            if (conversation.account == account) return conversation.getMessages();
        }
        return Collections.emptyList();
    }

    @Test
    public void aMessageWithNoKeyForThisDeviceIsNotShownWhileItsRecipientReadsIt() throws Exception {
        final Account carol = ChatBackend.newAccount(service);
        final Element forBob = alice.getAxolotlService().encrypt("for bob only", List.of(bob.jid));
        knowsAlicesDevices(carol);
        deliver(carol, forBob);
        assertTrue(received(carol).isEmpty());
        deliver(bob, forBob);
        ChatBackend.await(() -> received(bob).size() == 1);
        assertEquals("for bob only", received(bob).get(0).body);
    }

    @Test
    public void aMessageFromADeviceOutsideTheSendersDeviceListIsShownUntrusted() throws Exception {
        final Element first = alice.getAxolotlService().encrypt("from a listed device", List.of(bob.jid));
        deliver(bob, first);
        ChatBackend.await(() -> received(bob).size() == 1);
        assertTrue(received(bob).get(0).isTrusted());
        // Alice's list no longer names the device (as after she removed it from her account).
        bob.getAxolotlService().registerDevices(alice.jid, Set.of());
        deliver(bob, alice.getAxolotlService().encrypt("from an unknown device", List.of(bob.jid)));
        ChatBackend.await(() -> received(bob).size() == 2);
        assertEquals(Message.ENCRYPTION_AXOLOTL, received(bob).get(1).getEncryption());
        assertFalse(received(bob).get(1).isTrusted());
    }

    @Test
    public void aMessageFromADeviceWhoseIdentityKeyChangedIsNotShown() throws Exception {
        final int aliceDevice = alice.getAxolotlService().getAxolotlStore().getLocalRegistrationId();
        // Bob trusts another key for Alice's device than the one its messages carry.
        bob.getAxolotlService().getAxolotlStore().saveIdentity(new SignalProtocolAddress(alice.jid.toString(), aliceDevice),
                new IdentityKey(Curve.generateKeyPair().getPublicKey()));
        knowsAlicesDevices(bob);
        deliver(bob, alice.getAxolotlService().encrypt("from a changed key", List.of(bob.jid)));
        assertTrue(received(bob).isEmpty());
    }

    @Test
    public void aChatWithAPeerWithoutOmemoGoesPlainOnlyOnceTheUserSaysSo() throws Exception {
        final Jid nobody = Jid.of("nobody-" + System.nanoTime() + "@chat.local");
        final Conversation chat = service.findOrCreateConversation(alice, nobody);
        assertEquals(Message.ENCRYPTION_AXOLOTL, chat.getNextEncryption());
        // Sent encrypted anyway, it fails rather than go out as plain text.
        final Message direct = new Message(chat, "never plain", Message.ENCRYPTION_AXOLOTL, Message.STATUS_UNSEND);
        service.sendMessage(direct);
        ChatBackend.await(() -> direct.status == Message.STATUS_SEND_FAILED);

        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                        .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                        .putExtra(ConversationsActivity.EXTRA_CONVERSATION, chat.getUuid())).setup().get();
        final ConversationFragment fragment = (ConversationFragment) hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
        ChatBackend.await(() -> alice.getAxolotlService().fetchDeviceListStatus.containsKey(nobody));
        fragment.binding.textinput.setText("hello in plain");
        fragment.binding.textinput.onEditorAction(EditorInfo.IME_ACTION_SEND);
        final android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals(1, chat.getMessages().size()); // held until the user answers
        ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(() -> chat.getMessages().size() == 2 && chat.getLatestMessage().status == Message.STATUS_SEND);
        assertEquals("hello in plain", chat.getLatestMessage().body);
        assertEquals(Message.ENCRYPTION_NONE, chat.getLatestMessage().getEncryption());
        assertEquals(Message.ENCRYPTION_NONE, chat.getNextEncryption());
    }
}
