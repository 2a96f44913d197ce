package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.account.AccountInfoActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.UUID;

/** Job 5: the avatar menu of a message row opens each of its targets. */
@RunWith(RobolectricTestRunner.class)
public class AvatarMenuTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    static ConversationsActivity openHub(Conversation conversation) {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationsActivity.class)
                .setAction(ConversationsActivity.ACTION_VIEW_CONVERSATION)
                .putExtra(ConversationsActivity.EXTRA_CONVERSATION, conversation.getUuid());
        final ConversationsActivity hub = Robolectric.buildActivity(ConversationsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    /** Taps the avatar of the row at {@code position} and then the menu item {@code itemId}; returns the screen it started. */
    static Intent tapAvatarMenu(ConversationsActivity hub, int position, int itemId) {
        final ListView list = ((ConversationFragment) hub.getSupportFragmentManager().findFragmentById(R.id.main_fragment)).binding.messagesView;
        list.getAdapter().getView(position, null, list).findViewById(R.id.message_photo).performClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(hub).getNextStartedActivity();
    }

    /** The text of the QR code that the latest dialog shows. */
    static String decodeShownQrCode() throws Exception {
        final Bitmap bitmap = ((BitmapDrawable) findImage(ShadowDialog.getLatestDialog().getWindow().getDecorView()).getDrawable()).getBitmap();
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    private static ImageView findImage(View view) {
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) return (ImageView) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            final ImageView found = findImage(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void avatarMenuItemsOpenContactAccountAndOccupantTargets() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Conversation alicesChat = service.findOrCreateConversation(alice, bob.jid);
        service.sendMessage(new Message(service.findOrCreateConversation(bob, alice.jid), "hi alice", 0, Message.STATUS_UNSEND));
        ChatBackend.await(() -> alicesChat.getLatestMessage() != null);
        final Message own = new Message(alicesChat, "hi bob", 0, Message.STATUS_UNSEND);
        service.sendMessage(own);
        ChatBackend.await(() -> own.status == Message.STATUS_SEND);
        final ConversationsActivity hub = openHub(alicesChat);

        // bob's row: his details, his QR code
        final Intent details = tapAvatarMenu(hub, 0, R.id.action_contact_details);
        final ContactDetailsActivity contact = Robolectric.buildActivity(ContactDetailsActivity.class, details).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(bob.jid.toString(), ((TextView) contact.findViewById(R.id.details_contactjid)).getText().toString());
        tapAvatarMenu(hub, 0, R.id.action_show_qr_code);
        assertEquals("xmpp:" + bob.jid.asBareJid(), decodeShownQrCode());

        // alice's own row: her account, the accounts, her own QR code
        final Intent account = tapAvatarMenu(hub, 1, R.id.action_account_details);
        assertEquals(EditAccountActivity.class.getName(), account.getComponent().getClassName());
        assertEquals(alice.jid.asBareJid().toString(), account.getStringExtra(EditAccountActivity.EXTRA_ACCOUNT));
        assertEquals(AccountInfoActivity.class.getName(), tapAvatarMenu(hub, 1, R.id.action_manage_accounts).getComponent().getClassName());
        tapAvatarMenu(hub, 1, R.id.action_show_qr_code);
        assertEquals("xmpp:" + alice.jid.asBareJid(), decodeShownQrCode());

        // a room occupant: a one-to-one chat with its real address
        final Jid roomJid = Jid.of("r" + UUID.randomUUID().toString().substring(0, 8) + "@conference.chat.local");
        final Conversation alicesRoom = service.findOrCreateConversation(alice, roomJid);
        final Conversation bobsRoom = service.findOrCreateConversation(bob, roomJid);
        service.joinMuc(alicesRoom);
        ChatBackend.await(() -> alicesRoom.getMucOptions().participating());
        service.joinMuc(bobsRoom);
        ChatBackend.await(() -> alicesRoom.getMucOptions().getUsers().stream().anyMatch(u -> bob.jid.asBareJid().equals(u.realJid)));
        service.sendMessage(new Message(bobsRoom, "hi room", 0, Message.STATUS_UNSEND));
        ChatBackend.await(() -> alicesRoom.getMessages().stream().anyMatch(Message::isReceived));
        final Intent privately = tapAvatarMenu(openHub(alicesRoom), 0, R.id.action_start_conversation);
        final Conversation opened = service.findConversationByUuid(privately.getStringExtra(ConversationsActivity.EXTRA_CONVERSATION));
        assertEquals(bob.jid.asBareJid(), opened.getJid());
    }
}
