/*
 * Shows a location-follow switch, an explanatory note and a saved-places summary, all driven from
 * WeatherPrefs. Every user action writes to WeatherPrefs first and then calls render, which
 * rebuilds all three views from the stored state. Turning the switch on may go through a
 * coarse-location permission request, whose result decides the stored mode. The saved-places row
 * opens a confirmation dialog before the recent places are cleared.
 */
package global.omemo.app.miniapps.weather;

import android.Manifest;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Weather's own permissions surface: requires an explicit switch-on
 * before Weather requests location, and turning it off never wipes saved places.
 */
public class WeatherPrivacyActivity extends AppCompatActivity {

    private SwitchCompat follow;
    private TextView note;
    private TextView savedSub;
    private ActivityResultLauncher<String> permission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_privacy);

        Toolbar toolbar = findViewById(R.id.weather_privacy_toolbar);
        ((TextView) findViewById(R.id.weather_privacy_subtitle))
                .setText(R.string.weather_private_forecast);
        findViewById(R.id.weather_privacy_back).setOnClickListener(v -> finish());

        follow = findViewById(R.id.weather_follow_switch);
        note = findViewById(R.id.weather_privacy_note);
        savedSub = findViewById(R.id.weather_saved_places_sub);

        // Registered in onCreate because AndroidX requires launchers to exist before the activity
        // is started; a denial stores SAVED_PLACE, so the following render unchecks the switch the
        // user just turned on.
        permission = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), granted -> {
                    WeatherPrefs.setMode(this, granted
                            ? WeatherPrefs.Mode.DEVICE_POSITION
                            : WeatherPrefs.Mode.SAVED_PLACE);
                    render();
                });

        follow.setOnCheckedChangeListener(this::onFollowChanged);

        findViewById(R.id.weather_saved_places_row)
                .setOnClickListener(v -> confirmClearRecents());

        render();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reading prefs here catches permission changes made outside the app, such as in system
        // settings, so the switch matches current availability.
        render();
    }

    private void onFollowChanged(CompoundButton sw, boolean isChecked) {
        if (!sw.isPressed()) {
            return; // programmatic refresh, not a user gesture
        }
        if (!isChecked) {
            WeatherPrefs.setMode(this, WeatherPrefs.Mode.SAVED_PLACE);
            render();
            return;
        }
        // When location is already usable the mode is stored at once; otherwise the stored mode is
        // left unchanged until the permission callback runs.
        if (WeatherPrefs.deviceLocationAvailable(this)) {
            WeatherPrefs.setMode(this, WeatherPrefs.Mode.DEVICE_POSITION);
            render();
        } else {
            permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void render() {
        // Both conditions must hold, so a stored DEVICE_POSITION with location unavailable shows
        // as off without the stored mode being changed.
        boolean on = WeatherPrefs.mode(this) == WeatherPrefs.Mode.DEVICE_POSITION
                && WeatherPrefs.deviceLocationAvailable(this);
        follow.setChecked(on);
        note.setText(on ? R.string.weather_privacy_note_on : R.string.weather_privacy_note_off);
        // For example, 0 shows the "none" text, while 3 picks the plural form for 3 and formats 3
        // into it.
        int count = WeatherPrefs.recentPlaces(this).size();
        savedSub.setText(count == 0
                ? getString(R.string.weather_saved_none)
                : getResources().getQuantityString(R.plurals.weather_saved_count, count, count));
    }

    private void confirmClearRecents() {
        // With nothing saved, tapping the row does nothing and no dialog appears.
        if (WeatherPrefs.recentPlaces(this).isEmpty()) {
            return;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.weather_saved_places)
                .setMessage(R.string.weather_clear_saved_confirm)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.weather_clear_saved,
                        (d, w) -> {
                            WeatherPrefs.clearRecents(this);
                            // Re-rendering after the clear switches the subtitle to the "none"
                            // text.
                            render();
                        })
                .show();
    }
}
