package eu.pelnemex.conversations.utils;

/** A queued task that can be told to stop before or while it runs. */
public interface Cancellable {
    void cancel();
}
