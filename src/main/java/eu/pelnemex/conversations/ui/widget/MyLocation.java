/*
 * Map overlay that marks the device location as a solid dot inside a translucent accuracy halo.
 * The constructor captures the position and accuracy once from a Location. Each draw projects that
 * point to pixels and converts the accuracy from metres into a pixel radius for the current
 * latitude and zoom.
 */
package eu.pelnemex.conversations.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.LocationActivity;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.TileSystem;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.mylocation.SimpleLocationOverlay;

public class MyLocation extends SimpleLocationOverlay {

    public final Point mapCenterPoint = new Point();
    public final Paint fill;
    public final Paint outline;
    public final GeoPoint position;
    public final float accuracy;

    public MyLocation(
            final LocationActivity activity,
            final Location location) {
        // No bitmap is passed; all visible output comes from the circles drawn below.
        super((android.graphics.Bitmap) null);
        final int color = ContextCompat.getColor(activity, R.color.blue500);
        this.fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(color);
        fill.setStyle(Paint.Style.FILL);
        this.outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(color);
        // The halo uses the same colour as the dot at alpha 50 of 255, so the map stays visible
        // through it.
        outline.setAlpha(50);
        outline.setStyle(Paint.Style.FILL);
        this.position = new GeoPoint(location);
        this.accuracy = location.getAccuracy();
    }

    @Override
    public final void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        super.draw(canvas, mapView, false);

        Projection pj = mapView.getProjection();
        pj.toPixels(position, mapCenterPoint);

        final float x = mapCenterPoint.x;
        final float y = mapCenterPoint.y;

        double latitude = position.getLatitude();
        double zoom = mapView.getZoomLevel();

        // Wraps the latitude into [-90, 90). The inner +180 cancels Java's negative remainder. For
        // example, 100 becomes ((190 % 180) + 180) % 180 - 90 = -80.
        latitude = ((latitude + 90.0D) % 180.0D + 180.0D) % 180.0D - 90.0D;
        latitude = TileSystem.Clip(latitude, -90.0D, 90.0D);
        // Map width in pixels at this zoom. With 256-pixel tiles at zoom 10 this is 1024 * 256 =
        // 262144.
        final double mapSize = Math.pow(2.0D, zoom) * TileSystem.getTileSize();
        // ground resolution in meters per pixel at this latitude and zoom level
        final float metersPerPixel = (float) (Math.cos(latitude * Math.PI / 180) * 2 * Math.PI * 6378137.0D / mapSize);
        // With the example above at the equator, about 152.9 m per pixel, a 50 m accuracy gives
        // roughly 0.33 px. The floor below raises this to 13.
        float radius = accuracy / metersPerPixel;
        // Keeps the halo at least 13 px so it always shows a ring around the 10 px dot.
        radius = Math.max(13f, radius);
        canvas.drawCircle(x, y, radius, outline);
        canvas.drawCircle(mapCenterPoint.x, mapCenterPoint.y, 10.0F, fill);
    }
}
