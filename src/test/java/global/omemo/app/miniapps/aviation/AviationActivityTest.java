package global.omemo.app.miniapps.aviation;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.testing.WorkManagerTestInitHelper;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.AviationEndpoints;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;

import global.omemo.app.calls.CallHistoryActivity;

import java.time.Instant;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AviationActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private ActivityController<AviationActivity> controller;

    @Before
    public void setUp() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context());
        System.setProperty("silento.adsbdb.origin", activated.portal.baseUrl());
        System.setProperty("silento.hexdb.origin", activated.portal.baseUrl());
        // JAL123 climbs out of Haneda; the portal's receivers saw it a moment ago.
        report("86d4a1", "JAL123", 35.60, 139.80, 3000.0, false, "2201");
        AviationEndpoints.registerAircraft(activated.portal, "86d4a1", "B738", "JA301J", "Japan Airlines");
        AviationEndpoints.addRoute(activated.portal, "JAL123", "JL123", "Japan Airlines",
                new String[]{"HND", "Tokyo Haneda", "Tokyo"}, new String[]{"ITM", "Osaka Itami", "Osaka"});
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("silento.adsbdb.origin");
        System.clearProperty("silento.hexdb.origin");
    }

    private void report(String hex, String callsign, double lat, double lon, double altitudeFt, boolean onGround,
                        String squawk) {
        AviationEndpoints.report(activated.portal, hex, "Japan", new AviationEndpoints.Report(callsign, lat, lon,
                altitudeFt, 180.0, 340.0, 1200.0, onGround, Instant.now(), squawk));
    }

    /** Opens the screen as the Apps tile does; with an airport chosen, waits for its board. */
    private AviationActivity open(String airport) throws Exception {
        if (airport != null) AviationAirportStore.setSelected(context(), AviationAirportStore.add(context(), airport));
        controller = Robolectric.buildActivity(AviationActivity.class, new Intent(context(), AviationActivity.class)).setup();
        final AviationActivity activity = controller.get();
        if (airport != null) await(() -> boardRows(activity) > 0);
        return activity;
    }

    private static int boardRows(AviationActivity activity) {
        final RecyclerView list = activity.findViewById(R.id.aviation_board_list);
        return list.getAdapter().getItemCount();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View firstRow(AviationActivity activity) {
        final RecyclerView list = activity.findViewById(R.id.aviation_board_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0);
    }

    @Test
    public void choosingAnAirportShowsTheLiveTrafficAroundIt() throws Exception {
        final AviationActivity activity = open(null);
        assertEquals(context().getString(R.string.aviation_board_no_airport_title), text(activity.getWindow().getDecorView(), R.id.aviation_board_state_title));
        activity.findViewById(R.id.aviation_airport_change).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        editText(dialog.getWindow().getDecorView()).setText("HND");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> boardRows(activity) == 1);
        assertEquals("HND", AviationAirportStore.selected(context()));
        assertEquals("JAL123", text(firstRow(activity), R.id.contact_callsign));
        assertEquals(context().getString(R.string.aviation_board_observed_one), text(activity.getWindow().getDecorView(), R.id.aviation_board_count));
        activity.findViewById(R.id.aviation_view_map).performClick();
        await(() -> text(activity.getWindow().getDecorView(), R.id.aviation_status).startsWith("1 aircraft · ADS-B LIVE"));
    }

    @Test
    public void aBoardRowOpensTheFlightSheetWithRouteAndWatch() throws Exception {
        final AviationActivity activity = open("RJTT");
        firstRow(activity).performClick();
        final View sheet = activity.findViewById(R.id.aviation_sheet);
        assertEquals("JAL123", text(sheet, R.id.aviation_sheet_callsign));
        await(() -> "ITM".equals(text(sheet, R.id.aviation_sheet_destination)));
        assertEquals("HND", text(sheet, R.id.aviation_sheet_origin));
        await(() -> "Japan".equals(text(sheet, R.id.aviation_sheet_origin_country)));
        assertEquals("2201", text(sheet, R.id.aviation_sheet_squawk));
        sheet.findViewById(R.id.aviation_sheet_watch_toggle).performClick();
        assertTrue(AviationWatchStore.isWatched(context(), "JAL123"));
        activity.findViewById(R.id.aviation_tab_watch).performClick();
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.aviation_watch_list)).getAdapter().getItemCount());
    }

    @Test
    public void aFlightChosenBeforeTheLastOnesRouteArrivesGetsNoneOfIt() throws Exception {
        report("86d4b2", "ANA55", 35.50, 139.70, 5000.0, false, "2202");
        final AviationActivity activity = open("RJTT");
        await(() -> boardRows(activity) == 2);
        final View first = firstRow(activity);
        final View second = ((RecyclerView) first.getParent()).getChildAt(1);
        first.performClick();
        second.performClick();
        final SharedPreferences routes = context().getSharedPreferences("aviation_flight_routes", 0);
        await(() -> routes.contains("JAL123") && routes.contains("ANA55"));
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        final View sheet = activity.findViewById(R.id.aviation_sheet);
        assertEquals("ANA55", text(sheet, R.id.aviation_sheet_callsign));
        assertEquals(View.GONE, sheet.findViewById(R.id.aviation_sheet_route).getVisibility());
    }

    @Test
    public void fullDetailsListTheRegistryAndHistoryAndTheTrailLoads() throws Exception {
        report("86d4a1", "JAL123", 35.58, 139.79, 1500.0, false, "2201");
        final AviationActivity activity = open("RJTT");
        firstRow(activity).performClick();
        activity.findViewById(R.id.aviation_sheet_full_details).performClick();
        final View details = ShadowDialog.getLatestDialog().findViewById(R.id.track_details_body);
        await(() -> rowValue((LinearLayout) details, context().getString(R.string.track_label_registration)).equals("JA301J")
                && rowValue((LinearLayout) details, context().getString(R.string.track_label_origin_country)).equals("Japan"));
        assertEquals("HND · Tokyo", rowValue((LinearLayout) details, context().getString(R.string.track_label_origin)));
        activity.findViewById(R.id.aviation_sheet_trail).performClick();
        await(() -> text(activity.getWindow().getDecorView(), R.id.aviation_status).equals(
                context().getString(R.string.track_trail_loaded, context().getString(R.string.aviation_trail_button), 2, "")));
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (!(view instanceof android.view.ViewGroup)) return null;
        for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            final EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static String rowValue(LinearLayout body, String label) {
        for (int i = 0; i < body.getChildCount(); i++) {
            if (label.equals(text(body.getChildAt(i), R.id.row_label))) return text(body.getChildAt(i), R.id.row_value);
        }
        return "";
    }

    @Test
    public void aDeviationShowsOnTheBoardAndCanBeDismissedFromTheList() throws Exception {
        // A transponder reporting ground at 20,000 ft.
        report("86d4b2", "ANA55", 35.50, 139.70, 20000.0, true, "1000");
        final AviationActivity activity = open("RJTT");
        await(() -> activity.findViewById(R.id.aviation_deviation_banner).getVisibility() == View.VISIBLE);
        assertEquals(context().getString(R.string.aviation_deviations_one), text(activity.getWindow().getDecorView(), R.id.aviation_deviation_text));
        activity.findViewById(R.id.aviation_deviation_banner).performClick();
        final LinearLayout list = ShadowDialog.getLatestDialog().findViewById(R.id.aviation_alerts_list);
        assertEquals(1, list.getChildCount());
        assertEquals(context().getString(R.string.aviation_alert_kind_transponder), text(list.getChildAt(0), R.id.alert_row_kind));
        list.getChildAt(0).findViewById(R.id.alert_row_dismiss).performClick();
        activity.findViewById(R.id.aviation_view_list).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.aviation_deviation_banner).getVisibility());
    }

    @Test
    public void aRefusedFeedShowsTheBoardAsUnavailable() throws Exception {
        activated.portal.revokeDeviceToken(activated.token);
        AviationAirportStore.setSelected(context(), AviationAirportStore.add(context(), "RJTT"));
        controller = Robolectric.buildActivity(AviationActivity.class).setup();
        final AviationActivity activity = controller.get();
        await(() -> context().getString(R.string.aviation_board_unavailable_title)
                .equals(text(activity.getWindow().getDecorView(), R.id.aviation_board_state_title)));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.aviation_board_state_body).contains("portal HTTP 401"));
    }

    @Test
    public void theBottomBarLeadsToTheHubScreens() throws Exception {
        final AviationActivity activity = open(null);
        final BottomNavigationView nav = activity.findViewById(R.id.bottom_nav);
        nav.setSelectedItemId(R.id.nav_calls);
        assertEquals(CallHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.setSelectedItemId(R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        nav.setSelectedItemId(R.id.nav_chats);
        assertEquals(ConversationsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
