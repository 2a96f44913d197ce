package global.omemo.app.miniapps.aviation;

import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AviationAlertRulesTest {

    private static Aircraft aircraft(String hex, Double altitudeFt, Double verticalFpm, boolean onGround, long ageMs) {
        return new Aircraft(hex, "CS" + hex, 35.6, 139.8, altitudeFt, 300.0, 90.0, verticalFpm, onGround,
                System.currentTimeMillis() - ageMs, null);
    }

    private static List<String> kinds(List<DeviationDetector.Alert> alerts) {
        final List<String> out = new ArrayList<>();
        for (DeviationDetector.Alert a : alerts) out.add(a.icao24 + ":" + a.kind);
        return out;
    }

    @Test
    public void theDetectorFlagsGroundAtAltitudeLostSignalAndExtremeRatesAndKeepsWhenEachBegan() throws Exception {
        final DeviationDetector detector = new DeviationDetector();
        final List<Aircraft> feed = Arrays.asList(
                aircraft("a1", 20000.0, 0.0, true, 0),          // on ground at 20,000 ft
                aircraft("a2", 13000.0, 0.0, true, 0),          // on ground at a high airfield: normal
                aircraft("a3", 30000.0, 0.0, false, 180_000),   // airborne, silent for 3 min
                aircraft("a4", 30000.0, 0.0, false, 60_000),    // stale for a minute only: normal
                aircraft("a5", 20000.0, -7000.0, false, 0),     // diving at 7,000 fpm
                aircraft("a6", 20000.0, 5900.0, false, 0));     // climbing hard, within limits
        final List<DeviationDetector.Alert> first = detector.evaluate(feed);
        assertEquals(Arrays.asList("a1:GROUND_AT_ALTITUDE", "a3:LOSS_OF_SIGNAL", "a5:ALTITUDE_DEVIATION"), kinds(first));

        Thread.sleep(5);
        final List<DeviationDetector.Alert> again = detector.evaluate(feed);
        assertEquals(first.get(0).firstSeenMillis, again.get(0).firstSeenMillis);
        // Cleared for one poll, the alert starts afresh when it returns.
        detector.evaluate(Collections.singletonList(aircraft("a1", 20000.0, 0.0, false, 0)));
        Thread.sleep(5);
        assertTrue(detector.evaluate(feed).get(0).firstSeenMillis > first.get(0).firstSeenMillis);
    }

    @Test
    public void preferencesHideDismissedAlertsWhileActiveAndEverythingWhenOffOrMuted() {
        final List<DeviationDetector.Alert> alerts = new DeviationDetector().evaluate(Arrays.asList(
                aircraft("a1", 20000.0, 0.0, true, 0), aircraft("a5", 20000.0, -7000.0, false, 0)));
        final AviationAlertPreferences prefs = new AviationAlertPreferences(context());
        prefs.dismiss(alerts.get(0));
        assertEquals(Collections.singletonList("a5:ALTITUDE_DEVIATION"), kinds(prefs.visibleAlerts(alerts)));
        // Once it clears, its dismissal goes; when it comes back it shows again.
        prefs.visibleAlerts(alerts.subList(1, 2));
        assertEquals(2, prefs.visibleAlerts(alerts).size());

        assertEquals(2, prefs.dismissActiveAlerts());
        assertTrue(prefs.visibleAlerts(alerts).isEmpty());
        prefs.visibleAlerts(Collections.emptyList());
        prefs.muteForOneHour();
        assertTrue(prefs.visibleAlerts(alerts).isEmpty());
        prefs.clearTemporaryMute();
        prefs.setAlertsEnabled(false);
        assertTrue(prefs.visibleAlerts(alerts).isEmpty());
        prefs.setAlertsEnabled(true);
        assertEquals(2, prefs.visibleAlerts(alerts).size());
    }
}
