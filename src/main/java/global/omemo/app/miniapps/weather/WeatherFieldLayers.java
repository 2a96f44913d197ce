/*
 * Manages GFS raster overlays on a MapLibre style, with one source and one layer for each name in
 * LAYERS. Their ids are built from fixed prefixes so that clear and show can find them again. show
 * first dims every existing field layer to zero opacity. It then rebuilds only the selected layer
 * from the tile template the tile map gives for the chosen forecast step. labelFor maps the same
 * names to display strings.
 */
package global.omemo.app.miniapps.weather;

import android.content.Context;

import co.silento.chat.R;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.RasterLayer;
import org.maplibre.android.style.sources.RasterSource;
import org.maplibre.android.style.sources.TileSet;

/** Optional GFS raster field layers for the interactive weather map. */
final class WeatherFieldLayers {

    /**
     * The order and spelling here must match the cases in labelFor and the names passed to show,
     * because clear and show only touch ids built from these entries.
     */
    static final String[] LAYERS = {"temperature", "precipitation", "wind", "humidity", "clouds", "pressure"};

    private static final String SOURCE_PREFIX = "omemo-gfs-src-";
    private static final String LAYER_PREFIX = "omemo-gfs-layer-";
    private static final float FIELD_OPACITY = 0.62f;

    private WeatherFieldLayers() {}

    /** Remove any GFS raster field layer/source pairs from the current style. */
    public static void clear(Style style) {
        if (style == null) return;
        for (String name : LAYERS) {
            // The layer is removed before its source, so the source is no longer referenced by any
            // layer when it is removed.
            RasterLayer layer = (RasterLayer) style.getLayer(LAYER_PREFIX + name);
            if (layer != null) style.removeLayer(layer);
            RasterSource source = (RasterSource) style.getSource(SOURCE_PREFIX + name);
            if (source != null) style.removeSource(source);
        }
    }

    /**
     * Show one GFS raster field layer for the selected forecast time, hiding the
     * others. Pass {@code null} as {@code layer} to show none.
     */
    public static void show(Style style, WeatherClient.TileMap tiles, String layer, int forecastIndex) {
        if (style == null) return;
        for (String name : LAYERS) {
            RasterLayer existing = (RasterLayer) style.getLayer(LAYER_PREFIX + name);
            // Hiding by opacity keeps the other layers in the style, so switching back to one of
            // them only rebuilds that one.
            if (existing != null) existing.setProperties(PropertyFactory.rasterOpacity(0f));
        }
        if (layer == null || tiles == null || !tiles.available) return;

        String sourceId = SOURCE_PREFIX + layer;
        String layerId = LAYER_PREFIX + layer;

        RasterSource source = (RasterSource) style.getSource(sourceId);
        // A source left from an earlier call still holds the previous forecast step's template, so
        // the source and its layer are removed and recreated rather than reused.
        if (source != null) {
            RasterLayer existingLayer = (RasterLayer) style.getLayer(layerId);
            if (existingLayer != null) style.removeLayer(existingLayer);
            style.removeSource(source);
        }

        String template = tiles.templateFor(layer, forecastIndex);
        // When there is no template for this layer and step, every field stays hidden.
        if (template.isEmpty()) return;

        TileSet tileSet = new TileSet("2.1.0", template);
        tileSet.setMinZoom(0f);
        tileSet.setMaxZoom((float) tiles.maxZoom);
        source = new RasterSource(sourceId, tileSet, tiles.tileSize);
        style.addSource(source);

        RasterLayer fieldLayer = new RasterLayer(layerId, sourceId);
        fieldLayer.setProperties(PropertyFactory.rasterOpacity(FIELD_OPACITY));
        WeatherBasemap.addRaster(style, fieldLayer);
    }

    public static String labelFor(Context context, String layer) {
        switch (layer) {
            case "temperature": return context.getString(R.string.weather_layer_temperature);
            case "precipitation": return context.getString(R.string.weather_layer_precipitation);
            case "wind": return context.getString(R.string.weather_layer_wind);
            case "humidity": return context.getString(R.string.weather_layer_humidity);
            case "clouds": return context.getString(R.string.weather_layer_clouds);
            case "pressure": return context.getString(R.string.weather_layer_pressure);
            default: return layer;
        }
    }
}
