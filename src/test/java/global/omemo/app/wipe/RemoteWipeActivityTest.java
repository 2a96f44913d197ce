package global.omemo.app.wipe;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.widget.EditText;

import co.silento.chat.R;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The wipe screen wipes only on the typed confirmation word. */
@RunWith(RobolectricTestRunner.class)
public class RemoteWipeActivityTest {

    @Test
    public void wipesOnlyOnTheConfirmationWord() {
        final Application app = RuntimeEnvironment.getApplication();
        new PolicyManager(app).saveActivation("http://127.0.0.1:1", "token", 0, new JSONObject());
        final RemoteWipeActivity activity =
                Robolectric.buildActivity(RemoteWipeActivity.class, RemoteWipeActivity.intent(app)).setup().get();
        final EditText input = activity.findViewById(R.id.remote_wipe_input);
        input.setText("wipe me");
        activity.findViewById(R.id.remote_wipe_confirm).performClick();
        assertNotNull(input.getError());
        assertNotNull(new PolicyManager(app).getDeviceToken());
        assertFalse(activity.isFinishing());

        input.setText(" WIPE ");
        activity.findViewById(R.id.remote_wipe_confirm).performClick();
        assertNull(new PolicyManager(app).getDeviceToken());
        assertTrue(shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared());
        assertTrue(activity.isFinishing());
    }
}
