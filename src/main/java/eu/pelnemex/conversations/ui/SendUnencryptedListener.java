/*
 * Handles a dialog confirmation to send without encryption. The conversation's next encryption is
 * switched off and persisted through the service, the message is marked unencrypted and sent, and
 * then the fragment is told the message went out.
 */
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
    /**
     * The two variants differ only in whether the message is marked unencrypted before or after
     * the conversation is persisted. Which variant applies depends on which constructor was used,
     * told apart by parameter order.
     */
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
        switch (this.classId) {
            case 0:
                // The conversation setting is changed first, so later sends in this conversation
                // also go out unencrypted, not just this message.
                this.fragment.conversation.setNextEncryption(Message.ENCRYPTION_NONE);
                this.service.updateConversation(this.fragment.conversation);
                this.message.encryption = Message.ENCRYPTION_NONE;
                this.service.sendMessage(this.message, false, false, false);
                // messageSent runs only after sendMessage has returned.
                this.fragment.messageSent();
                return;
            default:
                this.fragment.conversation.setNextEncryption(Message.ENCRYPTION_NONE);
                // Unlike case 0, the message is marked unencrypted before the conversation update
                // is persisted.
                this.message.encryption = Message.ENCRYPTION_NONE;
                this.service.updateConversation(this.fragment.conversation);
                this.service.sendMessage(this.message, false, false, false);
                this.fragment.messageSent();
                return;
        }
    }
}
