package global.omemo.app.miniapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import eu.pelnemex.conversations.ui.ConversationsActivity;

import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Which tiles the Apps section shows: the section switch, per-app switches and availability rules. */
@RunWith(RobolectricTestRunner.class)
public class MiniAppRegistryRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final PolicyManager policy = new PolicyManager(ctx);

    private void policy(String json) throws Exception {
        policy.applyJson(1, new JSONObject(json));
    }

    private List<String> ids() {
        final List<String> ids = new ArrayList<>();
        for (MiniApp app : MiniAppRegistry.active(ctx)) ids.add(app.id());
        return ids;
    }

    @Test
    public void sectionSwitchHidesEverythingAndTheAppsScreenBouncesToChats() throws Exception {
        policy("{\"apps_section_disabled\":true,\"apps_run_disabled\":false}");
        assertTrue(MiniAppRegistry.active(ctx).isEmpty());
        assertFalse(MiniAppRegistry.anyEnabled(ctx));
        final AppsActivity apps = Robolectric.buildActivity(AppsActivity.class).setup().get();
        assertTrue(apps.isFinishing());
        assertEquals(ConversationsActivity.class.getName(),
                shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void perAppSwitchesHideTilesAndDefaultHiddenTilesNeedAnExplicitFalse() throws Exception {
        assertEquals(List.of("currency", "weather", "books", "notes", "crypto", "swift", "spei", "sports",
                "stocks", "marine", "ptt", "aviation", "pstn", "sms", "oncall"), ids());
        policy("{\"apps_weather_disabled\":true,\"apps_run_disabled\":false,\"apps_keymail_disabled\":false,"
                + "\"apps_esim_disabled\":false}");
        final List<String> ids = ids();
        assertFalse(ids.contains("weather"));
        assertTrue(ids.containsAll(List.of("run", "keymail")));
        // eSIM also needs the trusted standalone app or an eSIM token.
        assertFalse(ids.contains("esim"));
    }

    @Test
    public void availabilityFollowsWireguardPolicyAndPeerManagementScope() throws Exception {
        policy("{\"wireguard_enabled\":true}");
        policy.savePeerManagementScope("SELF");
        policy.saveCustomerFleetTrackerEnabled(true);
        List<String> ids = ids();
        assertTrue(ids.contains("vpn"));
        assertTrue(ids.contains("my_devices"));
        // The fleet tracker is for tenant-managed scopes only.
        assertFalse(ids.contains("fleet_tracker"));
        policy.savePeerManagementScope("CUSTOMER");
        assertTrue(ids().contains("fleet_tracker"));
        policy.saveCustomerFleetTrackerEnabled(false);
        policy.savePeerManagementScope("NONE");
        ids = ids();
        assertFalse(ids.contains("fleet_tracker"));
        assertFalse(ids.contains("my_devices"));
    }
}
