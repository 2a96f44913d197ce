package global.omemo.app.miniapps.aviation;

import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AviationEndpoints;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AviationWatchWorkerTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    private void report(double altitudeFt, double verticalFpm, boolean onGround, String squawk) {
        AviationEndpoints.report(activated.portal, "86d4a1", "Japan", new AviationEndpoints.Report("JAL123",
                35.6, 139.8, altitudeFt, 250.0, 200.0, verticalFpm, onGround, Instant.now(), squawk));
    }

    private static ListenableWorker.Result runWorker() {
        return TestListenableWorkerBuilder.from(context(), AviationWatchWorker.class).build().doWork();
    }

    private static List<String> notificationTitles() {
        final List<String> titles = new ArrayList<>();
        final NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        return titles;
    }

    @Test
    public void aWatchedFlightIsPolledAndItsEmergencyDescentAndLandingNotified() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context());
        final Aircraft seen = new Aircraft("86d4a1", "JAL123", 35.6, 139.8, 35000.0, 450.0, 200.0, 0.0, false,
                System.currentTimeMillis(), null);
        AviationWatchStore.add(context(), AviationWatchStore.Watch.pin("JAL123", "86d4a1", "HND → ITM", "B738", seen));
        AviationWatchWorker.syncSchedule(context());
        assertEquals(WorkInfo.State.ENQUEUED,
                WorkManager.getInstance(context()).getWorkInfosForUniqueWork("aviation_watch").get().get(0).getState());

        // One notification per flight: each alert replaces the last.
        report(35000, 0, false, "7700");
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals(List.of("JAL123 squawking 7700"), notificationTitles());
        // The same code on the next poll stays quiet.
        runWorker();
        assertEquals(1, AviationWatchStore.alerts(context()).size());
        report(12000, -4200, false, "7700");
        runWorker();
        assertEquals(List.of("JAL123 descending fast"), notificationTitles());
        report(0, 0, true, "7700");
        runWorker();
        assertEquals(List.of("JAL123 has landed"), notificationTitles());
        assertEquals(3, AviationWatchStore.alerts(context()).size());

        AviationWatchStore.remove(context(), "JAL123");
        AviationWatchWorker.syncSchedule(context());
        assertEquals(WorkInfo.State.CANCELLED,
                WorkManager.getInstance(context()).getWorkInfosForUniqueWork("aviation_watch").get().get(0).getState());
    }
}
