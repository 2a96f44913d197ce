package global.omemo.app.miniapps.weather;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.layers.FillLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.PropertyFactory;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;
import org.maplibre.geojson.Polygon;

/**
 * Tropical-storm overlay. For every storm it draws the forecast cone as a
 * translucent polygon with an outline, the track as a dashed line, and a label
 * at the storm's current position.
 *
 * <p>Each call replaces the previous overlay wholesale — {@link #clear(Style)}
 * drops the old sources/layers before fresh ones are added.
 */
final class StormOverlay {

    /**
     * These ids are shared by clear and render. Renaming one leaves the old layer or source in any
     * style that already has it.
     */
    private static final String CONE_SOURCE = "omemo-storm-cone-src";
    private static final String TRACK_SOURCE = "omemo-storm-track-src";
    private static final String CENTRE_SOURCE = "omemo-storm-centre-src";

    private static final String CONE_LAYER = "omemo-storm-cone";
    private static final String CONE_EDGE_LAYER = "omemo-storm-cone-edge";
    private static final String TRACK_LAYER = "omemo-storm-track";
    private static final String CENTRE_LAYER = "omemo-storm-centre";

    private StormOverlay() {}

    /** Remove every layer/source this overlay added. Safe to call any time. */
    public static void clear(Style style) {
        if (style == null) return;
        // Layers first, then the sources they use.
        String[] layers = {CENTRE_LAYER, TRACK_LAYER, CONE_EDGE_LAYER, CONE_LAYER};
        // A source cannot be removed while a layer still uses it. Layers are taken out in the
        // reverse of the order render adds them.
        for (String l : layers) {
            if (style.getLayer(l) != null) style.removeLayer(l);
        }
        String[] sources = {CENTRE_SOURCE, TRACK_SOURCE, CONE_SOURCE};
        for (String s : sources) {
            if (style.getSource(s) != null) style.removeSource(s);
        }
    }

    /**
     * Draw the given storms, replacing any previous overlay. A null or empty
     * list just clears. Cone, track and label are each drawn only where the
     * storm has the data for them.
     */
    public static void render(Style style, List<WeatherClient.Storm> storms) {
        if (style == null) return;
        // Adding a source or layer whose id is already in the style would clash, so every earlier
        // id has to be gone first.
        clear(style);
        if (storms == null || storms.isEmpty()) return;

        List<Feature> coneFeatures = new ArrayList<>();
        List<Feature> trackFeatures = new ArrayList<>();
        List<Feature> centreFeatures = new ArrayList<>();

        for (WeatherClient.Storm s : storms) {
            // Cone → closed polygon ring (needs at least 4 points).
            if (s.cone.size() >= 4) {
                List<Point> ring = toPoints(s.cone);
                // Ensure the ring is closed for Polygon.fromLngLats.
                if (!ring.isEmpty() && !samePoint(ring.get(0), ring.get(ring.size() - 1))) {
                    ring.add(ring.get(0));
                }
                List<List<Point>> rings = new ArrayList<>();
                rings.add(ring);
                // Each storm gets one polygon with one outer ring and no holes.
                coneFeatures.add(Feature.fromGeometry(Polygon.fromLngLats(rings)));
            }
            // Track → line. Need ≥2 points.
            if (s.track.size() >= 2) {
                trackFeatures.add(Feature.fromGeometry(LineString.fromLngLats(toPoints(s.track))));
            }
            // Current position → labelled point.
            if (!Double.isNaN(s.lat) && !Double.isNaN(s.lon)) {
                Feature f = Feature.fromGeometry(Point.fromLngLat(s.lon, s.lat));
                // The "label" key must match the "{label}" text field of the symbol layer.
                f.addStringProperty("label", s.name);
                centreFeatures.add(f);
            }
        }

        // All three sources are added even when their lists are empty, so every layer below always
        // has its source. An empty collection draws nothing.
        style.addSource(new GeoJsonSource(CONE_SOURCE,
                FeatureCollection.fromFeatures(coneFeatures)));
        style.addSource(new GeoJsonSource(TRACK_SOURCE,
                FeatureCollection.fromFeatures(trackFeatures)));
        style.addSource(new GeoJsonSource(CENTRE_SOURCE,
                FeatureCollection.fromFeatures(centreFeatures)));

        // Forecast cone: a translucent white fill plus a stronger outline.
        FillLayer cone = new FillLayer(CONE_LAYER, CONE_SOURCE);
        // An alpha of 58/255 gives about 23% opacity for the fill, and 120/255 gives about 47% for
        // the outline.
        cone.setProperties(
                PropertyFactory.fillColor(Color.argb(58, 255, 255, 255)),
                PropertyFactory.fillOutlineColor(Color.argb(120, 255, 255, 255)));
        // Layers stack in the order they are added: cone fill, cone edge, track, then label on
        // top.
        style.addLayer(cone);

        LineLayer coneEdge = new LineLayer(CONE_EDGE_LAYER, CONE_SOURCE);
        coneEdge.setProperties(
                PropertyFactory.lineColor(Color.argb(150, 255, 255, 255)),
                PropertyFactory.lineWidth(1.1f));
        style.addLayer(coneEdge);

        // Track: a red dashed line.
        LineLayer track = new LineLayer(TRACK_LAYER, TRACK_SOURCE);
        track.setProperties(
                PropertyFactory.lineColor(Color.rgb(0xFF, 0x60, 0x60)),
                PropertyFactory.lineWidth(2.4f),
                PropertyFactory.lineDasharray(new Float[]{2.2f, 1.4f}));
        style.addLayer(track);

        // Label at the current position.
        SymbolLayer label = new SymbolLayer(CENTRE_LAYER, CENTRE_SOURCE);
        label.setProperties(
                PropertyFactory.textField("{label}"),
                PropertyFactory.textSize(12f),
                PropertyFactory.textColor(Color.WHITE),
                PropertyFactory.textHaloColor(Color.argb(190, 0, 0, 0)),
                PropertyFactory.textHaloWidth(1.4f),
                PropertyFactory.textAllowOverlap(true));
        style.addLayer(label);
    }

    /** Build a {@link Point} list from [lat, lon] pairs (GeoJSON is lon, lat). */
    private static List<Point> toPoints(List<double[]> latLon) {
        // Each entry must hold at least two values, latitude at index 0 and longitude at index 1.
        List<Point> out = new ArrayList<>(latLon.size());
        for (double[] ll : latLon) {
            // Point.fromLngLat(longitude, latitude).
            out.add(Point.fromLngLat(ll[1], ll[0]));
        }
        return out;
    }

    /**
     * The tolerance is 1e-9 degrees, so only coordinates that are equal apart from floating-point
     * noise count as the same.
     */
    private static boolean samePoint(Point a, Point b) {
        return Math.abs(a.latitude() - b.latitude()) < 1e-9
                && Math.abs(a.longitude() - b.longitude()) < 1e-9;
    }
}
