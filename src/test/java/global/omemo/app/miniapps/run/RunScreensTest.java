package global.omemo.app.miniapps.run;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.RunEndpoints;

import global.omemo.app.notify.DuressAlarmNotifier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RunScreensTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @Before
    public void setUp() throws Exception {
        RunTesting.freshStore();
    }

    @Test
    public void newRunIsCreatedOnThePortalWithTheChosenCrewAndBecomesTheActiveRun() throws Exception {
        RunEndpoints.addCrew(activated.portal, "other-device", "u-ana", "ana@chat.local", "Ana", false);
        final ActivityController<NewRunActivity> controller = Robolectric.buildActivity(NewRunActivity.class).setup();
        final NewRunActivity activity = controller.get();
        final LinearLayout crew = activity.findViewById(R.id.new_run_crew);
        await(() -> crew.getChildCount() == 1);
        ((CheckBox) crew.getChildAt(0)).setChecked(true);
        ((EditText) activity.findViewById(R.id.new_run_label)).setText("Morning run");
        ((EditText) activity.findViewById(R.id.new_run_stops)).setText("pickup Central Bank\ndropoff Store 12\n");
        activity.findViewById(R.id.new_run_create).performClick();
        await(activity::isFinishing);

        final Run run = RunDb.get(context()).getActiveRun();
        assertEquals("Morning run", run.ref);
        assertTrue(run.chatJid.startsWith(run.serverId + "@conference."));
        final List<RunStop> stops = RunDb.get(context()).listStops(run.id);
        assertEquals("Central Bank", stops.get(0).name);
        assertEquals(RunStop.STATUS_CURRENT, stops.get(0).status);
        assertTrue(stops.get(1).requiresDeliveryToken);
        assertEquals(2, RunClient.listRuns(context()).get(0).crewCount);
    }

    @Test
    public void runHomeSyncsTheCurrentRunAndOpensAStop() throws Exception {
        final RunClient.ServerRun server = RunClient.createRun(context(), "Evening run", List.of(),
                List.of(new RunClient.StopInput(1, "PICKUP", "Central Bank")));
        RunEndpoints.addBag(activated.portal, server.id, "BAG-7", 250_000, server.stops.get(0).id);
        final RunActivity activity = Robolectric.buildActivity(RunActivity.class).setup().get();
        final LinearLayout stops = activity.findViewById(R.id.run_stops);
        await(() -> stops.getChildCount() == 1);
        assertEquals("Evening run · active", ((TextView) activity.findViewById(R.id.run_title)).getText().toString());
        assertEquals("1. Central Bank · current", ((TextView) stops.getChildAt(0)).getText().toString());
        assertEquals(250_000, RunDb.get(context()).getActiveRun().liabilityCents);

        stops.getChildAt(0).performClick();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StopDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(RunDb.get(context()).listStops(RunDb.get(context()).getActiveRun().id).get(0).id,
                started.getLongExtra(StopDetailActivity.EXTRA_STOP_ID, -1));

        activity.findViewById(R.id.run_chat).performClick();
        final Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(RunChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(server.id, chat.getStringExtra(RunChatActivity.EXTRA_RUN_ID));
    }

    @Test
    public void panicRaisesAnAlertThatDispatchAcknowledges() throws Exception {
        RunTesting.serverRun("Night run");
        final RunActivity home = Robolectric.buildActivity(RunActivity.class).setup().get();
        await(() -> ((LinearLayout) home.findViewById(R.id.run_stops)).getChildCount() == 2);
        home.findViewById(R.id.run_panic).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> RunEndpoints.alerts(activated.portal).size() == 1);

        final DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class).setup().get();
        final LinearLayout alerts = dispatch.findViewById(R.id.dispatch_alerts);
        await(() -> alerts.getChildCount() == 1);
        assertEquals("DURESS · Night run · Crew",
                ((TextView) ((LinearLayout) alerts.getChildAt(0)).getChildAt(0)).getText().toString());
        ((LinearLayout) alerts.getChildAt(0)).getChildAt(1).performClick();
        await(() -> alerts.getChildCount() == 0);
        assertTrue(RunClient.listAlerts(context()).isEmpty());
        assertEquals(1, ((LinearLayout) dispatch.findViewById(R.id.dispatch_runs)).getChildCount());
    }

    @Test
    public void duressPushRingsAnAlarmThatOpensDispatch() {
        assertTrue(DuressAlarmNotifier.handlePush(context(),
                "{\"type\":\"" + DuressAlarmNotifier.PUSH_TYPE + "\",\"runId\":\"run-1\",\"runLabel\":\"Run 4\",\"raisedBy\":\"Ana\",\"kind\":\"PANIC\"}"));
        final NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        final Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Run 4 · Ana · Panic", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(DispatchActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
