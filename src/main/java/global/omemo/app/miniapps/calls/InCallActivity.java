package global.omemo.app.miniapps.calls;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.widget.RtpWaveformView;

/**
 * In-call screen for a Twilio voice call. The {@link TwilioVoiceClient} is owned by this
 * activity for the lifetime of the call — destroying the activity hangs up an active call.
 */
public class InCallActivity extends XmppActivity
    implements TwilioVoiceClient.CallStateListener {

  public static final String EXTRA_DESTINATION = "destination"; // E.164
  public static final String EXTRA_CALLER_ID = "caller_id"; // caller's E.164
  public static final String EXTRA_CALL_INVITE_ID = "call_invite_id"; // for inbound
  // Existing Twilio conference name to bridge into. When set, the activity joins the
  // conference instead of dialing a destination.
  public static final String EXTRA_CONFERENCE_NAME = "conference_name";
  // True when the activity runs a world-phone bridge call into a conference.
  public static final String EXTRA_WORLD_PHONE_CALL = "world_phone_call";
  public static final String EXTRA_INBOUND = "inbound"; // false => outbound dial

  /**
   * The request code is matched in onRequestPermissionsResult().
   */
  private static final int RECORD_AUDIO_REQ = 1234;

  /**
   * A single thread, so token fetches run one at a time.
   */
  private final java.util.concurrent.ExecutorService io =
      java.util.concurrent.Executors.newSingleThreadExecutor();
  /**
   * Listener callbacks and io results are posted here so that views are only touched on the main
   * thread.
   */
  private final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());

  private TwilioVoiceClient client;

  private TextView destinationLabel;
  // Sublabel under the destination name showing the phone number when the big
  // destinationLabel shows a resolved contact name.
  private TextView subLabel;
  private TextView statusLabel;
  private Chronometer timer;
  private RtpWaveformView waveform; // local-mic level waveform on active call
  private MaterialButton muteBtn, speakerBtn, keypadBtn, hangupBtn;
  private String destination;
  private String callerId;
  private String callInviteId;
  private String conferenceName;
  private boolean worldPhoneCall;
  private boolean inbound;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_in_call);
    // Keeps the screen on for as long as this screen is visible.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    destinationLabel = findViewById(R.id.incall_destination);
    subLabel = findViewById(R.id.incall_subline);
    statusLabel = findViewById(R.id.incall_status);
    timer = findViewById(R.id.incall_timer);
    waveform = findViewById(R.id.incall_waveform);
    muteBtn = findViewById(R.id.incall_mute);
    speakerBtn = findViewById(R.id.incall_speaker);
    keypadBtn = findViewById(R.id.incall_keypad);
    hangupBtn = findViewById(R.id.incall_hangup);

    destination = getIntent().getStringExtra(EXTRA_DESTINATION);
    callerId = getIntent().getStringExtra(EXTRA_CALLER_ID);
    callInviteId = getIntent().getStringExtra(EXTRA_CALL_INVITE_ID);
    conferenceName = getIntent().getStringExtra(EXTRA_CONFERENCE_NAME);
    worldPhoneCall = getIntent().getBooleanExtra(EXTRA_WORLD_PHONE_CALL, false);
    // Inbound when flagged explicitly, when an invite id is present, or for a world-phone
    // conference bridge, which joins rather than dials.
    boolean inboundExtra = getIntent().getBooleanExtra(EXTRA_INBOUND, false);
    // A world-phone bridge counts as inbound, so startCall() routes it to startInboundCall(),
    // which then branches to the conference join.
    inbound = inboundExtra
        || worldPhoneCall
        || (callInviteId != null && !callInviteId.isEmpty());

    // Guard: world-phone bridge call needs a conference name to join.
    if (worldPhoneCall && (conferenceName == null || conferenceName.isEmpty())) {
      statusLabel.setText(getString(R.string.incall_status_error_fmt, "missing_conference"));
      hangupBtn.setText(R.string.incall_close_button);
      hangupBtn.setOnClickListener(v -> finish());
      return;
    }

    // Guard: an inbound invite must still be pending; otherwise show an error
    // instead of trying to accept it.
    if (inbound && !worldPhoneCall && !TwilioVoiceClient.hasPendingInvite(callInviteId)) {
      statusLabel.setText(getString(R.string.incall_status_error_fmt, "call_invite_expired"));
      hangupBtn.setText(R.string.incall_close_button);
      hangupBtn.setOnClickListener(v -> finish());
      return;
    }

    // Guard: bare-minimum dial fields. Without a destination + caller_id we
    // can't fetch a token or place the call, so don't even try.
    if (!inbound
        && (destination == null || destination.isEmpty()
            || callerId == null || callerId.isEmpty())) {
      statusLabel.setText(R.string.incall_missing_destination);
      hangupBtn.setText(R.string.incall_close_button);
      hangupBtn.setOnClickListener(v -> finish());
      return;
    }

    // Show the contact name for the number when one is known, otherwise the
    // formatted number. Inbound calls without a destination show "Unknown caller".
    destinationLabel.setText(
        inbound
            ? (destination == null || destination.isEmpty()
                ? getString(R.string.incoming_caller_unknown)
                : CallerIdResolver.resolveOrFormat(this, destination))
            : CallerIdResolver.resolveOrFormat(this, destination));
    // Sublabel: populated only when destination is a known contact, so both the
    // name and the E.164 form are visible. Otherwise the big label already shows
    // the number and the sublabel stays hidden.
    String resolvedName = (destination != null && !destination.isEmpty())
        ? CallerIdResolver.resolveDisplayName(this, destination)
        : null;
    // The sublabel shows the formatted number only when a contact name was resolved. In every
    // other case the big label already shows the number.
    if (resolvedName != null && !resolvedName.isEmpty()) {
      subLabel.setText(CallerIdResolver.formatE164(destination));
      subLabel.setVisibility(View.VISIBLE);
    } else {
      subLabel.setVisibility(View.GONE);
    }
    statusLabel.setText(R.string.incall_status_connecting);

    client = new TwilioVoiceClient(this);

    // Toggle tints: active = omemo_ui_accent, idle = omemo_ui_outline.
    muteBtn.setOnClickListener(v -> {
      // The next state comes from the client rather than the button, so the tint follows the
      // client's state.
      boolean nextMuted = !client.isMuted();
      client.setMuted(nextMuted);
      muteBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
          nextMuted
              ? androidx.core.content.ContextCompat.getColor(this, R.color.omemo_ui_accent)
              : androidx.core.content.ContextCompat.getColor(this, R.color.omemo_ui_outline)));
    });
    speakerBtn.setOnClickListener(v -> {
      boolean nextOn = !client.isSpeakerphoneOn();
      client.setSpeakerphoneOn(nextOn);
      speakerBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(
          nextOn
              ? androidx.core.content.ContextCompat.getColor(this, R.color.omemo_ui_accent)
              : androidx.core.content.ContextCompat.getColor(this, R.color.omemo_ui_outline)));
    });
    // KEYPAD button: opens the in-call DTMF keypad.
    keypadBtn.setOnClickListener(v -> showDtmfKeypad());

    // Hang up an active call; with no active call, close the activity.
    hangupBtn.setOnClickListener(v -> {
      if (client != null && client.hasActiveCall()) {
        client.hangup();
      } else {
        finish();
      }
    });

    if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
        != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, RECORD_AUDIO_REQ);
    } else {
      startCall();
    }
  }

  @Override
  public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grants) {
    super.onRequestPermissionsResult(reqCode, perms, grants);
    if (reqCode == RECORD_AUDIO_REQ) {
      // grants[0] is the result for RECORD_AUDIO, the only permission requested. An empty array
      // means the request was interrupted and is treated as a denial.
      if (grants.length > 0 && grants[0] == PackageManager.PERMISSION_GRANTED) {
        startCall();
        return;
      }
      // Permission denied: reject the inbound invite so it is not left pending,
      // and tell the user why the call did not start.
      if (inbound && client != null) {
        client.rejectInvite(callInviteId);
      }
      statusLabel.setText(R.string.incall_microphone_required);
      hangupBtn.setText(R.string.incall_close_button);
    }
  }

  private void startCall() {
    if (inbound) {
      startInboundCall();
      return;
    }
    statusLabel.setText(R.string.incall_status_fetching_token);
    io.execute(
        () -> {
          String token = null;
          String err = null;
          try {
            // The token fetch runs on the single io thread, off the main thread. connect() and all
            // view updates happen back on the main thread through ui.post().
            token = client.fetchAccessToken();
          } catch (Exception e) {
            err = e.getMessage();
          }
          final String finalToken = token;
          final String finalErr = err;
          ui.post(
              () -> {
                // A screen closed during the fetch places no call, which onDestroy could not hang up.
                if (isFinishing() || isDestroyed()) return;
                // A null token with a null err means fetchAccessToken() returned null or threw
                // without a message. The format argument is then an empty string.
                if (finalToken == null) {
                  statusLabel.setText(getString(R.string.incall_token_failed_fmt,
                      finalErr == null ? "" : finalErr));
                  // Only the label changes here. The existing hang-up listener finishes the
                  // activity because no call is active.
                  hangupBtn.setText(R.string.incall_close_button);
                  return;
                }
                try {
                  client.connect(finalToken, destination, callerId, this);
                } catch (Throwable sdkEx) {
                  statusLabel.setText(getString(R.string.incall_status_error_fmt,
                      sdkEx.getClass().getSimpleName() + ": " + sdkEx.getMessage()));
                  hangupBtn.setText(R.string.incall_close_button);
                  hangupBtn.setOnClickListener(v -> finish());
                }
              });
        });
  }

  // Accepts the pending invite, or joins the conference for a world-phone bridge call.
  // Later state changes arrive through the CallStateListener callbacks.
  private void startInboundCall() {
    statusLabel.setText(R.string.incall_status_connecting);
    try {
      if (worldPhoneCall) {
        startWorldPhoneBridgeCall();
        return;
      }
      client.acceptInvite(callInviteId, this);
      // onConnected() flips the timer visible + status to "Connected".
    } catch (Throwable sdkEx) {
      statusLabel.setText(getString(R.string.incall_status_error_fmt,
          sdkEx.getClass().getSimpleName() + ": " + sdkEx.getMessage()));
      hangupBtn.setText(R.string.incall_close_button);
      hangupBtn.setOnClickListener(v -> finish());
    }
  }

  // Fetches an access token, then joins the named conference. Mirrors startCall()'s
  // fetch-token-then-connect flow, but no destination party is dialed.
  private void startWorldPhoneBridgeCall() {
    statusLabel.setText(R.string.incall_status_fetching_token);
    io.execute(
        () -> {
          String token = null;
          String err = null;
          try {
            token = client.fetchAccessToken();
          } catch (Exception e) {
            err = e.getMessage();
          }
          final String finalToken = token;
          final String finalErr = err;
          ui.post(
              () -> {
                if (isFinishing() || isDestroyed()) return;
                if (finalToken == null) {
                  statusLabel.setText(getString(R.string.incall_token_failed_fmt,
                      finalErr == null ? "" : finalErr));
                  hangupBtn.setText(R.string.incall_close_button);
                  return;
                }
                try {
                  client.connectToConference(finalToken, conferenceName, callerId, this);
                  // onConnected() flips the timer visible + status to "Connected".
                } catch (Throwable sdkEx) {
                  statusLabel.setText(getString(R.string.incall_status_error_fmt,
                      sdkEx.getClass().getSimpleName() + ": " + sdkEx.getMessage()));
                  hangupBtn.setText(R.string.incall_close_button);
                  hangupBtn.setOnClickListener(v -> finish());
                }
              });
        });
  }

  // ────────────────────────────────────────────────────────────────
  // CallStateListener — UI work is posted to the main thread
  // ────────────────────────────────────────────────────────────────

  @Override
  public void onBackendConnected() {}

  @Override
  public void onConnecting() {
    // Once the client reports it is connecting, the status switches to "ringing".
    ui.post(() -> statusLabel.setText(R.string.incall_status_ringing));
  }

  // The local audio level is polled every 80 ms to drive the waveform.
  private static final long AUDIO_LEVEL_INTERVAL_MS = 80L;
  private boolean audioLevelPolling = false; // read and written on the main thread only
  private boolean audioLevelRequestInFlight = false; // skip a poll while a request is pending
  /**
   * Self-rescheduling tick on the main thread. At most one level request is outstanding: if a
   * reply is still pending the tick skips the request but still reschedules. It keeps re-posting
   * until audioLevelPolling is cleared.
   */
  private final Runnable audioLevelTick = new Runnable() {
    @Override
    public void run() {
      if (!audioLevelPolling) return;
      if (!audioLevelRequestInFlight && client != null && client.hasActiveCall()) {
        audioLevelRequestInFlight = true;
        client.getLocalAudioLevel(level ->
            ui.post(() -> {
              // The reply is posted back to the main thread so both flags are only touched there.
              // A reply that arrives after stopAudioLevelPolling() clears the flag but leaves the
              // hidden waveform alone.
              audioLevelRequestInFlight = false;
              if (audioLevelPolling && waveform != null) {
                waveform.setLevel(level);
              }
            }));
      }
      ui.postDelayed(this, AUDIO_LEVEL_INTERVAL_MS);
    }
  };

  private void startAudioLevelPolling() {
    // The guard keeps a second onConnected() from starting a second tick chain, which would double
    // the poll rate.
    if (audioLevelPolling) return;
    audioLevelPolling = true;
    waveform.setLive(true);
    waveform.setVisibility(View.VISIBLE);
    ui.post(audioLevelTick);
  }

  private void stopAudioLevelPolling() {
    audioLevelPolling = false;
    // The in-flight flag is reset so a restart is not blocked waiting on a reply from the previous
    // polling run.
    audioLevelRequestInFlight = false;
    ui.removeCallbacks(audioLevelTick);
    if (waveform != null) {
      waveform.setLive(false);
      waveform.setVisibility(View.GONE);
    }
  }

  @Override
  public void onConnected() {
    ui.post(() -> {
      statusLabel.setText(R.string.incall_status_connected);
      // The base is set to elapsedRealtime() at connect, so the timer shows call time rather than
      // screen time, and wall-clock changes do not affect it.
      timer.setBase(SystemClock.elapsedRealtime());
      timer.setVisibility(View.VISIBLE);
      timer.start();
      startAudioLevelPolling();
    });
  }

  @Override
  public void refreshUiReal() {}

  @Override
  public void onDisconnected(String reason) {
    ui.post(() -> {
      timer.stop();
      stopAudioLevelPolling();
      // With a reason, show it and keep the screen open until the user closes it.
      if (reason != null) {
        statusLabel.setText(getString(R.string.incall_status_ended_fmt, reason));
        hangupBtn.setText(R.string.incall_close_button);
        hangupBtn.setOnClickListener(v -> finish());
      } else {
        statusLabel.setText(R.string.incall_status_disconnected);
        // Clean disconnect: close after a short delay.
        ui.postDelayed(this::finish, 1500);
      }
    });
  }

  @Override
  public void onError(String reason) {
    ui.post(() -> {
      stopAudioLevelPolling();
      statusLabel.setText(getString(R.string.incall_status_error_fmt, reason));
      hangupBtn.setText(R.string.incall_close_button);
      hangupBtn.setOnClickListener(v -> finish());
    });
  }

  // ────────────────────────────────────────────────────────────────
  // DTMF keypad — phone-style 3x4 numpad sheet for in-call digit sending
  // ────────────────────────────────────────────────────────────────

  private android.media.ToneGenerator localToneGen;

  private void playLocalDtmfTone(char digit) {
    int idx;
    try {
      // The generator is created on first use at volume 60 and kept until onDestroy(). If
      // construction throws, it stays null and is tried again on the next key press.
      if (localToneGen == null) {
        localToneGen = new android.media.ToneGenerator(android.media.AudioManager.STREAM_VOICE_CALL, 60);
      }
      switch (digit) {
        case '0': idx = android.media.ToneGenerator.TONE_DTMF_0; break;
        case '1': idx = android.media.ToneGenerator.TONE_DTMF_1; break;
        case '2': idx = android.media.ToneGenerator.TONE_DTMF_2; break;
        case '3': idx = android.media.ToneGenerator.TONE_DTMF_3; break;
        case '4': idx = android.media.ToneGenerator.TONE_DTMF_4; break;
        case '5': idx = android.media.ToneGenerator.TONE_DTMF_5; break;
        case '6': idx = android.media.ToneGenerator.TONE_DTMF_6; break;
        case '7': idx = android.media.ToneGenerator.TONE_DTMF_7; break;
        case '8': idx = android.media.ToneGenerator.TONE_DTMF_8; break;
        case '9': idx = android.media.ToneGenerator.TONE_DTMF_9; break;
        case '*': idx = android.media.ToneGenerator.TONE_DTMF_S; break;
        case '#': idx = android.media.ToneGenerator.TONE_DTMF_P; break;
        // Characters outside 0-9, * and # play no tone.
        default: return;
      }
      // Each local tone lasts 150 ms. It is feedback on this device only; the digit itself goes
      // through sendDigits().
      localToneGen.startTone(idx, 150);
    } catch (RuntimeException ignored) {
      // ToneGenerator unavailable; the local tone is skipped.
    }
  }

  private void showDtmfKeypad() {
    // The keypad opens only during an active call. Otherwise the tap does nothing.
    if (client == null || !client.hasActiveCall()) return;
    final com.google.android.material.bottomsheet.BottomSheetDialog dialog =
        new com.google.android.material.bottomsheet.BottomSheetDialog(this);
    android.view.View content =
        android.view.LayoutInflater.from(this)
            .inflate(R.layout.dialog_dtmf_keypad, null, false);
    dialog.setContentView(content);

    final android.widget.TextView sent = content.findViewById(R.id.dtmf_sent);
    // The list of sent digits belongs to this sheet only, so it starts empty each time the keypad
    // is opened.
    final StringBuilder accumulated = new StringBuilder();

    wireDtmfKey(content, R.id.dtmf_1, '1', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_2, '2', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_3, '3', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_4, '4', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_5, '5', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_6, '6', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_7, '7', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_8, '8', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_9, '9', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_star, '*', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_0, '0', accumulated, sent);
    wireDtmfKey(content, R.id.dtmf_pound, '#', accumulated, sent);

    content.findViewById(R.id.dtmf_close).setOnClickListener(v -> dialog.dismiss());

    dialog.show();
  }

  private void wireDtmfKey(final android.view.View root, final int viewId, final char digit,
      final StringBuilder accumulated, final android.widget.TextView sentDisplay) {
    root.findViewById(viewId).setOnClickListener(v -> {
      playLocalDtmfTone(digit);
      if (client != null) {
        // Each press sends a single digit right away. Nothing is buffered for later.
        client.sendDigits(String.valueOf(digit));
      }
      accumulated.append(digit);
      sentDisplay.setText(accumulated.toString());
    });
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Polling is stopped first so no tick touches the waveform after destroy. An active call is
    // hung up because the activity owns the client.
    stopAudioLevelPolling();
    if (client != null && client.hasActiveCall()) {
      client.hangup();
    }
    if (localToneGen != null) {
      try { localToneGen.release(); } catch (Throwable ignore) {}
      localToneGen = null;
    }
    // shutdownNow() interrupts a token fetch that is still in progress.
    io.shutdownNow();
  }

}
