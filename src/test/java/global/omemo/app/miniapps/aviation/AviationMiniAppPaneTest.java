package global.omemo.app.miniapps.aviation;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.AviationEndpoints;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AviationMiniAppPaneTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @Test
    public void thePaneShowsTheTrafficAndATappedAircraftIsSharedAsACard() throws Exception {
        AviationEndpoints.report(activated.portal, "86d4a1", "Japan", new AviationEndpoints.Report("JAL123",
                35.60, 139.80, 3000.0, 180.0, 340.0, 1200.0, false, Instant.now(), "2201"));
        final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final FrameLayout root = new FrameLayout(host);
        host.setContentView(root);
        final List<String> sent = new ArrayList<>();
        final boolean[] closed = new boolean[1];
        new AviationMiniAppPane(host, root, sent::add, () -> closed[0] = true);
        final TextView status = root.findViewById(R.id.mini_app_pane_status);
        await(() -> "ADS-B · 1 in view".contentEquals(status.getText()));

        final MapView mapView = (MapView) ((FrameLayout) root.findViewById(R.id.mini_app_pane_map)).getChildAt(0);
        final MapLibreMap[] map = new MapLibreMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        final PointF at = map[0].getProjection().toScreenLocation(new LatLng(35.60, 139.80));
        final long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        ShadowDialog.getLatestDialog().findViewById(R.id.track_share).performClick();
        assertEquals(1, sent.size());
        assertTrue(sent.get(0), sent.get(0).contains("JAL123"));

        root.findViewById(R.id.mini_app_pane_close).performClick();
        assertTrue(closed[0]);
    }
}
