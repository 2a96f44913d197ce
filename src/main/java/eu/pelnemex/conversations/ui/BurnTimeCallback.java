package eu.pelnemex.conversations.ui;

/** Where a chosen burn time is handed back: the fragment showing the chat (see {@link BurnTimeConsumer}). */
public final class BurnTimeCallback {
    public final ConversationFragment conversationFragment;

    public BurnTimeCallback(ConversationFragment conversationFragment) {
        this.conversationFragment = conversationFragment;
    }
}
