/*
 * Embeds a MapLibre map in a container, draws run stops as colored markers and trails as
 * polylines, and lets the user switch between flat and tilted views and between outdoors and light
 * styles. The map loads asynchronously, and each style load then marks the style ready, redraws
 * the last data passed to render, applies the current tilt, installs the building overlay if
 * possible and notifies the listener. The overlay's source URL is resolved on a background thread
 * and posted back to the view's thread. The overlay is turned on only after one of its tiles has
 * parsed and its features are visible in 3D. The host must forward lifecycle calls, and after
 * onDestroy every call does nothing.
 */
package global.omemo.app.miniapps.run;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import global.omemo.app.miniapps.shared.PushTtMapPresentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.maplibre.android.MapLibre;
import org.maplibre.android.annotations.Icon;
import org.maplibre.android.annotations.IconFactory;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdateFactory;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapLibreMapOptions;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.maps.Style;
import org.maplibre.android.maps.UiSettings;
import org.maplibre.android.tile.TileOperation;
import org.maplibre.geojson.Feature;

final class RunMapController {
    /**
     * onMapReady fires after every style load, including reloads from the style toggle;
     * onMapUnavailable fires only if loading fails before any style has ever loaded.
     */
    public interface Listener {
        void onMapReady();

        void onMapUnavailable();
    }

    /**
     * color serves both as the key into the icon cache and as the color of the drawn marker
     * circles.
     */
    public static final class Point {
        final String id;
        final double lat;
        final double lng;
        final String title;
        final String detail;
        final int color;

        public Point(String id, double lat, double lng, String title, String detail,
              int color) {
            this.id = id;
            this.lat = lat;
            this.lng = lng;
            this.title = title;
            this.detail = detail;
            this.color = color;
        }
    }

    /**
     * A trail is drawn only when it has at least two points.
     */
    public static final class Trail {
        final List<LatLng> points;
        final int color;

        public Trail(List<LatLng> points, int color) {
            this.points = points;
            this.color = color;
        }
    }

    /**
     * Tilt in degrees, used for 3D both when fitting the camera and when switching modes; 2D
     * always uses 0.
     */
    private static final double THREE_D_PITCH = 20.0;
    private static final String STATE_THREE_D = "omemo_run_map_three_d";
    private static final String STATE_OUTDOORS = "omemo_run_map_outdoors";

