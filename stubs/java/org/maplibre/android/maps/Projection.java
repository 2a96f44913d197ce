package org.maplibre.android.maps;

import android.graphics.PointF;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.geometry.VisibleRegion;

/**
 * STAND-IN for MapLibre's projection (see org.maplibre.android.MapLibre): Web Mercator around the
 * stand-in camera, 512 dp per world at zoom 0, tilt and bearing left out. A view that has not been
 * laid out counts as 360 x 640 dp.
 */
public final class Projection {

    private final MapLibreMap map;
    private final MapView view;

    Projection(MapLibreMap map, MapView view) {
        this.map = map;
        this.view = view;
    }

    float width() {
        return view.getWidth() > 0 ? view.getWidth() : 360 * view.getResources().getDisplayMetrics().density;
    }

    float height() {
        return view.getHeight() > 0 ? view.getHeight() : 640 * view.getResources().getDisplayMetrics().density;
    }

    /** World size in pixels at the given zoom. */
    double worldSize(double zoom) {
        return 512 * Math.pow(2, zoom) * view.getResources().getDisplayMetrics().density;
    }

    static double mercatorX(double lon) {
        return (lon + 180) / 360;
    }

    static double mercatorY(double lat) {
        double clamped = Math.max(-85.0511, Math.min(85.0511, lat));
        double s = Math.sin(Math.toRadians(clamped));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng fromMercator(double x, double y) {
        double lon = x * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
        return new LatLng(Math.max(-85.0511, Math.min(85.0511, lat)), Math.max(-180, Math.min(180, lon)));
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize(camera.zoom);
        return new PointF(
                (float) ((mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * world + width() / 2),
                (float) ((mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * world + height() / 2));
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = map.getCameraPosition();
        double world = worldSize(camera.zoom);
        return fromMercator(mercatorX(camera.target.getLongitude()) + (point.x - width() / 2) / world,
                mercatorY(camera.target.getLatitude()) + (point.y - height() / 2) / world);
    }

    public VisibleRegion getVisibleRegion() {
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(width(), 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, height()));
        LatLng nearRight = fromScreenLocation(new PointF(width(), height()));
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, LatLngBounds.from(
                farLeft.getLatitude(), farRight.getLongitude(), nearLeft.getLatitude(), farLeft.getLongitude()));
    }
}
