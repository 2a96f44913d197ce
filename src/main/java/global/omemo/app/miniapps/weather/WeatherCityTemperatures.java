package global.omemo.app.miniapps.weather;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.pelnemex.conversations.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;


import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

/**
 * Temperature labels on the visible cities of the basemap, coloured along a
 * Celsius scale.
 *
 * The city points come from the basemap's city label layers
 * (queryRenderedFeatures). Their temperatures are sampled through
 * WeatherClient after the camera settles and cached per run, forecast hour and
 * city, so only uncached cities are requested. The samples are written into a
 * GeoJSON source drawn by a symbol layer. Layer and source are removed on
 * switch-off. All temperatures in Celsius.
 */
final class WeatherCityTemperatures {
    private static final String TAG = Config.LOGTAG + "/weather-city-temps";
    private static final String SOURCE_ID = "omemo-city-temp-src";
    private static final String LAYER_ID = "omemo-city-temp-layer";
    /** City-label layers of the basemap queried for city points. */
    private static final String[] CITY_LABEL_LAYERS = {"label_city", "label_city_capital"};
    /** Name properties, in order of preference. */
    private static final String[] NAME_PROPERTIES = {"name:latin", "name", "name_en"};
    /** Most cities sent in one sampling request. */
    private static final int MAX_CITIES_PER_REQUEST = 40;
    /** Longest city name sent. */
    private static final int MAX_KEY_LENGTH = 96;
    /** Highest absolute latitude sampled. */
    private static final double MAX_SAMPLE_LATITUDE = 80.0;
    /** Settle delay after the last camera-idle tick before sampling. */
    private static final long SETTLE_MS = 400;

    private final Context context;
    private final MapLibreMap map;
    /**
     * A single thread means sampling requests run one at a time, in order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /** City temperatures in Celsius, keyed by run, forecast hour and name. */
    private final Map<String, Double> cache = new HashMap<>();
    private boolean enabled;
    private Style pendingStyle;
    private String run;
    private int forecastHour;
    private boolean released;
    /**
     * Runs on the main looper after the debounce delay; a switch-off or shutdown during that delay
     * must cancel the sampling, so both flags are checked first.
     */
    private final Runnable settle = new Runnable() {
        public void run() {
            if (released || !enabled) return;
            refresh(pendingStyle);
        }
    };

    public WeatherCityTemperatures(Context context, MapLibreMap map) {
        // The application context is held, so this object does not keep an activity alive.
        this.context = context.getApplicationContext();
        this.map = map;
    }

    private String cacheKey(String name) {
        return run + "|" + forecastHour + "|" + name;
    }

    private void install(Style style) {
        // Installing is idempotent: an existing layer ends it, and an existing source is reused.
        if (style == null || style.getLayer(LAYER_ID) != null) return;
        if (style.getSource(SOURCE_ID) == null) {
            style.addSource(new GeoJsonSource(SOURCE_ID,
                    FeatureCollection.fromFeatures(new ArrayList<Feature>())));
        }
        SymbolLayer layer = new SymbolLayer(LAYER_ID, SOURCE_ID);
        layer.setProperties(
                // The text is the preformatted "label" property of each feature (write()).
                PropertyFactory.textField(Expression.get("label")),
                PropertyFactory.textSize(13f),
                PropertyFactory.textColor(Expression.interpolate(
                        Expression.linear(), Expression.get("celsius"),
                        Expression.stop(-20, Expression.color(Color.rgb(150, 200, 255))),
                        Expression.stop(0, Expression.color(Color.rgb(205, 232, 255))),
                        Expression.stop(15, Expression.color(Color.rgb(255, 255, 255))),
                        Expression.stop(28, Expression.color(Color.rgb(255, 214, 140))),
                        Expression.stop(40, Expression.color(Color.rgb(255, 150, 110))))),
                PropertyFactory.textHaloColor(org.maplibre.android.utils.ColorUtils.colorToRgbaString(Color.argb(235, 8, 12, 24))),
                PropertyFactory.textHaloWidth(1.7f),
                // Label shifted above the city point; overlap allowed so colliding
                // temperatures stay visible.
                PropertyFactory.textOffset(new Float[]{0f, -1.35f}),
                PropertyFactory.textAllowOverlap(true),
                PropertyFactory.textIgnorePlacement(true));
        style.addLayer(layer);
    }

    private static String placeName(Feature f) {
        for (String key : NAME_PROPERTIES) {
            if (!f.hasProperty(key)) continue;
            String v = f.getStringProperty(key);
            if (v != null && !v.isEmpty()) return v;
        }
        return null;
    }

