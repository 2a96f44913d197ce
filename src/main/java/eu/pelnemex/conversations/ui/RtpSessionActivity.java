package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;

import co.silento.chat.R;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.collect.ImmutableSet;

import eu.pelnemex.conversations.databinding.ActivityRtpSessionBinding;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.Media;
import eu.pelnemex.conversations.xmpp.jingle.RtpEndUserState;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;

import java.util.Set;

/**
 * The call screen: who is called, from which account, and how far the call got; accept and
 * reject while it rings here, then hang up, speaker and mute. Opened with the call's account,
 * contact and session id, it shows that call, running or ended.
 */
public class RtpSessionActivity extends XmppActivity {

    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_WITH = "with";
    public static final String EXTRA_SESSION_ID = "session_id";
    public static final String ACTION_MAKE_VOICE_CALL = "action_make_voice_call";

    private ActivityRtpSessionBinding binding;
    private JingleRtpConnection rtp;

    /** The media a call action asks for. */
    public static Set<Media> actionToMedia(String action) {
        if (ACTION_MAKE_VOICE_CALL.equals(action)) return ImmutableSet.of(Media.AUDIO);
        throw new IllegalArgumentException(action);
    }

    /** Opens the screen of this call. */
    public static Intent intent(Context context, JingleRtpConnection rtp) {
        return new Intent(context, RtpSessionActivity.class)
                .putExtra(EXTRA_ACCOUNT, rtp.account.getJid().asBareJid().toString())
                .putExtra(EXTRA_WITH, rtp.getWith().toString())
                .putExtra(EXTRA_SESSION_ID, rtp.sessionId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_rtp_session);
        setSupportActionBar(binding.toolbar);
        binding.acceptCall.setOnClickListener(v -> rtp.acceptCall());
        binding.rejectCall.setOnClickListener(v -> rtp.rejectCall());
        binding.endCall.setOnClickListener(v -> rtp.endCall());
        binding.inCallActionLeft.setOnClickListener(v -> {
            rtp.setSpeakerOn(!rtp.isSpeakerOn());
            refreshUiReal();
        });
        binding.inCallActionRight.setOnClickListener(v -> {
            rtp.setMicrophoneEnabled(!rtp.isMicrophoneEnabled());
            refreshUiReal();
        });
    }

    @Override
    protected void onBackendConnected() {
        final Intent intent = getIntent();
        final Account account = xmppConnectionService.findAccountByJid(Jid.of(intent.getStringExtra(EXTRA_ACCOUNT)));
        initializeActivityWithRunningRtpSession(account, Jid.of(intent.getStringExtra(EXTRA_WITH)),
                intent.getStringExtra(EXTRA_SESSION_ID));
    }

    /** Shows the account's call of that session id; the screen closes when the account knows no such call. */
    public void initializeActivityWithRunningRtpSession(Account account, Jid with, String sessionId) {
        rtp = account == null || account.xmppConnection == null ? null
                : account.xmppConnection.getManager(JingleManager.class).findJingleRtpConnection(sessionId);
        if (rtp == null) {
            finish();
            return;
        }
        binding.with.setText(account.getRoster().getContact(with.asBareJid()).getDisplayName());
        binding.withJid.setText(with.asBareJid().toString());
        binding.usingAccount.setText(getString(R.string.rtp_using_account, account.getJid().asBareJid()));
        refreshUiReal();
    }

    @Override
    protected void refreshUiReal() {
        if (rtp == null) return;
        final RtpEndUserState state = rtp.getEndUserState();
        binding.callState.setText(stateText(state));
        final boolean ringingHere = state == RtpEndUserState.INCOMING_CALL;
        final boolean running = state == RtpEndUserState.CONNECTING || state == RtpEndUserState.CONNECTED;
        binding.acceptCall.setVisibility(ringingHere ? View.VISIBLE : View.GONE);
        binding.rejectCall.setVisibility(ringingHere ? View.VISIBLE : View.GONE);
        binding.endCall.setVisibility(!ringingHere && !state.isTerminal() ? View.VISIBLE : View.GONE);
        binding.inCallActionLeft.setVisibility(running ? View.VISIBLE : View.GONE);
        binding.inCallActionRight.setVisibility(running ? View.VISIBLE : View.GONE);
        showSwitched(binding.inCallActionLeft, rtp.isSpeakerOn());
        showSwitched(binding.inCallActionRight, running && !rtp.isMicrophoneEnabled());
        binding.callWaveform.setLive(state == RtpEndUserState.CONNECTED);
    }

    private void showSwitched(FloatingActionButton button, boolean on) {
        button.setActivated(on);
        button.setBackgroundTintList(ColorStateList.valueOf(
                ContextCompat.getColor(this, on ? R.color.rtp_action_on : R.color.rtp_action_off)));
    }

    private static int stateText(RtpEndUserState state) {
        switch (state) {
            case INCOMING_CALL: return R.string.rtp_state_incoming_call;
            case FINDING_DEVICE: return R.string.rtp_state_finding_device;
            case RINGING: return R.string.rtp_state_ringing;
            case CONNECTING: return R.string.rtp_state_connecting;
            case CONNECTED: return R.string.rtp_state_connected;
            case DECLINED_OR_BUSY: return R.string.rtp_state_declined_or_busy;
            case RETRACTED: return R.string.rtp_state_retracted;
            case CONNECTIVITY_ERROR: return R.string.rtp_state_connectivity_error;
            case NO_INTERNET: return R.string.rtp_state_no_internet;
            default: return R.string.rtp_state_ended;
        }
    }
}
