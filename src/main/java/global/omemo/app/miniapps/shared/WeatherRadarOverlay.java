/*
 * Adds or removes a translucent precipitation radar raster layer on a MapLibre style, toggled by
 * the caller. The first show fetches radar frames on a background thread, picks the newest
 * non-forecast frame, resolves its tile URL template and caches it; later shows and style reloads
 * reuse that cache without a network call. Fetch results are posted back to the main thread, which
 * installs the layer into the most recently supplied style and reports success or failure through
 * a StatusListener. Callers pass each new style to reapply and call shutdown to stop the worker
 * and drop pending posts.
 */
package global.omemo.app.miniapps.shared;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import eu.pelnemex.conversations.Config;

import global.omemo.app.miniapps.weather.WeatherClient;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;

/**
 * Data-only precipitation radar overlay for MapLibre basemaps.
 *
 * Fetches the radar tile template for the latest non-forecast radar frame and
 * inserts a raster source/layer below the current style's first symbol layer,
 * or on top if the style has none.
 */
public final class WeatherRadarOverlay {
    private static final String TAG = Config.LOGTAG + "/radar-overlay";
    private static final String SOURCE_ID = "omemo-ops-radar-src";
    private static final String LAYER_ID = "omemo-ops-radar-layer";
    private static final float OPACITY = 0.55f;
    private static final float MAX_ZOOM = 7f;

    private final Context context;
    /**
     * A single worker runs radar fetches one at a time, off the main thread.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Tile URL template from the first successful fetch; nothing clears it, so later shows skip
     * the network.
     */
    private String cachedTemplate;
    private boolean visible;
    private Style latestStyle;

    public interface StatusListener {
        void onRadarStatus(boolean visible, String message);
    }

    public WeatherRadarOverlay(Context context) {
        this.context = context.getApplicationContext();
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Records the new style and reinstalls only when radar is on and a template is cached; install
     * itself skips a style that already has the layer.
     */
    public void reapply(Style style) {
        latestStyle = style;
        if (visible && cachedTemplate != null) {
            install(style, cachedTemplate);
        }
    }

    public void shutdown() {
        // Clearing latestStyle means a result posted after shutdown finds no style and installs
        // nothing.
        io.shutdownNow();
        latestStyle = null;
        ui.removeCallbacksAndMessages(null);
    }

    public void toggle(Style style, StatusListener listener) {
        if (visible) {
            hide(style);
            if (listener != null) listener.onRadarStatus(false, null);
        } else {
            show(style, listener);
        }
    }

    private void show(Style style, StatusListener listener) {
        latestStyle = style;
        // With a cached template the layer is installed synchronously and the listener is told at
        // once.
        if (cachedTemplate != null) {
            visible = true;
            install(style, cachedTemplate);
            if (listener != null) listener.onRadarStatus(true, null);
            return;
        }
        io.execute(() -> {
            String template = null;
            try {
                List<WeatherClient.RadarFrame> frames = WeatherClient.radarFrames(context);
                WeatherClient.RadarFrame latest = null;
                // Keeps the non-forecast frame with the largest timeSeconds; for example frames at
                // 100, 160 (forecast) and 130 yield the one at 130.
                for (WeatherClient.RadarFrame frame : frames) {
                    if (frame.forecast) continue;
                    if (latest == null || frame.timeSeconds > latest.timeSeconds) latest = frame;
                }
                if (latest != null) template = WeatherClient.radarTileTemplate(context, latest.path);
            } catch (Exception e) {
                Log.d(TAG, "radar frames unavailable", e);
            }
            String resolved = template;
            // The most recently supplied style is the one the layer goes into, if it is still loaded.
            ui.post(() -> {
                if (resolved == null || resolved.isEmpty()) {
                    if (listener != null) listener.onRadarStatus(false, "Radar unavailable");
                    return;
                }
                cachedTemplate = resolved;
                visible = true;
                Style target = latestStyle;
                // A style that is not fully loaded gets nothing now; since visible and the cache
                // are set, the layer appears when reapply later receives a loaded style.
                install(target != null && target.isFullyLoaded() ? target : null, resolved);
                if (listener != null) listener.onRadarStatus(true, null);
            });
        });
    }

    private void hide(Style style) {
        visible = false;
        // visible is cleared even without a style, so a later reapply will not reinstall the
        // layer.
        if (style == null) return;
        if (style.getLayer(LAYER_ID) != null) style.removeLayer(LAYER_ID);
        if (style.getSource(SOURCE_ID) != null) style.removeSource(SOURCE_ID);
    }

    private void install(Style style, String template) {
        // Returning when the layer already exists makes repeated installs harmless, and the source
        // is added only if missing.
        if (style == null || style.getLayer(LAYER_ID) != null) return;
        if (style.getSource(SOURCE_ID) == null) {
            TileSet builder = new TileSet("2.2.0", template);
            builder.setMinZoom(0.0f);
            builder.setMaxZoom(MAX_ZOOM);
            // 256 is the tile size in pixels; tiles are requested up to zoom MAX_ZOOM.
            style.addSource(new RasterSource(SOURCE_ID, builder, 256));
        }
        RasterLayer layer = new RasterLayer(LAYER_ID, SOURCE_ID);
        layer.setProperties(PropertyFactory.rasterOpacity(OPACITY));
        // Place the radar below the first symbol layer, if any.
        String anchor = null;
        for (Layer existing : style.getLayers()) {
            if (existing instanceof SymbolLayer) {
                anchor = existing.getId();
                break;
            }
        }
        if (anchor == null) {
            style.addLayer(layer);
        } else {
            style.addLayerBelow(layer, anchor);
        }
    }
}
