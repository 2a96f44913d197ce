package eu.pelnemex.conversations.crypto.axolotl;

import eu.pelnemex.conversations.entities.Conversation;

/** An account's OMEMO (axolotl) encryption. */
public interface AxolotlService {

    /** Builds the OMEMO sessions still missing with the devices of the conversation's members. */
    void createSessionsIfNeeded(Conversation conversation);
}
