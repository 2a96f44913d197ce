package global.omemo.app.miniapps.weather;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.utils.ColorUtils;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Nighttime overlay for the interactive map: shades the night-time (and
 * twilight) areas of the Earth on the basemap for the selected forecast time.
 * See {@link WeatherDayNight}.
 */
final class WeatherNightOverlay {

    private static final String NIGHT_SOURCE = "omemo-night-full-src";
    private static final String TWILIGHT_SOURCE = "omemo-night-twilight-src";
    private static final String NIGHT_LAYER = "omemo-night-full";
    private static final String TWILIGHT_LAYER = "omemo-night-twilight";

    /**
     * Both bands use the same tint and differ only in opacity. Where the two regions overlap, the
     * fills stack: 1 - (1 - 0.17)(1 - 0.20) = 0.336 effective opacity.
     */
    private static final int NIGHT_TINT = Color.rgb(6, 14, 33);
    private static final float NIGHT_OPACITY = 0.20f;
    private static final float TWILIGHT_OPACITY = 0.17f;

    private WeatherNightOverlay() {}

    /**
     * Aligns the night overlay with the selected forecast time. No-op without a style.
     *
     * @param forecastTime the hour being previewed, epoch milliseconds
     */
    public static void apply(Style style, long forecastTime) {
        if (style == null) return;
        // Twilight (0 deg) bounds the fainter outer fade; full night (-6 deg) is
        // the darker core.
        set(style, TWILIGHT_SOURCE, TWILIGHT_LAYER, TWILIGHT_OPACITY,
                WeatherDayNight.darkRegion(forecastTime, 0.0));
        set(style, NIGHT_SOURCE, NIGHT_LAYER, NIGHT_OPACITY,
                WeatherDayNight.darkRegion(forecastTime, -6.0));
    }

    /**
     * Ensures the source/layer pair, then swaps in either the region's geometry or
     * an empty feature set when the region is {@code null}.
     */
    private static void set(Style style, String sourceId, String layerId, float opacity,
                            List<double[]> region) {
        // A null region means that band is absent at this time.
        Feature feature = region == null ? null : polygon(region);

        GeoJsonSource src = (GeoJsonSource) style.getSource(sourceId);
        // Once created, the source and layer pair is kept and only its data changes. An empty
        // collection hides the band without removing the layer.
        if (src != null) {
            if (feature == null) {
                src.setGeoJson(FeatureCollection.fromFeatures(new Feature[0]));
            } else {
                src.setGeoJson(feature);
            }
            return;
        }
        // Creation waits until there is a region to draw.
        if (feature == null) return; // nothing to draw

        src = new GeoJsonSource(sourceId);
        src.setGeoJson(feature);
        style.addSource(src);

        FillLayer fill = new FillLayer(layerId, sourceId);
        fill.setProperties(
                PropertyFactory.fillColor(ColorUtils.colorToRgbaString(NIGHT_TINT)),
                PropertyFactory.fillOpacity(opacity),
                PropertyFactory.fillAntialias(true));
        WeatherBasemap.addRaster(style, fill);
    }

    private static Feature polygon(List<double[]> region) {
        List<Point> ring = new ArrayList<>(region.size());
        // Region points are [longitude, latitude] pairs, the order Point.fromLngLat takes.
        for (double[] p : region) ring.add(Point.fromLngLat(p[0], p[1]));
        // The polygon has a single outer ring and no holes.
        List<List<Point>> rings = new ArrayList<>(1);
        rings.add(ring);
        return Feature.fromGeometry(Polygon.fromLngLats(rings));
    }
}
