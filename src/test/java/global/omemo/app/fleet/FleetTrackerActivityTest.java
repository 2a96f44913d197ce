package global.omemo.app.fleet;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.stubs.ActivationEndpoints;
import co.silento.stubs.FleetEndpoints;
import co.silento.stubs.PolicyEndpoints;

import eu.pelnemex.conversations.ui.ActivationActivity;

import global.omemo.app.miniapps.MiniApp;
import global.omemo.app.miniapps.MiniAppRegistry;
import global.omemo.app.policy.PolicyManager;
import global.omemo.app.policy.PolicyPoller;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.maplibre.android.annotations.Marker;
import org.maplibre.android.maps.MapLibreMap;
import org.maplibre.android.maps.MapView;
import org.maplibre.android.style.sources.GeoJsonSource;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.LineString;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FleetTrackerActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    /** Opens the screen as the Apps tile does, behind the tile's policy gate. */
    private static FleetTrackerActivity openFromTile() {
        final PolicyManager policy = new PolicyManager(context());
        policy.saveCustomerFleetTrackerEnabled(true);
        policy.savePeerManagementScope("CUSTOMER");
        for (MiniApp app : MiniAppRegistry.active(context())) {
            if ("fleet_tracker".equals(app.id())) {
                return Robolectric.buildActivity(FleetTrackerActivity.class, app.openIntent(context())).setup().get();
            }
        }
        throw new AssertionError("no fleet tile");
    }

    private static MapLibreMap map(FleetTrackerActivity a) {
        final MapLibreMap[] libre = new MapLibreMap[1];
        ((MapView) ((FrameLayout) a.findViewById(R.id.fleet_map)).getChildAt(0)).getMapAsync(m -> libre[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return libre[0];
    }

    private static boolean reported(String jid, double latitude) {
        try {
            return FleetClient.listUsers(context()).stream().anyMatch(u -> jid.equals(u.id) && jid.equals(u.jid) && u.latitude == latitude);
        } catch (Exception e) {
            return false;
        }
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
        System.clearProperty("silento.activation.origin");
    }

    @Test
    public void whileThePolicyTurnsTheTrackerOnThisDevicesFixesReachTheFleetViewUnderItsAccount() throws Exception {
        final Application app = (Application) context();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // a new device, activated by its link
        final PolicyManager pm = new PolicyManager(app);
        pm.clear();
        System.setProperty("silento.activation.origin", activated.portal.baseUrl());
        ChatBackend.install();
        final Uri link = Uri.parse("omemo://activate").buildUpon().appendQueryParameter("base", activated.portal.baseUrl())
                .appendQueryParameter("secret", ActivationEndpoints.createSecret(activated.portal)).build();
        final ActivationActivity activation = Robolectric.buildActivity(ActivationActivity.class,
                new Intent(app, ActivationActivity.class).setAction(Intent.ACTION_VIEW).setData(link)).setup().get();
        await(activation::isFinishing);
        while (shadowOf(app).getNextStartedService() != null) continue; // the chat service that the account started
        final String token = pm.getDeviceToken();
        PolicyEndpoints.setManagement(activated.portal, token, "CUSTOMER", true);
        PolicyPoller.checkInBackground(app);
        final Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        assertEquals(FleetReportingService.class.getName(), started[0].getComponent().getClassName());
        Robolectric.buildService(FleetReportingService.class, started[0]).create().startCommand(0, 1);

        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
        await(() -> reported(pm.getJid(), 48.85));

        PolicyEndpoints.setManagement(activated.portal, token, "CUSTOMER", false);
        PolicyPoller.checkInBackground(app);
        final Intent[] stopped = new Intent[1];
        await(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
        assertEquals(FleetReportingService.class.getName(), stopped[0].getComponent().getClassName());
    }

    @Test
    public void mapPinsTheReportingUsersAndDrawsAUsersLastDayTrail() throws Exception {
        final Instant now = Instant.now();
        FleetEndpoints.report(activated.portal, "u1", "Ana", "ana@chat.local", 40.70, -74.00, null, null, now.minus(Duration.ofHours(30)));
        FleetEndpoints.report(activated.portal, "u1", "Ana", "ana@chat.local", 40.71, -74.01, 30.0, null, now.minus(Duration.ofHours(3)));
        FleetEndpoints.report(activated.portal, "u1", "Ana", "ana@chat.local", 40.75, -73.99, 12.6, "Midtown", now.minusSeconds(120));
        FleetEndpoints.report(activated.portal, "u2", "Ben", "ben@chat.local", null, null, null, null, null);

        final FleetTrackerActivity activity = openFromTile();
        final TextView status = activity.findViewById(R.id.fleet_status);
        await(() -> "1 of 2 users reporting".contentEquals(status.getText()));
        final List<Marker> pins = map(activity).getMarkers();
        assertEquals(1, pins.size());
        final Marker pin = pins.get(0);
        assertEquals("u1", pin.getTitle());
        assertEquals(40.75, pin.getPosition().getLatitude(), 1e-9);

        activity.findViewById(R.id.fleet_open_list).performClick();
        final AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ben · no GPS yet", list.getListView().getAdapter().getItem(1).toString());
        list.getListView().performItemClick(null, 0, 0);
        final AlertDialog sheet = (AlertDialog) ShadowDialog.getLatestDialog();
        final String details = ((TextView) sheet.findViewById(android.R.id.message)).getText().toString();
        assertTrue(details, details.startsWith("ana@chat.local\nMidtown\nLast fix: 2 min ago\nAccuracy: ±13 m\n40.75000, -73.99000"));

        sheet.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        await(() -> "Ana — 2 fixes in last 24h".contentEquals(status.getText()));
        final String trails = ((GeoJsonSource) map(activity).getStyle().getSourceAs("omemo-operational-trails-source")).getGeoJson();
        final List<org.maplibre.geojson.Point> line =
                ((LineString) FeatureCollection.fromJson(trails).features().get(0).geometry()).coordinates();
        assertEquals(2, line.size());
        assertEquals(40.71, line.get(0).latitude(), 1e-9);
        assertEquals(40.75, line.get(1).latitude(), 1e-9);
    }

    @Test
    public void aFailedLoadSaysWhyInTheBanner() throws Exception {
        activated.portal.revokeDeviceToken(activated.token);
        final FleetTrackerActivity activity = openFromTile();
        final TextView status = activity.findViewById(R.id.fleet_status);
        await(() -> "Couldn't load: unauthorized".contentEquals(status.getText()));
    }
}
