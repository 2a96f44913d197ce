/*
 * Sends the set of reactions picked for a message to the adapter's activity through sendReactions.
 * Every caseId value leads to the same call, so the case number does not change the outcome.
 */
package eu.pelnemex.conversations.ui.adapter;

import eu.pelnemex.conversations.entities.Message;

import java.util.Collection;
import java.util.function.Consumer;

public final class MessageAdapterReactionConsumer implements Consumer {
    public final int caseId;
    public final MessageAdapter adapter;
    public final Message message;

    public MessageAdapterReactionConsumer(MessageAdapter adapter, Message message, int caseId) {
        this.caseId = caseId;
        this.adapter = adapter;
        this.message = message;
    }

    @Override // java.util.function.Consumer
    public Consumer andThen(Consumer consumer) {
        // Chaining always uses the default Consumer composition, whatever the case number.
        switch (this.caseId) {
            default:
                return Consumer.super.andThen(consumer);
        }
    }

    @Override // java.util.function.Consumer
    public final void accept(Object obj) {
        int i = this.caseId;
        Message message = this.message;
        MessageAdapter adapter = this.adapter;
        // The argument must be a Collection of reactions, and anything else throws
        // ClassCastException here.
        Collection collection = (Collection) obj;
        switch (i) {
            case 0:
                adapter.activity.sendReactions(message, collection);
                return;
            case 1:
                adapter.activity.sendReactions(message, collection);
                return;
            case 2:
                adapter.activity.sendReactions(message, collection);
                return;
            default:
                adapter.activity.sendReactions(message, collection);
                return;
        }
    }
}
