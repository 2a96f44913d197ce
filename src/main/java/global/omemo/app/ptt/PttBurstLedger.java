package global.omemo.app.ptt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Burst dedup ledger keyed by burst_id, bounded to the most recently touched bursts.
 * When a burst's archive arrives:
 * - heard live for at least 90% of its length -> marked played silently;
 * - otherwise, fresh, without a local copy and not deleted -> recovery enqueued;
 * - otherwise -> chirp only.
 */
public final class PttBurstLedger {

    public static final long DEFAULT_FRESHNESS_MS = 10 * 60_000L;
    private static final int MAX_ENTRIES = 512;
    private static final double HEARD_ENOUGH_FRACTION = 0.9;

    public enum Decision {
        MARK_PLAYED_SILENTLY, ENQUEUE_RECOVERY, CHIRP_ONLY, NONE
    }

    public static final class BurstState {
        long heardLiveMs;
        long totalMs;
        boolean archiveResolved;

        private BurstState() {}
    }

    // Most-recently-touched burst last; bounded so a flood of burst_ids cannot grow memory.
    @SuppressWarnings("serial")
    private final LinkedHashMap<String, BurstState> bursts =
            new LinkedHashMap<String, BurstState>(64, 0.75f, true) {
                @Override
                public boolean removeEldestEntry(Map.Entry<String, BurstState> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    public static String hex(byte[] data) {
        StringBuilder out = new StringBuilder(data.length * 2);
        for (byte b : data) {
            out.append(Character.forDigit((b >> 4) & 0xF, 16));
            out.append(Character.forDigit(b & 0xF, 16));
        }
        return out.toString();
    }

    private BurstState state(byte[] burstId) {
        String key = hex(burstId);
        BurstState state = bursts.get(key);
        if (state == null) {
            state = new BurstState();
            bursts.put(key, state);
        }
        return state;
    }

    /** Adds this many ms of the burst as heard live. */
    public void addHeardLive(byte[] burstId, long playedMs) {
        state(burstId).heardLiveMs += Math.max(0, playedMs);
    }

    /**
     * The archive for this burst just landed. Resolved only once per burst.
     *
     * @param totalMs     burst length in ms; 0 when unknown
     * @param ageMs       now - sent_at; negative = clock sanity failure (no auto-recovery)
     * @param localCopy   a local copy already exists
     * @param deleted     the local marker is deleted-by-user
     * @param freshnessMs maximum age for recovery
     */
    public Decision onArchiveArrived(byte[] burstId, long totalMs, long ageMs,
                                     boolean localCopy, boolean deleted, long freshnessMs) {
        BurstState state = state(burstId);
        if (state.archiveResolved) {
            return Decision.NONE;
        }
        state.archiveResolved = true;
        state.totalMs = totalMs;
        if (totalMs > 0 && state.heardLiveMs >= (long) (HEARD_ENOUGH_FRACTION * totalMs)) {
            return Decision.MARK_PLAYED_SILENTLY;
        }
        boolean fresh = ageMs >= 0 && ageMs < freshnessMs;
        if (fresh && !localCopy && !deleted) {
            return Decision.ENQUEUE_RECOVERY;
        }
        return Decision.CHIRP_ONLY;
    }

    /** Registers a burst joined live; false if it was sent in the future or is already known. */
    public boolean registerLiveJoin(byte[] burstId, long nowMs, long sentAtMs) {
        String key = hex(burstId);
        if (sentAtMs > nowMs || bursts.containsKey(key)) {
            return false; // clock insanity fails closed
        }
        bursts.put(key, new BurstState());
        return true;
    }
}
