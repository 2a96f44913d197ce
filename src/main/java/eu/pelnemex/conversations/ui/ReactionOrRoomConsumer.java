/*
 * Consumer serving two separate callbacks, chosen by kind. Kind 0 sends a collection of reactions
 * for a message through the fragment's activity. Any other kind joins a discovered room with the
 * chosen account, makes sure its bookmark auto-joins and switches to the conversation. The target
 * and avatar fields hold different types for each kind and are cast in accept.
 */
package eu.pelnemex.conversations.ui;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.Room;
import eu.pelnemex.conversations.services.AvatarService;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;

import java.util.Collection;
import java.util.function.Consumer;

public final class ReactionOrRoomConsumer implements Consumer {
    public final int kind;
    public final Object target;
    /**
     * Despite its declared type, this is cast to Message for kind 0 and to Room otherwise.
     */
    public final AvatarService.Avatar avatar;

    public ReactionOrRoomConsumer(Object obj, AvatarService.Avatar avatar, int i) {
        this.kind = i;
        this.target = obj;
        this.avatar = avatar;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                {
                    // Send the chosen reactions for the message
                    XmppFragment fragment = (ConversationFragment) this.target;
                    Message message = (Message) this.avatar;
                    // The accepted value must be a Collection for kind 0 and an Account for any
                    // other kind.
                    Collection reactions = (Collection) obj;
                    fragment.requireXmppActivity().sendReactions(message, reactions);
                    return;
                }
            default:
                {
                    // Join the discovered room with the chosen account
                    XmppActivity activity = (ChannelDiscoveryActivity) this.target;
                    Room room = (Room) this.avatar;
                    Account account = (Account) obj;
                    XmppConnectionService xmppConnectionService = activity.xmppConnectionService;
                    Jid jid = null;
                    try {
                        jid = Jid.of(room.address);
                    } catch (IllegalArgumentException e) {
                        // an invalid address leaves the jid null
                    }
                    // A null jid from an unparsable room address is still passed on to
                    // findOrCreateConversation.
                    Conversation conversation = xmppConnectionService.findOrCreateConversation(account, jid, true, true,
                            null, true);
                    ((BookmarkManager) account.xmppConnection.getManager(BookmarkManager.class))
                            .ensureBookmarkIsAutoJoin(conversation);
                    activity.switchToConversation(conversation);
                    return;
                }
        }
    }
}
