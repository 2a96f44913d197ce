package global.omemo.app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Job 8: a chat archived from its menu is listed in the archive and restored; another is deleted for good. */
@RunWith(RobolectricTestRunner.class)
public class ArchivedConversationsTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private static View rowNamed(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            final TextView text = list.getChildAt(i).findViewById(R.id.conversation_name);
            if (text != null && name.contentEquals(text.getText())) return list.getChildAt(i);
        }
        return null;
    }

    private static void chooseInRowMenu(ArchivedConversationsActivity archive, int row, int item) throws Exception {
        final RecyclerView list = archive.findViewById(R.id.archived_list);
        ChatBackend.await(() -> list.getChildCount() > row);
        list.getChildAt(row).performClick();
        final PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    @Test
    public void archiveRestoreAndDeleteForGood() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account alice = ChatBackend.newAccount(service);
        final Account bob = ChatBackend.newAccount(service);
        final Account carol = ChatBackend.newAccount(service);
        final Conversation withBob = service.findOrCreateConversation(alice, bob.jid);
        service.sendMessage(new Message(withBob, "keep this", Message.ENCRYPTION_NONE, Message.STATUS_UNSEND));
        final Conversation withCarol = service.findOrCreateConversation(alice, carol.jid);

        // Archive Bob's chat from its own menu.
        final ConversationsActivity hub = (ConversationsActivity) Screens.launch();
        final RecyclerView chats = hub.findViewById(R.id.list);
        ChatBackend.await(() -> rowNamed(chats, withBob.getName()) != null);
        rowNamed(chats, withBob.getName()).performClick();
        final ConversationsActivity chat =
                Robolectric.buildActivity(ConversationsActivity.class, shadowOf(hub).getNextStartedActivity()).setup().get();
        ChatBackend.await(() -> chat.getSupportFragmentManager().findFragmentById(R.id.main_fragment)
                instanceof eu.pelnemex.conversations.ui.ConversationFragment);
        assertTrue(shadowOf(chat).clickMenuItem(R.id.action_archive_chat));
        assertFalse(service.conversations.contains(withBob));
        assertTrue(service.databaseBackend.getConversations(alice).stream().noneMatch(c -> c.uuid.equals(withBob.uuid)));

        // The chats list ends in a row that opens the archive.
        final String archivedChats = chat.getString(R.string.archived_chats);
        ChatBackend.await(() -> chat.findViewById(R.id.list) != null
                && rowNamed(chat.findViewById(R.id.list), archivedChats) != null);
        rowNamed(chat.findViewById(R.id.list), archivedChats).performClick();
        final Intent opened = shadowOf(chat).getNextStartedActivity();
        assertEquals(ArchivedConversationsActivity.class.getName(), opened.getComponent().getClassName());
        final ArchivedConversationsActivity archive =
                Robolectric.buildActivity(ArchivedConversationsActivity.class, opened).setup().get();

        // Restore: Bob's chat is back with its message.
        chooseInRowMenu(archive, 0, 1);
        final Conversation restored = service.conversations.stream()
                .filter(c -> c.uuid.equals(withBob.uuid)).findFirst().orElse(null);
        assertNotNull(restored);
        assertEquals("keep this", restored.getLatestMessage().body);
        assertEquals(View.VISIBLE, archive.findViewById(R.id.empty_state).getVisibility());

        // Delete Carol's archived chat for good.
        service.archiveConversation(withCarol);
        final ArchivedConversationsActivity again =
                Robolectric.buildActivity(ArchivedConversationsActivity.class, opened).setup().get();
        chooseInRowMenu(again, 0, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ChatBackend.await(() -> service.databaseBackend.getConversations(Conversation.STATUS_ARCHIVED).isEmpty());
        assertTrue(service.databaseBackend.getConversations(alice).stream().noneMatch(c -> c.uuid.equals(withCarol.uuid)));
        assertFalse(service.conversations.contains(withCarol));
    }
}
