package global.omemo.app.miniapps.oncall;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import global.omemo.app.calls.CallHistoryActivity;
import global.omemo.app.miniapps.MiniApp;
import global.omemo.app.miniapps.MiniAppRegistry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;

/** The on-call jobs from the Apps tile, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnCallJobsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent tile() {
        for (MiniApp app : MiniAppRegistry.active(ctx)) if ("oncall".equals(app.id())) return app.openIntent(ctx);
        throw new AssertionError("no on-call tile");
    }

    private static String at(long offsetMinutes) {
        return Instant.ofEpochMilli(System.currentTimeMillis() + offsetMinutes * 60_000).toString();
    }

    @Test
    public void tileShowsWhoIsOnCallNowAndNextAndItsNavigationHandsOn() throws Exception {
        final OnCallClient.ScheduleSummary icu = OnCallClient.createSchedule(ctx, "ICU nights", "ICU");
        OnCallClient.addShift(ctx, icu.id, "ann@chat.local", "Dr. Ann Lee", "Intensivist", null, at(-60), at(60));
        OnCallClient.addShift(ctx, icu.id, "bob@chat.local", "Bob Stone", null, null, at(120), at(240));
        OnCallClient.addShift(ctx, icu.id, "cy@chat.local", "Cy Park", null, null, at(300), at(400));

        final OnCallScheduleActivity screen = Robolectric.buildActivity(OnCallScheduleActivity.class, tile()).setup().get();
        await(() -> "Dr. Ann Lee".equals(text(screen, R.id.oncall_now_name)));
        assertEquals("AL", text(screen, R.id.oncall_now_avatar_initials));
        assertEquals(ctx.getString(R.string.oncall_header_context_fmt, "ICU"), text(screen, R.id.oncall_header_context));
        assertEquals("Bob Stone", text(screen, R.id.oncall_next_name));
        assertEquals(1, ((android.view.ViewGroup) screen.findViewById(R.id.oncall_upcoming_list)).getChildCount());
        assertTrue(screen.findViewById(R.id.oncall_message_button).isEnabled());

        ((BottomNavigationView) screen.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_calls);
        assertEquals(CallHistoryActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void schedulesAreCreatedFromTheListAndTheOwnerEditsTheirDetail() throws Exception {
        final OnCallScheduleActivity screen = Robolectric.buildActivity(OnCallScheduleActivity.class, tile()).setup().get();
        screen.findViewById(R.id.oncall_open_schedules).performClick();
        final ScheduleListActivity list = Robolectric.buildActivity(ScheduleListActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        list.findViewById(R.id.oncall_schedules_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.oncall_schedule_name_input)).setText("Cardiology");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(list).peekNextStartedActivity() != null);

        final Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(ScheduleDetailActivity.class.getName(), opened.getComponent().getClassName());
        final String id = opened.getStringExtra("schedule_id");
        OnCallClient.addShift(ctx, id, "dee@chat.local", "Dee Fox", null, null, at(10), at(70));
        final ScheduleDetailActivity detail = Robolectric.buildActivity(ScheduleDetailActivity.class, opened).setup().get();
        final RecyclerView shifts = detail.findViewById(R.id.oncall_detail_list);
        await(() -> shifts.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.oncall_detail_fab).getVisibility());

        // The owner deletes a shift with a long press.
        shifts.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        shifts.layout(0, 0, 1000, 2000);
        shifts.getChildAt(0).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shifts.getAdapter().getItemCount() == 0);
        assertTrue(OnCallClient.getSchedule(ctx, id).shifts.isEmpty());
    }

    @Test
    public void leavingTheListBeforeACreateIsAnsweredDoesNotCrash() throws Exception {
        final ActivityController<ScheduleListActivity> list = Robolectric.buildActivity(ScheduleListActivity.class).setup();
        list.get().findViewById(R.id.oncall_schedules_fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) create.findViewById(R.id.oncall_schedule_name_input)).setText("Cardiology");
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the server without idling, so the answer is handled only after the list is gone.
        for (int i = 0; i < 2000 && OnCallClient.listSchedules(ctx).isEmpty(); i++) Thread.sleep(10);
        list.pause().stop().destroy();
        await(() -> "Schedule created".equals(ShadowToast.getTextOfLatestToast()));
    }
}
