package global.omemo.app.ptt;

import java.util.Arrays;

/**
 * Anti-replay window for publish sequence numbers. A 128-wide window: advancing seqs are accepted and slide
 * the window; a seq 128 or more behind the high-water is rejected outright; an in-window seq is accepted once.
 */
public final class PttReplayWindow {

    private static final int WINDOW = 128;

    private long highest = -1L;
    private final boolean[] seen = new boolean[WINDOW];

    /**
     * Accepts [seq] if it is in-window and not previously seen. Returns false for a replay, a seq older
     * than the window, or a seq outside the u32 range. A seq jumping far ahead resets the window (everything
     * skipped is treated as lost) rather than growing a set.
     */
    public boolean accept(final long seq) {
        // Valid values run from 0 to 4294967295. Negative seqs are rejected too.
        if (seq < 0 || seq > 0xFFFFFFFFL) return false; // wire seq is a u32
        // The first seq seen sets the high-water mark. Later seqs up to 127 below it are still
        // accepted once.
        if (highest < 0) {
            highest = seq;
            markOnly(seq);
            return true;
        }
        if (seq > highest) {
            // advance the window; slide forward, marking the newly-covered slots unseen
            slideTo(seq);
            highest = seq;
            markOnly(seq);
            return true;
        }
        final long behind = highest - seq;
        // For example, with highest 300, seq 172 (128 behind) is rejected, while 173 is accepted
        // if unseen.
        if (behind >= WINDOW) return false; // too old to prove fresh
        // The window spans highest-127 to highest, so each slot maps to a single seq within it.
        // For example, seqs 2 and 130 share slot 2 but are never both in-window.
        final int slot = (int) (seq % WINDOW);
        if (seen[slot]) return false; // replay / duplicate
        seen[slot] = true;
        return true;
    }

    private void markOnly(final long seq) {
        seen[(int) (seq % WINDOW)] = true;
    }

    /** forward jump: clear the slots that now fall inside the window so stale marks don't false-replay. */
    private void slideTo(final long seq) {
        final long gap = seq - highest;
        if (gap >= WINDOW) {
            Arrays.fill(seen, false);
            return;
        }
        // For example, moving from highest 10 to 13 clears slots 11, 12 and 13. The caller then
        // marks 13.
        for (long s = highest + 1; s <= seq; s++) seen[(int) (s % WINDOW)] = false;
    }
}
