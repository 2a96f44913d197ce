/*
 * Maps a reaction string to the adapter's detailed-reaction view for a fixed message. Every caseId
 * value calls showDetailedReaction with the same arguments, so only the input string changes the
 * result.
 */
package eu.pelnemex.conversations.ui.adapter;

import eu.pelnemex.conversations.entities.Message;

import java.util.function.Function;

public final class MessageAdapterReactionFunction implements Function {
    public final int caseId;
    public final MessageAdapter adapter;
    public final Message message;

    public MessageAdapterReactionFunction(MessageAdapter adapter, Message message, int caseId) {
        this.caseId = caseId;
        this.adapter = adapter;
        this.message = message;
    }

    @Override // java.util.function.Function
    public Function andThen(Function function) {
        switch (this.caseId) {
            default:
                // Composition in either direction uses the default Function behavior for all case
                // numbers.
                return Function.super.andThen(function);
        }
    }

    @Override // java.util.function.Function
    public final Object apply(Object obj) {
        int i = this.caseId;
        Message message = this.message;
        MessageAdapter adapter = this.adapter;
        // The input must be a String, and any other type throws ClassCastException.
        String str = (String) obj;
        switch (i) {
            case 0:
                return adapter.showDetailedReaction(message, str);
            case 1:
                return adapter.showDetailedReaction(message, str);
            default:
                return adapter.showDetailedReaction(message, str);
        }
    }

    @Override // java.util.function.Function
    public Function compose(Function function) {
        switch (this.caseId) {
            default:
                return Function.super.compose(function);
        }
    }
}
