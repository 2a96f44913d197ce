package global.omemo.app.miniapps.marine;

import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarineSettingsActivityTest {

    private static List<VesselDeviationDetector.Alert> active() {
        final VesselDeviationDetector d = new VesselDeviationDetector();
        d.upsert(new VesselUpdate(1, 36, -5, 90.0, 12.0, "ALPHA", System.currentTimeMillis() - 11 * 60_000L));
        d.upsert(new VesselUpdate(2, 36, -5, 90.0, 80.0, "BRAVO", System.currentTimeMillis()));
        return d.evaluate();
    }

    @Test
    public void settingsMuteAndDismissWhatTheMapShows() {
        final MarineAlertPreferences prefs = new MarineAlertPreferences(context());
        assertEquals(2, prefs.visibleAlerts(active()).size());
        final MarineSettingsActivity activity = Robolectric.buildActivity(MarineSettingsActivity.class).setup().get();
        final TextView status = activity.findViewById(R.id.marine_settings_mute_status);
        assertEquals("Alerts are on.", status.getText().toString());

        activity.findViewById(R.id.marine_settings_mute_hour).performClick();
        assertTrue(status.getText().toString().startsWith("Muted until "));
        assertTrue(prefs.visibleAlerts(active()).isEmpty());
        activity.findViewById(R.id.marine_settings_mute_hour).performClick();
        assertEquals(2, prefs.visibleAlerts(active()).size());

        activity.findViewById(R.id.marine_settings_dismiss_active).performClick();
        assertEquals("Active alerts dismissed", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.visibleAlerts(active()).isEmpty());

        ((MaterialSwitch) activity.findViewById(R.id.marine_settings_alerts_enabled)).setChecked(false);
        assertFalse(prefs.areAlertsEnabled());
        assertEquals("Alerts are off.", status.getText().toString());
    }

    @Test
    public void aDismissalLastsOnlyWhileTheAlertStaysRaised() {
        final MarineAlertPreferences prefs = new MarineAlertPreferences(context());
        final List<VesselDeviationDetector.Alert> both = active();
        prefs.dismiss(both.get(0));
        assertEquals(1, prefs.visibleAlerts(both).size());
        prefs.visibleAlerts(Arrays.asList(both.get(1)));
        assertEquals(2, prefs.visibleAlerts(both).size());
    }
}
