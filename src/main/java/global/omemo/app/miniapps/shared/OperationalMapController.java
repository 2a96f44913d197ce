/*
 * Shows a MapLibre map inside a host frame, loads a light or outdoors style, and draws
 * caller-supplied points and trails. It redraws them whenever the data or the style changes.
 * render stores the data in pending lists and an id index. renderNow pushes that data into two
 * GeoJSON sources or into native markers, but only while a style is ready, so each style-load
 * callback repeats it. A background thread resolves the building tile URL while the style loads;
 * the overlay installs once both are available and is activated in 3D after building features
 * render. The host must forward lifecycle calls to the map view through the on* methods.
 */
package global.omemo.app.miniapps.shared;

import static org.maplibre.android.camera.CameraUpdateFactory.newCameraPosition;
import static org.maplibre.android.style.layers.PropertyFactory.circleColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.circleRadius;
import static org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor;
import static org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth;
import static org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap;
import static org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement;
import static org.maplibre.android.style.layers.PropertyFactory.iconImage;
import static org.maplibre.android.style.layers.PropertyFactory.iconRotate;
import static org.maplibre.android.style.layers.PropertyFactory.iconRotationAlignment;
import static org.maplibre.android.style.layers.PropertyFactory.lineColor;
import static org.maplibre.android.style.layers.PropertyFactory.lineJoin;
import static org.maplibre.android.style.layers.PropertyFactory.lineOpacity;
import static org.maplibre.android.style.layers.PropertyFactory.lineWidth;
import static org.maplibre.android.style.layers.PropertyFactory.textAllowOverlap;
import static org.maplibre.android.style.layers.PropertyFactory.textAnchor;
import static org.maplibre.android.style.layers.PropertyFactory.textColor;
import static org.maplibre.android.style.layers.PropertyFactory.textField;
import static org.maplibre.android.style.layers.PropertyFactory.textHaloColor;
import static org.maplibre.android.style.layers.PropertyFactory.textHaloWidth;
import static org.maplibre.android.style.layers.PropertyFactory.textOffset;
import static org.maplibre.android.style.layers.PropertyFactory.textOptional;
import static org.maplibre.android.style.layers.PropertyFactory.textSize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.maplibre.android.MapLibre;
import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.maps.UiSettings;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.CircleLayer;
import org.maplibre.android.style.layers.LineLayer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.layers.SymbolLayer;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.tile.TileOperation;
import org.maplibre.android.utils.MathUtils;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.maplibre.geojson.Point;

/**
 * Wraps a MapLibre {@link MapView} for operational maps: points drawn as style-layer features or
 * native markers, trails, a light/outdoors style toggle and an optional pitched 3D mode with
 * Overture building extrusions.
 */
public final class OperationalMapController {
    /**
     * Called after each camera movement settles, from the map's idle callback; not called once the
     * controller is destroyed.
     */
    public interface CameraIdleListener {
        void onCameraIdle();
    }


    /**
     * onMapReady fires after each successful style load, including each reload from the style
     * toggle; onMapUnavailable fires only if loading fails before any style has ever loaded.
     */
    public interface Listener {
        void onMapReady();

        void onMapUnavailable();
    }
    /**
     * Receives the id of a tapped point, for both style-layer features and native markers; only
     * ids from the latest render call are reported.
     */
    public interface PointClickListener {
        void onPointClick(String id);
    }
    /**
     * Selects the bitmap drawn for a point; in the style layer a dot is drawn at 30dp and a
     * triangle at 24dp.
     */
    public enum MarkerShape {
        DOT,
        TRIANGLE
    }

