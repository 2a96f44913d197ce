package global.omemo.app.miniapps.calls;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.notify.WorldPhoneIncomingCallNotifier;

/**
 * Full-screen incoming-call screen. Wakes the screen, shows
 * the caller-ID + accept/decline buttons. Accept launches InCallActivity;
 * decline calls {@link TwilioVoiceClient#rejectInvite(String)} and finishes.
 */
public class IncomingCallActivity extends XmppActivity {

    public static final String EXTRA_CALL_INVITE_ID = "call_invite_id";
    public static final String EXTRA_CALLER_E164 = "caller_e164";
    /** Optional display label for the caller. */
    public static final String EXTRA_CALLER_LABEL = "caller_label";
    public static final String EXTRA_CALLED_NUMBER_E164 = "called_e164";
    /** True for world phone calls; decline cancels the ringing notification
     * instead of rejecting an invite, and accept passes {@link #EXTRA_CONFERENCE_NAME} on. */
    public static final String EXTRA_WORLD_PHONE_CALL = "world_phone_call";
    public static final String EXTRA_CONFERENCE_NAME = "conference_name";

    @Override
    public void onBackendConnected() {}

    @Override
    public void refreshUiReal() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Show over the lockscreen + wake the display so the user actually
        // notices the incoming call.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 27 and later these methods do what the window flags above do; both are set so
        // older and newer releases behave alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        setContentView(R.layout.activity_incoming_call);

        final String inviteId = getIntent().getStringExtra(EXTRA_CALL_INVITE_ID);
        final String callerE164 = getIntent().getStringExtra(EXTRA_CALLER_E164);
        String fromDisplay = getIntent().getStringExtra(EXTRA_CALLER_LABEL);
        final String calledE164 = getIntent().getStringExtra(EXTRA_CALLED_NUMBER_E164);
        final boolean worldPhone = getIntent().getBooleanExtra(EXTRA_WORLD_PHONE_CALL, false);
        final String conferenceName = getIntent().getStringExtra(EXTRA_CONFERENCE_NAME);

        // Fall back to a saved contact name when no label was passed.
        if (fromDisplay == null || fromDisplay.isEmpty()) {
            // The passed label wins; the resolved contact name is only a fallback and may still be
            // null.
            fromDisplay = CallerIdResolver.resolveDisplayName(this, callerE164);
        }
        final String bigLine = CallerIdResolver.formatE164(callerE164);
        // The sub line is dropped when it adds nothing: a null or empty name, or one equal to the
        // formatted or raw number.
        final String subLine = (fromDisplay != null && !fromDisplay.isEmpty()
                && !fromDisplay.equals(bigLine) && !fromDisplay.equals(callerE164))
                ? fromDisplay
                : null;

        TextView labelView = (TextView) findViewById(R.id.incoming_caller_label);
        TextView e164View = (TextView) findViewById(R.id.incoming_caller_e164);
        // With a name, it goes on top and the formatted number below, hidden if empty; without
        // one, the number or the unknown-caller text goes on top.
        if (subLine != null) {
            labelView.setText(subLine);
            if (bigLine.isEmpty()) {
                e164View.setVisibility(View.GONE);
            } else {
                e164View.setText(bigLine);
                e164View.setVisibility(View.VISIBLE);
            }
        } else {
            labelView.setText(bigLine.isEmpty() ? getString(R.string.incoming_caller_unknown) : bigLine);
            e164View.setVisibility(View.GONE);
        }

        // Show which of the user's numbers this call came in on.
        TextView calledView = (TextView) findViewById(R.id.incoming_called_number);
        // Hidden when the intent gave no called number.
        if (calledE164 != null && !calledE164.isEmpty()) {
            calledView.setText(getString(R.string.incoming_called_to_fmt,
                    CallerIdResolver.formatE164(calledE164)));
        } else {
            calledView.setVisibility(View.GONE);
        }

        findViewById(R.id.incoming_decline).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Decline sends no reject for world phone calls; the invite id only serves as the
                // key of the notification to cancel.
                if (worldPhone) {
                    // World calls have no invite to reject; just cancel the
                    // ringing notification.
                    WorldPhoneIncomingCallNotifier.cancel(IncomingCallActivity.this, inviteId);
                } else {
                    TwilioVoiceClient client = new TwilioVoiceClient(IncomingCallActivity.this);
                    client.rejectInvite(inviteId);
                }
                finish();
            }
        });

        findViewById(R.id.incoming_accept).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Only open the in-call screen while there is still an
                // invite to answer.
                if (!worldPhone && !TwilioVoiceClient.hasPendingInvite(inviteId)) {
                    finish();
                    return;
                }
                Intent i = new Intent(IncomingCallActivity.this, InCallActivity.class);
                // Null numbers are passed on as "", so InCallActivity always gets strings for
                // these two extras.
                i.putExtra("destination", callerE164 == null ? "" : callerE164);
                // The number that was called is shown as the caller-id on the
                // in-call screen, so the user knows which of their numbers was hit.
                i.putExtra("caller_id", calledE164 == null ? "" : calledE164);
                i.putExtra(EXTRA_CALL_INVITE_ID, inviteId);
                i.putExtra("inbound", true);
                if (worldPhone) {
                    // The ringing notification is cancelled before the in-call screen starts; the
                    // conference name is only passed for world phone calls.
                    WorldPhoneIncomingCallNotifier.cancel(IncomingCallActivity.this, inviteId);
                    i.putExtra(EXTRA_WORLD_PHONE_CALL, true);
                    i.putExtra(EXTRA_CONFERENCE_NAME, conferenceName);
                }
                startActivity(i);
                finish();
            }
        });
    }
}
