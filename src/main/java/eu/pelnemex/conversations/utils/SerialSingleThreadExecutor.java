/*
 * Runs tasks one at a time on a single background thread, in submission order. execute wraps each
 * task in a Runner and queues it, starting it immediately when nothing is active. When a Runner
 * finishes, even by throwing, its finally block calls scheduleNext, which hands the next queued
 * task to the thread. The queue and active slot are guarded by the instance monitor, which both
 * execute and scheduleNext hold.
 */
package eu.pelnemex.conversations.utils;

import android.util.Log;

import eu.pelnemex.conversations.Config;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialSingleThreadExecutor implements Executor {
    public final String name;
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Runnable active;

    public SerialSingleThreadExecutor(final String name) {
        this.name = name;
    }

    @Override
    public synchronized void execute(Runnable runnable) {
        // Wrapping in Runner is what chains execution: the wrapper, not the caller's runnable,
        // triggers the next task.
        this.tasks.offer(new Runner(runnable));
        // A non-null active means a task is already running and will schedule the queued one when
        // it finishes.
        if (this.active == null) {
            this.scheduleNext();
        }
    }

    /**
     * Polling sets active to null once the queue is empty, which lets the next execute call start
     * work again.
     */
    public final synchronized void scheduleNext() {
        this.active = this.tasks.poll();
        if (this.active != null) {
            this.executor.execute(this.active);
            final var remaining = this.tasks.size();
            if (remaining > 0) {
                Log.d(Config.LOGTAG, remaining+" remaining tasks on executor '"+this.name+"'");
            }
        }
    }

    /**
     * Inner class, so run can reach the enclosing executor's scheduleNext; cancel is forwarded
     * only to tasks that implement Cancellable.
     */
    public class Runner implements Runnable, Cancellable {
        public final Runnable runnable;

        public Runner(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        public final void cancel() {
            if (this.runnable instanceof Cancellable) {
                ((Cancellable) this.runnable).cancel();
            }
        }

        @Override
        public final void run() {
            try {
                this.runnable.run();
            } finally {
                // Runs in finally so a task that throws still lets the queue advance instead of
                // leaving active set forever.
                SerialSingleThreadExecutor.this.scheduleNext();
            }
        }
    }
}