    private final MapView view;
    private final Listener listener;
    /**
     * Built marker icons keyed by color, so each distinct color is drawn into a bitmap only once.
     */
    private final Map<Integer, Icon> icons = new HashMap<>();
    /**
     * A single daemon thread used only to resolve the overlay URL, so it cannot keep the process
     * alive; onDestroy shuts it down.
     */
    private final ExecutorService overlayExecutor =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(
                        runnable, "omemo-overture-buildings");
                thread.setDaemon(true);
                return thread;
            });
    private final int mapSurface;
    private final int mapHalo;
    /**
     * 48dp in pixels, used as the camera padding on each side when fitting bounds; at density 2.75
     * this is 132 px.
     */
    private final int densityPadding;
    private MapLibreMap map;
    private TextView modeToggle;
    private TextView styleToggle;
    /**
     * Both toggles share this accent, so whichever was bound last sets it.
     */
    private int modeAccentColor = 0xFFFFFFFF;
    private boolean threeD;
    private boolean outdoors;
    private boolean styleReady;
    /** Set once the first style has loaded; never cleared by later style loads. */
    private boolean anyStyleLoaded;
    /**
     * The camera is auto-fitted only once per controller, so later renders leave the user's
     * panning and zoom alone.
     */
    private boolean fitted;
    private boolean destroyed;
    /**
     * Overlay progress for the current style: installed, then a tile parsed, then active;
     * loadStyle resets all three.
     */
    private boolean overtureInstalled;
    private boolean overtureActive;
    private boolean overtureTileParsed;
    private String overtureUrl;
    /**
     * The last data given to render, kept so it can be redrawn after each style load, because
     * renderNow clears the map first.
     */
    private List<Point> pendingPoints = new ArrayList<>();
    private List<Trail> pendingTrails = new ArrayList<>();

    public RunMapController(Context context, FrameLayout container,
                     Bundle savedInstanceState, Listener listener) {
        mapSurface = ContextCompat.getColor(context, R.color.omemo_ui_surface_dim);
        mapHalo = ContextCompat.getColor(context, R.color.omemo_ui_surface);
        this.listener = listener;
        // With no saved state both flags default to true, so a fresh map starts tilted and in the
        // outdoors style.
        threeD = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_THREE_D, true);
        outdoors = savedInstanceState == null
                || savedInstanceState.getBoolean(STATE_OUTDOORS, true);
        float density = context.getResources().getDisplayMetrics().density;
        densityPadding = Math.round(48f * density);
        int margin = Math.round(8f * density);
        MapLibre.getInstance(context.getApplicationContext());
        MapLibreMapOptions options = MapLibreMapOptions.createFromAttributes(context);
        options.foregroundLoadColor(mapSurface);
        options.compassEnabled(false);
        options.logoEnabled(false);
        options.attributionEnabled(true);
        options.attributionGravity(Gravity.BOTTOM | Gravity.END);
        options.attributionMargins(new int[]{margin, margin, margin, margin});
        options.attributionTintColor(0xFFFFFFFF);
        options.minZoomPreference(0.0);
        options.maxZoomPreference(19.0);
        view = new MapView(context, options);
        view.setBackgroundColor(mapSurface);
        // The saved bundle goes to the MapView only when it carries this MapLibre flag.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean("maplibre_savedState")) {
            view.onCreate(savedInstanceState);
        }
        // Index 0 places the map beneath the container's other children, such as the toggles.
        container.addView(view, 0, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Only the end of parsing for an overlay source tile counts; it marks that overlay data
        // exists and retries activation.
        view.addOnTileActionListener(
                (operation, x, y, z, wrap, overscaledZ, sourceId) -> {
                    if (destroyed
                            || operation != TileOperation.EndParse
                            || !"omemo-overture-buildings".equals(sourceId)) {
                        return;
                    }
                    overtureTileParsed = true;
                    activateOvertureBuildingsIfVisible();
                });
        // Retrying after a changed frame lets the overlay turn on once panning or zooming brings
        // buildings into view.
        view.addOnDidFinishRenderingMapListener(changed -> {
            if (changed && !destroyed) activateOvertureBuildingsIfVisible();
        });
        view.addOnDidFailLoadingMapListener(url -> {
            if (!destroyed && !anyStyleLoaded) listener.onMapUnavailable();
        });
        // Rotation is disabled, and tilt gestures follow the current mode; setThreeD keeps them in
        // step later.
        view.getMapAsync(loadedMap -> {
            if (destroyed) return;
            map = loadedMap;
            UiSettings settings = loadedMap.getUiSettings();
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(threeD);
            settings.setZoomGesturesEnabled(true);
            settings.setScrollGesturesEnabled(true);
            loadStyle();
        });
        // Started alongside the map load; install checks for both a ready style and a URL, so
        // either can finish first.
        resolveOvertureBuildings();
    }

    public View getView() {
        return view;
    }

    public void bindModeToggle(TextView toggle, int accentColor) {
        modeToggle = toggle;
        modeAccentColor = accentColor;
        toggle.setOnClickListener(v -> setThreeD(!threeD));
        syncModeToggle();
    }

    public void bindStyleToggle(TextView toggle, int accentColor) {
        styleToggle = toggle;
        modeAccentColor = accentColor;
        toggle.setOnClickListener(v -> setOutdoors(!outdoors));
        syncStyleToggle();
    }

    public boolean isThreeD() {
        return threeD;
    }

    /**
     * Copies the lists so later changes by the caller do not alter what is redrawn on a style
     * reload; before the style is ready this only stores the data.
     */
    public void render(List<Point> points, List<Trail> trails) {
        pendingPoints = new ArrayList<>(points);
        pendingTrails = new ArrayList<>(trails);
        renderNow();
    }

    public void onStart() {
        if (!destroyed) view.onStart();
    }

    public void onResume() {
        if (!destroyed) view.onResume();
    }

    public void onPause() {
        if (!destroyed) view.onPause();
    }

    public void onStop() {
        if (!destroyed) view.onStop();
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(STATE_THREE_D, threeD);
        outState.putBoolean(STATE_OUTDOORS, outdoors);
        if (!destroyed) view.onSaveInstanceState(outState);
    }

    public void onLowMemory() {
        if (!destroyed) view.onLowMemory();
    }

    /**
     * Idempotent; clearing map makes queued posts such as fitCamera and onOvertureUrlResolved
     * return early.
     */
    public void onDestroy() {
        if (destroyed) return;
        destroyed = true;
        map = null;
        overlayExecutor.shutdownNow();
        view.onDestroy();
    }

    private void loadStyle() {
        if (map == null || destroyed) return;
        // A new style replaces the previous style's layers, so the overlay must be installed and
        // activated again.
        styleReady = false;
        overtureInstalled = false;
        overtureTileParsed = false;
        overtureActive = false;
        PushTtMapPresentation.installTileAuth(view.getContext());
        map.setStyle(outdoors
                        ? PushTtMapPresentation.outdoorsStyle(view.getContext())
        : PushTtMapPresentation.lightStyle(view.getContext()), style -> {
            if (destroyed) return;
            styleReady = true;
            anyStyleLoaded = true;
            // Depth and markers come first, then the tilt animation and overlay, and the listener
            // is notified last.
            configureDepth(style);
            renderNow();
            applyPitch();
            installOvertureBuildingsIfReady();
            listener.onMapReady();
        });
    }

    private void renderNow() {
        if (!styleReady || map == null || destroyed) return;
        map.clear();
        for (Trail trail : pendingTrails) {
            // A trail with fewer than two points has no line to draw and is skipped.
            if (trail.points.size() < 2) continue;
            map.addPolyline(new PolylineOptions()
                    .addAll(trail.points)
                    .color(trail.color)
                    .alpha(0.82f)
                    .width(6f));
        }
        // Only marker positions are framed; trail points do not affect the camera.
        List<LatLng> framed = new ArrayList<>();
        for (Point point : pendingPoints) {
            LatLng latLng = new LatLng(point.lat, point.lng);
            framed.add(latLng);
            map.addMarker(new MarkerOptions()
                    .position(latLng)
                    .title(point.title)
                    .snippet(point.detail)
                    .icon(icon(point.color)));
        }
        frame(framed);
    }

    private void frame(List<LatLng> points) {
        if (map == null || points.isEmpty() || fitted) return;
        // Posted so it runs after layout; if the view still has no size, fitCamera returns without
        // setting fitted, and a later render can try again.
        view.post(() -> fitCamera(points));
    }

    private void fitCamera(List<LatLng> points) {
        if (map == null || destroyed
                || view.getWidth() == 0 || view.getHeight() == 0) return;
        fitted = true;
        // A single point gets a fixed close-up: zoom 15.5 when tilted, 14.5 when flat.
        if (points.size() == 1) {
            map.animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder()
                                    .target(points.get(0))
                                    .zoom(threeD ? 15.5 : 14.5)
                                    .tilt(threeD ? THREE_D_PITCH : 0.0)
                                    .build()),
                    300);
            return;
        }
        try {
            LatLngBounds bounds = new LatLngBounds.Builder()
                    .includes(points)
                    .build();
            // Asks MapLibre for a camera showing all points inside the padding at the current
            // bearing and mode tilt.
            CameraPosition framed = map.getCameraForLatLngBounds(
                    bounds,
                    new int[]{densityPadding, densityPadding,
                            densityPadding, densityPadding},
                    map.getCameraPosition().bearing, threeD ? THREE_D_PITCH : 0.0);
            if (framed == null) return;
            map.animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder()
                                    .target(framed.target)
                                    .zoom(Math.min(framed.zoom, 16.0))
                                    .tilt(threeD ? THREE_D_PITCH : 0.0)
                                    .bearing(framed.bearing)
                                    .padding(framed.padding)
                                    .build()),
                    300);
        } catch (IllegalArgumentException unused) {
            // If the bounds cannot be built or framed, fall back to the single-point close-up on
            // the first point.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(
                            new CameraPosition.Builder()
                                    .target(points.get(0))
                                    .zoom(threeD ? 15.5 : 14.5)
                                    .tilt(threeD ? THREE_D_PITCH : 0.0)
                                    .build()),
                    300);
        }
    }

    private void configureDepth(Style style) {
        PushTtMapPresentation.configureDepth(style, outdoors, threeD);
    }

    /**
     * Changes only the tilt, keeping target, zoom and bearing, over a 420 ms animation.
     */
    private void applyPitch() {
        if (map == null || destroyed) return;
        CameraPosition current = map.getCameraPosition();
        map.animateCamera(CameraUpdateFactory.newCameraPosition(
                        new CameraPosition.Builder()
                                .target(current.target)
                                .zoom(current.zoom)
                                .tilt(threeD
                                        ? THREE_D_PITCH
                                        : 0.0)
                                .bearing(current.bearing)
                                .build()),
                420);
    }

    /**
     * The flag and toggle update even before the map is ready; the style callback then applies the
     * current mode through configureDepth and applyPitch.
     */
    public void setThreeD(boolean enabled) {
        if (threeD == enabled) return;
        threeD = enabled;
        syncModeToggle();
        if (!styleReady || map == null || destroyed) return;
        Style style = map.getStyle();
        if (style != null) {
            configureDepth(style);
            installOvertureBuildingsIfReady();
            // An overlay that was already activated is turned back on when returning to 3D.
            if (threeD && overtureActive) {
                PushTtMapPresentation.activateOvertureBuildings(style);
            }
        }
        map.getUiSettings().setTiltGesturesEnabled(threeD);
        applyPitch();
    }

    /**
     * A style change reloads the whole style, which resets the overlay and redraws the stored
     * markers and trails.
     */
    private void setOutdoors(boolean enabled) {
        if (outdoors == enabled) return;
        outdoors = enabled;
        syncStyleToggle();
        if (map != null && !destroyed) loadStyle();
    }

    private void syncModeToggle() {
        if (modeToggle == null) return;
        // The label names the mode a tap switches to: in 3D it shows the 2D label.
        modeToggle.setText(threeD
                ? R.string.run_map_2d
                : R.string.run_map_3d);
        modeToggle.setContentDescription(threeD
                ? modeToggle.getContext().getString(R.string.run_map_show_2d)
                : modeToggle.getContext().getString(R.string.run_map_show_3d));
        // The mode toggle uses the accent while 3D is on; the style toggle below uses it while the
        // light style is on.
        modeToggle.setTextColor(threeD ? modeAccentColor : 0xFFFFFFFF);
    }

    private void syncStyleToggle() {
        if (styleToggle == null) return;
        styleToggle.setText(outdoors
                ? R.string.run_map_light
                : R.string.run_map_outdoors);
        styleToggle.setContentDescription(outdoors
                ? styleToggle.getContext().getString(R.string.run_map_show_light)
                : styleToggle.getContext().getString(R.string.run_map_show_outdoors));
        styleToggle.setTextColor(outdoors ? 0xFFFFFFFF : modeAccentColor);
    }

    private void installOvertureBuildingsIfReady() {
        // Runs at most once per style; if install throws, the flag stays false and a later call
        // retries.
        if (!styleReady || overtureInstalled
                || overtureUrl == null || map == null || destroyed) {
            return;
        }
        Style style = map.getStyle();
        if (style == null) return;
        try {
            PushTtMapPresentation.installOvertureBuildings(style, overtureUrl, threeD);
            overtureInstalled = true;
        } catch (RuntimeException ignored) {
            // The building overlay is skipped if its source cannot be installed.
        }
    }

    private void activateOvertureBuildingsIfVisible() {
        if (!overtureInstalled || !overtureTileParsed || overtureActive
                || !threeD || map == null || destroyed
                || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        // Requires at least one feature from either overlay layer to be rendered within the full
        // view rectangle.
        List<Feature> rendered = map.queryRenderedFeatures(
                new RectF(0, 0, view.getWidth(), view.getHeight()),
                "omemo-overture-building-3d",
                "omemo-overture-building-part-3d");
        if (rendered == null || rendered.isEmpty()) return;
        Style style = map.getStyle();
        if (style == null) return;
        PushTtMapPresentation.activateOvertureBuildings(style);
        overtureActive = true;
    }

    private void resolveOvertureBuildings() {
        overlayExecutor.execute(() -> {
            try {
                // This runs on the executor thread, and any exception leaves overtureUrl null.
                String url = PushTtMapPresentation.latestOvertureBuildingsPmtilesUrl();
                // Posted so the overlay state is changed only on the view's thread.
                view.post(() -> onOvertureUrlResolved(url));
            } catch (Exception ignored) {
                // Without a resolved URL the building overlay is skipped.
            }
        });
    }

    private void onOvertureUrlResolved(String url) {
        if (destroyed) return;
        overtureUrl = url;
        installOvertureBuildingsIfReady();
    }

    /**
     * Draws a 34dp marker of three concentric circles with radii 0.44, 0.28 and 0.20 of the size:
     * a translucent ring in the color, a halo in the surface color, and a solid core. For color
     * 0xFF3366CC the outer ring is 0x3E3366CC, and at density 3 the 102 px bitmap gives radii of
     * about 44.9, 28.6 and 20.4.
     */
    private Icon icon(int color) {
        Icon cached = icons.get(color);
        if (cached != null) return cached;
        int size = Math.round(34f * view.getResources()
                .getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float center = size / 2f;
        paint.setColor(0x3E000000 | (color & 0x00FFFFFF));
        canvas.drawCircle(center, center, size * 0.44f, paint);
        paint.setColor(mapHalo);
        canvas.drawCircle(center, center, size * 0.28f, paint);
        paint.setColor(color);
        canvas.drawCircle(center, center, size * 0.20f, paint);
        Icon out = IconFactory.getInstance(view.getContext()).fromBitmap(bitmap);
        icons.put(color, out);
        return out;
    }
}
