package global.omemo.app.miniapps.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.PointF;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperationalMapControllerTest {

    @Test
    public void mapComesUpDrawsPointsAndFitsBounds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        boolean[] ready = new boolean[1];
        OperationalMapController map = new OperationalMapController(activity, host, null, 35.55, 139.78, 8,
                new OperationalMapController.Listener() {
                    @Override public void onMapReady() { ready[0] = true; }
                    @Override public void onMapUnavailable() {}
                });
        assertFalse(map.isReady());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ready[0] && map.isReady());
        assertTrue(map.getVisibleBounds().contains(new LatLng(35.55, 139.78)));
        assertFalse(map.getVisibleBounds().contains(new LatLng(40, 139.78)));

        map.render(Arrays.asList(
                OperationalMapController.MapPoint.aircraft("a1", 35.6, 139.8, "JAL1", 0xFFFFFFFF, 90f),
                OperationalMapController.MapPoint.dot("d1", 35.5, 139.7, "dot", 0xFF00FF00)),
                Collections.singletonList(new OperationalMapController.Trail(
                        Arrays.asList(new LatLng(35.5, 139.7), new LatLng(35.6, 139.8)), 0xFFFF0000)));
        MapLibreMap[] libre = new MapLibreMap[1];
        ((MapView) map.getView()).getMapAsync(m -> libre[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a1", libre[0].getMarkers().get(0).getTitle());
        assertTrue(map.getStyle().getLayer("omemo-operational-trails-layer") != null);

        map.fitBounds(41.0, 141.0, 40.0, 140.0);
        shadowOf(Looper.getMainLooper()).idle();
        LatLngBounds visible = map.getVisibleBounds();
        assertTrue(visible.contains(new LatLng(40.9, 140.9)) && visible.contains(new LatLng(40.1, 140.1)));
        assertFalse(visible.contains(new LatLng(35.55, 139.78)));
    }

    @Test
    public void aTapOnAPointThatAStyleLayerDrawsReportsItsId() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout host = new FrameLayout(activity);
        activity.setContentView(host);
        OperationalMapController map = new OperationalMapController(activity, host, null, 35.55, 139.78, 8, null);
        List<String> tapped = new ArrayList<>();
        map.setPointClickListener(tapped::add);
        shadowOf(Looper.getMainLooper()).idle();
        map.render(Collections.singletonList(OperationalMapController.MapPoint.dot("d1", 35.56, 139.79, "dot", 0xFF00FF00)),
                Collections.emptyList());
        MapLibreMap[] libre = new MapLibreMap[1];
        ((MapView) map.getView()).getMapAsync(m -> libre[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        PointF at = libre[0].getProjection().toScreenLocation(new LatLng(35.56, 139.79));
        map.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x + 200, at.y, 0));
        assertTrue(tapped.isEmpty());
        map.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x + 3, at.y - 2, 0));
        assertEquals(List.of("d1"), tapped);
    }
}
