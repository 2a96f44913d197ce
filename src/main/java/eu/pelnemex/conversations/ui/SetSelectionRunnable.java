/*
 * Deferred scroll of the message list to a fixed position through ListViewUtils.setSelection,
 * passing jumpToBottom through unchanged.
 */
package eu.pelnemex.conversations.ui;

import eu.pelnemex.conversations.ui.util.ListViewUtils;

public final class SetSelectionRunnable implements Runnable {
    public final ConversationFragment fragment;
    public final int position;
    public final boolean jumpToBottom;

    public SetSelectionRunnable(ConversationFragment conversationFragment, int position, boolean jumpToBottom) {
        this.fragment = conversationFragment;
        this.position = position;
        this.jumpToBottom = jumpToBottom;
    }

    @Override
    public final void run() {
        // The fragment's binding must still be set when this runs, because it is read without a
        // null check.
        ListViewUtils.setSelection(this.fragment.binding.messagesView, this.position, this.jumpToBottom);
    }
}
