package global.omemo.app.miniapps.weather;

import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static global.omemo.app.miniapps.MiniAppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import co.silento.chat.R;
import co.silento.stubs.PortalStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WeatherPlaceScreensTest {

    @Test
    public void placeSearchSavesThePickedPlace() throws Exception {
        final PortalStub portal = activatedPortal();
        try {
            final WeatherLocationActivity activity = Robolectric.setupActivity(WeatherLocationActivity.class);
            final EditText search = activity.findViewById(R.id.weather_search);
            search.setText("lisb");
            search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
            final LinearLayout list = activity.findViewById(R.id.weather_place_list);
            waitFor(() -> list.getChildCount() == 1);
            final TextView row = list.getChildAt(0).findViewById(R.id.item_place_label);
            assertEquals("Lisbon, Portugal", row.getText().toString());
            list.getChildAt(0).performClick();
            assertTrue(activity.isFinishing());
            final WeatherPrefs.Place saved = WeatherPrefs.savedPlace(context());
            assertEquals("Lisbon, Portugal", saved.label);
            assertEquals(38.722, saved.lat, 1e-9);
            assertEquals(WeatherPrefs.Mode.SAVED_PLACE, WeatherPrefs.mode(context()));
            assertEquals(1, WeatherPrefs.recentPlaces(context()).size());
        } finally {
            portal.stop();
        }
    }

    @Test
    public void privacyScreenFollowsTheDeviceAndClearsRecentPlaces() {
        shadowOf((Application) context()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        WeatherPrefs.savePlace(context(), new WeatherPrefs.Place(51.507, -0.128, "London"));
        final WeatherPrivacyActivity activity = Robolectric.setupActivity(WeatherPrivacyActivity.class);
        final SwitchCompat follow = activity.findViewById(R.id.weather_follow_switch);
        follow.setPressed(true);
        follow.performClick();
        assertEquals(WeatherPrefs.Mode.DEVICE_POSITION, WeatherPrefs.mode(context()));
        assertEquals(context().getString(R.string.weather_privacy_note_on),
                ((TextView) activity.findViewById(R.id.weather_privacy_note)).getText().toString());

        activity.findViewById(R.id.weather_saved_places_row).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(WeatherPrefs.recentPlaces(context()).isEmpty());
        assertEquals("No saved places", ((TextView) activity.findViewById(R.id.weather_saved_places_sub)).getText().toString());
    }
}
