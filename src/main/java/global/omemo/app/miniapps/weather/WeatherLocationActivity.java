/*
 * Lets the user choose where private weather is taken from: a typed place search, a recent place,
 * or the device position. Searches run on one background thread and post their results back to the
 * main thread. There the rows are rebuilt in a single list whose header label shows the current
 * state. Every choice writes to WeatherPrefs and then finishes the activity. The device option
 * asks for coarse location permission first when neither location permission is held.
 */
package global.omemo.app.miniapps.weather;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.silento.chat.R;

import global.omemo.app.brand.BrandPalette;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Search and select the saved place used by private weather. */
public class WeatherLocationActivity extends AppCompatActivity {

    private EditText search;
    private TextView resultsLabel;
    private LinearLayout list;

    /**
     * There is only one thread, so searches run one at a time in the order they were submitted;
     * the executor is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background work posts through this handler because views may only be touched on the main
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private ActivityResultLauncher<String> permission;

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_weather_location);

        Toolbar tb = findViewById(R.id.weather_location_toolbar);
        TextView subtitle = findViewById(R.id.weather_location_subtitle);
        subtitle.setText(R.string.weather_private_forecast);
        findViewById(R.id.weather_location_back).setOnClickListener(v -> finish());

        search = findViewById(R.id.weather_search);
        resultsLabel = findViewById(R.id.weather_results_label);
        list = findViewById(R.id.weather_place_list);

        // The launcher is registered in onCreate because Activity Result launchers must be
        // registered before the activity is started. A grant switches to device mode and closes
        // the screen, while a refusal leaves it open with a short message.
        permission =
                registerForActivityResult(
                        new ActivityResultContracts.RequestPermission(),
                        granted -> {
                            if (granted) {
                                WeatherPrefs.setMode(this, WeatherPrefs.Mode.DEVICE_POSITION);
                                finish();
                            } else {
                                Toast.show(
                                        this,
                                        getString(R.string.weather_location_declined));
                            }
                        });

        search.setOnEditorActionListener(
                (view, action, event) -> {
                    if (action == EditorInfo.IME_ACTION_SEARCH) {
                        runSearch(search.getText().toString());
                        return true;
                    }
                    return false;
                });

        findViewById(R.id.weather_use_device)
                .setOnClickListener(
                        v -> {
                            if (WeatherPrefs.deviceLocationAvailable(this)) {
                                WeatherPrefs.setMode(this, WeatherPrefs.Mode.DEVICE_POSITION);
                                finish();
                            } else {
                                permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION);
                            }
                        });

        showRecents();
    }

    @Override
    public void onDestroy() {
        io.shutdownNow();
        super.onDestroy();
    }

    private void runSearch(String query) {
        // Queries shorter than two characters after trimming are ignored, so " a " does nothing;
        // the untrimmed text is what gets searched.
        if (query.trim().length() < 2) return;
        resultsLabel.setText(R.string.weather_searching);
        // Old rows are cleared at once so that stale results do not stay visible while the request
        // runs.
        list.removeAllViews();
        io.execute(() -> searchInBackground(query));
    }

    private void searchInBackground(String query) {
        try {
            List<WeatherClient.Place> places = WeatherClient.search(this, query);
            ui.post(() -> showResults(places));
        } catch (IOException e) {
            // Only IOException is caught here; the list stays empty and the label reports that
            // weather is unavailable.
            ui.post(this::showUnavailable);
        }
    }

    private void showResults(List<WeatherClient.Place> places) {
        list.removeAllViews();
        if (places.isEmpty()) {
            resultsLabel.setText(R.string.weather_no_matches);
            return;
        }
        resultsLabel.setText(R.string.weather_results);
        for (WeatherClient.Place place : places) {
            // The combined "name, detail" text becomes the saved label, so a later recents list
            // shows exactly what was tapped here.
            String label = TextUtils.isEmpty(place.detail)
                    ? place.name
                    : place.name + ", " + place.detail;
            addRow(label, () -> choosePlace(place, label));
        }
    }

    private void showUnavailable() {
        resultsLabel.setText(R.string.weather_unavailable);
    }

    private void showRecents() {
        resultsLabel.setText(R.string.weather_recent_places);
        List<WeatherPrefs.Place> recents = WeatherPrefs.recentPlaces(this);
        list.removeAllViews();
        // An empty history shows a note row in place of place rows.
        if (recents.isEmpty()) {
            addNote(getString(R.string.weather_no_recents));
            return;
        }
        for (WeatherPrefs.Place place : recents) {
            // Recents with an empty label fall back to a generic saved-place string for display
            // only; the stored entry is passed on unchanged.
            String label = TextUtils.isEmpty(place.label)
                    ? getString(R.string.weather_saved_place)
                    : place.label;
            addRow(label, () -> chooseRecent(place));
        }
    }

    private void choosePlace(WeatherClient.Place place, String label) {
        WeatherPrefs.Place stored = new WeatherPrefs.Place(place.lat, place.lon, label);
        choose(stored);
    }

    /**
     * Re-saving a recent place moves it to the front of the recent list, because savePlace records
     * it again.
     */
    private void chooseRecent(WeatherPrefs.Place place) {
        choose(place);
    }

    private void choose(WeatherPrefs.Place place) {
        // Saving the place also records it in recents, and the mode then switches to the saved
        // place.
        WeatherPrefs.savePlace(this, place);
        WeatherPrefs.setMode(this, WeatherPrefs.Mode.SAVED_PLACE);
        finish();
    }

    private void addRow(String label, Runnable action) {
        // The row is inflated with the list as parent but not attached, so it gets the list's
        // layout params and is then added by addView below.
        LinearLayout row = (LinearLayout) getLayoutInflater()
                .inflate(R.layout.item_weather_place, list, false);
        TextView text = row.findViewById(R.id.item_place_label);
        text.setText(label);
        row.setOnClickListener(v -> action.run());
        list.addView(row);
    }

    private void addNote(String text) {
        TextView note = new TextView(this);
        note.setText(text);
        note.setTextColor(BrandPalette.textSecondary());
        note.setTextSize(13);
        note.setPadding(4, 12, 4, 12);
        list.addView(note);
    }

    public static final class Toast {
        private Toast() {}

        public static void show(AppCompatActivity activity, String text) {
            android.widget.Toast.makeText(activity, text, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
