package global.omemo.app.miniapps.aviation;

import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AviationSettingsActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @Test
    public void theSettingsButtonOpensAlertSettingsThatSwitchAndMuteAlerts() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context());
        final AviationActivity aviation = Robolectric.buildActivity(AviationActivity.class).setup().get();
        aviation.findViewById(R.id.aviation_settings_button).performClick();
        final Intent started = shadowOf(aviation).getNextStartedActivity();
        assertEquals(AviationSettingsActivity.class.getName(), started.getComponent().getClassName());

        final AviationSettingsActivity settings = Robolectric.buildActivity(AviationSettingsActivity.class, started).setup().get();
        final AviationAlertPreferences prefs = new AviationAlertPreferences(context());
        final TextView status = settings.findViewById(R.id.aviation_settings_mute_status);
        ((MaterialSwitch) settings.findViewById(R.id.aviation_settings_alerts_enabled)).setChecked(false);
        assertFalse(prefs.areAlertsEnabled());
        assertEquals(context().getString(R.string.aviation_settings_alerts_off_status), status.getText().toString());

        ((MaterialSwitch) settings.findViewById(R.id.aviation_settings_alerts_enabled)).setChecked(true);
        final MaterialButton mute = settings.findViewById(R.id.aviation_settings_mute_hour);
        mute.performClick();
        assertTrue(prefs.isTemporarilyMuted());
        assertEquals(context().getString(R.string.aviation_settings_unmute_now), mute.getText().toString());
        mute.performClick();
        assertFalse(prefs.isMuted());
    }
}
