package org.maplibre.android.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import org.maplibre.android.annotations.Annotation;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.annotations.MarkerOptions;
import org.maplibre.android.annotations.Polyline;
import org.maplibre.android.annotations.PolylineOptions;
import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.style.expressions.Expression;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.layers.Property;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.android.style.sources.Source;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Point;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN for MapLibre's map (see org.maplibre.android.MapLibre): keeps the camera (moves finish at
 * once and then report camera idle), the style with its sources and layers, markers and polylines,
 * and projects with {@link Projection}. Nothing is drawn: a rendered-feature query answers the point
 * features of the layers' GeoJSON sources whose projected point lies in the queried area; a tap on
 * the view goes to the nearest marker within 24 dp, else to the map click listeners.
 */
public final class MapLibreMap {

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapClickListener { boolean onMapClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface InfoWindowAdapter { View getInfoWindow(Marker marker); }
    public interface CancelableCallback { void onCancel(); void onFinish(); }

    private final MapView view;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<OnCameraIdleListener> idleListeners = new ArrayList<>();
    private final List<OnMapClickListener> clickListeners = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private CameraPosition camera;
    private double minZoom = 0, maxZoom = 25.5;
    private Style style;
    private long nextId;

    MapLibreMap(MapView view, CameraPosition initial) {
        this.view = view;
        this.projection = new Projection(this, view);
        camera = initial != null ? initial : new CameraPosition(new LatLng(0, 0), 0, 0, 0, null);
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return projection; }
    public CameraPosition getCameraPosition() { return camera; }
    public void setMinZoomPreference(double zoom) { minZoom = zoom; }
    public void setMaxZoomPreference(double zoom) { maxZoom = zoom; }
    public double getMinZoomLevel() { return minZoom; }
    public double getMaxZoomLevel() { return maxZoom; }

    /** Applies a camera: negative zoom, tilt or bearing and a null target or padding keep the current value. */
    public void setCameraPosition(CameraPosition position) {
        camera = new CameraPosition(position.target != null ? position.target : camera.target,
                position.zoom >= 0 ? Math.max(minZoom, Math.min(maxZoom, position.zoom)) : camera.zoom,
                position.tilt >= 0 ? position.tilt : camera.tilt,
                position.bearing >= 0 ? position.bearing : camera.bearing,
                position.padding != null ? position.padding : camera.padding);
        main.post(() -> {
            if (view.isDestroyed()) return;
            for (OnCameraIdleListener listener : new ArrayList<>(idleListeners)) listener.onCameraIdle();
        });
    }

    public void moveCamera(CameraUpdate update) { setCameraPosition(update.getCameraPosition(this)); }
    public void easeCamera(CameraUpdate update) { moveCamera(update); }
    public void easeCamera(CameraUpdate update, int durationMs) { moveCamera(update); }
    public void animateCamera(CameraUpdate update) { moveCamera(update); }
    public void animateCamera(CameraUpdate update, int durationMs) { moveCamera(update); }

    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds) {
        return getCameraForLatLngBounds(bounds, new int[4], camera.bearing, camera.tilt);
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        return getCameraForLatLngBounds(bounds, padding, camera.bearing, camera.tilt);
    }

    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, double bearing, double tilt) {
        return getCameraForLatLngBounds(bounds, new int[4], bearing, tilt);
    }

    /** The camera that shows the bounds inside the view less the padding (left, top, right, bottom). */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding, double bearing, double tilt) {
        double west = Projection.mercatorX(bounds.getLonWest()), east = Projection.mercatorX(bounds.getLonEast());
        double north = Projection.mercatorY(bounds.getLatNorth()), south = Projection.mercatorY(bounds.getLatSouth());
        double width = Math.max(1, projection.width() - padding[0] - padding[2]);
        double height = Math.max(1, projection.height() - padding[1] - padding[3]);
        double world = projection.worldSize(0);
        double zoom = Math.min(Math.log(width / Math.max(1e-12, (east - west) * world)),
                Math.log(height / Math.max(1e-12, (south - north) * world))) / Math.log(2);
        return new CameraPosition(Projection.fromMercator((west + east) / 2, (north + south) / 2),
                Math.max(minZoom, Math.min(maxZoom, zoom)), tilt, bearing, null);
    }

    public void setStyle(String uri) { setStyle(new Style.Builder().fromUri(uri), null); }
    public void setStyle(String uri, Style.OnStyleLoaded loaded) { setStyle(new Style.Builder().fromUri(uri), loaded); }
    public void setStyle(Style.Builder builder) { setStyle(builder, null); }

    /** Replaces the style; it counts as loaded on the next turn of the main looper. */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded loaded) {
        if (style != null) style.clear();
        Style next = new Style(builder);
        style = next;
        main.post(() -> {
            if (style != next || view.isDestroyed()) return;
            next.load();
            if (loaded != null) loaded.onStyleLoaded(next);
        });
    }

    /** The style once it has loaded, else null. */
    public Style getStyle() { return style != null && style.isFullyLoaded() ? style : null; }

    public void getStyle(Style.OnStyleLoaded loaded) {
        if (getStyle() != null) loaded.onStyleLoaded(style);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.add(listener); }
    public void removeOnCameraIdleListener(OnCameraIdleListener listener) { idleListeners.remove(listener); }
    public void addOnMapClickListener(OnMapClickListener listener) { clickListeners.add(listener); }
    public void removeOnMapClickListener(OnMapClickListener listener) { clickListeners.remove(listener); }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public InfoWindowAdapter getInfoWindowAdapter() { return null; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = options.getMarker();
        marker.setId(nextId++);
        marker.setMapLibreMap(this);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = options.getPolyline();
        polyline.setId(nextId++);
        polyline.setMapLibreMap(this);
        polylines.add(polyline);
        return polyline;
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public void updateMarker(Marker marker) {}
    public void updatePolyline(Polyline polyline) {}
    public void removeMarker(Marker marker) { markers.remove(marker); }

    public void removeAnnotation(Annotation annotation) {
        markers.remove(annotation);
        polylines.remove(annotation);
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    void onTap(PointF point) {
        Marker nearest = null;
        double best = 24 * view.getResources().getDisplayMetrics().density;
        for (Marker marker : markers) {
            PointF at = projection.toScreenLocation(marker.getPosition());
            double distance = Math.hypot(at.x - point.x, at.y - point.y);
            if (distance <= best) {
                best = distance;
                nearest = marker;
            }
        }
        if (nearest != null && markerClickListener != null && markerClickListener.onMarkerClick(nearest)) return;
        LatLng location = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : new ArrayList<>(clickListeners)) {
            if (listener.onMapClick(location)) return;
        }
    }

    public List<Feature> queryRenderedFeatures(PointF point, String... layerIds) { return queryRenderedFeatures(point, null, layerIds); }
    public List<Feature> queryRenderedFeatures(RectF box, String... layerIds) { return queryRenderedFeatures(box, null, layerIds); }

    /** The point features under {@code point}: those drawn within 12 dp of it (half a 24 dp icon). */
    public List<Feature> queryRenderedFeatures(PointF point, Expression filter, String... layerIds) {
        float r = 12 * view.getResources().getDisplayMetrics().density;
        return queryRenderedFeatures(new RectF(point.x - r, point.y - r, point.x + r, point.y + r), filter, layerIds);
    }

    /**
     * The point features of the queried visible layers' GeoJSON sources (all layers when none is named),
     * topmost layer first, whose projected point lies in {@code box}. The filter is not evaluated.
     */
    public List<Feature> queryRenderedFeatures(RectF box, Expression filter, String... layerIds) {
        List<Feature> out = new ArrayList<>();
        if (getStyle() == null) return out;
        List<Layer> layers = style.getLayers();
        for (int i = layers.size() - 1; i >= 0; i--) {
            Layer layer = layers.get(i);
            if (layerIds.length > 0 && !Arrays.asList(layerIds).contains(layer.getId())) continue;
            if (Property.NONE.equals(layer.getVisibility().value)) continue;
            Source source = style.getSource(layer.getSourceId());
            if (!(source instanceof GeoJsonSource) || ((GeoJsonSource) source).getGeoJson() == null) continue;
            JsonObject data = JsonParser.parseString(((GeoJsonSource) source).getGeoJson()).getAsJsonObject();
            List<Feature> features = "FeatureCollection".equals(data.get("type").getAsString())
                    ? FeatureCollection.fromJson(data.toString()).features()
                    : "Feature".equals(data.get("type").getAsString()) ? Arrays.asList(Feature.fromJson(data.toString())) : null;
            for (Feature feature : features == null ? new ArrayList<Feature>() : features) {
                if (!(feature.geometry() instanceof Point)) continue;
                Point p = (Point) feature.geometry();
                PointF at = projection.toScreenLocation(new LatLng(p.latitude(), p.longitude()));
                if (at.x >= box.left && at.x <= box.right && at.y >= box.top && at.y <= box.bottom) out.add(feature);
            }
        }
        return out;
    }
}
