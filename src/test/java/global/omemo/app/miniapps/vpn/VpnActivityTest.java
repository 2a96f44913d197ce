package global.omemo.app.miniapps.vpn;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.ShadowGoBackend;

import global.omemo.app.policy.PolicyManager;
import global.omemo.app.wireguard.WireGuardManager;
import global.omemo.app.wireguard.WireGuardService;

import com.google.android.material.materialswitch.MaterialSwitch;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VpnActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private ActivityController<VpnActivity> controller;

    @After
    public void tearDown() throws Exception {
        if (controller != null) controller.pause().stop().destroy();
        WireGuardManager.get(RuntimeEnvironment.getApplication()).bringDown();
    }

    private VpnActivity open() {
        controller = Robolectric.buildActivity(VpnActivity.class).setup();
        return controller.get();
    }

    private static String text(VpnActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void powerBringsTheTunnelUpToTheHubAndDown() throws Exception {
        final VpnActivity activity = open();
        assertEquals("OFF", text(activity, R.id.vpn_state_pill));
        activity.findViewById(R.id.vpn_power).performClick();
        // the system's VPN consent screen, granted
        final Intent consent = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null);
        assertTrue(startedTunnelService(activity));
        await(() -> "ON".equals(text(activity, R.id.vpn_state_pill)));
        assertEquals("127.0.0.1:51821", ShadowGoBackend.lastConfig.getPeers().get(0).getEndpoint().get().toString());
        assertEquals("Amsterdam", text(activity, R.id.vpn_endpoint));

        activity.findViewById(R.id.vpn_power).performClick();
        await(() -> "OFF".equals(text(activity, R.id.vpn_state_pill)));
        assertFalse(WireGuardManager.get(activity).isUp());
    }

    @Test
    public void anExitAndStrictModeAreChosenAtTheHubAndKept() throws Exception {
        final VpnActivity activity = open();
        activity.findViewById(R.id.vpn_endpoint_row).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        final androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(4, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 2, 2);
        await(() -> "Frankfurt".equals(text(activity, R.id.vpn_endpoint)));

        final MaterialSwitch strict = activity.findViewById(R.id.vpn_full_tunnel);
        strict.setPressed(true);
        strict.performClick();
        strict.setPressed(false);
        await(() -> hubHas("de-fra", true) && activity.getSharedPreferences("omemo_wireguard", Context.MODE_PRIVATE).getBoolean("vpn_strict_exit", false));
    }

    private static boolean startedTunnelService(VpnActivity activity) {
        for (Intent started : shadowOf(activity).getAllStartedServices()) {
            if (WireGuardService.class.getName().equals(started.getComponent().getClassName())) return true;
        }
        return false;
    }

    private static boolean hubHas(String exitId, boolean strict) {
        try {
            final VpnHub.VpnConfig hub = VpnHub.enroll(RuntimeEnvironment.getApplication());
            return hub.selectedExitId.equals(exitId) && hub.strict == strict;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRefusedConsentLeavesTheTunnelDown() {
        final VpnActivity activity = open();
        activity.findViewById(R.id.vpn_power).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertFalse(startedTunnelService(activity));
        assertEquals("OFF", text(activity, R.id.vpn_state_pill));
    }

    @Test
    public void anUnactivatedDeviceIsToldAndAskedForNothing() {
        new PolicyManager(RuntimeEnvironment.getApplication()).saveActivation("", "", 0, new JSONObject());
        final VpnActivity activity = open();
        activity.findViewById(R.id.vpn_power).performClick();
        assertEquals(activity.getString(R.string.wg_error_not_enrolled), ShadowToast.getTextOfLatestToast());
        assertFalse(startedTunnelService(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("OFF", text(activity, R.id.vpn_state_pill));
    }
}
