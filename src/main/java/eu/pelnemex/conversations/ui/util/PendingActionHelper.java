package eu.pelnemex.conversations.ui.util;

/** Actions a screen may hold until it can run them. */
public final class PendingActionHelper {

    private PendingActionHelper() {}

    /** An action that can wait to be run. */
    public interface PendingAction {
    }
}