    /**
     * Source and layer ids are fixed strings; each style loaded by setStyle starts without them,
     * which is why loadStyle's callback adds them again.
     */
    private static final String POINT_FALLBACK_LAYER = "omemo-operational-points-fallback-layer";
    private static final String POINT_LAYER = "omemo-operational-points-layer";
    private static final String POINT_SOURCE = "omemo-operational-points-source";
    /**
     * Bundle keys for the two mode flags; both default to true when absent, so a fresh controller
     * starts outdoors in 3D.
     */
    private static final String STATE_OUTDOORS = "omemo_operational_map_outdoors";
    private static final String STATE_THREE_D = "omemo_operational_map_three_d";
    /**
     * Camera tilt in degrees for 3D mode; each camera change clamps the pitch to 0..60, so a
     * larger value here would be capped at 60.
     */
    private static final double THREE_D_PITCH = 20.0;
    private static final String TRAIL_LAYER = "omemo-operational-trails-layer";
    private static final String TRAIL_SOURCE = "omemo-operational-trails-source";
    private CameraIdleListener cameraIdleListener;
    /**
     * Text color that marks a toggle's active state; both toggles share it, so the last bind call
     * sets it for both.
     */
    private int accentColor = 0xFFFFFFFF;
    /**
     * Ids from the latest render call; the click handlers ignore hits whose id is missing here,
     * and a duplicate id keeps the last point.
     */
    private final Map<String, MapPoint> pointIndex = new HashMap<>();
    /**
     * Image ids already added to the current style; cleared on each style load because a new style
     * starts without those images.
     */
    private final Set<String> installedImages = new HashSet<>();
    private final Listener listener;
    /**
     * True from a style's load callback until the next loadStyle call; renderNow and overlay
     * installation wait for it.
     */
    private boolean styleReady;
    /** Set once the first style has loaded; never cleared by later style loads. */
    private boolean anyStyleLoaded;
    /**
     * Icon cache for native markers, keyed by shape, unsigned color and bearing rounded to 5
     * degrees, so repeated renders reuse bitmaps.
     */
    private final Map<String, Icon> nativeIcons = new HashMap<>();
    /**
     * A single daemon thread runs the building URL lookup off the UI thread and does not keep the
     * process alive; onDestroy shuts it down.
     */
    private final ExecutorService overlayExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "omemo-overture-buildings");
        thread.setDaemon(true);
        return thread;
    });
    private boolean destroyed;
    /** Null until resolved in the background; the building overlay installs once this is set
      * and {@link #styleReady} is true. */
    private String overtureUrl;
    /**
     * True once the building overlay has been added to the current style; loadStyle resets it so a
     * new style gets the overlay again.
     */
    private boolean overtureInstalled;
    private TextView styleToggle;
    private boolean outdoors;
    private PointClickListener pointClickListener;
    private boolean threeD;
    /**
     * Display density used to turn dp sizes for markers, padding and strokes into pixels.
     */
    private final float density;

    /**
     * @param host the frame hosting the map as its first child
     * @param savedInstanceState state written by {@link #onSaveInstanceState}, or null
     */
    public OperationalMapController(Context context, FrameLayout host, Bundle savedInstanceState,double latitude, double longitude,double zoom,Listener listener) {
        this.listener=listener;
        // The restored flags must be read first, because the camera options below take the initial
        // pitch from threeD.
        threeD = savedInstanceState == null || savedInstanceState.getBoolean(STATE_THREE_D, true);
        outdoors = savedInstanceState == null || savedInstanceState.getBoolean(STATE_OUTDOORS, true);
        density = context.getResources().getDisplayMetrics().density;
        // The dim surface color fills the view before tiles load; the surface color halos labels,
        // dot rings and circle strokes.
        mapSurface= ContextCompat.getColor(context,R.color.omemo_ui_surface_dim);
        mapHalo = ContextCompat.getColor(context,R.color.omemo_ui_surface);
        densityPadding = Math.round(48f * density);
        int chromePadding=Math.round(8f*density);

        // MapLibre is initialized with the application context before any MapView is created.
        MapLibre.getInstance(context.getApplicationContext());
        MapLibreMapOptions options = MapLibreMapOptions.createFromAttributes(context);
        options.foregroundLoadColor(mapSurface);
        // The initial pitch is 20 degrees in 3D and 0 in 2D, with no padding.
        options.camera(
            new CameraPosition(
                    new LatLng(latitude,longitude),
                    zoom,
                    MathUtils.clamp(threeD ? THREE_D_PITCH : 0.0, 0.0, 60.0),
                    -1D,
                    null
            )
        );

        options.compassEnabled(false);
        options.logoEnabled(false);
        options.attributionEnabled(true);
        options.attributionGravity(Gravity.END | Gravity.BOTTOM);
        options.attributionMargins(new int[] {chromePadding, chromePadding, chromePadding, chromePadding});
        options.attributionTintColor(Color.WHITE);
        options.minZoomPreference(0.0);
        options.maxZoomPreference(19.0);
        view = new MapView(context, options);
        view.setBackgroundColor(mapSurface);
        // onCreate gets the bundle only when it carries the map view's own saved-state flag.
        if (savedInstanceState != null && savedInstanceState.getBoolean("maplibre_savedState")) {
            view.onCreate(savedInstanceState);
        }
        // Index 0 places the map beneath any toggles or chrome the host frame already holds.
        host.addView(view, 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Only a parsed tile whose id equals this string sets the flag that lets
        // activateOvertureBuildingsIfVisible proceed.
        view.addOnTileActionListener((tileOperation, x, y,currentZoom,requestedZoom,tileLoadMs,id)->{
            if(destroyed)return;
            if(tileOperation== TileOperation.EndParse&&"omemo-overture-buildings".equals(id)){
                overtureBuildingTileLoaded=true;
                activateOvertureBuildingsIfVisible();
            }
        });
        // Each fully rendered frame is another chance to activate buildings once they appear on
        // screen.
        view.addOnDidFinishRenderingMapListener(fully->{
            if(fully&&!destroyed){
                activateOvertureBuildingsIfVisible();
            }
        });
        // Failures are reported only while no style has ever loaded, so a failed reload after a
        // style switch is not reported.
        view.addOnDidFailLoadingMapListener(errorMessage->{
            if(destroyed||styleReady||anyStyleLoaded)return;
            if(listener!=null)listener.onMapUnavailable();
        });

        // map stays null until this callback runs; the null checks in the public methods cover
        // calls made before then.
        view.getMapAsync(it->{
            if(destroyed)return;
            map=it;
            UiSettings settingSetter=it.getUiSettings();
            // Rotation is off, and tilt is allowed only in 3D; setThreeD updates tilt later.
            settingSetter.setRotateGesturesEnabled(false);
            settingSetter.setTiltGesturesEnabled(threeD);
            settingSetter.setZoomGesturesEnabled(true);
            settingSetter.setScrollGesturesEnabled(true);
            it.addOnCameraIdleListener(()->{
                if(destroyed)return;
                if(cameraIdleListener!=null)cameraIdleListener.onCameraIdle();
            });
            it.addOnMapClickListener(this::handleMapClick);
            it.setOnMarkerClickListener(this::handleNativeMarkerClick);

            // The gesture and click listeners are in place before the first style load starts.
            loadStyle();
        });
        // The URL lookup starts at once and runs alongside map and style setup; whichever of the
        // two finishes last triggers installation.
        resolveOvertureBuildings();


    }

    /**
     * Builds a style image id from shape and color: an opaque red triangle (0xFFFF0000) gives
     * omemo-triangle-4294901760. The mask turns a negative ARGB int into its unsigned value.
     * Bearing is left out because the symbol layer rotates the icon.
     */
    private String imageId(MapPoint point) {
        return "omemo-" + point.shape.name().toLowerCase(Locale.US) + "-" + Long.toString(point.color & 0xFFFFFFFFL, 10);
    }

    /**
     * Drops alpha, since opacity is sent as its own property: 0x80FF8000 becomes #FF8000.
     */
    private static String rgbHex(int argb) {
        return String.format(Locale.US, "#%02X%02X%02X", Color.red(argb), Color.green(argb), Color.blue(argb));
    }
    private final int mapSurface;
    private final int mapHalo;
    private final MapView view;
    public View getView(){
        return view;
    }
    /**
     * Returns null before the map exists and after destruction.
     */
    public LatLngBounds getVisibleBounds() {

        MapLibreMap map = this.map;
        if (map == null || destroyed) return null;
        return map.getProjection().getVisibleRegion().latLngBounds;
    }

    /**
     * True only when the map exists, the current style has finished loading and the controller is
     * live; false during a style reload.
     */
    public boolean isReady() {
        return styleReady && map != null&& !destroyed;
    }

    public boolean isThreeD() {
        return threeD;
    }

    /**
     * Invalidates the controller and destroys the map view; callbacks arriving afterwards are
     * ignored.
     */
    public void onDestroy() {
        // Repeat calls return here, so the map view is destroyed only once.
        if (destroyed) {
            return;
        }
        destroyed = true;
        // With map null, later callbacks and posted tasks that check it return early.
        map = null;
        pointIndex.clear();
        nativeIcons.clear();
        // shutdownNow interrupts a pending URL lookup; a result it had already posted is dropped
        // by the destroyed check.
        overlayExecutor.shutdownNow();
        view.onDestroy();
    }

    public void onLowMemory() {
        if(!destroyed)view.onLowMemory();
    }

    public void onPause() {
        if(!destroyed)view.onPause();
    }

    public void onResume() {
        if(!destroyed)view.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        // The mode flags are saved even after destruction; the map view's own state is saved only
        // while it is live.
        outState.putBoolean(STATE_THREE_D, threeD);
        outState.putBoolean(STATE_OUTDOORS, outdoors);
        if(!destroyed)view.onSaveInstanceState(outState);
    }

    public void onStart() {
        if(!destroyed)view.onStart();
    }

    public void onStop() {
        if(!destroyed)view.onStop();
    }


    public void render(List<MapPoint> points, List<Trail> trails) {
        // Both lists must be non-null; copying them keeps later changes by the caller out of the
        // drawn data. If no style is ready, renderNow does nothing and the next style load draws
        // the stored data.
        pendingPoints = new ArrayList<>(points);
        pendingTrails = new ArrayList<>(trails);
        pointIndex.clear();
        for (MapPoint point : pendingPoints) {
            pointIndex.put(point.id, point);
        }
        renderNow();
    }

    public void setCameraIdleListener(CameraIdleListener cameraIdleListener) {
        this.cameraIdleListener = cameraIdleListener;
    }

    public void setPointClickListener(PointClickListener pointClickListener) {
        this.pointClickListener = pointClickListener;
    }


    /** Switches the pitched 3D mode, updating depth styling, the building overlay and the camera. */
    public void setThreeD(boolean enabled) {
        // The toggle label updates even before the map is ready; the map side is applied later by
        // the style-load callback, which reads threeD.
        if (threeD == enabled) return;
        threeD = enabled;
        syncModeToggle();
        if (!styleReady || map == null || destroyed) return;
        Style style = map.getStyle();
        if (style != null) {
            configureDepth(style);
            installOvertureBuildingsIfReady();
            // overtureActive is not cleared when leaving 3D, so returning to 3D reapplies
            // activation at once instead of waiting for rendered buildings.
            if (threeD && overtureActive) PushTtMapPresentation.activateOvertureBuildings(style);
        }
        map.getUiSettings().setTiltGesturesEnabled(threeD);
        applyPitch();
    }

    public void centerOn(double latitude, double longitude, double zoom) {
        // Keeps the current bearing and padding, uses the pitch for the current mode, and animates
        // over 420 ms; does nothing before the map exists.
        MapLibreMap map = this.map;
        if (map == null || destroyed) return;
        CameraPosition current = map.getCameraPosition();
        double bearing = current == null ? -1d : current.bearing;
        double[] padding = current == null ? null : current.padding;
        LatLng target = new LatLng(latitude, longitude);
        map.animateCamera(newCameraPosition(new CameraPosition(
                target,
                zoom,
                MathUtils.clamp(threeD ? THREE_D_PITCH : 0.0, 0.0, 60.0),
                bearing,
                padding
        )), 420);
    }

    /** Animates the camera to the given bounds once the map view has been laid out. */
    public void fitBounds(double north, double east, double south, double west) {
        // Fitting bounds needs the view's size, so the work is posted to run after layout and is
        // skipped if the view still has zero width or height.
        if (map == null || destroyed) return;
        view.post(() -> {
            MapLibreMap current = map;
            if (current == null || destroyed || view.getWidth() == 0 || view.getHeight() == 0) return;
            LatLngBounds bounds = LatLngBounds.from(north, east, south, west);
            // Insets all four sides by 48dp and keeps the current bearing and mode pitch; a null
            // result skips the animation.
            CameraPosition position = current.getCameraForLatLngBounds(
                    bounds,
                    new int[]{densityPadding, densityPadding, densityPadding, densityPadding},
                    current.getCameraPosition().bearing,
                    threeD ? THREE_D_PITCH : 0.0
            );
            if (position != null) current.animateCamera(newCameraPosition(position), 520);
        });
    }

    /** Frames a marker set, or centers a single point at the fallback zoom. */
    public void fitPoints(List<MapPoint> points, double fallbackZoom) {
        // Null or empty input does nothing; a single point has no extent to fit, so it is centered
        // instead.
        if (points == null || points.isEmpty()) return;
        if (points.size() == 1) {
            centerOn(points.get(0).lat, points.get(0).lon, fallbackZoom);
            return;
        }
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        for (MapPoint point : points) bounds.include(new LatLng(point.lat, point.lon));
        try {
            LatLngBounds built = bounds.build();
            fitBounds(built.getLatNorth(), built.getLonEast(), built.getLatSouth(),
                    built.getLonWest());
        } catch (IllegalArgumentException ignored) {
            centerOn(points.get(0).lat, points.get(0).lon, fallbackZoom);
        }
    }

    public Style getStyle() {
        // Null before the map exists.
        return map == null ? null : map.getStyle();
    }

    /** 48dp of padding applied when fitting camera bounds. */
    private final int densityPadding;
    /** The host's 2D/3D toggle, if bound. */
    private TextView modeToggle;
    /**
     * True once 3D building styling has been activated for this style; only loadStyle resets it.
     */
    private boolean overtureActive;
    /** Set once a tile of the Overture building source has been parsed for the current style. */
    private boolean overtureBuildingTileLoaded;
    private MapLibreMap map;
    /**
     * The last data passed to render, kept so each new style can draw it again.
     */
    private List<MapPoint> pendingPoints = new ArrayList<>();
    private List<Trail> pendingTrails = new ArrayList<>();
    private void configureDepth(Style style) {
        // Depth styling depends on both the style choice and the 3D flag, so it is reapplied when
        // either changes.
        PushTtMapPresentation.configureDepth(style, outdoors, threeD);
    }
    private void configureOperationalLayers(Style style) {
        // The sources start empty and renderNow fills them. Layers are added in order (trails,
        // circle fallback, symbols), so points draw above trails and icons above circles.
        style.addSource(new GeoJsonSource(POINT_SOURCE, FeatureCollection.fromFeatures(new ArrayList<>())));
        style.addSource(new GeoJsonSource(TRAIL_SOURCE, FeatureCollection.fromFeatures(new ArrayList<>())));

        LineLayer trailLayer = new LineLayer(TRAIL_LAYER, TRAIL_SOURCE);
        trailLayer.setProperties(
                lineColor(Expression.get("color")),
                lineOpacity(Expression.get("opacity")),
                lineWidth(Expression.get("width")),
                lineJoin(Property.LINE_JOIN_ROUND)
        );
        style.addLayer(trailLayer);

        // The circle layer reads each feature's radius property: 9 for dots and 0 for triangles.
        CircleLayer fallback = new CircleLayer(POINT_FALLBACK_LAYER, POINT_SOURCE);
        fallback.setProperties(
                circleColor(Expression.get("color")),
                circleOpacity(Expression.get("opacity")),
                circleRadius(Expression.get("radius")),
                circleStrokeColor(mapHalo),
                circleStrokeWidth(1.5f)
        );
        style.addLayer(fallback);

        SymbolLayer points = new SymbolLayer(POINT_LAYER, POINT_SOURCE);
        // Icons rotate with the map by each feature's bearing and always draw, even when they
        // overlap. Labels sit to the right of the icon and are dropped when they would collide,
        // without hiding the icon.
        points.setProperties(
                iconImage(Expression.image(Expression.get("icon"))),
                iconRotate(Expression.get("bearing")),
                iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
                iconAllowOverlap(true),
                iconIgnorePlacement(true),
                textField(Expression.get("label")),
                textSize(11f),
                textColor(Color.WHITE),
                textHaloColor(mapHalo),
                textHaloWidth(1.5f),
                textAnchor(Property.TEXT_ANCHOR_LEFT),
                textOffset(new Float[]{1.25f, 0f}),
                textAllowOverlap(false),
                textOptional(true)
        );
        style.addLayer(points);
    }

    private boolean handleMapClick(@NonNull LatLng latLng) {
        if (map == null || destroyed || pointClickListener == null) return false;
        // The tap is turned into a screen point and the symbol layer is queried before the circle
        // layer. The first feature's id must be in pointIndex. Returning false leaves the click
        // unconsumed.
        PointF screen = map.getProjection().toScreenLocation(latLng);
        List<Feature> features = map.queryRenderedFeatures(screen, POINT_LAYER);
        if (features == null || features.isEmpty()) {
            features = map.queryRenderedFeatures(screen, POINT_FALLBACK_LAYER);
        }
        if (features == null || features.isEmpty()) return false;
        String id = features.get(0).getStringProperty("id");
        if (id == null || !pointIndex.containsKey(id)) return false;
        pointClickListener.onPointClick(id);
        return true;
    }

    private boolean handleNativeMarkerClick(Marker marker) {
        // Native markers carry the point id in their title, as set by renderNow; markers with an
        // unknown title are not consumed.
        if (pointClickListener == null || marker == null || marker.getTitle() == null
                || !pointIndex.containsKey(marker.getTitle())) return false;
        pointClickListener.onPointClick(marker.getTitle());
        return true;
    }

    private void installOvertureBuildingsIfReady() {
        // Needs a ready style, a resolved URL and no earlier install for this style. It is called
        // from the style callback, the URL callback and setThreeD, so whichever arrives after both
        // are available installs. After a failure overtureInstalled stays false, so a later call
        // tries again.
        if (!styleReady ||overtureInstalled|| overtureUrl == null || map == null || destroyed) return;
        Style style = map.getStyle();
        if (style == null) return;
        try {
            PushTtMapPresentation.installOvertureBuildings(style, overtureUrl, threeD);
            overtureInstalled = true;
        } catch (RuntimeException ignored) {
            // The base map stays usable without the building overlay.
        }
    }

    /** Activates the 3D buildings only once installed building features are actually rendered
      * in the visible area. */
    private void activateOvertureBuildingsIfVisible() {
        // Requires an installed overlay, a parsed building tile, 3D mode, a laid-out view and no
        // earlier activation.
        if (!overtureInstalled || !overtureBuildingTileLoaded || overtureActive || !threeD || map == null
                || destroyed || view.getWidth() == 0 || view.getHeight() == 0) return;
        // Queries the whole view for features of the two 3D building layers; if none are visible,
        // it waits for a later tile or render event.
        List<Feature> features = map.queryRenderedFeatures(new RectF(0f, 0f, view.getWidth(), view.getHeight()),
                "omemo-overture-building-3d", "omemo-overture-building-part-3d");
        if (features == null || features.isEmpty()) return;
        Style style = map.getStyle();
        if (style == null) return;
        PushTtMapPresentation.activateOvertureBuildings(style);
        overtureActive = true;
    }

    private void loadStyle() {
        if (map == null || destroyed) return;
        // Per-style state is reset before the request, since images, sources and the overlay
        // belong to the old style. The callback then rebuilds in order: depth, sources and layers,
        // data, pitch, buildings, and finally the listener.
        styleReady = false;
        installedImages.clear();
        overtureInstalled = false;
        overtureBuildingTileLoaded=false;
        overtureActive = false;
        PushTtMapPresentation.installTileAuth(view.getContext());
        map.setStyle(outdoors ? PushTtMapPresentation.outdoorsStyle(view.getContext()) :
                        PushTtMapPresentation.lightStyle(view.getContext()),
                it->{
                    if(destroyed)return;
                    styleReady=true;
                    anyStyleLoaded=true;
                    configureDepth(it);
                    // The sources must exist before renderNow, which looks them up by id.
                    configureOperationalLayers(it);
                    renderNow();
                    applyPitch();
                    installOvertureBuildingsIfReady();
                    if(listener!=null)listener.onMapReady();

                });
    }

    /**
     * A dot is three concentric circles at 46%, 30% and 22% of the size: an outer glow, a halo
     * ring and a solid core; on a 3x screen it is 90 px square. A triangle is an upward arrowhead
     * with a notched base, filled with the color and outlined in near-black.
     */
    private Bitmap markerBitmap(MarkerShape shape, int color) {
        int sizePx = Math.round((shape == MarkerShape.DOT ? 30f : 24f) * density);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = sizePx / 2f;
        if (shape == MarkerShape.DOT) {
            // The glow's alpha is capped at 80: a color with alpha 255 gets a glow of 80, and one
            // with alpha 40 keeps 40.
            paint.setColor(Color.argb(Math.min(80, Color.alpha(color)),
                    Color.red(color), Color.green(color), Color.blue(color)));
            canvas.drawCircle(center, center, sizePx * 0.46f, paint);
            paint.setColor(mapHalo);
            canvas.drawCircle(center, center, sizePx * 0.30f, paint);
            paint.setColor(color);
            canvas.drawCircle(center, center, sizePx * 0.22f, paint);
            return bitmap;
        }
        Path triangle = new Path();
        triangle.moveTo(center, sizePx * 0.08f);
        triangle.lineTo(sizePx * 0.88f, sizePx * 0.82f);
        triangle.lineTo(center, sizePx * 0.66f);
        triangle.lineTo(sizePx * 0.12f, sizePx * 0.82f);
        triangle.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        canvas.drawPath(triangle, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density * 1.5f));
        paint.setColor(Color.argb(210, 0, 0, 0));
        canvas.drawPath(triangle, paint);
        return bitmap;
    }

    private Icon nativeIcon(MapPoint point) {
        // Native triangles get their rotation drawn into the bitmap. Bearing is rounded to 5
        // degrees and wrapped into 0..355, giving at most 72 icons per color. For example, -12
        // rounds to -10 and wraps to 350. Dots always use 0, so there is one icon per color.
        int degrees = point.shape == MarkerShape.TRIANGLE
                ? Math.round(point.bearing / 5f) * 5
                : 0;
        degrees = ((degrees % 360) + 360) % 360;
        String key = point.shape.name() + "-" + Long.toString(point.color & 0xFFFFFFFFL, 10) + "-" + degrees;
        Icon existing = nativeIcons.get(key);
        if (existing != null) return existing;
        if (point.shape == MarkerShape.DOT) {
            Icon dot = IconFactory.getInstance(view.getContext()).fromBitmap(markerBitmap(MarkerShape.DOT, point.color));
            nativeIcons.put(key, dot);
            return dot;
        }
        // Native triangles use a 28dp canvas and slightly different proportions from the
        // style-layer triangle; save and restore confine the rotation about the center to this
        // drawing.
        int sizePx = Math.round(28f * density);
        Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = sizePx / 2f;
        canvas.save();
        canvas.rotate(degrees, center, center);
        Path triangle = new Path();
        triangle.moveTo(center, sizePx * 0.06f);
        triangle.lineTo(sizePx * 0.90f, sizePx * 0.86f);
        triangle.lineTo(center, sizePx * 0.68f);
        triangle.lineTo(sizePx * 0.10f, sizePx * 0.86f);
        triangle.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(point.color);
        canvas.drawPath(triangle, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density * 1.5f));
        paint.setColor(Color.argb(210, 0, 0, 0));
        canvas.drawPath(triangle, paint);
        canvas.restore();
        Icon icon = IconFactory.getInstance(view.getContext()).fromBitmap(bitmap);
        nativeIcons.put(key, icon);
        return icon;
    }

    private void renderNow() {
        // Redraws from the pending lists. map.clear removes previous native markers, and each
        // native point gets a fresh marker. Style points become GeoJSON features, and each call
        // replaces the full contents of both sources.
        if (!styleReady || map == null || destroyed) return;
        Style style = map.getStyle();
        if (style == null) return;
        map.clear();
        List<Feature> simple = new ArrayList<>();

        for (MapPoint point : pendingPoints) {
            if (point.annotationMode == AnnotationMode.NATIVE) {
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(point.lat, point.lon))
                        .title(point.id)
                        .snippet(point.label)
                        .icon(nativeIcon(point)));
                continue;
            }
            String image = imageId(point);
            // add returns false for an image already in this style, so each shape and color pair
            // is added once per style.
            if (installedImages.add(image)) {
                style.addImage(image, markerBitmap(point.shape, point.color));
            }
            JsonObject props = new JsonObject();
            props.addProperty("id", point.id);
            props.addProperty("label", point.label);
            props.addProperty("icon", image);
            props.addProperty("bearing", point.bearing);
            props.addProperty("color", rgbHex(point.color));
            // Opacity comes from the color's alpha: alpha 128 gives about 0.50.
            props.addProperty("opacity", Color.alpha(point.color) / 255f);
            props.addProperty("radius", point.shape == MarkerShape.DOT ? 9f : 0f);
            simple.add(Feature.fromGeometry(Point.fromLngLat(point.lon, point.lat), props, point.id));
        }
        GeoJsonSource pointSource = ((GeoJsonSource) style.getSourceAs(POINT_SOURCE));
        if(pointSource!=null)pointSource.setGeoJson(FeatureCollection.fromFeatures(simple));
        List<Feature> trailFeatures = new ArrayList<>();
        int trailIndex = 0;
        for (Trail trail : pendingTrails) {
            // A trail with fewer than two points cannot form a line and is skipped. Only drawn
            // trails advance the index, so ids run trail-0, trail-1 and so on without gaps.
            if (trail.points.size() < 2) continue;
            List<Point> line = new ArrayList<>();
            // GeoJSON points take longitude first.
            for (LatLng latLng : trail.points) line.add(Point.fromLngLat(latLng.getLongitude(), latLng.getLatitude()));
            JsonObject props = new JsonObject();
            props.addProperty("color", rgbHex(trail.color));
            props.addProperty("opacity", Color.alpha(trail.color) / 255f);
            props.addProperty("width", trail.width);
            trailFeatures.add(Feature.fromGeometry(LineString.fromLngLats(line), props, "trail-" + trailIndex++));
        }
        GeoJsonSource trailSource = ((GeoJsonSource) style.getSourceAs(TRAIL_SOURCE));
        if(trailSource!=null)trailSource.setGeoJson(FeatureCollection.fromFeatures(trailFeatures));
    }

    /** Animates to the pitch of the current mode, keeping target, zoom and bearing. */
    private void applyPitch() {
        if (map == null || destroyed) return;
        CameraPosition current = map.getCameraPosition();
        // Normalize the bearing into [0, 360).
        double bearing = current.bearing;
        while (bearing >= 360.0) bearing -= 360.0;
        while (bearing < 0.0) bearing += 360.0;
        // Pitch animates over 420 ms, with target and zoom taken from the current camera.
        map.animateCamera(newCameraPosition(new CameraPosition(
                current.target,
                current.zoom,
                MathUtils.clamp(threeD ? THREE_D_PITCH : 0.0, 0.0, 60.0),
                bearing,
                null
        )), 420);
    }
    /** Resolves the Overture buildings PMTiles URL off the main thread, then installs the
      * overlay on the UI thread; a failure leaves the overlay uninstalled. */
    private void resolveOvertureBuildings() {
        overlayExecutor.execute(() -> {
            try {
                String url = PushTtMapPresentation.latestOvertureBuildingsPmtilesUrl();
                // The result is handed back to the UI thread, where the controller's state is read
                // and written; a lookup that throws leaves overtureUrl null.
                view.post(() -> {
                    if (destroyed) return;
                    overtureUrl = url;
                    installOvertureBuildingsIfReady();
                });
            } catch (Exception ignored) {
            }
        });
    }

    private void setOutdoors(boolean enabled) {
        // A real change triggers a full style reload, which redraws points, trails and the overlay
        // through loadStyle's callback; before the map exists only the flag and label change.
        if (outdoors == enabled) return;
        outdoors = enabled;
        syncStyleToggle();
        if (map != null && !destroyed) loadStyle();
    }

    private void syncModeToggle() {
        if (modeToggle == null) return;
        // The label names the mode a tap switches to, so in 3D the toggle reads 2D.
        modeToggle.setText(threeD ? R.string.run_map_2d : R.string.run_map_3d);
        modeToggle.setContentDescription(threeD
                ? modeToggle.getContext().getString(R.string.run_map_show_2d)
                : modeToggle.getContext().getString(R.string.run_map_show_3d));
        modeToggle.setTextColor(threeD ? accentColor : Color.WHITE);
    }

    private void syncStyleToggle() {
        if (styleToggle == null) return;
        // The label names the style a tap switches to.
        styleToggle.setText(outdoors ? R.string.run_map_light : R.string.run_map_outdoors);
        styleToggle.setContentDescription(outdoors
                ? styleToggle.getContext().getString(R.string.run_map_show_light)
                : styleToggle.getContext().getString(R.string.run_map_show_outdoors));
        styleToggle.setTextColor(outdoors ? Color.WHITE : accentColor);
    }

    /** Binds the host's 2D/3D toggle; the active color marks 3D mode. */
    public void bindModeToggle(TextView toggle, int activeColor) {
        modeToggle = toggle;
        accentColor = activeColor;
        // Each tap flips the flag through setThreeD, which also refreshes the label.
        toggle.setOnClickListener(v -> setThreeD(!threeD));
        syncModeToggle();
    }

    /** Binds the host's light/outdoors toggle; the active color marks the light style. */
    public void bindStyleToggle(TextView toggle, int activeColor) {
        styleToggle = toggle;
        accentColor = activeColor;
        toggle.setOnClickListener(v -> setOutdoors(!outdoors));
        syncStyleToggle();
    }


    /** A point drawn on the map, either as a style-layer feature or as a native marker. */
    public static final class MapPoint {
        public final String id;
        public final double lat;
        public final double lon;
        public final String label;
        /** ARGB color; its alpha sets the drawn opacity. */
        public final int color;
        /** Marker rotation in degrees; dots use 0. */
        public final float bearing;
        public final MarkerShape shape;
		/**
		 * Set only through the factories; renderNow uses it to choose a native marker or a style
		 * feature.
		 */
		private final AnnotationMode annotationMode;

        private MapPoint(String id, double lat, double lon, String label, int color,
                         float bearing, MarkerShape shape, AnnotationMode annotationMode) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            // A null label is stored as an empty string, so the label property is never null.
            this.label = label != null ? label : "";
            this.color = color;
            this.bearing = bearing;
            this.shape = shape;
            this.annotationMode = annotationMode;
        }

        public static MapPoint dot(String id, double lat, double lon, String label, int color) {
            // Draws through the style layers, so its image is shared by all dots of the same
            // color.
            return new MapPoint(id, lat, lon, label, color, 0f, MarkerShape.DOT, AnnotationMode.STYLE);
        }

        public static MapPoint fleet(String id, double lat, double lon, String label, int color) {
            // The same dot shape as dot, but drawn as a native marker with a cached icon.
            return new MapPoint(id, lat, lon, label, color, 0f, MarkerShape.DOT, AnnotationMode.NATIVE);
        }

        public static MapPoint triangle(String id, double lat, double lon, String label,
                                        int color, float bearing) {
            // Draws through the symbol layer, which rotates the shared image by the bearing.
            return new MapPoint(id, lat, lon, label, color, bearing, MarkerShape.TRIANGLE, AnnotationMode.STYLE);
        }

        public static MapPoint aircraft(String id, double lat, double lon, String label,
                                        int color, float bearing) {
            // The same triangle as triangle, but drawn as a native marker whose bitmap holds the
            // rotation.
            return new MapPoint(id, lat, lon, label, color, bearing, MarkerShape.TRIANGLE, AnnotationMode.NATIVE);
        }
    }
	/**
	 * A polyline for the trail layer; its points list is copied, and fewer than two points draw
	 * nothing.
	 */
	public static final class Trail {
        public final List<LatLng> points;
        public final int color;
        public final float width;

        public Trail(List<LatLng> points, int color) {
            // Width defaults to 5 and goes straight into the line layer's width property.
            this(points, color, 5f);
        }

        public Trail(List<LatLng> points, int color, float width) {
            this.points = new ArrayList<>(points);
            this.color = color;
            this.width = width;
        }
    }

    /**
     * STYLE draws through the GeoJSON point source and its layers; NATIVE adds a marker with a
     * cached bitmap icon.
     */
    public enum AnnotationMode { STYLE, NATIVE }
}
