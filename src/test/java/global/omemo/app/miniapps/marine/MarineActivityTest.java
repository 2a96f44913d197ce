package global.omemo.app.miniapps.marine;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.MarineEndpoints;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Instant;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MarineActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @Test
    public void liveMapFlagsAVesselGoneDarkAndItsSheetWatchesIt() throws Exception {
        WorkManagerTestInitHelper.initializeTestWorkManager(context());
        final Instant now = Instant.now();
        MarineEndpoints.report(activated.portal, 224000001L, "ALPHA", 36.00, -5.40, 0.1, null, now.minusSeconds(30));
        MarineEndpoints.report(activated.portal, 224000002L, "BRAVO", 36.0005, -5.4005, 14.0, 250.0, now.minusSeconds(12 * 60));
        MarineEndpoints.describe(activated.portal, 224000002L, "9123456", "EABC", "Cargo", "ES", "Under way using engine", "ALGECIRAS");

        final MarineActivity activity = Robolectric.buildActivity(MarineActivity.class,
                new Intent(context(), MarineActivity.class).putExtra("focus_lat", 36.0).putExtra("focus_lon", -5.4))
                .setup().get();
        final TextView pill = activity.findViewById(R.id.marine_status_pill);
        await(() -> pill.getText().toString().startsWith("2 vessels"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.marine_alert_card).getVisibility());
        assertEquals("BRAVO · AIS OFF UNDERWAY",
                ((TextView) activity.findViewById(R.id.marine_alert_card_title)).getText().toString());

        activity.findViewById(R.id.marine_alert_pill).performClick();
        final BottomSheetDialog alerts = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        final LinearLayout rows = alerts.findViewById(R.id.aviation_alerts_list);
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).performClick();
        final TextView status = activity.findViewById(R.id.marine_sheet_status);
        assertEquals("BRAVO", ((TextView) activity.findViewById(R.id.marine_sheet_name)).getText().toString());
        await(() -> "Under way using engine".contentEquals(status.getText()));

        activity.findViewById(R.id.marine_sheet_watch).performClick();
        assertTrue(MarineWatchStore.isWatched(context(), 224000002L));
        final List<WorkInfo> work = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("marine_watch").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}
