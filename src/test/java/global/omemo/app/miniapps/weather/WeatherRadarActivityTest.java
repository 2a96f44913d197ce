package global.omemo.app.miniapps.weather;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;

import java.time.Instant;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherRadarActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @Test
    public void radarOpensFromHomeWithItsFramesStormsAndForecastLayers() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context());
        WeatherPrefs.savePlace(context(), new WeatherPrefs.Place(38.722, -9.139, "Lisbon, Portugal"));
        final WeatherActivity home = Robolectric.buildActivity(WeatherActivity.class).setup().get();
        await(() -> home.findViewById(R.id.weather_status).getVisibility() == View.GONE);
        home.findViewById(R.id.weather_radar_action).performClick();
        final Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(WeatherRadarActivity.class.getName(), intent.getComponent().getClassName());

        final WeatherRadarActivity radar = Robolectric.buildActivity(WeatherRadarActivity.class, intent).setup().get();
        assertEquals("Radar · Lisbon, Portugal",
                ((TextView) radar.findViewById(R.id.weather_radar_subtitle)).getText().toString());
        final SeekBar seek = radar.findViewById(R.id.radar_seek);
        final TextView storms = radar.findViewById(R.id.radar_storm_notice);
        await(() -> seek.getMax() == 15 && storms.getVisibility() == View.VISIBLE);
        assertEquals(12, seek.getProgress());
        assertEquals("No tropical storms nearby", storms.getText().toString());
        final String start = ((TextView) radar.findViewById(R.id.radar_scale_start)).getText().toString();
        assertTrue(start, start.matches("Observed 1[23]\\dm ago"));

        final LinearLayout layers = radar.findViewById(R.id.radar_layers);
        assertEquals(7, layers.getChildCount());
        layers.getChildAt(1).performClick();
        final TextView state = radar.findViewById(R.id.radar_state);
        await(() -> "Temperature · stand-in".contentEquals(state.getText()));
    }

    @Test
    public void inJanuaryTheNightSideEndsNearTheArcticCircleAtNoon() {
        final long noon = Instant.parse("2025-01-01T12:00:00Z").toEpochMilli();
        // Index 181 is longitude 1°, beside the subsolar meridian, where the sun sets at 90° + δ.
        assertEquals(67.0, WeatherDayNight.darkRegion(noon, WeatherDayNight.HORIZON_DEG).get(181)[1], 1.0);
    }
}
