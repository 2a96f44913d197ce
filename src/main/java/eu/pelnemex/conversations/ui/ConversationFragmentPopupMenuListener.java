/*
 * Handles popup menu picks for avatar long-press menus, sharing one class across three menu kinds
 * chosen by an integer tag. The stored target is cast according to the tag: a Message for the
 * contact menu (0), a Message for the own-account menu (1), and a MucOptions.User for the group
 * participant menu (any other tag). The highlight string is passed on to the details screens or
 * the context-menu helper. Unknown item ids in the first two menus still return true, so the pick
 * is always reported as handled.
 */
package eu.pelnemex.conversations.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.Toast;

import co.silento.chat.R;

import de.gultsch.common.MiniUri;

import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.MucOptions;
import eu.pelnemex.conversations.services.AvatarService;
import eu.pelnemex.conversations.ui.util.MucDetailsContextMenuHelper;
import eu.pelnemex.conversations.utils.AccountUtils;

public final class ConversationFragmentPopupMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final int classId;
    public final String highlight;
    /**
     * The declared type is Avatar, but the cast in each branch requires the runtime type to match
     * the tag, or a ClassCastException is thrown.
     */
    public final AvatarService.Avatar target;
    public final ConversationFragment fragment;

    public ConversationFragmentPopupMenuListener(ConversationFragment conversationFragment, AvatarService.Avatar avatar, String str, int i) {
        this.classId = i;
        this.fragment = conversationFragment;
        this.target = avatar;
        this.highlight = str;
    }

    @Override // android.widget.PopupMenu.OnMenuItemClickListener
    public final boolean onMenuItemClick(MenuItem menuItem) {
        int i = this.classId;
        String str = this.highlight;
        AvatarService.Avatar avatar = this.target;
        ConversationFragment conversationFragment = this.fragment;
        switch (i) {
            case 0:
                Message message = (Message) avatar;
                int itemId = menuItem.getItemId();
                if (itemId == R.id.action_contact_details) {
                    conversationFragment.requireXmppActivity().switchToContactDetails(message.getContact(), str);
                    return true;
                } else if (itemId != R.id.action_show_qr_code) {
                    return true;
                } else {
                    // Encodes the message contact's jid as an xmpp URI and shows it as a QR code.
                    MiniUri.Xmpp xmppUri = new MiniUri.Xmpp(message.getContact().jid);
                    conversationFragment.requireXmppActivity().showQrCode(xmppUri);
                    return true;
                }
            case 1:
                Message message2 = (Message) avatar;
                int itemId2 = menuItem.getItemId();
                if (itemId2 == R.id.action_account_details) {
                    conversationFragment.requireXmppActivity().switchToAccount(message2.conversation.getAccount(), str);
                    return true;
                } else if (itemId2 == R.id.action_manage_accounts) {
                    Activity requireActivity = conversationFragment.requireActivity();
                    // This activity class may be null; in that case a not-implemented toast is
                    // shown instead of starting anything.
                    Class cls = AccountUtils.MANAGE_ACCOUNT_ACTIVITY;
                    if (cls != null) {
                        requireActivity.startActivity(new Intent(requireActivity, cls));
                        return true;
                    }
                    Toast.makeText(requireActivity, R.string.feature_not_implemented, Toast.LENGTH_SHORT).show();
                    return true;
                } else if (itemId2 != R.id.action_show_qr_code) {
                    return true;
                } else {
                    // The QR code comes from the fragment's current conversation account, not from
                    // the message's conversation.
                    conversationFragment.requireXmppActivity().showQrCode(conversationFragment.conversation.account.getShareableUri());
                    return true;
                }
            default:
                MucOptions.User user = (MucOptions.User) avatar;
                // The helper's return value becomes the result for the participant menu.
                return MucDetailsContextMenuHelper.onContextItemSelected(menuItem, user, conversationFragment.requireXmppActivity(), str);
        }
    }
}
