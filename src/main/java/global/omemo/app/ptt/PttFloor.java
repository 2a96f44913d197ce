package global.omemo.app.ptt;

import java.util.Arrays;

/**
 * Per-conversation floor arbitration state. It tracks the burst currently on the floor; a losing
 * concurrent burst is simply ignored.
 *
 * <p>Precedence: a priority burst preempts a free one; otherwise the lower {@code burstId}
 * (unsigned lexicographic compare) wins; an equal id is the "same burst" no-op.
 *
 * <p>Release is done by the caller through {@link #clear()}.
 */
public final class PttFloor {

    /** Outcome of feeding an announce to the floor. */
    public enum Action {
        /** Floor granted/preempted to this burst. */
        SWITCH,
        /** Incoming loses (higher id / no priority) — ignore it. */
        IGNORE,
        /** Heard the burst already on the floor. */
        SAME
    }

    /**
     * Null means the floor is free. A copy is stored, so later changes to the caller's array don't
     * move the floor.
     */
    private byte[] currentBurstId;
    private boolean currentPrio;

    public boolean isBusy() {
        return currentBurstId != null;
    }

    /** Feed an announce for this conversation. */
    public Action onAnnounce(final byte[] burstId, final boolean prio) {
        if (currentBurstId == null) {
            // burstId must be non-null, since clone is called on it.
            currentBurstId = burstId.clone();
            currentPrio = prio;
            return Action.SWITCH;
        }
        if (Arrays.equals(currentBurstId, burstId)) {
            return Action.SAME;
        }
        if (incomingWins(prio, burstId)) {
            currentBurstId = burstId.clone();
            currentPrio = prio;
            return Action.SWITCH;
        }
        return Action.IGNORE;
    }

    /** Tiebreak: priority first, then the unsigned lexicographic compare of the id. */
    private boolean incomingWins(final boolean prio, final byte[] burstId) {
        // Example: a priority burst arriving while a free burst holds the floor switches to it. A
        // free burst never displaces a priority one.
        if (prio != currentPrio) return prio; // a priority burst preempts a free one
        return compare(burstId, currentBurstId) < 0; // lower id beats a higher one
    }

    /** Drop the current speaker. */
    public void clear() {
        currentBurstId = null;
        currentPrio = false;
    }

    /** Unsigned lexicographic byte compare (no Java signed-byte surprise). */
    public static int compare(final byte[] a, final byte[] b) {
        final int n = Math.min(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // Bytes are masked to 0..255. For 0x7F vs 0x80, a signed compare would rank 0x80
            // first; this ranks 0x7F first.
            final int d = (a[i] & 0xFF) - (b[i] & 0xFF);
            if (d != 0) return d;
        }
        // When one id is a prefix of the other, the shorter id sorts first.
        return a.length - b.length;
    }
}
