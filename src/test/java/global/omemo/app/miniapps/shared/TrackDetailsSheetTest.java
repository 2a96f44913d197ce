package global.omemo.app.miniapps.shared;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TrackDetailsSheetTest {

    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    private static String value(View sheet, int index) {
        final LinearLayout body = sheet.findViewById(R.id.track_details_body);
        return ((TextView) body.getChildAt(index).findViewById(R.id.row_value)).getText().toString();
    }

    @Test
    public void rowsUpdateLiveAndShareSendsTheLatestTextThenCloses() {
        final List<String> shared = new ArrayList<>();
        final TrackDetailsSheet.Handle handle = TrackDetailsSheet.show(activity, new TrackDetailsSheet.Spec("KLM 1234", "",
                List.of(new TrackDetailsSheet.Row("Altitude", "3000 ft")), "plain text", "card payload", shared::add));
        final BottomSheetDialog dialog = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        final View sheet = dialog.findViewById(R.id.track_details_body).getRootView();
        assertEquals(View.GONE, dialog.findViewById(R.id.track_subtitle).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.track_action).getVisibility());
        handle.setRowValue("Altitude", "3500 ft");
        handle.upsertRow("Speed", "240 kt");
        assertEquals("3500 ft", value(sheet, 0));
        assertEquals("240 kt", value(sheet, 1));

        dialog.findViewById(R.id.track_share).performClick();
        assertEquals(List.of("card payload"), shared);
        assertFalse(dialog.isShowing());
        handle.upsertRow("Heading", "090"); // closed: no-op
        assertEquals(2, ((LinearLayout) dialog.findViewById(R.id.track_details_body)).getChildCount());
    }

    @Test
    public void footerActionClosesTheSheetBeforeRunning() {
        final boolean[] sheetOpenWhenRun = {true};
        final BottomSheetDialog[] dialog = new BottomSheetDialog[1];
        TrackDetailsSheet.show(activity, new TrackDetailsSheet.Spec("Vessel", "MMSI 1", new ArrayList<>(), "t", null, null,
                "Track", () -> sheetOpenWhenRun[0] = dialog[0].isShowing()));
        dialog[0] = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        final TextView action = dialog[0].findViewById(R.id.track_action);
        assertEquals("Track", action.getText().toString());
        action.performClick();
        assertFalse(sheetOpenWhenRun[0]);
        assertFalse(dialog[0].isShowing());
    }
}
