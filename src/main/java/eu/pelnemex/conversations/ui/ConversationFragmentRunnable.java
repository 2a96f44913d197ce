/*
 * Runs one of several fragment updates, picked by the action code fixed at construction: resetting
 * a secure radio state, scrolling to the last message, refreshing the conversations list, updating
 * the send button, firing a read event, or refreshing secure video and radio.
 */
package eu.pelnemex.conversations.ui;

public final class ConversationFragmentRunnable implements Runnable {
    public final int action;
    public final ConversationFragment fragment;

    public ConversationFragmentRunnable(ConversationFragment conversationFragment, int i) {
        this.action = i;
        this.fragment = conversationFragment;
    }

    @Override
    public final void run() {
        ConversationFragment conversationFragment = this.fragment;
        switch (this.action) {
            case 0:
                // Only a fragment whose secure radio state is 4 is re-rendered with state 1; any
                // other state is left untouched.
                if (conversationFragment.secureRadioState == 4) {
                    conversationFragment.renderSecureRadioState(1, null);
                }
                return;
            case 1:
                // Cases 1, 4 and the default branch all select the last message; with an empty
                // list the position passed is -1.
                conversationFragment.binding.messagesView.setSelection(conversationFragment.messageList.size() - 1);
                return;
            case 2:
                // A run that arrives after the fragment has left its activity is caught here and
                // becomes a no-op.
                try {
                    conversationFragment.requireConversationsActivity().onConversationsListItemUpdated();
                } catch (IllegalStateException e) {
                    // the fragment is no longer attached to an activity
                }
                return;
            case 3:
                conversationFragment.updateSendButton();
                return;
            case 4:
                conversationFragment.binding.messagesView.setSelection(conversationFragment.messageList.size() - 1);
                return;
            case 5:
                conversationFragment.fireReadEvent();
                return;
            case 6:
                conversationFragment.refreshSecureVideoForConversation();
                conversationFragment.refreshSecureRadioForConversation();
                return;
            default:
                conversationFragment.binding.messagesView.setSelection(conversationFragment.messageList.size() - 1);
                return;
        }
    }
}
