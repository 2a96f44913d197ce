package global.omemo.app.miniapps.marine;

import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.MarineEndpoints;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarineWatchWorkerTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    private static List<String> titles() {
        final List<String> out = new ArrayList<>();
        final NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) out.add(n.extras.getString(Notification.EXTRA_TITLE));
        return out;
    }

    private static void runWorker() {
        assertEquals(ListenableWorker.Result.success(),
                TestListenableWorkerBuilder.from(context(), MarineWatchWorker.class).build().doWork());
    }

    @Test
    public void aWatchedVesselUnderWayThatGoesSilentIsReportedOnceThenWhenItIsBack() throws Exception {
        final Instant lastFix = Instant.now().minusSeconds(50 * 60);
        MarineEndpoints.report(activated.portal, 224000009L, "DELTA", 36.0, -5.4, 9.5, 90.0, lastFix);
        MarineEndpoints.report(activated.portal, 224000010L, "ECHO", 36.0, -5.4, 0.0, null, lastFix);
        MarineWatchStore.add(context(), 224000009L, "DELTA", lastFix.toEpochMilli(), 9.5);
        MarineWatchStore.add(context(), 224000010L, "ECHO", lastFix.toEpochMilli(), 0.0);

        runWorker();
        runWorker();
        assertEquals(List.of("DELTA went silent"), titles());
        assertTrue(MarineWatchStore.list(context()).stream().anyMatch(w -> w.mmsi == 224000009L && w.silent));

        MarineEndpoints.report(activated.portal, 224000009L, "DELTA", 36.1, -5.3, 8.0, 90.0, Instant.now());
        runWorker();
        assertTrue(titles().contains("DELTA is reporting again"));
        assertTrue(MarineWatchStore.list(context()).stream().noneMatch(w -> w.silent));
    }
}
