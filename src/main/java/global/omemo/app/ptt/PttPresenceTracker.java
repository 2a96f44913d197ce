package global.omemo.app.ptt;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Per-process transient set of who is actually *listening* (tuned in) on which Secure Radio channel —
 * separate from "is a group member". A sender is listening iff a fresh presence beat has been seen from
 * them; each beat refreshes their {@code lastSeen}, and anyone with no beat for {@link #TTL_MS} drops off.
 * In-memory only; nothing here is persisted.
 *
 * <p>{@link #get()} is the singleton; {@link #countListening}, {@link #listeningSenders} and
 * {@link #isListening} are the query surface. Subscribe via {@link #addListener} to refresh when the set
 * changes.</p>
 */
public final class PttPresenceTracker {

    /**
     * Queries check freshness directly, so a sender counts as gone exactly 110 s after the last
     * beat. The 20 s tick removes the stale entry from memory between 110 s and about 130 s.
     */
    static final long TTL_MS = 110_000L;
    private static final long TICK_MS = 20_000L;

    /** Called on the main handler when the listening set for {@code channelKey} may have changed
     *  ({@code null} after a periodic sweep). */
    public interface Listener {
        void onPresenceChanged(String channelKey);
    }

    /**
     * Created lazily and guarded by the synchronized get().
     */
    private static PttPresenceTracker INSTANCE;

    /** channelKey -> (senderHandle -> lastSeen epoch-ms). Guarded by {@code this}. */
    private final Map<String, Map<String, Long>> byChannel = new HashMap<>();
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Guarded by this. It is only read or written under the lock, and it keeps at most one tick
     * posted.
     */
    private boolean tickScheduled;

    /** Notify listeners for a channel on the main handler. */
    private void dispatchPresence(final String key, final ArrayList<Listener> ls) {
        // Listeners run on the main thread, outside the lock. They receive a snapshot, so adding
        // or removing a listener during dispatch does not change this pass.
        main.post(() -> {
            for (final Listener l : ls) l.onPresenceChanged(key);
        });
    }

    /** one repeating tick evicts stale entries and notifies listeners after each pass, instead of a per-beat timer. */
    private final Runnable tick = () -> onTick();

    private PttPresenceTracker() {
    }

    public static synchronized PttPresenceTracker get() {
        if (INSTANCE == null) INSTANCE = new PttPresenceTracker();
        return INSTANCE;
    }

    /** schedules the next tick unless one is pending; the tick stops itself once byChannel is empty. */
    private void ensureTickScheduled() {
        // A tick is posted only while something could expire. Once byChannel empties, the tick
        // stops, and the next update restarts it.
        if (!tickScheduled && !byChannel.isEmpty()) {
            tickScheduled = true;
            main.postDelayed(tick, TICK_MS);
        }
    }

    private static boolean isFresh(final Long lastSeen) {
        // If the wall clock moves back, the difference goes negative and the entry stays fresh
        // until the clock passes it again.
        return lastSeen != null && (System.currentTimeMillis() - lastSeen) <= TTL_MS;
    }

    public void addListener(final Listener l) {
        if (l != null) listeners.add(l);
    }

    /** removes this channel's whole listening set. */
    public synchronized void clear(final String channelKey) {
        if (channelKey == null) return;
        // Listeners are told only when the channel actually had an entry.
        if (byChannel.remove(channelKey) != null) notify(channelKey);
    }

    /** count of fresh (TTL-valid) senders currently listening on {@code channelKey}. */
    public synchronized int countListening(final String channelKey) {
        final Map<String, Long> m = channelKey == null ? null : byChannel.get(channelKey);
        if (m == null) return 0;
        int n = 0;
        for (final Long lastSeen : m.values()) {
            if (isFresh(lastSeen)) n++;
        }
        return n;
    }

    /** whether {@code sender} has a fresh beat on {@code channelKey}. */
    public synchronized boolean isListening(final String channelKey, final String sender) {
        if (channelKey == null || sender == null) return false;
        final Map<String, Long> m = byChannel.get(channelKey);
        return m != null && isFresh(m.get(sender));
    }

    /** a copy of the fresh sender set for {@code channelKey} (empty set if none) — safe to iterate/keep. */
    public synchronized Set<String> listeningSenders(final String channelKey) {
        final Map<String, Long> m = channelKey == null ? null : byChannel.get(channelKey);
        // This empty set is immutable, while the non-empty result is a fresh mutable copy.
        if (m == null) return Collections.emptySet();
        final Set<String> out = new LinkedHashSet<>();
        for (final java.util.Map.Entry<String, Long> e : m.entrySet()) {
            if (isFresh(e.getValue())) out.add(e.getKey());
        }
        return out;
    }

    public void removeListener(final Listener l) {
        listeners.remove(l);
    }

    private void notify(final String key) {
        dispatchPresence(key, new ArrayList<>(listeners));
    }

    private void onTick() {
        synchronized (this) {
            // The flag is cleared first so that ensureTickScheduled below can post the next pass.
            tickScheduled = false;
            final Iterator<Map.Entry<String, Map<String, Long>>> outer = byChannel.entrySet().iterator();
            while (outer.hasNext()) {
                final Map<String, Long> m = outer.next().getValue();
                final Iterator<Map.Entry<String, Long>> inner = m.entrySet().iterator();
                while (inner.hasNext()) {
                    if (!isFresh(inner.next().getValue())) inner.remove();
                }
                if (m.isEmpty()) outer.remove();
            }
            if (!byChannel.isEmpty()) ensureTickScheduled();
        }
        // This fires after every pass, even if nothing was evicted. A null key means any channel
        // may have changed.
        notify(null);
    }

    /** records a beat from {@code sender} on {@code channelKey}, creating the entry on first sight. */
    public synchronized void update(final String channelKey, final String sender) {
        if (channelKey == null || sender == null) return;
        final Map<String, Long> m = byChannel.computeIfAbsent(channelKey, k -> new HashMap<>());
        // Only a sender going from absent or stale to fresh triggers a notify. Refresh beats stay
        // silent, and expiry is reported only by the tick.
        final boolean wasPresent = isFresh(m.get(sender));
        m.put(sender, System.currentTimeMillis());
        ensureTickScheduled();
        if (!wasPresent) notify(channelKey);
    }
}
