package global.omemo.app.miniapps.marine;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;

import java.util.HashMap;
import java.util.Map;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * osmdroid overlay drawing each tracked vessel as a rotated triangle whose
 * colour tracks last-seen freshness (teal underway, red stopped, grey
 * stale). Tap a marker → fire {@link OnVesselTapListener}; the activity
 * decides what to do with the {@link VesselUpdate}.
 *
 * <p>Markers are cached in a map keyed by MMSI. {@link #upsert(VesselUpdate)}
 * replaces the entry but keeps the previously known name when the incoming
 * update carries none. {@link #clear()} resets the cache.
 *
 * <p>Paint objects are pre-allocated and reused across {@code draw()} calls
 * to avoid garbage-collector churn.
 */
public class VesselMarkerOverlay extends Overlay {

    public interface OnVesselTapListener {
        /** @return true to consume the event. */
        boolean onVesselTap(VesselUpdate vessel);
    }

    // --- Colours ---
    private static final int COLOR_UNDERWAY = 0xFF2DD4BF;  // teal   — sog >= 0.3 kn, fresh
    private static final int COLOR_STOPPED  = 0xFFE53935;  // red    — sog null or < 0.3 kn
    private static final int COLOR_STALE    = 0xFF888888;  // grey   — last update > 5 min ago

    private static final long STALE_THRESHOLD_MS = 5 * 60 * 1000L; // 5 minutes
    /** Sub-knot SOG threshold: below this counts as "stopped". */
    private static final double UNDERWAY_SOG_KN = 0.3;

    /** Triangle half-height in dp at scale 1.0 (scales with canvas density). */
    private static final float TRIANGLE_HALF_HEIGHT_DP = 8f;

    private final float density;
    private final Map<Long, VesselUpdate> vessels = new HashMap<>();
    private OnVesselTapListener tapListener;

    // Re-used paint objects — allocated once, re-coloured per marker per frame.
    private final Paint fillPaint   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Re-useable path — rewound and rebuilt per marker.
    private final Path trianglePath = new Path();

    public VesselMarkerOverlay(final float density) {
        this.density = density;
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Stroke width scales with density, e.g. 3 px at density 2.
        strokePaint.setStrokeWidth(1.5f * density);
        // Semi-transparent black outline keeps the triangle visible on any tile.
        strokePaint.setColor(0xCC000000);
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /** Insert or replace a vessel update. Safe to call from any thread. */
    public synchronized void upsert(final VesselUpdate incoming) {
        // The cache is keyed by MMSI, so there is at most one marker per vessel. A later call
        // replaces the entry even if its timestamp is older.
        final VesselUpdate existing = vessels.get(incoming.mmsi);
        // Position and motion always come from the incoming update; only the
        // name falls back to the existing entry when the update has none.
        final String mergedName;
        // Only a null name falls back. An empty string from the update replaces a known name.
        if (incoming.name == null && existing != null) {
            mergedName = existing.name; // preserve whatever name we already have
        } else {
            mergedName = incoming.name;
        }
        vessels.put(incoming.mmsi, new VesselUpdate(
                incoming.mmsi,
                incoming.lat,
                incoming.lon,
                incoming.cog,
                incoming.sog,
                mergedName,
                incoming.timestampMillis));
    }

    /** Remove all cached vessels. */
    public synchronized void clear() {
        vessels.clear();
    }

    /** Set a listener for single-tap hits on vessel markers. */
    public void setTapListener(final OnVesselTapListener listener) {
        this.tapListener = listener;
    }

    /** Current number of cached vessels. */
    public synchronized int size() {
        return vessels.size();
    }

    // -------------------------------------------------------------------------
    // osmdroid Overlay interface
    // -------------------------------------------------------------------------

    @Override
    public synchronized void draw(final Canvas canvas, final MapView mapView, final boolean shadow) {
        // Markers are drawn only in the non-shadow pass.
        if (shadow) return; // skip shadow pass

        final Projection proj = mapView.getProjection();
        final long nowMillis = System.currentTimeMillis();
        // Reusable Point to avoid per-marker allocation
        final Point screenPt = new Point();

        for (final VesselUpdate v : vessels.values()) {
            proj.toPixels(new GeoPoint(v.lat, v.lon), screenPt);
            final float cx = screenPt.x;
            final float cy = screenPt.y;

            // Choose colour
            final int color = colorFor(v, nowMillis);
            fillPaint.setColor(color);

            // Build a rotated triangle (COG: 0=N, 90=E, 180=S, 270=W).
            final float cogDeg = (v.cog != null) ? v.cog.floatValue() : 0f;
            final double cogRad = Math.toRadians(cogDeg);
            // At density 2 this gives halfH 16 px, halfW 11.2 px, and a base 6.4 px behind the
            // centre.
            final float halfH = TRIANGLE_HALF_HEIGHT_DP * density;
            final float halfW = halfH * 0.7f;
            // The base sits 0.4 × halfH behind the centre.
            final double baseOffset = halfH * 0.4;

            // Apex — in "body space" the triangle points north (−y in screen space).
            // We rotate by cogRad clockwise: rotateX = x*cos − y*sin, rotateY = x*sin + y*cos.
            // Apex at (0, −halfH):
            final float apexX = cx + (float)( 0                           * Math.cos(cogRad) - (-halfH) * Math.sin(cogRad));
            // Check: COG 90 puts the apex at (cx + halfH, cy), pointing east. COG 0 puts it at
            // (cx, cy − halfH).
            final float apexY = cy + (float)( 0                           * Math.sin(cogRad) + (-halfH) * Math.cos(cogRad));

            // Base-left at (−halfW, +baseOffset):
            final float blX   = cx + (float)((-halfW) * Math.cos(cogRad) - ( baseOffset) * Math.sin(cogRad));
            final float blY   = cy + (float)((-halfW) * Math.sin(cogRad) + ( baseOffset) * Math.cos(cogRad));

            // Base-right at (+halfW, +baseOffset):
            final float brX   = cx + (float)(( halfW) * Math.cos(cogRad) - ( baseOffset) * Math.sin(cogRad));
            final float brY   = cy + (float)(( halfW) * Math.sin(cogRad) + ( baseOffset) * Math.cos(cogRad));

            trianglePath.rewind();
            trianglePath.moveTo(apexX, apexY);
            trianglePath.lineTo(blX, blY);
            trianglePath.lineTo(brX, brY);
            trianglePath.close();

            canvas.drawPath(trianglePath, fillPaint);
            // The fill is drawn first and then the outline, so the stroke stays visible over the
            // fill.
            canvas.drawPath(trianglePath, strokePaint);
        }
    }

    @Override
    public synchronized boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
        // With no listener, taps pass through to the map.
        if (tapListener == null) return false;

        final Projection proj = mapView.getProjection();
        final Point screenPt = new Point();
        final float tapX = event.getX();
        final float tapY = event.getY();
        // Hit radius: generous so users don't need pixel-perfect accuracy.
        final float hitRadius = 18f * density;

        VesselUpdate nearest = null;
        float nearestDist = Float.MAX_VALUE;

        for (final VesselUpdate v : vessels.values()) {
            proj.toPixels(new GeoPoint(v.lat, v.lon), screenPt);
            final float dist = (float) Math.hypot(tapX - screenPt.x, tapY - screenPt.y);
            // The nearest marker within the radius wins, where 18 dp is 36 px at density 2. On an
            // exact tie, the first in HashMap order is kept.
            if (dist <= hitRadius && dist < nearestDist) {
                nearestDist = dist;
                nearest = v;
            }
        }

        if (nearest != null) {
            // The listener runs while this overlay's lock is held, so upsert, clear or draw on
            // other threads wait until it returns.
            return tapListener.onVesselTap(nearest);
        }
        return false;
    }

    // -------------------------------------------------------------------------
    // Private helpers
    // -------------------------------------------------------------------------

    private int colorFor(final VesselUpdate v, final long nowMillis) {
        final long ageMs = nowMillis - v.timestampMillis;
        // Staleness is checked first, so a moving vessel not updated for over 5 min is grey. A
        // future timestamp gives a negative age and never counts as stale.
        if (ageMs > STALE_THRESHOLD_MS) return COLOR_STALE;
        // 0.3 kn is this overlay's own cutoff, separate from MarineWatchWorker's 0.5 kn. Exactly
        // 0.3 counts as underway, and a null speed counts as stopped.
        if (v.sog != null && v.sog >= UNDERWAY_SOG_KN) return COLOR_UNDERWAY;
        return COLOR_STOPPED;
    }
}
