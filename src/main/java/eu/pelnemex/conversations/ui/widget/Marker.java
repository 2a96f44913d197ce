/*
 * Map overlay that draws a single bitmap pin at a geographic position. If no position is given, it
 * pins the current map centre.
 */
package eu.pelnemex.conversations.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

public class Marker extends SimpleLocationOverlay {

    public final Bitmap icon;
    public final Point mapPoint;
    public final GeoPoint position;

    public Marker(final Bitmap icon, final GeoPoint position) {
        super(icon);
        this.icon = icon;
        this.position = position;
        this.mapPoint = new Point();
    }

    @Override
    public final void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // The shadow pass is always suppressed.
        super.draw(canvas, mapView, false);
        final Projection projection = mapView.getProjection();
        // A null position makes the pin follow whatever the map is centred on at each redraw.
        final IGeoPoint mapCenter =
                position == null ? mapView.getMapCenter() : position;
        projection.toPixels(mapCenter, mapPoint);
        // The icon is anchored by its bottom-centre, so the pin tip sits on the point. For
        // example, a 48x64 icon at pixel (200, 300) is drawn from (176, 236).
        canvas.drawBitmap(
                icon,
                mapPoint.x - icon.getWidth() / 2,
                mapPoint.y - icon.getHeight(),
                null);
    }
}
