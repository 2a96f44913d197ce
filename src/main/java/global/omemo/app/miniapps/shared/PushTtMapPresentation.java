package global.omemo.app.miniapps.shared;

import static org.maplibre.android.style.layers.PropertyFactory.fillExtrusionBase;
import static org.maplibre.android.style.layers.PropertyFactory.fillExtrusionColor;
import static org.maplibre.android.style.layers.PropertyFactory.fillExtrusionHeight;
import static org.maplibre.android.style.layers.PropertyFactory.fillExtrusionOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.visibility;

import android.content.Context;
import android.net.Uri;

import global.omemo.app.policy.PolicyManager;

import okhttp3.OkHttpClient;

import org.maplibre.android.maps.Style;
import org.maplibre.android.module.http.HttpRequestUtil;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.FillExtrusionLayer;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.VectorSource;

/**
 * The operational maps' basemap presentation: the light and outdoors styles, MapLibre's HTTP client
 * (portal requests carry the device token) and the Overture 3D buildings overlay. The style host is
 * the {@code silento.maps.origin} setting and the buildings host {@code silento.maps.buildings.origin}.
 */
public final class PushTtMapPresentation {
    private static final String BUILDINGS_SOURCE = "omemo-overture-buildings";
    private static final String BUILDINGS_LAYER = "omemo-overture-building-3d";
    private static final String BUILDING_PARTS_LAYER = "omemo-overture-building-part-3d";
    private static final String OVERTURE_RELEASE = "2025-09-24";
    private static final float BUILDINGS_OPACITY = 0.85f;
    private static boolean tileAuthInstalled;

    private PushTtMapPresentation() {
    }

    private static String stylesOrigin() {
        return System.getProperty("silento.maps.origin", "https://tiles.openfreemap.org");
    }

    public static Style.Builder lightStyle(Context context) {
        return new Style.Builder().fromUri(stylesOrigin() + "/styles/positron");
    }

    public static Style.Builder outdoorsStyle(Context context) {
        return new Style.Builder().fromUri(stylesOrigin() + "/styles/liberty");
    }

    /** Installs MapLibre's HTTP client once: requests to the portal's host carry the device token. */
    public static synchronized void installTileAuth(Context context) {
        if (tileAuthInstalled) return;
        PolicyManager policy = new PolicyManager(context.getApplicationContext());
        HttpRequestUtil.setOkHttpClient(new OkHttpClient.Builder().addInterceptor(chain -> {
            String base = policy.getBaseUrl();
            String token = policy.getDeviceToken();
            String host = base == null || base.isEmpty() ? null : Uri.parse(base).getHost();
            if (host == null || token == null || token.isEmpty() || !host.equals(chain.request().url().host())) {
                return chain.proceed(chain.request());
            }
            return chain.proceed(chain.request().newBuilder().header("Authorization", "Bearer " + token).build());
        }).build());
        tileAuthInstalled = true;
    }

    /** The PMTiles URL of the buildings theme of the Overture release in use. */
    public static String latestOvertureBuildingsPmtilesUrl() {
        return "pmtiles://" + System.getProperty("silento.maps.buildings.origin",
                "https://overturemaps-tiles-us-west-2-beta.s3.amazonaws.com") + "/" + OVERTURE_RELEASE + "/buildings.pmtiles";
    }

    /** Adds the buildings source and its two extrusion layers, transparent until activated. */
    public static void installOvertureBuildings(Style style, String pmtilesUrl, boolean threeD) {
        if (style.getSource(BUILDINGS_SOURCE) == null) style.addSource(new VectorSource(BUILDINGS_SOURCE, pmtilesUrl));
        addBuildingLayer(style, BUILDINGS_LAYER, "building", threeD);
        addBuildingLayer(style, BUILDING_PARTS_LAYER, "building_part", threeD);
    }

    private static void addBuildingLayer(Style style, String id, String sourceLayer, boolean threeD) {
        if (style.getLayer(id) != null) return;
        FillExtrusionLayer layer = new FillExtrusionLayer(id, BUILDINGS_SOURCE);
        layer.setSourceLayer(sourceLayer);
        layer.setMinZoom(13f);
        layer.setProperties(
                fillExtrusionColor("#9AA4B2"),
                fillExtrusionHeight(Expression.coalesce(Expression.get("height"), Expression.literal(8))),
                fillExtrusionBase(Expression.coalesce(Expression.get("min_height"), Expression.literal(0))),
                fillExtrusionOpacity(0f),
                visibility(threeD ? Property.VISIBLE : Property.NONE));
        style.addLayer(layer);
    }

    /** Fades the installed buildings in once their features render. */
    public static void activateOvertureBuildings(Style style) {
        for (String id : new String[]{BUILDINGS_LAYER, BUILDING_PARTS_LAYER}) {
            Layer layer = style.getLayer(id);
            if (layer != null) layer.setProperties(fillExtrusionOpacity(BUILDINGS_OPACITY));
        }
    }

    /** Shows the building extrusions in 3D mode only. */
    public static void configureDepth(Style style, boolean outdoors, boolean threeD) {
        for (String id : new String[]{BUILDINGS_LAYER, BUILDING_PARTS_LAYER}) {
            Layer layer = style.getLayer(id);
            if (layer != null) layer.setProperties(visibility(threeD ? Property.VISIBLE : Property.NONE));
        }
    }
}