    /**
     * Re-gathers the visible city points and samples the uncached ones.
     */
    private void refresh(Style style) {
        if (style == null || map == null) return;
        Map<String, double[]> cities = visibleCities();
        // An empty view still writes an empty collection, so labels from the previous view are
        // cleared.
        if (cities.isEmpty()) {
            write(style, cities);
            return;
        }
        // Cached temperatures are shown at once; uncached cities appear once their samples arrive.
        write(style, cities); // shows the cached temperatures right away
        final ArrayList<String> names = new ArrayList<>();
        final ArrayList<double[]> coords = new ArrayList<>();
        for (Map.Entry<String, double[]> e : cities.entrySet()) {
            if (cache.containsKey(cacheKey(e.getKey()))) continue;
            if (!sendable(e.getKey(), e.getValue())) continue;
            names.add(e.getKey());
            coords.add(e.getValue());
            // Cities beyond the cap stay uncached and are picked up by a later refresh.
            if (names.size() >= MAX_CITIES_PER_REQUEST) break;
        }
        if (names.isEmpty()) return;
        // Run and hour are captured before the background request so that its result can be
        // compared with the values current when it returns.
        final String requestRun = run;
        final int requestHour = forecastHour;
        io.execute(() -> {
            Map<String, Double> sampled;
            try {
                sampled = WeatherClient.temperatureSamples(
                        context, requestRun, requestHour, coords, names);
            } catch (Exception e) {
                Log.d(TAG, "city temperature sampling failed", e);
                sampled = null;
            }
            // A failed or empty sample caches nothing, so those cities stay unlabelled and are
            // requested again on the next refresh.
            if (sampled == null || sampled.isEmpty()) return;
            final Map<String, Double> result = sampled;
            ui.post(() -> {
                // The result may arrive after switch-off or shutdown; it is then discarded rather
                // than written to a removed source.
                if (released || !enabled) return;
                // A run or hour change while the request was in flight drops the
                // stale batch.
                if (requestRun == null || !requestRun.equals(run)
                        || requestHour != forecastHour) return;
                for (Map.Entry<String, Double> e : result.entrySet()) {
                    // Keying with the current run and hour is correct only because the check above
                    // proved they equal the request's.
                    cache.put(cacheKey(e.getKey()), e.getValue());
                }
                // Re-gather (the view may have moved during the request) and fold
                // the fresh samples in.
                // The map's current style is used, because a basemap switch during the request
                // invalidates the style captured at request time.
                write(map.getStyle(), visibleCities());
            });
        });
    }

    private void remove(Style style) {
        if (style == null) return;
        if (style.getLayer(LAYER_ID) != null) style.removeLayer(LAYER_ID);
        if (style.getSource(SOURCE_ID) != null) style.removeSource(SOURCE_ID);
    }

    private static boolean sendable(String name, double[] coord) {
        // coord[0] is the latitude, because visibleCities stores {lat, lng}.
        return name.length() <= MAX_KEY_LENGTH
                && Math.abs(coord[0]) <= MAX_SAMPLE_LATITUDE;
    }

    private float viewportHeight() {
        // Falls back to a fixed size while the projection reports no height, for example before
        // layout.
        return map.getUiSettings().getHeight() > 0 ? map.getUiSettings().getHeight() : 1920f;
    }

    private float viewportWidth() {
        return map.getUiSettings().getWidth() > 0 ? map.getUiSettings().getWidth() : 1080f;
    }

    /** name -> {lat, lng} over every visible, named, coordinate-bearing city point. */
    private Map<String, double[]> visibleCities() {
        Map<String, double[]> out = new LinkedHashMap<>();
        RectF box = new RectF(0, 0, viewportWidth(), viewportHeight());
        List<Feature> features;
        try {
            // A failed query yields no cities, which clears the labels in refresh.
            features = map.queryRenderedFeatures(box, CITY_LABEL_LAYERS);
        } catch (RuntimeException e) {
            Log.d(TAG, "city label query unavailable", e);
            return out;
        }
        for (Feature f : features) {
            if (f == null || !(f.geometry() instanceof Point)) continue;
            String name = placeName(f);
            // When two points share a name, the first one in query order wins; the LinkedHashMap
            // keeps that order, so the per-request cap takes cities in query order.
            if (name == null || name.isEmpty() || out.containsKey(name)) continue;
            Point p = (Point) f.geometry();
            out.put(name, new double[]{p.latitude(), p.longitude()});
        }
        return out;
    }

    /** Pushes the cached samples onto the visible city points and sets the source. */
    private void write(Style style, Map<String, double[]> cities) {
        if (style == null) return;
        GeoJsonSource source = (GeoJsonSource) style.getSource(SOURCE_ID);
        if (source == null) return;
        ArrayList<Feature> out = new ArrayList<>();
        for (Map.Entry<String, double[]> e : cities.entrySet()) {
            Double celsius = cache.get(cacheKey(e.getKey()));
            // NaN samples are cached but never drawn.
            if (celsius == null || celsius.isNaN()) continue;
            Feature f = Feature.fromGeometry(
                    Point.fromLngLat(e.getValue()[1], e.getValue()[0]));
            // Math.round rounds halves up: 2.5 gives "3°", -2.5 gives "-2°" and -0.4 gives "0°".
            f.addStringProperty("label", Math.round(celsius) + "°");
            f.addNumberProperty("celsius", celsius);
            out.add(f);
        }
        source.setGeoJson(FeatureCollection.fromFeatures(out));
    }

    /** Camera settled: re-gather + sample after a short delay (debounced). */
    public void onCameraIdle(Style style) {
        if (!enabled) return;
        // Every idle tick restarts the timer, so sampling runs only 400 ms after the last one.
        ui.removeCallbacks(settle);
        pendingStyle = style;
        ui.postDelayed(settle, SETTLE_MS);
    }

    /** Reinstalls the layer on the given style and refreshes it. */
    public void reapply(Style style) {
        if (!enabled) return;
        install(style);
        refresh(style);
    }

    public void setEnabled(Style style, boolean enabled, String run, int forecastHour) {
        this.enabled = enabled;
        // Switching off keeps the cache, so re-enabling with the same run and hour redraws without
        // new requests.
        if (!enabled) {
            remove(style);
            return;
        }
        // A model run or step change makes the old samples stale: drop them
        // before re-sampling.
        if (this.run != null
                && (!this.run.equals(run) || this.forecastHour != forecastHour)) {
            cache.clear();
        }
        this.run = run;
        this.forecastHour = forecastHour;
        install(style);
        refresh(style);
    }

    public void shutdown() {
        released = true;
        // Drops the pending settle and any result posts that are already queued.
        ui.removeCallbacksAndMessages(null);
        io.shutdownNow();
    }
}
