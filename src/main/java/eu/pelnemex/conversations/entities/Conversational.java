package eu.pelnemex.conversations.entities;

/** What a message belongs to: a one-to-one chat or a group chat (MUC). */
public interface Conversational {

    int MODE_SINGLE = 0;
    int MODE_MULTI = 1;
}
