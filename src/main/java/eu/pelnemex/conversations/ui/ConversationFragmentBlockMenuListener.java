/*
 * Handles picks from the block popup menu of a conversation. The block-domain item opens the block
 * dialog for the roster contact of the peer's domain. The reject item stops presence updates to
 * the conversation's contact and refreshes the snack bar. Any other item opens the block dialog
 * for the conversation itself.
 */
package eu.pelnemex.conversations.ui;

import android.view.MenuItem;
import android.widget.PopupMenu;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Blockable;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;


public final class ConversationFragmentBlockMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final ConversationFragment fragment;
    public final Jid jid;

    public ConversationFragmentBlockMenuListener(ConversationFragment conversationFragment, Jid jid) {
        this.fragment = conversationFragment;
        this.jid = jid;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        ConversationFragment conversationFragment = this.fragment;
        int itemId = menuItem.getItemId();
        Blockable blockable = null;
        if (itemId == R.id.block_domain) {
            blockable = conversationFragment.conversation.account.getRoster().getContact(Jid.of(this.jid.getDomain()));
        } else if (itemId == R.id.reject) {
            XmppConnectionService xmppConnectionService = conversationFragment.requireXmppActivity().xmppConnectionService;
            Contact contact = conversationFragment.conversation.getContact();
            XmppConnectionService.stopPresenceUpdatesTo(contact);
            conversationFragment.updateSnackBar(conversationFragment.conversation);
            // Returns early so that a reject never reaches the block dialog below.
            return true;
        } else {
            blockable = conversationFragment.conversation;
        }
        // Both the domain branch and the fallback branch end here, each with its own blockable;
        // the third argument is passed as null.
        BlockContactDialog.show(conversationFragment.requireXmppActivity(), blockable, null);
        return true;
    }
}
