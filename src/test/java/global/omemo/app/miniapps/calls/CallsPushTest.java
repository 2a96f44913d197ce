package global.omemo.app.miniapps.calls;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.calls.CallsJobsTest.count;
import static global.omemo.app.miniapps.calls.CallsJobsTest.ctx;
import static global.omemo.app.miniapps.calls.CallsJobsTest.notifications;
import static global.omemo.app.miniapps.calls.CallsJobsTest.open;
import static global.omemo.app.miniapps.calls.CallsJobsTest.ownNumber;
import static global.omemo.app.miniapps.calls.CallsJobsTest.row;
import static global.omemo.app.miniapps.calls.CallsJobsTest.text;
import static global.omemo.app.miniapps.calls.CallsJobsTest.webhook;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.PushedDevice;
import co.silento.chat.R;

import com.twilio.voice.Voice;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The carrier's events reach the device through its push endpoint: an inbound text and an incoming call. */
@RunWith(RobolectricTestRunner.class)
public class CallsPushTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    @Test
    public void anInboundTextIsNotifiedAndTheNotificationOpensItsThread() throws Exception {
        VoipClient.OwnedNumber mine = ownNumber(activated);
        PushedDevice.online(activated);
        webhook(activated, "/webhooks/voip/sms", new JSONObject().put("from", "+447700900123").put("to", mine.e164).put("body", "Parcel at the door"));

        await(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals("+447700900123", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        SmsConversationActivity conv = open(SmsConversationActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        await(() -> count(conv, R.id.sms_conversation_list) == 1);
        assertEquals("Parcel at the door", text(row(conv, R.id.sms_conversation_list, 0), R.id.sms_message_body));
    }

    @Test
    public void anIncomingCallRingsAndAcceptConnectsToItsConference() throws Exception {
        shadowOf(ctx()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoipClient.OwnedNumber mine = ownNumber(activated);
        PushedDevice.online(activated);
        JSONObject call = webhook(activated, "/webhooks/voip/call", new JSONObject().put("from", "+14155550100").put("to", mine.e164));

        await(() -> notifications().size() == 1);
        assertTrue((notifications().get(0).flags & Notification.FLAG_INSISTENT) != 0);
        IncomingCallActivity in = open(IncomingCallActivity.class, shadowOf(ctx()).getNextStartedActivity());
        assertEquals("+1 415 555 0100", text(in, R.id.incoming_caller_label));
        in.findViewById(R.id.incoming_accept).performClick();
        InCallActivity a = open(InCallActivity.class, shadowOf(in).getNextStartedActivity());
        await(() -> text(a, R.id.incall_status).equals(a.getString(R.string.incall_status_connected)));
        assertEquals("conference:" + call.getString("conferenceName"), Voice.calls.get(Voice.calls.size() - 1).getTo());
        assertTrue(notifications().isEmpty());
        a.findViewById(R.id.incall_hangup).performClick();
    }
}
