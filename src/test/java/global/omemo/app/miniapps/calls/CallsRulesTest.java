package global.omemo.app.miniapps.calls;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.calls.CallsJobsTest.ctx;
import static global.omemo.app.miniapps.calls.CallsJobsTest.dialog;
import static global.omemo.app.miniapps.calls.CallsJobsTest.findEditTexts;
import static global.omemo.app.miniapps.calls.CallsJobsTest.open;
import static global.omemo.app.miniapps.calls.CallsJobsTest.ownNumber;
import static global.omemo.app.miniapps.calls.CallsJobsTest.press;
import static global.omemo.app.miniapps.calls.CallsJobsTest.text;
import static global.omemo.app.miniapps.calls.CallsJobsTest.topUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.notify.SmsInboundNotifier;
import global.omemo.app.notify.WorldPhoneIncomingCallNotifier;
import global.omemo.app.notify.WorldPhonePushRegistration;
import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the world-phone jobs rest on: number shapes, money, error texts, call guards, push handling. */
@RunWith(RobolectricTestRunner.class)
public class CallsRulesTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    private static BuyNumberActivity search(String country, int type) {
        BuyNumberActivity a = open(BuyNumberActivity.class, null);
        ((AutoCompleteTextView) a.findViewById(R.id.buy_number_country)).setText(country, false);
        AutoCompleteTextView t = a.findViewById(R.id.buy_number_type);
        t.setText(a.getString(type), false);
        a.findViewById(R.id.buy_number_search).performClick();
        return a;
    }

    @Test
    public void buyingWithTooLittleCreditNamesBothAmountsAndSubDollarAmountsGetFourDecimals() throws Exception {
        BuyNumberActivity a = search("United States", R.string.buy_number_type_local);
        LinearLayout results = a.findViewById(R.id.buy_number_results);
        await(() -> results.getChildCount() > 0);
        assertEquals(a.getString(R.string.buy_number_price_strip_fmt, "$1.15", "$0.0100"), text(a, R.id.buy_number_price_line));
        results.getChildAt(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(a, R.id.buy_number_status).equals(a.getString(R.string.buy_number_insufficient_balance_fmt, "$1.15", "$0.0000")));
    }

    @Test
    public void aCountryNeedingARegulatoryBundleStopsThePurchaseUntilOneIsGivenAndUnofferedTypesAreNamed() throws Exception {
        topUp(activated, 1000);
        BuyNumberActivity a = search("gb", R.string.buy_number_type_mobile);
        LinearLayout results = a.findViewById(R.id.buy_number_results);
        await(() -> results.getChildCount() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.buy_number_regulatory_bundle_layout).getVisibility());
        results.getChildAt(0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.buy_number_bundle_required_inline), text(a, R.id.buy_number_status));
        assertTrue(VoipClient.listOwnedNumbers(ctx()).isEmpty());

        BuyNumberActivity us = search("US", R.string.buy_number_type_mobile);
        await(() -> text(us, R.id.buy_number_status).equals(us.getString(R.string.buy_number_country_unavailable)));
    }

    @Test
    public void dialerCallsOnlyAPlusNumberOfNineOrMoreAndPlusOnlyLeadsTheNumber() throws Exception {
        ownNumber(activated);
        DialerActivity d = open(DialerActivity.class, null);
        await(() -> !text(d, R.id.dialer_caller_id).isEmpty());
        View call = d.findViewById(R.id.dialer_call);
        for (String k : new String[] {"1", "0"}) d.findViewById(d.getResources().getIdentifier("dialer_key_" + k, "id", d.getPackageName())).performClick();
        d.findViewById(R.id.dialer_key_0).performLongClick();
        d.findViewById(R.id.dialer_key_5).performClick();
        assertEquals("1005", text(d, R.id.dialer_destination));

        d.findViewById(R.id.dialer_backspace).performLongClick();
        d.findViewById(R.id.dialer_key_0).performLongClick();
        for (int i = 0; i < 7; i++) d.findViewById(R.id.dialer_key_5).performClick();
        assertFalse(call.isEnabled());
        d.findViewById(R.id.dialer_key_5).performClick();
        assertTrue(call.isEnabled());
    }

    @Test
    public void composerChecksTheNumberLocallyWarnsOfMexicanSenderRewriteAndNamesServerErrors() throws Exception {
        topUp(activated, 115);
        VoipClient.AvailableNumber n = VoipClient.searchNumbers(ctx(), "US", "Local", "", null, 20).numbers.get(0);
        VoipClient.purchaseNumber(ctx(), n.e164, "LOCAL", "US", null, null);
        SmsComposeActivity c = open(SmsComposeActivity.class, null);
        await(() -> ((Spinner) c.findViewById(R.id.sms_compose_from)).getCount() == 1);
        EditText to = c.findViewById(R.id.sms_compose_to);
        ((EditText) c.findViewById(R.id.sms_compose_body)).setText("hola");

        to.setText("5215512345678");
        c.findViewById(R.id.sms_compose_send).performClick();
        assertEquals(c.getString(R.string.sms_compose_bad_number), text(c, R.id.sms_compose_status));

        to.setText("+52 1 55 1234 5678");
        assertEquals(View.VISIBLE, c.findViewById(R.id.sms_compose_sender_warning).getVisibility());
        c.findViewById(R.id.sms_compose_send).performClick();
        await(() -> text(c, R.id.sms_compose_status).equals(c.getString(R.string.sms_send_err_balance)));
    }

    @Test
    public void aFailedSendInTheThreadLeavesTheBubbleSendingAndShowsTheReason() throws Exception {
        VoipClient.OwnedNumber mine = ownNumber(activated);
        VoipClient.releaseNumber(ctx(), mine.id);
        SmsConversationActivity a = open(SmsConversationActivity.class, new Intent(ctx(), SmsConversationActivity.class)
                .putExtra("peer_e164", "+447700900123").putExtra("owned_phone_id", mine.id));
        ((EditText) a.findViewById(R.id.sms_conversation_input)).setText("still there?");
        a.findViewById(R.id.sms_conversation_send).performClick();
        await(() -> text(a, R.id.sms_conversation_status).equals(a.getString(R.string.sms_send_err_not_owned)));
        View bubble = CallsJobsTest.row(a, R.id.sms_conversation_list, 0);
        assertTrue(text(bubble, R.id.sms_message_meta).endsWith(a.getString(R.string.sms_status_sending)));
    }

    @Test
    public void callerIdVerificationRejectsMalformedNumbersLocallyAndExplainsServerRefusals() throws Exception {
        VoipClient.OwnedNumber mine = ownNumber(activated);
        MyNumbersActivity a = open(MyNumbersActivity.class, null);
        a.findViewById(R.id.my_numbers_use_own).performClick();
        findEditTexts(dialog().getWindow().getDecorView())[0].setText("+0123");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(findText(dialog(), a.getString(R.string.caller_id_invalid_number)));

        a.findViewById(R.id.my_numbers_use_own).performClick();
        findEditTexts(dialog().getWindow().getDecorView())[0].setText(mine.e164);
        press(DialogInterface.BUTTON_POSITIVE);
        String expected = a.getString(R.string.caller_id_error_fmt, a.getString(R.string.caller_id_error_already_yours));
        await(() -> findText(dialog(), expected));
    }

    private static boolean findText(androidx.appcompat.app.AlertDialog d, String s) {
        android.widget.TextView m = d.findViewById(android.R.id.message);
        return m != null && s.equals(m.getText().toString());
    }

    @Test
    public void inCallScreenRefusesMissingNumbersExpiredInvitesAndADeniedMicrophone() {
        InCallActivity noDest = open(InCallActivity.class, new Intent(ctx(), InCallActivity.class).putExtra("destination", "+4930123456"));
        assertEquals(noDest.getString(R.string.incall_missing_destination), text(noDest, R.id.incall_status));

        InCallActivity expired = open(InCallActivity.class, new Intent(ctx(), InCallActivity.class).putExtra("call_invite_id", "CA-gone"));
        assertEquals(expired.getString(R.string.incall_status_error_fmt, "call_invite_expired"), text(expired, R.id.incall_status));

        shadowOf(ctx()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        InCallActivity denied = open(InCallActivity.class, new Intent(ctx(), InCallActivity.class)
                .putExtra("destination", "+4930123456").putExtra("caller_id", "+14155550111"));
        denied.onRequestPermissionsResult(1234, new String[] {Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals(denied.getString(R.string.incall_microphone_required), text(denied, R.id.incall_status));
    }

    @Test
    public void ringingScreenPutsAGivenNameOverTheNumberAndAnUnknownCallerOtherwise() {
        IncomingCallActivity named = open(IncomingCallActivity.class, new Intent(ctx(), IncomingCallActivity.class)
                .putExtra("caller_e164", "+14155550100").putExtra("caller_label", "Ana").putExtra("called_e164", "+14155550111"));
        assertEquals("Ana", text(named, R.id.incoming_caller_label));
        assertEquals("+1 415 555 0100", text(named, R.id.incoming_caller_e164));
        assertEquals(named.getString(R.string.incoming_called_to_fmt, "+1 415 555 0111"), text(named, R.id.incoming_called_number));

        IncomingCallActivity unknown = open(IncomingCallActivity.class, new Intent(ctx(), IncomingCallActivity.class));
        assertEquals(unknown.getString(R.string.incoming_caller_unknown), text(unknown, R.id.incoming_caller_label));
        assertEquals(View.GONE, unknown.findViewById(R.id.incoming_called_number).getVisibility());
    }

    @Test
    public void aDeclinedTwilioInviteIsRejectedAndACancelledOneStopsRinging() {
        IncomingCallActivity in = open(IncomingCallActivity.class, ring("CA200", "twilio.voice.call"));
        in.findViewById(R.id.incoming_decline).performClick();
        assertFalse(TwilioVoiceClient.hasPendingInvite("CA200"));
        assertTrue(CallsJobsTest.notifications().isEmpty());

        ring("CA201", "twilio.voice.call");
        assertTrue(TwilioVoiceClient.hasPendingInvite("CA201"));
        ring("CA201", "twilio.voice.cancel");
        assertFalse(TwilioVoiceClient.hasPendingInvite("CA201"));
        assertTrue(CallsJobsTest.notifications().isEmpty());
    }

    @Test
    public void deviceRegistersItsPushTokenForIncomingCallsWithAPortalAccessToken() throws Exception {
        TwilioVoiceClient.registerForIncoming(ctx(), "fcm-token-1");
        await(() -> com.twilio.voice.Voice.registeredTokens.contains("fcm-token-1"));
    }

    /** Hands a Twilio push to the client and returns the ringing screen it started, if any. */
    private static Intent ring(String sid, String type) {
        android.os.Bundle push = new android.os.Bundle();
        push.putString("twi_message_type", type);
        push.putString("twi_call_sid", sid);
        push.putString("twi_from", "+14155550100");
        assertTrue(TwilioVoiceClient.handleIncomingPush(ctx(), push));
        return shadowOf(ctx()).getNextStartedActivity();
    }

    @Test
    public void dashboardMoneyAndNumberFormats() {
        assertEquals("-$12.34", OutboundCallsActivity.formatMoney(-1234, "USD"));
        assertEquals("€0.05", OutboundCallsActivity.formatMoney(5, "eur"));
        assertEquals("JPY 12.34", OutboundCallsActivity.formatMoney(1234, "JPY"));
        assertEquals("+1 415 555 0123", SmsThreadListActivity.formatPretty("+14155550123"));
        assertEquals("+447700900123", SmsThreadListActivity.formatPretty("+447700900123"));
    }

    @Test
    public void dashboardOfADeviceNotActivatedShowsNoBalanceAndNoRecentActivity() {
        new PolicyManager(ctx()).clear();
        OutboundCallsActivity a = open(OutboundCallsActivity.class, null);
        try {
            await(() -> text(a, R.id.calls_balance_pill).equals("—"));
            await(() -> text(a, R.id.world_phone_recent_empty).equals(a.getString(R.string.world_phone_recent_unavailable)));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertEquals(a.getString(R.string.sms_threads_load_failed_fmt, "not_activated"), text(a, R.id.calls_status));
    }

    @Test
    public void pushesOfOtherTypesOrWithoutTheirIdsAreLeftForOtherHandlers() throws Exception {
        assertFalse(SmsInboundNotifier.handlePush(ctx(), new JSONObject().put("type", "voip.incoming-call").toString()));
        assertFalse(SmsInboundNotifier.handlePush(ctx(), "not json"));
        assertFalse(WorldPhoneIncomingCallNotifier.handlePush(ctx(), new JSONObject().put("type", "voip.incoming-call").put("callId", "c1").toString()));
        assertTrue(CallsJobsTest.notifications().isEmpty());
    }

    @Test
    public void pushEndpointIsPostedOncePerPurposeUntilItChangesAndPrepareFillsThePushAccount() throws Exception {
        Account account = new Account(Jid.of("ana@chat.local/phone"), "pw");
        WorldPhonePushRegistration.prepare(ctx(), account);
        assertEquals("ana@chat.local", PreferenceManager.getDefaultSharedPreferences(ctx()).getString("up_push_account", null));

        @SuppressWarnings("unchecked")
        java.util.List<JSONObject> posted = (java.util.List<JSONObject>) activated.portal.state.get("push-endpoints");
        android.content.SharedPreferences prefs = PolicyManager.getPrefs(ctx());
        String app = ctx().getPackageName();
        WorldPhonePushRegistration.publish(ctx(), app, "omemo-world-phone", "https://up.chat.local/a");
        await(() -> "https://up.chat.local/a".equals(prefs.getString("world_phone_push_last_endpoint_purpose_v1", null)));
        assertEquals("WORLD_PHONE", posted.get(0).getString("purpose"));

        posted.clear();
        WorldPhonePushRegistration.publish(ctx(), app, "omemo-world-phone", "https://up.chat.local/a");
        WorldPhonePushRegistration.publish(ctx(), "other.app", "omemo-world-phone", "https://up.chat.local/b");
        WorldPhonePushRegistration.publish(ctx(), "global.omemo.keymail", "keymail-new-mail", "https://up.chat.local/k");
        await(() -> posted.size() == 1);
        Thread.sleep(300);
        assertEquals(1, posted.size());
        assertEquals("KEYMAIL", posted.get(0).getString("purpose"));
    }
}
