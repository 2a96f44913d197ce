package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;

import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;

/**
 * Dialog click handler that sends the given message after setting both the conversation's next
 * encryption and the message's encryption to 0. $r8$classId picks the variant, and both
 * constructors store the same three values.
 */
public final /* synthetic */ class ConversationFragment$$ExternalSyntheticLambda1 implements DialogInterface.OnClickListener {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ConversationFragment f$0;
    public final /* synthetic */ XmppConnectionService f$1;
    public final /* synthetic */ Message f$2;

    public /* synthetic */ ConversationFragment$$ExternalSyntheticLambda1(ConversationFragment conversationFragment, XmppConnectionService xmppConnectionService, Message message) {
        this.$r8$classId = 0;
        this.f$0 = conversationFragment;
        this.f$1 = xmppConnectionService;
        this.f$2 = message;
    }

    public /* synthetic */ ConversationFragment$$ExternalSyntheticLambda1(ConversationFragment conversationFragment, Message message, XmppConnectionService xmppConnectionService) {
        this.$r8$classId = 1;
        this.f$0 = conversationFragment;
        this.f$2 = message;
        this.f$1 = xmppConnectionService;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both branches take the same steps. They differ only in whether the message's encryption
        // is set before or after updateConversation, and each ends with messageSent() after
        // sendMessage.
        switch (this.$r8$classId) {
            case 0:
                ConversationFragment conversationFragment = this.f$0;
                // The conversation is changed and passed to updateConversation before sending, so
                // the setting is not limited to this one message.
                conversationFragment.conversation.setNextEncryption(0);
                XmppConnectionService xmppConnectionService = this.f$1;
                xmppConnectionService.updateConversation(conversationFragment.conversation);
                Message message = this.f$2;
                message.encryption = 0;
                xmppConnectionService.sendMessage(message, false, false, false);
                conversationFragment.messageSent();
                return;
            default:
                ConversationFragment conversationFragment2 = this.f$0;
                conversationFragment2.conversation.setNextEncryption(0);
                Message message2 = this.f$2;
                message2.encryption = 0;
                XmppConnectionService xmppConnectionService2 = this.f$1;
                xmppConnectionService2.updateConversation(conversationFragment2.conversation);
                xmppConnectionService2.sendMessage(message2, false, false, false);
                conversationFragment2.messageSent();
                return;
        }
    }
}
