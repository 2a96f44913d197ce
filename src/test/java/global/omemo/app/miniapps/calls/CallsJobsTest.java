package global.omemo.app.miniapps.calls;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;

import com.twilio.voice.Voice;

import global.omemo.app.notify.SmsInboundNotifier;
import global.omemo.app.notify.WorldPhoneIncomingCallNotifier;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Each job of the world-phone mini-app, from the screen that starts it, against the portal and Twilio stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CallsJobsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    static Application ctx() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the portal's web top-up page does once the user has paid. */
    static void topUp(ActivatedPortal p, long cents) throws Exception {
        webhook(p, "/webhooks/billing/topup", new JSONObject().put("token", CallsClient.topUpToken(ctx())).put("cents", cents));
    }

    static JSONObject webhook(ActivatedPortal p, String path, JSONObject body) throws Exception {
        Request req = new Request.Builder().url(p.portal.baseUrl() + path)
                .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
        try (Response r = new OkHttpClient().newCall(req).execute()) {
            assertTrue(path + " " + r.code(), r.isSuccessful());
            return new JSONObject(r.body().string());
        }
    }

    /** A US number bought with enough credit. */
    static VoipClient.OwnedNumber ownNumber(ActivatedPortal p) throws Exception {
        topUp(p, 1000);
        VoipClient.AvailableNumber n = VoipClient.searchNumbers(ctx(), "US", "Local", "", null, 20).numbers.get(0);
        return VoipClient.purchaseNumber(ctx(), n.e164, "LOCAL", "US", null, null);
    }

    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent == null ? new Intent(ctx(), cls) : intent).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View row(Activity a, int list, int position) {
        RecyclerView rv = a.findViewById(list);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv.getChildAt(position);
    }

    static int count(Activity a, int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) ctx().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void dashboardShowsBalanceNumberAndRecentTextsAndAddCreditOpensTheTopUpPage() throws Exception {
        VoipClient.OwnedNumber mine = ownNumber(activated);
        webhook(activated, "/webhooks/voip/sms", new JSONObject().put("from", "+447700900123").put("to", mine.e164).put("body", "hello"));

        OutboundCallsActivity a = open(OutboundCallsActivity.class, null);
        await(() -> text(a, R.id.calls_balance_pill).equals("$8.85"));
        await(() -> text(a, R.id.calls_primary_number).equals(SmsThreadListActivity.formatPretty(mine.e164)));
        await(() -> a.findViewById(R.id.world_phone_activity_row_1).getVisibility() == View.VISIBLE);
        assertEquals("hello", text(a, R.id.world_phone_activity_subtitle_1));

        a.findViewById(R.id.calls_add_credit).performClick();
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        String url = shadowOf(a).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith("https://app.example/billing?t=tu_"));

        ((com.google.android.material.bottomnavigation.BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_calls);
        assertEquals(global.omemo.app.calls.CallHistoryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void numberIsSearchedAndBoughtFromTheDashboard() throws Exception {
        topUp(activated, 500);
        OutboundCallsActivity dash = open(OutboundCallsActivity.class, null);
        dash.findViewById(R.id.calls_buy_number).performClick();
        BuyNumberActivity a = open(BuyNumberActivity.class, shadowOf(dash).getNextStartedActivity());

        a.findViewById(R.id.buy_number_search).performClick();
        LinearLayout results = a.findViewById(R.id.buy_number_results);
        await(() -> results.getChildCount() > 0);
        String e164 = text(a, R.id.avail_number_e164).replace(" ", "");
        results.getChildAt(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(a, R.id.buy_number_status).equals(a.getString(R.string.buy_number_purchased_fmt, e164)));

        assertEquals(e164, VoipClient.listOwnedNumbers(ctx()).get(0).e164);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void myNumbersListsANumberAndReleasesItOnLongPress() throws Exception {
        VoipClient.OwnedNumber mine = ownNumber(activated);
        MyNumbersActivity a = open(MyNumbersActivity.class, null);
        await(() -> text(a, R.id.my_numbers_summary).equals(a.getString(R.string.my_numbers_summary_active_fmt, 1)));

        row(a, R.id.my_numbers_list, 0).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(a, R.id.my_numbers_summary).equals(a.getString(R.string.my_numbers_summary_active_fmt, 0)));
        assertEquals("RELEASED", VoipClient.listOwnedNumbers(ctx()).get(0).status);
    }

    @Test
    public void ownNumberIsVerifiedAsCallerIdWithTheCodeShownFromTheDashboardCard() throws Exception {
        OutboundCallsActivity dash = open(OutboundCallsActivity.class, null);
        dash.findViewById(R.id.world_phone_own_number_card).performClick();
        MyNumbersActivity a = open(MyNumbersActivity.class, shadowOf(dash).getNextStartedActivity());

        AlertDialog ask = dialog();
        EditText phone = findEditTexts(ask.getWindow().getDecorView())[0];
        phone.setText("+1 (415) 555-0199");
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> dialog() != ask && dialog().isShowing());
        TextView code = findCode(dialog().getWindow().getDecorView());
        assertEquals(6, code.getText().length());

        webhook(activated, "/webhooks/voip/caller-id", new JSONObject().put("e164", "+14155550199").put("digits", code.getText().toString()));
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> count(a, R.id.my_numbers_list) == 1 && "VERIFIED".equals(text(row(a, R.id.my_numbers_list, 0), R.id.number_row_status)));
        assertEquals("+14155550199", CallsClient.listCallerIds(ctx()).get(0).e164);
    }

    @Test
    public void verificationAnsweredAfterMyNumbersClosedShowsNoDialog() throws Exception {
        MyNumbersActivity a = open(MyNumbersActivity.class, new Intent(ctx(), MyNumbersActivity.class).putExtra(MyNumbersActivity.EXTRA_START_VERIFY, true));
        await(() -> text(a, R.id.my_numbers_summary).equals(a.getString(R.string.my_numbers_summary_zero)));
        AlertDialog ask = dialog();
        findEditTexts(ask.getWindow().getDecorView())[0].setText("+14155550199");
        press(DialogInterface.BUTTON_POSITIVE);
        a.finish();
        awaitPost();
        assertSame(ask, dialog());
    }

    @Test
    public void dialledNumberIsCalledFromTheChosenCallerIdAndHungUp() throws Exception {
        VoipClient.OwnedNumber mine = ownNumber(activated);
        shadowOf(ctx()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        DialerActivity d = open(DialerActivity.class, null);
        await(() -> text(d, R.id.dialer_caller_id).startsWith(mine.e164));
        d.findViewById(R.id.dialer_key_0).performLongClick();
        for (char c : "4930123456".toCharArray()) {
            d.findViewById(d.getResources().getIdentifier("dialer_key_" + c, "id", d.getPackageName())).performClick();
        }
        d.findViewById(R.id.dialer_call).performClick();
        Intent call = shadowOf(d).getNextStartedActivity();
        assertEquals("+4930123456", call.getStringExtra("destination"));

        InCallActivity a = open(InCallActivity.class, call);
        await(() -> text(a, R.id.incall_status).equals(a.getString(R.string.incall_status_connected)));
        com.twilio.voice.Call placed = Voice.calls.get(Voice.calls.size() - 1);
        assertEquals(mine.e164, placed.params.get("CallerId"));
        assertEquals("+4930123456", placed.getTo());

        a.findViewById(R.id.incall_mute).performClick();
        assertTrue(placed.isMuted());
        a.findViewById(R.id.incall_keypad).performClick();
        View keypad = ShadowDialog.getLatestDialog().findViewById(R.id.dtmf_pound);
        keypad.performClick();
        assertEquals("#", placed.getSentDigits());

        a.findViewById(R.id.incall_hangup).performClick();
        await(() -> text(a, R.id.incall_status).equals(a.getString(R.string.incall_status_disconnected)));
    }

    /** Waits until a background result is posted to the main looper, then runs it. */
    static void awaitPost() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callClosedWhileItsTokenIsFetchedIsNotPlaced() throws Exception {
        shadowOf(ctx()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        int placed = Voice.calls.size();
        InCallActivity a = Robolectric.buildActivity(InCallActivity.class, new Intent(ctx(), InCallActivity.class)
                .putExtra("destination", "+4930123456").putExtra("caller_id", "+14155550111")).create().get();
        a.findViewById(R.id.incall_hangup).performClick();
        awaitPost();
        assertEquals(placed, Voice.calls.size());
    }

    @Test
    public void incomingTwilioCallRingsAndIsAnswered() throws Exception {
        shadowOf(ctx()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Bundle push = new Bundle();
        push.putString("twi_message_type", "twilio.voice.call");
        push.putString("twi_call_sid", "CA100");
        push.putString("twi_from", "+14155550100");
        push.putString("twi_to", "+14155550111");
        assertTrue(TwilioVoiceClient.handleIncomingPush(ctx(), push));
        assertEquals(1, notifications().size());

        Intent ring = shadowOf(ctx()).getNextStartedActivity();
        IncomingCallActivity in = open(IncomingCallActivity.class, ring);
        assertEquals("+1 415 555 0100", text(in, R.id.incoming_caller_label));
        in.findViewById(R.id.incoming_accept).performClick();
        InCallActivity a = open(InCallActivity.class, shadowOf(in).getNextStartedActivity());
        await(() -> text(a, R.id.incall_status).equals(a.getString(R.string.incall_status_connected)));
        assertEquals(0, notifications().size());
        a.findViewById(R.id.incall_hangup).performClick();
    }

    @Test
    public void worldPhonePushRingsAndDeclineStopsTheRinging() throws Exception {
        String push = new JSONObject().put("type", "voip.incoming-call").put("callId", "wp-1")
                .put("conferenceName", "room-1").put("callerE164", "+14155550100").toString();
        assertTrue(WorldPhoneIncomingCallNotifier.handlePush(ctx(), push));
        Notification ringing = notifications().get(0);
        assertTrue((ringing.flags & Notification.FLAG_INSISTENT) != 0);

        IncomingCallActivity in = open(IncomingCallActivity.class, shadowOf(ctx()).getNextStartedActivity());
        in.findViewById(R.id.incoming_decline).performClick();
        assertTrue(in.isFinishing());
        assertEquals(0, notifications().size());
    }

    @Test
    public void worldPhoneCallIsAnsweredIntoItsConference() throws Exception {
        shadowOf(ctx()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        WorldPhoneIncomingCallNotifier.handlePush(ctx(), new JSONObject().put("type", "voip.incoming-call").put("callId", "wp-2")
                .put("conferenceName", "room-2").put("callerE164", "+14155550100").put("calledE164", "+14155550111").toString());
        IncomingCallActivity in = open(IncomingCallActivity.class, shadowOf(ctx()).getNextStartedActivity());
        in.findViewById(R.id.incoming_accept).performClick();
        InCallActivity a = open(InCallActivity.class, shadowOf(in).getNextStartedActivity());
        await(() -> text(a, R.id.incall_status).equals(a.getString(R.string.incall_status_connected)));
        com.twilio.voice.Call bridge = Voice.calls.get(Voice.calls.size() - 1);
        assertEquals("conference:room-2", bridge.getTo());
        assertEquals("+14155550111", bridge.params.get("CallerId"));
        assertTrue(notifications().isEmpty());
        a.findViewById(R.id.incall_hangup).performClick();
    }

    @Test
    public void textIsComposedSentAndTheReplyShowsInTheThread() throws Exception {
        VoipClient.OwnedNumber mine = ownNumber(activated);
        SmsThreadListActivity list = open(SmsThreadListActivity.class, null);
        await(() -> text(list, R.id.sms_threads_summary).equals(list.getString(R.string.sms_threads_summary_zero)));
        list.findViewById(R.id.sms_compose_fab).performClick();
        SmsComposeActivity c = open(SmsComposeActivity.class, shadowOf(list).getNextStartedActivity());
        await(() -> ((Spinner) c.findViewById(R.id.sms_compose_from)).getCount() == 1);
        ((EditText) c.findViewById(R.id.sms_compose_to)).setText("+447700900123");
        ((EditText) c.findViewById(R.id.sms_compose_body)).setText("Hi there");
        c.findViewById(R.id.sms_compose_send).performClick();
        await(c::isFinishing);

        webhook(activated, "/webhooks/voip/sms", new JSONObject().put("from", "+447700900123").put("to", mine.e164).put("body", "Hello back"));
        SmsThreadListActivity again = open(SmsThreadListActivity.class, null);
        await(() -> count(again, R.id.sms_threads_list) == 1);
        assertEquals("1", text(row(again, R.id.sms_threads_list, 0), R.id.sms_thread_unread_badge));
        row(again, R.id.sms_threads_list, 0).performClick();
        SmsConversationActivity conv = open(SmsConversationActivity.class, shadowOf(again).getNextStartedActivity());
        await(() -> count(conv, R.id.sms_conversation_list) == 2);
        assertEquals("Hello back", text(row(conv, R.id.sms_conversation_list, 1), R.id.sms_message_body));
        await(() -> {
            try {
                return VoipClient.listSmsThreads(ctx(), null, 50, null).get(0).unreadCount == 0;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void inboundTextPushNotifiesAndOpensItsThread() throws Exception {
        String push = new JSONObject().put("type", "sms.inbound").put("threadId", "t1").put("fromE164", "+447700900123")
                .put("body", "Parcel at the door").put("messageId", "m1").toString();
        assertTrue(SmsInboundNotifier.handlePush(ctx(), push));
        Notification n = notifications().get(0);
        assertEquals("Parcel at the door", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SmsConversationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("t1", tap.getStringExtra("thread_id"));
    }

    @Test
    public void voicemailIsListedPlayedAndDeleted() throws Exception {
        VoipClient.OwnedNumber mine = ownNumber(activated);
        String id = webhook(activated, "/webhooks/voip/voicemail", new JSONObject().put("from", "+14155550100")
                .put("to", mine.e164).put("durationSec", 2)).getString("id");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(ctx().getCacheDir(), "voicemail-" + id + ".wav").getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));

        MyNumbersActivity numbers = open(MyNumbersActivity.class, null);
        numbers.findViewById(R.id.my_numbers_voicemail).performClick();
        VoicemailListActivity a = open(VoicemailListActivity.class, shadowOf(numbers).getNextStartedActivity());
        await(() -> count(a, R.id.voicemail_list) == 1);
        assertTrue(text(a, R.id.voicemail_summary).contains("1 new"));

        row(a, R.id.voicemail_list, 0).findViewById(R.id.voicemail_play).performClick();
        await(() -> {
            try {
                return VoipClient.listVoicemails(ctx(), null).get(0).readAtIso != null;
            } catch (Exception e) {
                return false;
            }
        });
        row(a, R.id.voicemail_list, 0).performLongClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(a, R.id.voicemail_summary).equals(a.getString(R.string.voicemail_summary_zero)));
    }

    static EditText[] findEditTexts(View root) {
        java.util.List<EditText> out = new java.util.ArrayList<>();
        collect(root, EditText.class, out);
        return out.toArray(new EditText[0]);
    }

    private static TextView findCode(View root) {
        java.util.List<TextView> out = new java.util.ArrayList<>();
        collect(root, TextView.class, out);
        for (TextView t : out) if (t.getText().toString().matches("\\d{6}")) return t;
        throw new AssertionError("no code shown");
    }

    private static <V extends View> void collect(View v, Class<V> cls, java.util.List<V> out) {
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), cls, out);
        }
    }
}
