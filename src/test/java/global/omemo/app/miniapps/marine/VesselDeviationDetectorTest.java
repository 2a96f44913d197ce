package global.omemo.app.miniapps.marine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class VesselDeviationDetectorTest {

    private static final long T0 = 1_700_000_000_000L;
    private static final long MIN = 60_000L;

    private static VesselUpdate at(long mmsi, double lat, double lon, Double cog, Double sog, long t) {
        return new VesselUpdate(mmsi, lat, lon, cog, sog, mmsi == 1 ? "ALPHA" : null, t);
    }

    @Test
    public void silenceIsAisOffUnderWayOrLossOfSignalAtAnchor() {
        final VesselDeviationDetector d = new VesselDeviationDetector();
        d.upsert(at(1, 36.0, -5.0, 90.0, 12.0, T0));
        d.upsert(at(2, 36.1, -5.1, null, 0.1, T0));
        assertTrue(d.evaluate(T0 + 9 * MIN).isEmpty());

        final List<VesselDeviationDetector.Alert> early = d.evaluate(T0 + 10 * MIN);
        assertEquals(1, early.size());
        assertEquals(VesselDeviationDetector.Kind.AIS_OFF_UNDERWAY, early.get(0).kind);
        assertEquals("ALPHA", early.get(0).name);
        assertEquals("Silent for 10 min after reporting 12.0 kn", early.get(0).summary);

        final List<VesselDeviationDetector.Alert> late = d.evaluate(T0 + 31 * MIN);
        assertEquals(VesselDeviationDetector.Kind.LOSS_OF_SIGNAL, late.get(0).kind);
        assertEquals(2, late.get(0).mmsi);
        // The AIS-off alert keeps the time it was first raised; the newer alert comes first.
        assertEquals(T0 + 10 * MIN, late.get(1).firstSeenMillis);

        // A report clears it; a vessel silent for more than 6 h is forgotten.
        d.upsert(at(1, 36.01, -4.99, 90.0, 12.0, T0 + 32 * MIN));
        assertEquals(1, d.evaluate(T0 + 33 * MIN).size());
        assertTrue(d.evaluate(T0 + 7 * 60 * MIN).isEmpty());
    }

    @Test
    public void impossibleSpeedsAndSharpTurnsAreFlagged() {
        final VesselDeviationDetector d = new VesselDeviationDetector();
        d.upsert(at(3, 36.0, -5.0, 90.0, 64.0, T0));
        d.upsert(at(4, 36.0, -5.0, 10.0, 102.3, T0));
        d.upsert(at(5, 36.0, -5.0, 90.0, 10.0, T0));
        d.upsert(at(5, 36.5, -5.0, 90.0, 10.0, T0 + MIN));
        d.upsert(at(6, 36.0, -5.0, 90.0, 10.0, T0));
        d.upsert(at(6, 36.0, -4.99, 200.0, 10.0, T0 + 2 * MIN));
        d.upsert(at(6, 36.0, -4.99, 200.0, 10.0, T0 + 2 * MIN));

        final List<VesselDeviationDetector.Alert> alerts = d.evaluate(T0 + 3 * MIN);
        assertEquals(3, alerts.size());
        final java.util.Map<Long, VesselDeviationDetector.Kind> byVessel = new java.util.HashMap<>();
        for (VesselDeviationDetector.Alert a : alerts) byVessel.put(a.mmsi, a.kind);
        assertEquals(VesselDeviationDetector.Kind.SPEED_ANOMALY, byVessel.get(3L));
        assertEquals(VesselDeviationDetector.Kind.SPEED_ANOMALY, byVessel.get(5L));
        assertEquals(VesselDeviationDetector.Kind.COURSE_DEVIATION, byVessel.get(6L));
    }
}
