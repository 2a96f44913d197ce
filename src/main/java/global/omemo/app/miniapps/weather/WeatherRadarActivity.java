/*
 * Shows an animated rain radar map centred on the latitude and longitude passed in the intent,
 * with a chip row that swaps the radar for field layers and a storm overlay with a notice. The map
 * style must finish loading before anything else runs, since every overlay needs the `style`
 * field. Once it loads, the style callback starts the night shade and its refresh, then queues
 * radar frames, the field tile map and storm data on one background thread. Each result is posted
 * back to the main thread and dropped if `destroyed` is set. `frames`, `index`, `activeField` and
 * `style` are shared state that `show`, `selectField` and the `advance` loop all read and change
 * on the main thread.
 */
package global.omemo.app.miniapps.weather;

import static org.maplibre.android.style.layers.PropertyFactory.rasterOpacity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import global.omemo.app.miniapps.shared.PushTtMapPresentation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.maplibre.android.MapLibre;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;

/**
 * The Radar MiniApp: an animated precipitation map for one place, with
 * optional field layers and storm overlays.
 */
public class WeatherRadarActivity extends AppCompatActivity {
    /**
     * Intent extra keys. A missing latitude or longitude reads as 0.0, and a missing or empty
     * label shows the plain radar title instead of the formatted subtitle.
     */
    public static final String EXTRA_LAT = "lat";
    public static final String EXTRA_LON = "lon";
    public static final String EXTRA_LABEL = "label";

    /** Frame cadence while playing. */
    private static final long FRAME_MS = 600L;
    /** The night shade is recomputed on this cadence (5 minutes). */
    private static final long NIGHT_REFRESH_MS = 300_000L;
    /**
     * Frame index i always gets source and layer ids of prefix plus i, and `show` and
     * `hideRadarFrames` find layers again by rebuilding these ids.
     */
    private static final String SOURCE_PREFIX = "omemo-radar-src-";
    private static final String LAYER_PREFIX = "omemo-radar-layer-";

    /**
     * A single thread, so the three network loads run one after another off the main thread. It is
     * shut down in `onDestroy`.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<WeatherClient.RadarFrame> frames = new ArrayList<>();
    /**
     * Reschedules itself every five minutes with the current time. It is first posted from the
     * style callback and removed in `onDestroy`.
     */
    private final Runnable nightRefresh = new Runnable() {
        @Override
        public void run() {
            WeatherNightOverlay.apply(style, System.currentTimeMillis());
            ui.postDelayed(this, NIGHT_REFRESH_MS);
        }
    };

    private MapView map;
    private MapLibreMap maplibre;
    private Style style;
    private WeatherCityTemperatures cityTemperatures;
    private WeatherClient.TileMap tileMap;
    /** Active field layer id; null means the animated rain radar shows. */
    private String activeField;
    private TextView state;
    private TextView play;
    private SeekBar seek;
    private TextView scaleStart;
    private TextView scaleEnd;
    private TextView stormNotice;
    private LinearLayout layerRow;

    private double lat;
    private double lon;
    private boolean destroyed;
    private boolean playing;
    /**
     * -1 means no frame has been shown yet, which tells `show` there is no previous layer to hide
     * and tells `selectField` to fall back to frame 0.
     */
    private int index = -1;

