package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;

import com.google.android.material.textfield.TextInputLayout;
import com.leinardi.android.speeddial.SpeedDialView;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.services.XmppConnectionService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 5: contacts from the hub's bottom navigation; add one by address and open its chat. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    @Test
    public void addContactByAddressAndOpenItsChat() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);

        final ConversationsActivity hub = (ConversationsActivity) Screens.launch();
        hub.findViewById(R.id.bottom_nav).findViewById(R.id.nav_contacts).performClick();
        final Intent contactsIntent = shadowOf(hub).getNextStartedActivity();
        assertEquals(StartConversationActivity.class.getName(), contactsIntent.getComponent().getClassName());
        final StartConversationActivity contacts =
                Robolectric.buildActivity(StartConversationActivity.class, contactsIntent).setup().get();
        ChatBackend.await(() -> contacts.xmppConnectionServiceBound);

        ((SpeedDialView) contacts.findViewById(R.id.speed_dial)).getMainFab().performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final TextInputLayout jidLayout = dialog.findViewById(R.id.jid_layout);
        jidLayout.getEditText().setText("not an address@");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(contacts.getString(R.string.invalid_jid), String.valueOf(jidLayout.getError()));
        assertTrue(dialog.isShowing());

        jidLayout.getEditText().setText(bob.jid.toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Intent opened = shadowOf(contacts).getNextStartedActivity();
        assertEquals(ConversationsActivity.ACTION_VIEW_CONVERSATION, opened.getAction());
        assertEquals(bob.jid, service.findConversationByUuid(
                opened.getStringExtra(ConversationsActivity.EXTRA_CONVERSATION)).contactJid);

        final Contact added = alice.getRoster().getContact(bob.jid);
        ChatBackend.await(() -> added.subscription != null);
        final StartConversationActivity reopened =
                Robolectric.buildActivity(StartConversationActivity.class, contactsIntent).setup().get();
        final ListView list = findList(reopened);
        ChatBackend.await(() -> list.getAdapter().getCount() == 1);
        assertEquals(added, list.getAdapter().getItem(0));
    }

    private static ListView findList(StartConversationActivity activity) {
        final android.view.ViewGroup pager = activity.findViewById(R.id.start_conversation_view_pager);
        return (ListView) pager.getChildAt(0);
    }
}
