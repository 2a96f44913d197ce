package global.omemo.app.miniapps.run;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.stubs.RunEndpoints;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.MiniAppCard;
import eu.pelnemex.conversations.xmpp.Jid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StopCustodyTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private RunClient.ServerRun server;
    private Run run;
    private List<RunStop> stops;

    @Before
    public void setUp() throws Exception {
        RunTesting.freshStore();
        server = RunTesting.serverRun("Day run");
        run = RunDb.get(context()).getActiveRun();
        stops = RunDb.get(context()).listStops(run.id);
        final Application app = (Application) context();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
        final LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.4168);
        here.setLongitude(-3.7038);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private StopDetailActivity open(RunStop stop) throws Exception {
        final StopDetailActivity activity = Robolectric.buildActivity(StopDetailActivity.class,
                new Intent(context(), StopDetailActivity.class).putExtra(StopDetailActivity.EXTRA_STOP_ID, stop.id))
                .setup().get();
        await(() -> ((android.widget.TextView) activity.findViewById(R.id.stop_geofence)).getText().toString()
                .endsWith("from the stop"));
        return activity;
    }

    private static void scan(Activity activity, String bag) {
        activity.findViewById(R.id.stop_scan).performClick();
        final Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", bag));
    }

    @Test
    public void pickupWithTwoConfirmationsIsRecordedAndTheRunMovesOn() throws Exception {
        final StopDetailActivity activity = open(stops.get(0));
        assertFalse(activity.findViewById(R.id.stop_confirm).isEnabled());
        scan(activity, "BAG-1");
        scan(activity, "BAG-1");
        scan(activity, " BAG-2 ");
        activity.findViewById(R.id.stop_confirm_a).performClick();
        assertFalse(activity.findViewById(R.id.stop_confirm).isEnabled());
        activity.findViewById(R.id.stop_confirm_b).performClick();
        activity.findViewById(R.id.stop_confirm).performClick();
        await(activity::isFinishing);

        final CustodyEvent event = RunDb.get(context()).listEvents(run.id).get(0);
        assertEquals("pickup", event.kind);
        assertEquals("BAG-1,BAG-2", event.bagIds);
        assertTrue(event.confirmedA && event.confirmedB);
        final List<RunStop> after = RunDb.get(context()).listStops(run.id);
        assertEquals(RunStop.STATUS_DONE, after.get(0).status);
        assertEquals(RunStop.STATUS_CURRENT, after.get(1).status);
        final JSONObject mirrored = RunEndpoints.events(activated.portal, server.id).get(0);
        assertEquals("BAG_LOADED", mirrored.getString("type"));
        assertEquals(40.4168, mirrored.getDouble("latitude"), 1e-6);
    }

    /** Job: the pickup's custody card goes into the run's room with the room's encryption; another crew member reads it. */
    @Test
    public void thePickupsCardIsReadByAnotherCrewMember() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        ChatBackend.newAccount(service); // this device's account posts the card
        final Account ben = ChatBackend.newAccount(service);
        final Conversation bensRoom = service.findOrCreateConversation(ben, Jid.of(run.chatJid));
        service.joinMuc(bensRoom);
        await(() -> bensRoom.getMucOptions().participating());

        final StopDetailActivity activity = open(stops.get(0));
        scan(activity, "BAG-1");
        activity.findViewById(R.id.stop_confirm_a).performClick();
        activity.findViewById(R.id.stop_confirm_b).performClick();
        activity.findViewById(R.id.stop_confirm).performClick();
        await(() -> bensRoom.getLatestMessage() != null);
        final Message card = bensRoom.getLatestMessage();
        assertEquals(Message.ENCRYPTION_AXOLOTL, card.getEncryption());
        assertEquals(MiniAppCard.Kind.CUSTODY_EVENT, MiniAppCard.decode(card.getBody()).kind);
        assertEquals("BAG-1", MiniAppCard.decode(card.getBody()).data.getString("bags"));
    }

    private void dropOffWithCode(StopDetailActivity activity, String code) throws Exception {
        activity.findViewById(R.id.stop_confirm).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((FrameLayout) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void dropOffIsRecordedOnlyWithTheRecipientsCode() throws Exception {
        final StopDetailActivity activity = open(stops.get(1));
        activity.findViewById(R.id.stop_mode).performClick();
        scan(activity, "BAG-1");
        activity.findViewById(R.id.stop_confirm_a).performClick();
        activity.findViewById(R.id.stop_confirm_b).performClick();

        dropOffWithCode(activity, "000000".equals(RunEndpoints.deliveryCode(activated.portal, server.stops.get(1).id)) ? "111111" : "000000");
        await(() -> "Wrong delivery code".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(RunDb.get(context()).listEvents(run.id).isEmpty());

        dropOffWithCode(activity, RunEndpoints.deliveryCode(activated.portal, server.stops.get(1).id));
        await(activity::isFinishing);
        assertEquals("dropoff", RunDb.get(context()).listEvents(run.id).get(0).kind);
        assertEquals("DELIVERED", RunEndpoints.events(activated.portal, server.id).get(0).getString("type"));
    }

    @Test
    public void locationServicePostsFixesForTheActiveRunAndStopsWithoutOne() throws Exception {
        final ServiceController<RunLocationService> service = Robolectric.buildService(RunLocationService.class,
                new Intent(context(), RunLocationService.class).setAction(RunLocationService.ACTION_START)).create().startCommand(0, 1);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1600));
        await(() -> !RunEndpoints.locations(activated.portal, server.id).isEmpty());
        final RunClient.LiveRunSnapshot live = RunClient.getRunLive(context(), server.id);
        assertEquals(40.4168, live.locations.get(0).lat, 1e-6);

        RunDb.get(context()).setRunStatus(run.id, "closed");
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(46));
        await(() -> shadowOf(service.get()).isStoppedBySelf());
    }
}
