package eu.pelnemex.conversations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialSingleThreadExecutorTest {

    @Test
    public void tasksRunInOrderAndAThrowingTaskDoesNotStallTheQueue() throws Exception {
        final SerialSingleThreadExecutor executor = new SerialSingleThreadExecutor("test");
        final List<Integer> ran = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        executor.execute(() -> ran.add(1));
        executor.execute(() -> { throw new RuntimeException("boom"); });
        executor.execute(() -> ran.add(3));
        executor.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(1, 3), ran);
    }

    @Test
    public void replacingExecutorCancelsTheRunningTaskAndDropsQueuedOnes() throws Exception {
        final ReplacingSerialSingleThreadExecutor executor = new ReplacingSerialSingleThreadExecutor("test");
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch last = new CountDownLatch(1);
        final List<String> ran = new CopyOnWriteArrayList<>();
        class Blocking implements Runnable, Cancellable {
            @Override public void run() {
                started.countDown();
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
                ran.add("blocking");
            }
            @Override public void cancel() { cancelled.countDown(); }
        }
        executor.execute(new Blocking());
        assertTrue(started.await(5, TimeUnit.SECONDS));
        executor.execute(() -> ran.add("dropped"));
        assertEquals(0, cancelled.getCount());
        executor.execute(() -> { ran.add("newest"); last.countDown(); });
        release.countDown();
        assertTrue(last.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("blocking", "newest"), ran);
    }
}
