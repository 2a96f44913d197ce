package global.omemo.app.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.stubs.PolicyEndpoints;

import eu.pelnemex.conversations.ui.LockoutActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The policy poll: run by the chat service; 401 or an inactive user locks out; a pending wipe is acked, then wiped. */
@RunWith(RobolectricTestRunner.class)
public class PolicyPollerTest {

    @Rule public ActivatedPortal portal = new ActivatedPortal();
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    @Test
    public void theChatServicePollsAppliesThePolicyAndSendsTelemetryAndSecondaryCheckIns() throws Exception {
        PolicyEndpoints.setPolicy(portal.portal, portal.token, 7, new JSONObject().put("qomemo_telemetry", true));
        context.getSharedPreferences("qomemo_telemetry", Context.MODE_PRIVATE).edit()
                .putBoolean("has_data", true).putInt("snap_quantum", 4).commit();
        final String second = portal.portal.issueDeviceToken();
        new PolicyManager(context).recordActivatedAccount("b@chat.local", portal.portal.baseUrl(), second, 0,
                new JSONObject(), null, false);

        ChatBackend.install();
        final PolicyEndpoints.Device device = PolicyEndpoints.device(portal.portal, portal.token);
        ChatBackend.await(() -> PolicyEndpoints.device(portal.portal, second).checkIns == 1);

        assertTrue(new PolicyManager(context).getBool("qomemo_telemetry", false));
        assertEquals(4, device.telemetry.get(0).getInt("quantumSessions"));
        assertEquals(0, device.checkIns);
    }

    @Test
    public void withoutActivationTheChatServiceTriesTheConsumerRepair() throws Exception {
        new PolicyManager(context).clear();
        ChatBackend.install();
        assertTrue(ConsumerActivation.lastStatus(context).startsWith("no eligible account (0 total"));
    }

    @Test
    public void revokedTokenOrInactiveUserShowsTheLockoutWithItsReason() throws Exception {
        PolicyEndpoints.setUserStatus(portal.portal, portal.token, "SUSPENDED",
                new JSONObject().put("status", "CANCELED").put("reason", "unpaid"));
        assertEquals("Subscription CANCELED (unpaid)", lockoutReason());

        PolicyEndpoints.setUserStatus(portal.portal, portal.token, "SUSPENDED", null);
        assertEquals("Account suspended", lockoutReason());

        portal.portal.revokeDeviceToken(portal.token);
        assertEquals("Device token revoked", lockoutReason());
    }

    @Test
    public void aPendingWipeIsAcknowledgedThenWipes() throws Exception {
        PolicyEndpoints.setPendingWipe(portal.portal, portal.token, true);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PolicyPoller.checkInBackground(activity);
        final PolicyEndpoints.Device device = PolicyEndpoints.device(portal.portal, portal.token);
        ChatBackend.await(() -> new PolicyManager(context).getDeviceToken() == null);

        assertEquals("wipe", device.acks.get(0));
        assertTrue(shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .isApplicationUserDataCleared());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private String lockoutReason() throws InterruptedException {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PolicyPoller.checkInBackground(activity);
        ChatBackend.await(activity::isFinishing);
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LockoutActivity.class.getName(), started.getComponent().getClassName());
        return started.getStringExtra("reason");
    }
}