    /**
     * Steps to the next frame, wrapping around: with 5 frames, index 4 goes to 0, and index -1
     * goes to 0. It reposts itself only while `playing` is set.
     */
    private final Runnable advance = new Runnable() {
        @Override
        public void run() {
            if (destroyed || frames.isEmpty()) {
                return;
            }
            int next = (index + 1) % frames.size();
            show(next);
            if (playing) {
                ui.postDelayed(this, FRAME_MS);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather_radar);

        lat = getIntent().getDoubleExtra(EXTRA_LAT, 0.0);
        lon = getIntent().getDoubleExtra(EXTRA_LON, 0.0);
        String label = getIntent().getStringExtra(EXTRA_LABEL);

        Toolbar toolbar = findViewById(R.id.weather_radar_toolbar);
        TextView subtitle = findViewById(R.id.weather_radar_subtitle);
        // The subtitle uses the formatted label only when the label is non-null and non-empty.
        subtitle.setText(label != null && !label.isEmpty()
                ? getString(R.string.weather_radar_subtitle_fmt, label)
                : getString(R.string.weather_radar_title));
        findViewById(R.id.weather_radar_back).setOnClickListener(v -> finish());

        state = findViewById(R.id.radar_state);
        play = findViewById(R.id.radar_play);
        seek = findViewById(R.id.radar_seek);
        scaleStart = findViewById(R.id.radar_scale_start);
        scaleEnd = findViewById(R.id.radar_scale_end);
        layerRow = findViewById(R.id.radar_layers);
        stormNotice = findViewById(R.id.radar_storm_notice);
        buildLayerPicker();
        state.setText(R.string.weather_radar_loading);

        play.setOnClickListener(v -> setPlaying(!playing));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only user drags are handled here, because `show` itself calls `setProgress`, and
                // reacting to that call would pause playback on every animated step.
                if (fromUser) {
                    setPlaying(false);
                    show(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                setPlaying(false);
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // scrubbing stays paused until the user presses play
            }
        });

        MapLibre.getInstance(getApplicationContext());
        PushTtMapPresentation.installTileAuth(this);
        MapLibreMapOptions options = MapLibreMapOptions.createFromAttributes(this)
                .foregroundLoadColor(ContextCompat.getColor(this, R.color.omemo_ui_surface_dim))
                .compassEnabled(false)
                .logoEnabled(false)
                .attributionEnabled(true)
                .attributionGravity(Gravity.BOTTOM | Gravity.START)
                .minZoomPreference(0.0)
                .maxZoomPreference(11.0)
                .camera(new CameraPosition.Builder()
                        .target(new LatLng(lat, lon))
                        .zoom(6.0)
                        .build());
        map = new MapView(this, options);
        // The map view's `onCreate` is given the saved bundle only when it holds a true value
        // under this key, so a fresh launch skips the call.
        if (savedInstanceState != null && savedInstanceState.getBoolean("maplibre_savedState")) {
            map.onCreate(savedInstanceState);
        }
        FrameLayout host = findViewById(R.id.weather_radar_map_host);
        host.addView(map, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Loading frames, fields and storms waits for the style callback, so `show`,
        // `hideRadarFrames` and the overlays never start work against a null style.
        map.getMapAsync(m -> {
            maplibre = m;
            cityTemperatures = new WeatherCityTemperatures(this, m);
            // Passes the `style` field as it is when the camera goes idle, which can still be null
            // if the camera settles before `setStyle` completes.
            m.addOnCameraIdleListener(() -> cityTemperatures.onCameraIdle(style));
            m.setStyle(PushTtMapPresentation.lightStyle(this), loadedStyle -> {
                style = loadedStyle;
                WeatherBasemap.apply(loadedStyle);
                // Shade the night side now and refresh it periodically.
                WeatherNightOverlay.apply(loadedStyle, System.currentTimeMillis());
                ui.postDelayed(nightRefresh, NIGHT_REFRESH_MS);
                cityTemperatures.reapply(loadedStyle);
                loadFrames();
                loadFields();
                loadStorms();
            });
        });
    }

    private void loadFrames() {
        io.execute(() -> {
            try {
                List<WeatherClient.RadarFrame> loaded = WeatherClient.radarFrames(this);
                // Results are handed to the main thread, because the list, views and style may
                // only be touched there.
                ui.post(() -> onFramesLoaded(loaded));
            } catch (IOException e) {
                ui.post(() -> {
                    if (!destroyed) {
                        state.setText(R.string.weather_radar_unavailable);
                    }
                });
            }
        });
    }

    private void onFramesLoaded(List<WeatherClient.RadarFrame> loaded) {
        if (destroyed) {
            return;
        }
        // The list is replaced in place, so `advance` and `show` see the new contents directly.
        frames.clear();
        frames.addAll(loaded);
        if (frames.isEmpty()) {
            state.setText(R.string.weather_radar_unavailable);
            return;
        }
        // Setting max to size minus one makes seek positions 0 to size-1 match frame indices one
        // to one.
        seek.setMax(frames.size() - 1);
        labelScale();
        // Open on the most recent observation, not a forecast frame.
        int start = 0;
        for (int i = 0; i < frames.size(); i++) {
            if (!frames.get(i).forecast) {
                start = i;
            }
        }
        show(start);
    }

    /** Relative times bracket the scrub bar: how far back it reaches and how far ahead. */
    private void labelScale() {
        if (frames.isEmpty()) {
            return;
        }
        scaleStart.setText(relative(frames.get(0)));
        scaleEnd.setText(relative(frames.get(frames.size() - 1)));
    }

    private String relative(WeatherClient.RadarFrame frame) {
        // Converts the frame time from seconds to milliseconds, subtracts now and rounds to whole
        // minutes. A frame 30 minutes ahead gives 30 and reads as forecast "30m". One 10 minutes
        // old gives -10 and reads as observed "10m". Anything within half a minute of now rounds
        // to 0 and counts as observed.
        long minutes = Math.round((frame.timeSeconds * 1000L - System.currentTimeMillis()) / 60_000.0);
        if (minutes >= 1) {
            return getString(R.string.weather_radar_forecast_fmt, minutes(minutes));
        }
        return getString(R.string.weather_radar_observed_fmt, minutes(Math.max(0, -minutes)));
    }

    private String minutes(long value) {
        return value + "m";
    }

    /** Layer chip row: the radar plus the field layers. */
    private void buildLayerPicker() {
        // The first chip carries a null tag and stands for the rain radar. Every later chip is
        // tagged with its field family.
        layerRow.removeAllViews();
        addLayerChip(null, getString(R.string.weather_layer_none));
        for (String family : WeatherFieldLayers.LAYERS) {
            addLayerChip(family, WeatherFieldLayers.labelFor(this, family));
        }
        markSelectedChip();
    }

    private void addLayerChip(String family, String label) {
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setTextSize(12);
        int pad = dp(14);
        chip.setPadding(pad, dp(8), pad, dp(8));
        chip.setBackgroundResource(R.drawable.bg_weather_chip);
        chip.setClickable(true);
        chip.setFocusable(true);
        // The tag is what `markSelectedChip` compares against `activeField`, so it must match the
        // value handed to `selectField`.
        chip.setTag(family);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMarginEnd(dp(6));
        chip.setLayoutParams(params);
        chip.setOnClickListener(v -> selectField(family));
        layerRow.addView(chip);
    }

    private void markSelectedChip() {
        for (int i = 0; i < layerRow.getChildCount(); i++) {
            View child = layerRow.getChildAt(i);
            Object tag = child.getTag();
            // A null `activeField` selects only the null-tagged radar chip, and otherwise the chip
            // whose tag equals the family. Unselected chips are dimmed to 55% opacity.
            boolean selected = activeField == null ? tag == null : activeField.equals(tag);
            child.setAlpha(selected ? 1.0f : 0.55f);
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(ContextCompat.getColor(this,
                        selected ? R.color.omemo_ui_text_primary : R.color.omemo_ui_text_secondary));
            }
        }
    }

    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        // Converts density-independent pixels to pixels. For example, at density 2.0, 14 becomes
        // 28 and 8 becomes 16.
        return Math.round(value * density);
    }

    private void loadFields() {
        io.execute(() -> {
            WeatherClient.TileMap loaded;
            try {
                loaded = WeatherClient.tileMap(this);
            } catch (Exception e) {
                // Any failure leaves `tileMap` null, which `selectField` later reports as layers
                // unavailable.
                loaded = null;
            }
            WeatherClient.TileMap finalLoaded = loaded;
            ui.post(() -> onTileMapLoaded(finalLoaded));
        });
    }

    private void onTileMapLoaded(WeatherClient.TileMap loaded) {
        if (destroyed) {
            return;
        }
        tileMap = loaded;
    }

    /** Switches to a host field layer, or back to the animated rain radar. */
    private void selectField(String family) {
        // Marks the chip first and then toggles the scrub bar and play button, which exist only
        // for the rain radar.
        activeField = family;
        markSelectedChip();
        boolean radar = activeField == null;
        seek.setVisibility(radar ? View.VISIBLE : View.GONE);
        play.setVisibility(radar ? View.VISIBLE : View.GONE);
        if (radar) {
            if (cityTemperatures != null) {
                // Before the rain frame comes back, city temperatures are disabled and field
                // layers are shown with a null family and hour 0.
                cityTemperatures.setEnabled(style, false, null, 0);
            }
            WeatherFieldLayers.show(style, tileMap, null, 0);
            // Restore the active rain frame.
            show(index >= 0 ? index : 0);
            return;
        }
        // Playback stops and rain frames are hidden even when the tile map turns out to be
        // missing, so the map is left without rain under the unavailable message.
        setPlaying(false);
        hideRadarFrames();
        if (tileMap == null || !tileMap.available) {
            state.setText(R.string.weather_layers_unavailable);
            return;
        }
        // Uses the first listed forecast hour, or 0 when the list is empty.
        int hour = tileMap.forecastHours.isEmpty() ? 0 : tileMap.forecastHours.get(0).intValue();
        WeatherFieldLayers.show(style, tileMap, family, hour);
        if (cityTemperatures != null) {
            // City temperatures are switched on only for the "temperature" family and get the tile
            // map's run together with the chosen hour.
            cityTemperatures.setEnabled(style, "temperature".equals(family),
                    tileMap.run, hour);
        }
        state.setText(WeatherFieldLayers.labelFor(this, family) + " · " + tileMap.model);
    }

    /** Loads the storm watch around the place; failures are silent. */
    private void loadStorms() {
        io.execute(() -> {
            WeatherClient.StormWatch watch;
            try {
                watch = WeatherClient.storms(this, lat, lon);
            } catch (Exception e) {
                watch = null;
            }
            WeatherClient.StormWatch finalWatch = watch;
            ui.post(() -> onStormsLoaded(finalWatch));
        });
    }

    private void onStormsLoaded(WeatherClient.StormWatch watch) {
        // A null watch, from a failed load, leaves the overlay and notice exactly as they were.
        if (destroyed || watch == null) {
            return;
        }
        // An unavailable watch clears any storm drawing and shows the not-covered notice instead.
        if (!watch.available) {
            StormOverlay.clear(style);
            stormNotice.setText(R.string.weather_storms_uncovered);
            stormNotice.setVisibility(View.VISIBLE);
            return;
        }
        StormOverlay.render(style, watch.storms);
        // The notice appears only when the storm list is empty and is hidden once storms are
        // drawn.
        if (watch.storms.isEmpty()) {
            stormNotice.setText(R.string.weather_storms_none);
            stormNotice.setVisibility(View.VISIBLE);
        } else {
            stormNotice.setVisibility(View.GONE);
        }
    }

    /** Hides all rain frames while a field layer is shown. */
    private void hideRadarFrames() {
        if (style == null) {
            return;
        }
        // Only frames already shown have layers. The rest return null and are skipped.
        for (int i = 0; i < frames.size(); i++) {
            RasterLayer layer = (RasterLayer) style.getLayer(LAYER_PREFIX + i);
            if (layer != null) {
                layer.setProperties(rasterOpacity(0f));
            }
        }
    }

    private void setPlaying(boolean value) {
        playing = value;
        play.setText(playing ? "❚❚" : "▶");
        play.setContentDescription(getString(
                playing ? R.string.weather_radar_pause : R.string.weather_radar_play));
        // Removing pending callbacks before any repost keeps at most one `advance` chain queued,
        // however often play is pressed.
        ui.removeCallbacks(advance);
        if (playing) {
            ui.postDelayed(advance, FRAME_MS);
        }
    }

    /**
     * Shows one frame and hides the previously shown one. A frame's source and
     * layer are added on first view and kept, hidden, afterwards.
     */
    private void show(int position) {
        if (style == null || frames.isEmpty()) {
            return;
        }
        // Clamps the position into range: 12 with 10 frames becomes 9, and -1 becomes 0.
        int next = Math.max(0, Math.min(position, frames.size() - 1));
        WeatherClient.RadarFrame frame = frames.get(next);
        String sourceId = SOURCE_PREFIX + next;
        String layerId = LAYER_PREFIX + next;
        // A frame's source and layer are built the first time it is shown. An empty tile template
        // shows the unavailable message and returns before `index` changes.
        if (style.getSource(sourceId) == null) {
            String tile = WeatherClient.radarTileTemplate(this, frame.path);
            if (tile.isEmpty()) {
                state.setText(R.string.weather_radar_unavailable);
                return;
            }
            // The tile set declares zoom 0 to 7, while the map itself allows zoom up to 11.
            TileSet tileSet = new TileSet("2.1.0", tile);
            tileSet.setMinZoom(0f);
            tileSet.setMaxZoom(7f);
            // Frames are added hidden; only the active frame's opacity is raised.
            style.addSource(new RasterSource(sourceId, tileSet, 256));
            RasterLayer layer = new RasterLayer(layerId, sourceId);
            layer.setProperties(rasterOpacity(0f));
            WeatherBasemap.addRaster(style, layer);
        }
        // Hiding the previous layer before raising the new one keeps a single rain frame visible
        // at a time.
        if (index >= 0 && index != next) {
            RasterLayer previous = (RasterLayer) style.getLayer(LAYER_PREFIX + index);
            if (previous != null) {
                previous.setProperties(rasterOpacity(0f));
            }
        }
        // The active frame is drawn partly transparent over the base map.
        RasterLayer active = (RasterLayer) style.getLayer(layerId);
        if (active != null) {
            active.setProperties(rasterOpacity(0.72f));
        }
        index = next;
        // Syncing the seek bar only when it differs avoids redundant progress callbacks. Those
        // callbacks arrive with `fromUser` false anyway.
        if (seek.getProgress() != next) {
            seek.setProgress(next);
        }
        state.setText(caption(frame));
    }

    private String caption(WeatherClient.RadarFrame frame) {
        // Uses the same minute rounding as `relative`, so the bar's end labels and the caption
        // agree for the same frame.
        long minutes = Math.round((frame.timeSeconds * 1000L - System.currentTimeMillis()) / 60_000.0);
        if (minutes >= 1) {
            return getString(R.string.weather_radar_forecast_fmt, minutes(minutes));
        }
        long elapsed = Math.max(0, -minutes);
        if (elapsed == 0) {
            return getString(R.string.weather_radar_observed_fmt, minutes(0));
        }
        return getString(R.string.weather_radar_observed_fmt, minutes(elapsed));
    }

    @Override
    public void onStart() {
        super.onStart();
        if (map != null) {
            map.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (map != null) {
            map.onResume();
        }
    }

    @Override
    public void onPause() {
        // Playback is stopped before the map pauses, so no frame step is posted while the activity
        // is in the background.
        setPlaying(false);
        if (map != null) {
            map.onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (map != null) {
            map.onStop();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (map != null) {
            map.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (map != null) {
            map.onLowMemory();
        }
    }

    @Override
    public void onDestroy() {
        // Set first, so any load result still queued on the main thread returns early instead of
        // touching views.
        destroyed = true;
        ui.removeCallbacks(advance);
        ui.removeCallbacks(nightRefresh);
        if (cityTemperatures != null) {
            cityTemperatures.shutdown();
        }
        // Interrupts any running load. Results that still get posted are caught by the `destroyed`
        // checks.
        io.shutdownNow();
        if (map != null) {
            map.onDestroy();
        }
        super.onDestroy();
    }
}
