package global.omemo.app.miniapps.aviation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AirportBoardAdapterTest {

    private static Aircraft aircraft(String call, Double altFt, Double kts, Double fpm, boolean ground) {
        return new Aircraft("4ca123", call, 52.3, 4.7, altFt, kts, 90.0, fpm, ground, 0L, null);
    }

    private static AirportBoardAdapter.VH bind(AirportBoardAdapter adapter, Aircraft a, double distanceM, double bearing) {
        adapter.submit(List.of(new AirportBoard.Contact(a, distanceM, bearing, AirportBoard.Movement.NEITHER)));
        final AirportBoardAdapter.VH vh = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(vh, 0);
        return vh;
    }

    private static String text(android.widget.TextView v) {
        return v.getText().toString();
    }

    @Test
    public void airborneRowsShowFlightLevelRateAndPhase() {
        final AirportBoardAdapter adapter = new AirportBoardAdapter(a -> { });
        AirportBoardAdapter.VH vh = bind(adapter, aircraft(" klm12 ", 38049.0, 450.4, 1500.4, false), 0, 0);
        assertEquals("KLM12", text(vh.callsign));
        assertEquals("CLB", text(vh.state));
        assertEquals("FL380", text(vh.col1));
        assertEquals("+1,500 fpm", text(vh.col2));
        assertEquals("450 kt", text(vh.col3));
        vh = bind(adapter, aircraft(null, null, null, -200.0, false), 0, 0);
        assertEquals("4CA123", text(vh.callsign));
        assertEquals("CRZ", text(vh.state)); // exactly -200 fpm is level
        assertEquals("—", text(vh.col1));
        assertEquals("—", text(vh.col2));
        assertEquals("DES", text(bind(adapter, aircraft("A", 9000.0, 250.0, -201.0, false), 0, 0).state));
    }

    @Test
    public void groundRowsShowBearingDistanceAndTaxiFromFiveKnots() {
        final AirportBoardAdapter adapter = new AirportBoardAdapter(a -> { });
        AirportBoardAdapter.VH vh = bind(adapter, aircraft("A", 0.0, 5.0, null, true), 1234, 350);
        assertEquals("TAXI", text(vh.state));
        assertEquals("N", text(vh.col1));
        assertEquals("1230 m", text(vh.col2));
        assertEquals("GND", text(bind(adapter, aircraft("A", 0.0, 4.9, null, true), 2778, 90).state));
    }

    @Test
    public void alertingRowsAreMarkedAndATapOpensTheRowsAircraft() {
        final List<Aircraft> opened = new ArrayList<>();
        final AirportBoardAdapter adapter = new AirportBoardAdapter(opened::add);
        adapter.setAlerting(List.of("4ca123"));
        final Aircraft a = aircraft("A", 1000.0, 100.0, 0.0, false);
        AirportBoardAdapter.VH vh = bind(adapter, a, 0, 0);
        assertEquals(View.VISIBLE, vh.alertDot.getVisibility());
        assertEquals(0xFFF59E0B, vh.callsign.getCurrentTextColor());
        vh.itemView.performClick();
        assertSame(a, opened.get(0));
        adapter.setAlerting(null);
        adapter.onBindViewHolder(vh, 0);
        assertEquals(View.GONE, vh.alertDot.getVisibility());
    }
}
