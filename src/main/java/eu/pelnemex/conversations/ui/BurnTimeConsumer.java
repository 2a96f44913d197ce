/*
 * Forwards a chosen burn time to the fragment reached through the callback, applying it to that
 * fragment's current conversation.
 */
package eu.pelnemex.conversations.ui;

import java.util.function.LongConsumer;

public final class BurnTimeConsumer implements LongConsumer {
    public final BurnTimeCallback callback;

    public BurnTimeConsumer(BurnTimeCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void accept(long j) {
        ConversationFragment conversationFragment = this.callback.conversationFragment;
        // The conversation is read when accept runs, not when the consumer is built.
        conversationFragment.setBurnTime(conversationFragment.conversation, j);
    }
}
