/*
 * Serial executor that keeps only the newest task: each submission discards queued tasks and asks
 * the running one to cancel before queuing itself.
 */
package eu.pelnemex.conversations.utils;

public class ReplacingSerialSingleThreadExecutor extends SerialSingleThreadExecutor {

    public ReplacingSerialSingleThreadExecutor(String name) {
        super(name);
    }

    @Override
    public final synchronized void execute(Runnable runnable) {
        // Clearing first means only the runnable passed in here remains queued; cancel() on the
        // active Runner is forwarded to its task only if that task is Cancellable.
        this.tasks.clear();
        if (this.active instanceof Cancellable) {
            ((Cancellable) this.active).cancel();
        }
        super.execute(runnable);
    }
}
