/*
 * Dialog button handler that sets the conversation's next encryption to 0, stores the change
 * through the connection service and then starts the attachment intent for the request code given
 * at construction. The button index is not examined, so every button this listener is attached to
 * does the same thing. The encryption change is stored before the attach intent is invoked.
 */
package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;

import eu.pelnemex.conversations.entities.Conversation;

public final class ConversationFragmentEncryptionDialogListener implements DialogInterface.OnClickListener {
    public final int attachRequestCode;
    public final ConversationFragment fragment;

    public ConversationFragmentEncryptionDialogListener(ConversationFragment conversationFragment, int i) {
        this.fragment = conversationFragment;
        this.attachRequestCode = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        ConversationFragment conversationFragment = this.fragment;
        Conversation conversation = conversationFragment.conversation;
        conversation.setNextEncryption(0);
        conversationFragment.requireXmppActivity().xmppConnectionService.updateConversation(conversationFragment.conversation);
        final int requestCode = this.attachRequestCode;
        conversationFragment.invokeAttachFileIntent(requestCode);
    }
}
