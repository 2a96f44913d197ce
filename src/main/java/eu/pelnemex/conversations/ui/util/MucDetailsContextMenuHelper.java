package eu.pelnemex.conversations.ui.util;

import android.view.MenuItem;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.MucOptions;
import eu.pelnemex.conversations.ui.XmppActivity;

/** The menu of a room's occupant: its contact details and a one-to-one chat, through its real address. */
public final class MucDetailsContextMenuHelper {

    private MucDetailsContextMenuHelper() {}

    public static boolean onContextItemSelected(MenuItem item, MucOptions.User user, XmppActivity activity, String fingerprint) {
        Account account = null;
        for (Conversation room : activity.xmppConnectionService.getConversations()) {
            if (room.getMode() == Conversation.MODE_MULTI && room.getMucOptions().getUsers().contains(user)) account = room.account;
        }
        if (account == null || user.realJid == null) return false;
        if (item.getItemId() == R.id.action_contact_details) {
            activity.switchToContactDetails(account.getRoster().getContact(user.realJid), fingerprint);
            return true;
        } else if (item.getItemId() == R.id.action_start_conversation) {
            activity.switchToConversation(activity.xmppConnectionService.findOrCreateConversation(account, user.realJid));
            return true;
        }
        return false;
    }
}
