package global.omemo.app.notify;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.PushedDevice;
import co.silento.chat.R;
import co.silento.stubs.RunEndpoints;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.UnifiedPushDatabase;
import eu.pelnemex.conversations.services.UnifiedPushDistributor;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import global.omemo.app.miniapps.calls.TwilioVoiceClient;
import global.omemo.app.miniapps.run.DispatchActivity;
import global.omemo.app.policy.PolicyManager;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's own UnifiedPush distributor: its endpoints reach the portal, pushes reach their notifiers, others are dropped. */
@RunWith(RobolectricTestRunner.class)
public class PushDistributorTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    public static List<Notification> notifications() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /** The endpoint the device published for {@code purpose}. */
    public static String endpoint(PushedDevice device, String purpose) {
        synchronized (device.posted) {
            for (JSONObject e : device.posted) if (purpose.equals(e.optString("purpose"))) return e.optString("endpoint");
        }
        throw new AssertionError("no " + purpose + " endpoint");
    }

    /** What a sender does with an endpoint: POSTs its message there. */
    public static void post(String url, String token, JSONObject body) throws Exception {
        Request.Builder req = new Request.Builder().url(url).post(RequestBody.create(body.toString(), MediaType.get("application/json")));
        if (token != null) req.header("Authorization", "Bearer " + token);
        try (Response r = new OkHttpClient().newCall(req.build()).execute()) {
            assertTrue(url + " " + r.code(), r.isSuccessful());
        }
    }

    private static void reconnect(PushedDevice d) throws InterruptedException {
        final XmppConnection before = d.account.xmppConnection;
        d.service.reconnectAccountInBackground(d.account);
        await(() -> d.account.xmppConnection != before && d.account.status == Account.STATUS_ONLINE);
        Thread.sleep(1000);
    }

    @Test
    public void theEndpointsReachThePortalWhenTheAccountIsOnlineAndTheSameIsRepostedOnlyAfterTwelveHours() throws Exception {
        PushedDevice d = PushedDevice.online(activated);
        Set<String> purposes = new HashSet<>();
        for (JSONObject e : d.posted) {
            purposes.add(e.getString("purpose"));
            assertEquals(activated.token, e.getString("device"));
        }
        assertEquals(Set.of("WORLD_PHONE", "KEYMAIL"), purposes);

        d.posted.clear();
        reconnect(d);
        assertTrue(d.posted.isEmpty());

        long twelveHoursAgo = System.currentTimeMillis() - 12L * 60 * 60 * 1000 - 1000;
        SharedPreferences prefs = PolicyManager.getPrefs(app);
        prefs.edit().putLong("world_phone_push_last_endpoint_posted_at_purpose_v1", twelveHoursAgo)
                .putLong("world_phone_push_last_endpoint_posted_at_keymail_purpose_v1", twelveHoursAgo).commit();
        reconnect(d);
        await(() -> d.posted.size() == 2);
    }

    private static Element push(String from, String application, String instance, JSONObject payload) {
        Element message = new Element("message").setAttribute("from", from);
        message.addChild("push", UnifiedPushDistributor.NAMESPACE).setAttribute("application", application)
                .setAttribute("instance", instance)
                .setContent(android.util.Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP));
        return message;
    }

    @Test
    public void pushesOfUnknownTypesOrInstancesOrForARemovedRegistrationAreDroppedAndATwilioInviteRings() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        PushedDevice d = PushedDevice.online(activated);
        JSONObject sms = new JSONObject().put("type", "sms.inbound").put("threadId", "t1").put("fromE164", "+447700900123").put("body", "hi");

        post(endpoint(d, "WORLD_PHONE"), null, new JSONObject().put("type", "weather.alert").put("body", "storm"));
        d.service.onStanza(d.account, push("up.chat.local", "other.app", "omemo-world-phone", sms));
        d.service.onStanza(d.account, push("up.chat.local", app.getPackageName(), "other-instance", sms));
        d.service.onStanza(d.account, push("mallory@chat.local", app.getPackageName(), "omemo-world-phone", sms));
        UnifiedPushDatabase.getInstance(app).getWritableDatabase().delete("push", "instance = ?", new String[] {"keymail-new-mail"});
        post(endpoint(d, "KEYMAIL"), null, new JSONObject().put("type", "keymail.new-mail"));
        post(endpoint(d, "WORLD_PHONE"), null, new JSONObject().put("twi_message_type", "twilio.voice.call")
                .put("twi_call_sid", "CA9").put("twi_from", "+14155550100"));

        await(() -> TwilioVoiceClient.hasPendingInvite("CA9"));
        assertEquals(1, notifications().size());
    }

    @Test
    public void aCrewMembersPanicOnARunAlarmsTheDispatcherAndTheAlarmOpensDispatch() throws Exception {
        RunEndpoints.addCrew(activated.portal, activated.token, "u-dispatch", "dispatch@chat.local", "Dispatch", true);
        PushedDevice.online(activated);
        String crew = activated.portal.issueDeviceToken();
        RunEndpoints.addCrew(activated.portal, crew, "u-ana", "ana@chat.local", "Ana", false);
        String base = activated.portal.baseUrl();
        OkHttpClient http = new OkHttpClient();
        String runId;
        try (Response r = http.newCall(new Request.Builder().url(base + "/api/v1/dispatch/runs").header("Authorization", "Bearer " + crew)
                .post(RequestBody.create(new JSONObject().put("label", "Night run").put("stops", new JSONArray()
                        .put(new JSONObject().put("kind", "PICKUP").put("label", "Bank"))).toString(), MediaType.get("application/json")))
                .build()).execute()) {
            runId = new JSONObject(r.body().string()).getJSONObject("run").getString("id");
        }
        post(base + "/api/v1/dispatch/runs/" + runId + "/duress", crew, new JSONObject());

        await(() -> notifications().size() == 1);
        Notification alarm = notifications().get(0);
        assertEquals("Night run · Ana · Duress code", alarm.extras.getString(Notification.EXTRA_TEXT));
        assertTrue((alarm.flags & Notification.FLAG_INSISTENT) != 0);
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class,
                shadowOf(alarm.contentIntent).getSavedIntent()).setup().get();
        LinearLayout alerts = dispatch.findViewById(R.id.dispatch_alerts);
        await(() -> alerts.getChildCount() == 1);
    }
}
