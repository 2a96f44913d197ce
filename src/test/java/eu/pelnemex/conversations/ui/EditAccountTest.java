package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.widget.ImmediateAutoCompleteTextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 9: the account's presence message from a saved template; the account deleted, from its server too. */
@RunWith(RobolectricTestRunner.class)
public class EditAccountTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private static AlertDialog changePresence(EditAccountActivity screen, int show, String message) {
        shadowOf(screen).clickMenuItem(R.id.action_change_presence);
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.<android.widget.RadioGroup>findViewById(R.id.show).check(show);
        if (message != null) dialog.<ImmediateAutoCompleteTextView>findViewById(R.id.status_message).setText(message);
        return dialog;
    }

    @Test
    public void presenceMessageFromASavedTemplateThenTheAccountDeletedFromItsServer() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        service.createContact(alice.getRoster().getContact(bob.jid));
        ChatBackend.await(() -> "none".equals(alice.getRoster().getContact(bob.jid).subscription));
        service.createContact(bob.getRoster().getContact(alice.jid));
        ChatBackend.await(() -> bob.getRoster().getContact(alice.jid).online);
        final Conversation chat = service.findOrCreateConversation(alice, bob.jid);
        final Message own = new Message(chat, "hi", 0, Message.STATUS_UNSEND);
        service.sendMessage(own);
        ChatBackend.await(() -> own.status == Message.STATUS_SEND);
        final EditAccountActivity screen = Robolectric.buildActivity(EditAccountActivity.class,
                AvatarMenuTest.tapAvatarMenu(AvatarMenuTest.openHub(chat), 0, R.id.action_account_details)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        changePresence(screen, R.id.away, "At lunch").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(() -> "At lunch".equals(bob.getRoster().getContact(alice.jid).statusMessage));
        changePresence(screen, R.id.dnd, "In a meeting").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(() -> "In a meeting".equals(bob.getRoster().getContact(alice.jid).statusMessage));

        // the saved messages are offered as the user types: "lun" matches only the first
        final AlertDialog dialog = changePresence(screen, R.id.online, null);
        final ImmediateAutoCompleteTextView field = dialog.findViewById(R.id.status_message);
        field.setText("");
        field.setText("LUN");
        ChatBackend.await(() -> field.getAdapter().getCount() == 1);
        // what the drop-down puts into the field when the suggestion is tapped
        field.setText(((android.widget.Filterable) field.getAdapter()).getFilter().convertResultToString(field.getAdapter().getItem(0)));
        assertEquals("At lunch", field.getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(() -> "At lunch".equals(bob.getRoster().getContact(alice.jid).statusMessage));
        assertEquals(null, alice.presenceShow);
        assertEquals("At lunch", DatabaseBackend.getInstance(RuntimeEnvironment.getApplication()).getAccounts().stream()
                .filter(a -> a.uuid.equals(alice.uuid)).findFirst().get().presenceStatusMessage);

        shadowOf(screen).clickMenuItem(R.id.action_delete_account);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        findCheckBox(confirm.getWindow().getDecorView()).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(screen::isFinishing);
        assertFalse(service.getAccounts().contains(alice));
        assertTrue(DatabaseBackend.getInstance(RuntimeEnvironment.getApplication()).getAccounts().stream().noneMatch(a -> a.uuid.equals(alice.uuid)));
        // the server no longer knows it
        final Account again = new Account(alice.jid, alice.password);
        again.hostname = alice.hostname;
        again.port = alice.port;
        service.createAccount(again);
        ChatBackend.await(() -> again.status == Account.STATUS_UNAUTHORIZED);
    }

    @Test
    public void aServerThatKeepsTheAccountLeavesTheChoiceToDeleteItHere() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        alice.xmppConnection.disconnect();
        final EditAccountActivity screen = Robolectric.buildActivity(EditAccountActivity.class, new android.content.Intent(
                RuntimeEnvironment.getApplication(), EditAccountActivity.class)
                .putExtra(EditAccountActivity.EXTRA_ACCOUNT, alice.jid.asBareJid().toString())).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(screen).clickMenuItem(R.id.action_delete_account);
        final AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        findCheckBox(confirm.getWindow().getDecorView()).setChecked(true);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final String refused = screen.getString(R.string.could_not_delete_account_from_server);
        ChatBackend.await(() -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null && refused.equals(
                ((android.widget.TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        assertTrue(service.getAccounts().contains(alice));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(screen::isFinishing);
        assertFalse(service.getAccounts().contains(alice));
    }

    private static final String CAPTCHA_PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Test
    public void aRegistrationCaptchaIsAnsweredInItsDialog() throws Exception {
        ChatBackend.install();
        try (java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            final java.util.concurrent.CompletableFuture<String> submitted = new java.util.concurrent.CompletableFuture<>();
            new Thread(() -> registrationServer(server, submitted)).start();
            final EditAccountActivity screen = Robolectric.buildActivity(EditAccountActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            screen.binding.accountJid.setText("newbie@captcha.example");
            screen.binding.accountPassword.setText("secret");
            screen.binding.hostname.setText("127.0.0.1");
            screen.binding.port.setText(String.valueOf(server.getLocalPort()));
            screen.binding.accountRegisterNew.setChecked(true);
            screen.binding.saveButton.performClick();
            ChatBackend.await(() -> screen.mCaptchaDialog != null && screen.mCaptchaDialog.isShowing());
            screen.mCaptchaDialog.<android.widget.EditText>findViewById(R.id.input).setText("x7kq");
            ((AlertDialog) screen.mCaptchaDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            final String form = submitted.get(20, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(form, form.contains("<field var=\"ocr\"><value>x7kq</value></field>"));
            assertTrue(form, form.contains("<field var=\"username\"><value>newbie</value></field>"));
        }
    }

    /** A server that asks for a captcha (XEP-0158) before it registers, and hands on the form it gets. */
    private static void registrationServer(java.net.ServerSocket server, java.util.concurrent.CompletableFuture<String> submitted) {
        try (java.net.Socket socket = server.accept()) {
            final java.io.InputStream in = socket.getInputStream();
            final java.io.Writer out = new java.io.OutputStreamWriter(socket.getOutputStream(), java.nio.charset.StandardCharsets.UTF_8);
            readUntil(in, "streams'>");
            out.write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'"
                    + " id='c1' from='captcha.example' version='1.0'><stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>"
                    + "<mechanism>PLAIN</mechanism></mechanisms><register xmlns='http://jabber.org/features/iq-register'/></stream:features>");
            out.flush();
            final String get = readUntil(in, "</iq>");
            out.write("<iq type='result' id='" + get.replaceAll("(?s).*id=\"([^\"]+)\".*", "$1") + "'><query xmlns='jabber:iq:register'>"
                    + "<x xmlns='jabber:x:data' type='form'><field var='FORM_TYPE' type='hidden'><value>urn:xmpp:captcha</value></field>"
                    + "<field var='ocr' label='Text in the picture'><media xmlns='urn:xmpp:media-element'><uri type='image/png'>cid:c1@bob.xmpp.org</uri></media></field></x>"
                    + "<data xmlns='urn:xmpp:bob' cid='c1@bob.xmpp.org' type='image/png'>" + CAPTCHA_PNG + "</data></query></iq>");
            out.flush();
            submitted.complete(readUntil(in, "</iq>"));
        } catch (java.io.IOException e) {
            submitted.completeExceptionally(e);
        }
    }

    private static String readUntil(java.io.InputStream in, String end) throws java.io.IOException {
        final java.io.ByteArrayOutputStream read = new java.io.ByteArrayOutputStream();
        while (!read.toString("UTF-8").endsWith(end)) {
            final int b = in.read();
            if (b < 0) throw new java.io.EOFException(read.toString("UTF-8"));
            read.write(b);
        }
        return read.toString("UTF-8");
    }

    private static CheckBox findCheckBox(android.view.View view) {
        if (view instanceof CheckBox) return (CheckBox) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            final CheckBox found = findCheckBox(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
