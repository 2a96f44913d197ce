package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;

import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;

/**
 * Dialog click handler that sends the given message after setting both the conversation's next
 * encryption and the message's encryption to 0. classId picks the variant, and both
 * constructors store the same three values.
 */
public final class SendUnencryptedListener implements DialogInterface.OnClickListener {
    public final int classId;
    public final ConversationFragment fragment;
    public final XmppConnectionService service;
    public final Message message;

    public SendUnencryptedListener(ConversationFragment conversationFragment, XmppConnectionService xmppConnectionService, Message message) {
        this.classId = 0;
        this.fragment = conversationFragment;
        this.service = xmppConnectionService;
        this.message = message;
    }

    public SendUnencryptedListener(ConversationFragment conversationFragment, Message message, XmppConnectionService xmppConnectionService) {
        this.classId = 1;
        this.fragment = conversationFragment;
        this.message = message;
        this.service = xmppConnectionService;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Both branches take the same steps. They differ only in whether the message's encryption
        // is set before or after updateConversation, and each ends with messageSent() after
        // sendMessage.
        switch (this.classId) {
            case 0:
                ConversationFragment conversationFragment = this.fragment;
                // The conversation is changed and passed to updateConversation before sending, so
                // the setting is not limited to this one message.
                conversationFragment.conversation.setNextEncryption(0);
                XmppConnectionService xmppConnectionService = this.service;
                xmppConnectionService.updateConversation(conversationFragment.conversation);
                Message message = this.message;
                message.encryption = 0;
                xmppConnectionService.sendMessage(message, false, false, false);
                conversationFragment.messageSent();
                return;
            default:
                ConversationFragment conversationFragment2 = this.fragment;
                conversationFragment2.conversation.setNextEncryption(0);
                Message message2 = this.message;
                message2.encryption = 0;
                XmppConnectionService xmppConnectionService2 = this.service;
                xmppConnectionService2.updateConversation(conversationFragment2.conversation);
                xmppConnectionService2.sendMessage(message2, false, false, false);
                conversationFragment2.messageSent();
                return;
        }
    }
}
