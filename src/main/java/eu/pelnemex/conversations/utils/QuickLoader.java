/*
 * Finds the conversation whose UUID matches the static CONVERSATION_UUID, holding the shared LOCK
 * while it searches. It returns null when no UUID is set or when no conversation in the list
 * matches.
 */
package eu.pelnemex.conversations.utils;

import eu.pelnemex.conversations.entities.Conversation;

import java.util.concurrent.CopyOnWriteArrayList;

public class QuickLoader {
    public static final Object LOCK=new Object();
    public static String CONVERSATION_UUID;
    /**
     * Iterating a CopyOnWriteArrayList works on a snapshot, so concurrent list changes do not
     * disturb the loop; only the UUID read is guarded by LOCK.
     */
    public static Conversation get(CopyOnWriteArrayList<Conversation> conversations) {
        synchronized(LOCK) {
            if(CONVERSATION_UUID!=null) {
                for (Conversation c : conversations) {
                    if(c.getUuid().equals(CONVERSATION_UUID)) {
                        return c;
                    }
                }
            }
            return null;
        }
    }

}
