package global.omemo.app.ptt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PttFloorTest {

    private static final byte[] LOW = {0x7F, 0};
    private static final byte[] HIGH = {(byte) 0x80, 0};

    @Test
    public void lowerUnsignedIdWinsAndPriorityPreempts() {
        final PttFloor floor = new PttFloor();
        assertEquals(PttFloor.Action.SWITCH, floor.onAnnounce(HIGH, false));
        assertEquals(PttFloor.Action.SAME, floor.onAnnounce(HIGH.clone(), false));
        assertEquals(PttFloor.Action.SWITCH, floor.onAnnounce(LOW, false)); // 0x7F < 0x80 unsigned
        assertEquals(PttFloor.Action.IGNORE, floor.onAnnounce(HIGH, false));
        assertEquals(PttFloor.Action.SWITCH, floor.onAnnounce(HIGH, true));
        assertEquals(PttFloor.Action.IGNORE, floor.onAnnounce(LOW, false)); // free never displaces priority
        floor.clear();
        assertFalse(floor.isBusy());
        assertTrue(PttFloor.compare(new byte[] {1}, new byte[] {1, 0}) < 0);
    }

    @Test
    public void archiveDecisionFollowsHeardShareFreshnessAndLocalState() {
        final PttBurstLedger ledger = new PttBurstLedger();
        final long fresh = PttBurstLedger.DEFAULT_FRESHNESS_MS;
        ledger.addHeardLive(LOW, 900);
        assertEquals(PttBurstLedger.Decision.MARK_PLAYED_SILENTLY, ledger.onArchiveArrived(LOW, 1000, 0, false, false, fresh));
        assertEquals(PttBurstLedger.Decision.NONE, ledger.onArchiveArrived(LOW, 1000, 0, false, false, fresh));
        ledger.addHeardLive(HIGH, 899);
        assertEquals(PttBurstLedger.Decision.ENQUEUE_RECOVERY, ledger.onArchiveArrived(HIGH, 1000, 1, false, false, fresh));
        assertEquals(PttBurstLedger.Decision.CHIRP_ONLY, ledger.onArchiveArrived(new byte[] {1}, 0, fresh, false, false, fresh));
        assertEquals(PttBurstLedger.Decision.CHIRP_ONLY, ledger.onArchiveArrived(new byte[] {2}, 0, -1, false, false, fresh));
        assertEquals(PttBurstLedger.Decision.CHIRP_ONLY, ledger.onArchiveArrived(new byte[] {3}, 0, 0, true, false, fresh));
        assertEquals(PttBurstLedger.Decision.CHIRP_ONLY, ledger.onArchiveArrived(new byte[] {4}, 0, 0, false, true, fresh));
    }

    @Test
    public void liveJoinRejectsFutureAndKnownBursts() {
        final PttBurstLedger ledger = new PttBurstLedger();
        assertFalse(ledger.registerLiveJoin(LOW, 1000, 1001));
        assertTrue(ledger.registerLiveJoin(LOW, 1000, 1000));
        assertFalse(ledger.registerLiveJoin(LOW, 2000, 1000));
    }
}
