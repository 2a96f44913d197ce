/*
 * Restyles a loaded MapLibre style as a muted basemap for weather overlays. apply hides layers
 * whose lowercased id is an exact clutter id, starts with a clutter prefix, or is a hidden place
 * label; it gives every remaining symbol layer white text with a dark halo, narrows the city
 * labels and thins the boundary lines. addRaster inserts a weather layer beneath boundaries, or
 * failing that beneath the first label layer, so lines and text stay readable above it. Layers
 * that are absent, or not of the expected type, are skipped, and a null style is ignored.
 */
package global.omemo.app.miniapps.weather;

import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.textColor;
import static org.maplibre.android.style.layers.PropertyFactory.textHaloColor;
import static org.maplibre.android.style.layers.PropertyFactory.textHaloWidth;
import static org.maplibre.android.style.layers.PropertyFactory.textSize;
import static org.maplibre.android.style.layers.PropertyFactory.textTransform;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;

import android.graphics.Color;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.maplibre.android.maps.Style;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.SymbolLayer;

/** Layer cleanup for the OpenFreeMap basemap. */
final class WeatherBasemap {
    /**
     * Matched as prefixes against the lowercased layer id, so every road, POI and similar layer is
     * hidden without listing each one.
     */
    private static final List<String> CLUTTER_PREFIXES = Arrays.asList(
            "road_", "road-", "tunnel_", "bridge_", "highway_", "highway-", "railway_",
            "poi_", "poi-", "aeroway_");
    private static final Set<String> CLUTTER_IDS = new HashSet<>(Arrays.asList(
            "road_one_way_arrow", "road_one_way_arrow_opposite", "waterway_line_label",
            "water_name_point_label", "water_name_line_label", "airport"));
    /**
     * Compared against lowercased ids, so these entries must stay lowercase.
     */
    private static final Set<String> HIDDEN_PLACE_LABELS = new HashSet<>(Arrays.asList(
            "label_other", "label_village", "label_town", "label_state",
            "place_other", "place_suburb", "place_village", "place_town", "place_state"));
    static final String OPENFREEMAP_SOURCE = "openmaptiles";
    /**
     * The order matters for addRaster, which picks the first of these that exists; for example
     * boundary_3 wins over boundary_2 when both are present.
     */
    private static final String[] BOUNDARY_LAYERS = {
            "boundary_3", "boundary_2", "boundary_disputed", "boundary_state",
            "boundary_country_z0-4", "boundary_country_z5-"
    };
    /**
     * Cities whose rank is above this limit, e.g. rank 9, are filtered out of the label_city
     * layer.
     */
    private static final int MAIN_CITY_MAX_RANK = 8; // highest rank kept on the city label layer

    private WeatherBasemap() {
    }

    private static void cityLabels(Style style) {
        Layer layer = style.getLayer("label_city");
        if (layer instanceof SymbolLayer) {
            SymbolLayer symbol = (SymbolLayer) layer;
            // Keep cities only, leave capitals to their own layer and drop minor cities.
            symbol.setFilter(Expression.all(
                    Expression.eq(Expression.get("class"), Expression.literal("city")),
                    Expression.neq(Expression.get("capital"), Expression.literal(2)),
                    Expression.lte(Expression.toNumber(Expression.get("rank")), Expression.literal(MAIN_CITY_MAX_RANK))
            ));
            symbol.setProperties(
                    textTransform("none"),
                    textSize(14f)
            );
        }
        Layer capitals = style.getLayer("label_city_capital");
        if (capitals instanceof SymbolLayer) {
            // The capitals layer keeps its own filter and only gets matching text styling, one
            // size step larger than ordinary cities.
            capitals.setProperties(textTransform("none"), textSize(15f));
        }
    }

    /** Adds the layer below the first boundary layer found, else below the first symbol layer, else on top. */
    public static void addRaster(Style style, Layer layer) {
        if (style == null) return;
        String below = null;
        // Boundary layers are preferred over labels, so the weather raster also sits under the
        // border lines.
        for (String candidate : BOUNDARY_LAYERS) {
            if (style.getLayer(candidate) != null) {
                below = candidate;
                break;
            }
        }
        if (below == null) {
            for (Layer candidate : style.getLayers()) {
                if (candidate instanceof SymbolLayer) {
                    below = candidate.getId();
                    break;
                }
            }
        }
        // If no boundary layer or symbol layer exists, the raster goes on top of the style.
        if (below == null) style.addLayer(layer);
        else style.addLayerBelow(layer, below);
    }

    public static void apply(Style style) {
        if (style == null) return;
        for (Layer layer : style.getLayers()) {
            String id = layer.getId().toLowerCase(Locale.US);
            // Hidden layers skip the recoloring below, since styling invisible layers has no
            // effect.
            if (isClutter(id) || HIDDEN_PLACE_LABELS.contains(id)) {
                layer.setProperties(visibility("none"));
                continue;
            }
            if (layer instanceof SymbolLayer) {
                layer.setProperties(
                        // Remaining labels get white text with a dark halo.
                        textColor(Color.WHITE),
                        textHaloColor(Color.argb(230, 29, 30, 28)),
                        textHaloWidth(1.45f)
                );
            }
        }
        // Runs after the loop, so label_city gets the white text and halo first and then its
        // filter, transform and size.
        cityLabels(style);
        for (String id : BOUNDARY_LAYERS) {
            Layer layer = style.getLayer(id);
            if (layer instanceof LineLayer) {
                // Ids containing "country" and also boundary_2 count as country borders and get
                // width 1.25; boundary_3, boundary_disputed and boundary_state get 0.75.
                boolean country = id.contains("country") || "boundary_2".equals(id);
                layer.setProperties(
                        lineColor(Color.argb(190, 42, 40, 33)),
                        lineOpacity(0.76f),
                        lineWidth(country ? 1.25f : 0.75f)
                );
            }
        }
    }

    private static boolean isClutter(String id) {
        // Exact ids are checked before prefixes; ids such as airport and the water labels match no
        // prefix and are hidden only through this set.
        if (CLUTTER_IDS.contains(id)) return true;
        for (String prefix : CLUTTER_PREFIXES) {
            if (id.startsWith(prefix)) return true;
        }
        return false;
    }
}
