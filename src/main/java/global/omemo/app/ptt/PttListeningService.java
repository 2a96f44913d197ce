/*
 * Keeps a push-to-talk channel armed in a foreground service and lets the user talk on it from a
 * notification, a floating overlay or hands-free voice detection. Static helpers store listening
 * state in one preferences file and radio mode settings in another, then send actions to the
 * service as start intents. onStartCommand applies each action, promotes the service to the
 * foreground with a service type that fits the current settings, binds XmppConnectionService and
 * re-arms the stored channel through PttManager, retrying every 2 s until the conversation is
 * loaded. Radio state callbacks update radioState and transmitRequested, and these two fields
 * drive both the notification and the overlay. VOX starts a transmission when PttVoxMonitor
 * detects speech and ends it after 800 ms of low audio level.
 */
package global.omemo.app.ptt;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import co.silento.chat.R;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.BrandingHelpers;

import global.omemo.app.brand.BrandPalette;

/**
 * Foreground service that keeps Secure Radio listening while the app is in the background. It shows
 * an ongoing notification with transmit and disconnect controls, can host the floating radio overlay
 * and runs touch-free VOX transmission.
 */
public final class PttListeningService extends Service implements PttOverlayController.Host {
    /**
     * Listening state file: the enabled flag, the channel jid and label, and the transmit-control
     * and overlay flags. clearListening wipes all of them at once.
     */
    private static final String PREFS = "secure_radio_listening";
    /**
     * Mode and layout settings live in a separate file, so clearListening leaves them untouched.
     */
    private static final String MODE_PREFS = "secure_radio_modes";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_CHANNEL_JID = "channel_jid";
    private static final String KEY_CHANNEL_LABEL = "channel_label";
    private static final String KEY_TRANSMIT_CONTROLS = "transmit_controls";
    private static final String KEY_OVERLAY = "overlay";
    private static final String KEY_TRANSMIT_MODE = "transmit_mode";
    /**
     * Notification channel id. It shares the string of PREFS, but notification channels and
     * preference files are separate namespaces.
     */
    private static final String CHANNEL_ID = "secure_radio_listening";

    /**
     * Actions handled by onStartCommand. They are package-private so other classes in this package
     * can build the intents.
     */
    static final String ACTION_START = "global.omemo.ptt.action.START_LISTENING";
    static final String ACTION_DISCONNECT = "global.omemo.ptt.action.DISCONNECT";
    static final String ACTION_START_TRANSMIT = "global.omemo.ptt.action.START_TRANSMIT";
    static final String ACTION_STOP_TRANSMIT = "global.omemo.ptt.action.STOP_TRANSMIT";
    static final String ACTION_SET_TRANSMIT_CONTROLS = "global.omemo.ptt.action.SET_TRANSMIT_CONTROLS";
    static final String ACTION_SHOW_OVERLAY = "global.omemo.ptt.action.SHOW_OVERLAY";
    static final String ACTION_HIDE_OVERLAY = "global.omemo.ptt.action.HIDE_OVERLAY";
    static final String ACTION_REFRESH_VOX = "global.omemo.ptt.action.REFRESH_VOX";

    private static final String EXTRA_CHANNEL_LABEL = "global.omemo.ptt.extra.CHANNEL_LABEL";
    /**
     * Public because it is also put on the PttTalkActivity intent that the notification opens.
     */
    public static final String EXTRA_CHANNEL_JID = "global.omemo.ptt.extra.CHANNEL_JID";
    private static final String EXTRA_TRANSMIT_CONTROLS = "global.omemo.ptt.extra.TRANSMIT_CONTROLS";

    /**
     * Colours picked by notificationStateColor for the busy and unavailable states.
     */
    private static final int RADIO_UNAVAILABLE = 0xFFFF6B6B;
    private static final int RADIO_BUSY = 0xFFE7A94B;
    private static final int RADIO_CONNECTING = BrandPalette.textSecondary();
    private static final int DEFAULT_RADIO_ACCENT = BrandPalette.accent();
    private static final int RADIO_RECEIVING = BrandPalette.accent();
    // Red transmit state; not part of BrandPalette.
    private static final int RADIO_TRANSMITTING = 0xFFFF5B6E;
    /**
     * The same id goes to both startForeground and notify, so each update replaces the ongoing
     * notification instead of adding one.
     */
    private static final int NOTIFICATION_ID = 0x505454;

    /**
     * Main-thread handler that runs the channel-restore retries and the VOX stop.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private XmppConnectionService xmppService;
    /**
     * Result of bindService. It prevents a second binding and tells onDestroy whether to unbind.
     */
    private boolean xmppBound;
    /**
     * Set by startInForeground and cleared on disconnect and destroy. updateNotification posts
     * nothing while it is false.
     */
    private boolean foregroundStarted;
    // Radio states reported by PttEngine: 1 ready, 2 transmitting, 3 receiving, 4 busy, 5 unavailable;
    // anything else is shown as connecting.
    private int radioState = 0;
    /**
     * Extra text from the engine. In the receiving state privateNotificationText shows it as the
     * sender, or a generic "someone" string when it is empty.
     */
    private String radioDetail;

    /**
     * Created lazily by showOverlay and kept after hiding so it can be shown again.
     */
    private PttOverlayController overlay;

    private final PttVoxMonitor voxMonitor = new PttVoxMonitor();
    /**
     * Length of silence, in milliseconds, that ends a VOX transmission.
     */
    private static final long VOX_HANG_MS = 800L;
    /**
     * Audio RMS level below which a sample counts as silence for VOX.
     */
    private static final float VOX_CLOSE_RMS = 0.04f;
    // True while a transmission started by VOX speech onset is in progress.
    private volatile boolean voxTalking;
    /**
     * Set when a transmit is asked for or the engine reports state 2. It lets the notification
     * show "requesting" before the engine confirms.
     */
    private boolean transmitRequested;
    /**
     * Time in milliseconds of the first quiet sample in the current silence run; 0 means no run is
     * in progress.
     */
    private long voxBelowStartAt;

    /**
     * Kept in a field so the same instance given to setLockedListener can later be passed to
     * clearLockedListener.
     */
    private final PttEngine.StateListener lockedStateListener = PttListeningService.this::onRadioState;

    /**
     * A single Runnable instance, so removeCallbacks can cancel any restore retry that is pending.
     */
    private final Runnable restoreChannel = this::restoreArmedChannel;

    /**
     * The binding gives access to the loaded conversations, for arming and pill lookups, and to
     * the avatar service.
     */
    private final ServiceConnection xmppConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
            // Any other binder leaves xmppService null, so restoreArmedChannel keeps retrying.
            if (!(binder instanceof XmppConnectionService.XmppConnectionBinder)) {
                return;
            }
            xmppService = ((XmppConnectionService.XmppConnectionBinder) binder).getService();
            // Re-arms as soon as conversations can be reached, instead of waiting for the next 2 s
            // retry.
            restoreArmedChannel();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // restoreArmedChannel and the overlay callbacks treat a null service as not ready.
            xmppService = null;
        }
    };

    /**
     * This persisted flag is what onStartCommand checks to decide whether the service stays alive.
     */
    public static boolean isEnabled(final Context context) {
        return prefs(context).getBoolean(KEY_ENABLED, false);
    }

    public static boolean isOverlayEnabled(final Context context) {
        return prefs(context).getBoolean(KEY_OVERLAY, false);
    }

    public static boolean areAppNotificationsEnabled(final Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    public static boolean hasNotificationPermission(final Context context) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older releases
        // count as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true only when the permission is granted, app notifications are on and, on API 26+,
     * this channel is not set to IMPORTANCE_NONE.
     */
    public static boolean canShowLockedNotification(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return true;
        }
        // Creates the channel first so that the lookup below finds it. If there is no manager or
        // no channel, the result is true.
        ensureNotificationChannel(context);
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        final NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL_ID);
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static String channelJid(final Context context) {
        return prefs(context).getString(KEY_CHANNEL_JID, null);
    }

    public static String channelLabel(final Context context) {
        return prefs(context).getString(KEY_CHANNEL_LABEL, null);
    }

    /**
     * An empty or null jid returns false and changes nothing. State is saved before the start
     * because onStartCommand stops the service when isEnabled is false. It is cleared again if the
     * start is refused.
     */
    public static boolean enable(final Context context, final String channelJid, final String channelLabel) {
        if (channelJid == null || channelJid.isEmpty()) {
            return false;
        }
        // The application context keeps the intent and the preferences independent of the calling
        // activity.
        final Context app = context.getApplicationContext();
        rememberListening(app, channelJid, channelLabel);
        final Intent intent = new Intent(app, PttListeningService.class).setAction(ACTION_START);
        intent.putExtra(EXTRA_CHANNEL_JID, channelJid);
        intent.putExtra(EXTRA_CHANNEL_LABEL, channelLabel);
        try {
            ContextCompat.startForegroundService(app, intent);
            return true;
        } catch (final IllegalStateException | SecurityException e) {
            clearListening(app);
            Log.w(Config.LOGTAG, "ptt: unable to start locked listening", e);
            return false;
        }
    }

    /**
     * Stops any transmission, clears every listening key including the transmit and overlay flags,
     * then stops the service. onDestroy removes the overlay and VOX and unbinds.
     */
    public static void disable(final Context context) {
        final Context app = context.getApplicationContext();
        PttManager.get(app).stopTransmit();
        clearListening(app);
        app.stopService(new Intent(app, PttListeningService.class));
    }

    /**
     * Enables or disables transmit controls for locked listening. Enabling requires active listening
     * and the microphone permission; disabling stops any ongoing transmission.
     */
    public static boolean setTransmitControlsEnabled(final Context context, final boolean enabled) {
        final Context app = context.getApplicationContext();
        // Only enabling is gated; a request to disable always passes this check.
        if (enabled && (!isEnabled(app) || !hasMicrophonePermission(app))) {
            return false;
        }
        // Saved before the intent so startInForeground reads the new value when it picks the
        // foreground service type.
        rememberTransmitControls(app, enabled);
        // With listening off there is no service to update, and starting one would only stop
        // itself. Any ongoing transmission still stops.
        if (!isEnabled(app)) {
            PttManager.get(app).stopTransmit();
            return true;
        }
        // Sent as a foreground start because onStartCommand promotes the service again for this
        // action, which adds or drops the microphone type.
        final Intent intent = new Intent(app, PttListeningService.class).setAction(ACTION_SET_TRANSMIT_CONTROLS);
        intent.putExtra(EXTRA_TRANSMIT_CONTROLS, enabled);
        try {
            ContextCompat.startForegroundService(app, intent);
            return true;
        } catch (final IllegalStateException | SecurityException e) {
            // Rolls the flag back so it does not show controls the service could not apply.
            rememberTransmitControls(app, false);
            Log.w(Config.LOGTAG, "ptt: unable to update locked transmit controls", e);
            return false;
        }
    }

    public static boolean areTransmitControlsEnabled(final Context context) {
        return prefs(context).getBoolean(KEY_TRANSMIT_CONTROLS, false);
    }

    public static boolean enableOverlay(final Context context) {
        final Context app = context.getApplicationContext();
        // The overlay needs active listening and the user-granted draw-over-apps permission.
        if (!isEnabled(app) || !PttOverlayController.canDraw(app)) {
            return false;
        }
        // Saved before the start; showOverlay writes the same value again once it is showing.
        rememberOverlay(app, true);
        final Intent intent = new Intent(app, PttListeningService.class).setAction(ACTION_SHOW_OVERLAY);
        try {
            ContextCompat.startForegroundService(app, intent);
            return true;
        } catch (final IllegalStateException | SecurityException e) {
            rememberOverlay(app, false);
            Log.w(Config.LOGTAG, "ptt: unable to show floating radio button", e);
            return false;
        }
    }

    public static void disableOverlay(final Context context) {
        final Context app = context.getApplicationContext();
        // The flag is turned off first because onStartCommand shows the overlay whenever the flag
        // is set, even when no service is running now.
        rememberOverlay(app, false);
        if (!isEnabled(app)) {
            return;
        }
        try {
            ContextCompat.startForegroundService(app, new Intent(app, PttListeningService.class)
                    .setAction(ACTION_HIDE_OVERLAY));
        } catch (final IllegalStateException | SecurityException e) {
            // The service could not be started; the overlay preference is already off.
        }
    }

    /**
     * These mode settings are plain getters and setters on the second file. Within this class only
     * the transmit mode is read back, by voxAllowed.
     */
    public static void setRadioMutedAll(final Context context, final boolean muted) {
        modePrefs(context).edit().putBoolean("radio_muted_all", muted).apply();
    }

    public static boolean isRadioMutedAll(final Context context) {
        return modePrefs(context).getBoolean("radio_muted_all", false);
    }

    public static void setRadioEnabled(final Context context, final boolean enabled) {
        modePrefs(context).edit().putBoolean("radio_enabled", enabled).apply();
    }
    public static boolean radioEnabled(final Context context) {
        // Defaults to true when never set, as does presenceBroadcast.
        return modePrefs(context).getBoolean("radio_enabled", true);
    }
    public static void setPresenceBroadcast(final Context context, final boolean enabled) {
        modePrefs(context).edit().putBoolean("presence_broadcast", enabled).apply();
    }
    public static boolean presenceBroadcast(final Context context) {
        return modePrefs(context).getBoolean("presence_broadcast", true);
    }
    public static void setChatBarExpandedDefault(final Context context, final boolean expanded) {
        modePrefs(context).edit().putBoolean("chat_bar_expanded_default", expanded).apply();
    }
    public static boolean chatBarExpandedDefault(final Context context) {
        return modePrefs(context).getBoolean("chat_bar_expanded_default", false);
    }
    public static void setFloatingButtonSize(final Context context, final int size) {
        modePrefs(context).edit().putInt("floating_button_size", size).apply();
    }

    /**
     * Clamped to 0..3 so that floatingButtonScale covers every value. For example, a stored 7
     * becomes 3, and -2 becomes 0.
     */
    public static int floatingButtonSize(final Context context) {
        final int size = modePrefs(context).getInt("floating_button_size", 0);
        if (size < 0) return 0;
        if (size > 3) return 3;
        return size;
    }

    /**
     * Maps the clamped step to a scale factor. Step 0 gives 1.0, and step 3 gives 1.85, nearly
     * twice the size.
     */
    public static float floatingButtonScale(final Context context) {
        switch (floatingButtonSize(context)) {
            case 1: return 1.25f;
            case 2: return 1.50f;
            case 3: return 1.85f;
            default: return 1.0f;
        }
    }
    public static void setPillsAlwaysExpanded(final Context context, final boolean value) {
        modePrefs(context).edit().putBoolean("pills_always_expanded", value).apply();
    }
    public static boolean pillsAlwaysExpanded(final Context context) {
        return modePrefs(context).getBoolean("pills_always_expanded", false);
    }

    public static void setPillsFreeLayout(final Context context, final boolean value) {
        modePrefs(context).edit().putBoolean("pills_free_layout", value).apply();
    }

    public static boolean pillsFreeLayout(final Context context) {
        return modePrefs(context).getBoolean("pills_free_layout", false);
    }

    public static void setPillsUsePinned(final Context context, final boolean value) {
        modePrefs(context).edit().putBoolean("pills_use_pinned", value).apply();
    }
    public static boolean pillsUsePinned(final Context context) {
        return modePrefs(context).getBoolean("pills_use_pinned", false);
    }
    public static void setFloatingPillCount(final Context context, final int count) {
        modePrefs(context).edit().putInt("floating_pill_count", count).apply();
    }

    /**
     * Defaults to 5 and is clamped to 1..8. For example, a stored 0 gives 1 and 12 gives 8.
     */
    public static int floatingPillCount(final Context context) {
        final int count = modePrefs(context).getInt("floating_pill_count", 5);
        if (count < 1) return 1;
        if (count > 8) return 8;
        return count;
    }
    public static void setPillPosition(final Context context, final String jid, final int x, final int y) {
        // Stored as "x,y" text under a per-jid key. For example, x=120 and y=-40 store "120,-40".
        // pillPosition returns this raw string, or null if none was set.
        modePrefs(context).edit().putString("pill_pos_" + jid, x + "," + y).apply();
    }

    public static String pillPosition(final Context context, final String jid) {
        return modePrefs(context).getString("pill_pos_" + jid, null);
    }
    public static void setTransmitMode(final Context context, final PttMode mode) {
        // Stored by the mode's numeric id and written synchronously with commit.
        modePrefs(context).edit().putInt(KEY_TRANSMIT_MODE, mode.id()).commit();
    }

    public static PttMode transmitMode(final Context context) {
        // A missing value defaults to the HOLD id; PttMode.fromId turns the stored id back into a
        // mode.
        return PttMode.fromId(modePrefs(context).getInt(KEY_TRANSMIT_MODE, PttMode.HOLD.id()));
    }

    /** Asks the running listening service to re-evaluate VOX for the current settings. */
    public static void refreshVox(final Context context) {
        final Context app = context.getApplicationContext();
        if (!isEnabled(app)) {
            return;
        }
        try {
            // A plain startService, not a foreground start, because the service only re-evaluates
            // VOX. It does nothing when listening is off.
            app.startService(new Intent(app, PttListeningService.class).setAction(ACTION_REFRESH_VOX));
        } catch (final RuntimeException ignored) {
            // Best effort; the next service start re-evaluates VOX as well.
        }
    }

    /**
     * The three keys are written together with commit, which blocks until they are stored.
     */
    public static void rememberListening(final Context context, final String channelJid, final String channelLabel) {
        prefs(context).edit()
                .putBoolean(KEY_ENABLED, true)
                .putString(KEY_CHANNEL_JID, channelJid)
                .putString(KEY_CHANNEL_LABEL, channelLabel)
                .commit();
    }

    public static void clearListening(final Context context) {
        // clear removes every key in the listening file, so the enabled, transmit-control and
        // overlay flags all fall back to false.
        prefs(context).edit().clear().commit();
    }

    public static void rememberTransmitControls(final Context context, final boolean enabled) {
        prefs(context).edit().putBoolean(KEY_TRANSMIT_CONTROLS, enabled).commit();
    }

    public static void rememberOverlay(final Context context, final boolean enabled) {
        prefs(context).edit().putBoolean(KEY_OVERLAY, enabled).commit();
    }

    private static SharedPreferences prefs(final Context context) {
        // Each call goes through the application context, so every caller reads the same
        // preference instance.
        return context.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    private static SharedPreferences modePrefs(final Context context) {
        return context.getApplicationContext().getSharedPreferences(MODE_PREFS, MODE_PRIVATE);
    }

    /**
     * Creates the channel only once. An existing channel is left as it is, so settings the user
     * changed on it are kept.
     */
    public static void ensureNotificationChannel(final Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || manager.getNotificationChannel(CHANNEL_ID) != null) {
            return;
        }
        final NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                context.getString(R.string.ptt_locked_channel_name),
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(context.getString(R.string.ptt_locked_channel_description));
        channel.setShowBadge(false);
        // On the lock screen only the redacted public version of the notification is shown.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(channel);
    }

    public static String notificationChannelId() {
        return CHANNEL_ID;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Started service only; it returns no binder, so it cannot be bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ensureNotificationChannel(this);
        // From here on, engine state changes reach onRadioState.
        PttManager.get(this).setLockedListener(lockedStateListener);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A sticky restart by the system delivers a null intent. Such a start skips the action
        // branches and rebuilds everything from the saved preferences.
        final String action = intent == null ? null : intent.getAction();
        // Disconnect is handled before the isEnabled check. It stops transmission, clears state,
        // disarms the engine and removes the notification.
        if (ACTION_DISCONNECT.equals(action)) {
            PttManager.get(this).stopTransmit();
            clearListening(this);
            PttManager.get(this).disarm("listening-service-stop");
            stopForeground(STOP_FOREGROUND_REMOVE);
            foregroundStarted = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // The extras are saved only for a non-empty jid; otherwise the channel saved earlier
        // stays.
        if (intent != null && ACTION_START.equals(action)) {
            final String jid = intent.getStringExtra(EXTRA_CHANNEL_JID);
            final String label = intent.getStringExtra(EXTRA_CHANNEL_LABEL);
            if (jid != null && !jid.isEmpty()) {
                rememberListening(this, jid, label);
            }
        }
        if (intent != null && ACTION_SET_TRANSMIT_CONTROLS.equals(action)) {
            final boolean enabled = intent.getBooleanExtra(EXTRA_TRANSMIT_CONTROLS, false);
            // The saved flag is true only if the microphone permission is granted and listening is
            // on as well.
            rememberTransmitControls(this, enabled && hasMicrophonePermission(this) && isEnabled(this));
            // Turning controls off also cancels a pending request, so the notification stops
            // showing "requesting".
            if (!enabled) {
                transmitRequested = false;
                PttManager.get(this).stopTransmit();
            }
        }
        // After the action is applied, a service with no saved listening state stops itself, for
        // example on a sticky restart after clearListening.
        if (!isEnabled(this)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        if (!foregroundStarted
                || ACTION_SET_TRANSMIT_CONTROLS.equals(action)
                || ACTION_SHOW_OVERLAY.equals(action)
                || ACTION_HIDE_OVERLAY.equals(action)) {
            // Promote again on the first start and on transmit-control or overlay changes so the
            // foreground service type matches the current settings.
            startInForeground(channelJid(this), channelLabel(this));
        } else {
            updateNotification();
        }
        // Binding happens once because of the xmppBound guard, while re-arming runs on every start
        // command.
        ensureXmppBinding();
        restoreArmedChannel();
        if (ACTION_START_TRANSMIT.equals(action)) {
            startTransmitFromNotification();
        } else if (ACTION_STOP_TRANSMIT.equals(action)) {
            stopTransmitFromNotification();
        }
        // Hiding takes precedence. Otherwise the overlay is shown on request or whenever the saved
        // flag is on, so a sticky restart shows it again.
        if (ACTION_HIDE_OVERLAY.equals(action)) {
            hideOverlay();
        } else if (ACTION_SHOW_OVERLAY.equals(action) || isOverlayEnabled(this)) {
            showOverlay();
        }
        // Runs last so it sees any settings this command changed.
        evaluateVox();
        // START_STICKY lets the system restart the service after it is killed, delivering the null
        // intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancels pending restore retries so none runs after destruction. stopVox also ends any
        // VOX transmission that is in progress.
        main.removeCallbacks(restoreChannel);
        stopVox();
        if (overlay != null) {
            overlay.hide();
            overlay = null;
        }
        PttManager.get(this).clearLockedListener(lockedStateListener);
        if (xmppBound) {
            try {
                // unbindService throws IllegalArgumentException for a connection that is not
                // bound; that case is ignored.
                unbindService(xmppConnection);
            } catch (final IllegalArgumentException ignored) {
            }
            xmppBound = false;
        }
        xmppService = null;
        foregroundStarted = false;
        super.onDestroy();
    }

    private void ensureXmppBinding() {
        if (xmppBound) {
            return;
        }
        // If bindService returns false, the next start command tries again.
        xmppBound = bindService(new Intent(this, XmppConnectionService.class), xmppConnection, BIND_AUTO_CREATE);
    }

    /**
     * Called when the binding connects, on each start command and by the 2 s retry. It clears any
     * pending retry first so only one is queued.
     */
    private void restoreArmedChannel() {
        main.removeCallbacks(restoreChannel);
        if (!isEnabled(this)) {
            return;
        }
        final XmppConnectionService service = xmppService;
        final String jid = channelJid(this);
        // Not ready yet: retry in 2000 ms. The retries continue until the channel is found,
        // listening is turned off or the service is destroyed.
        if (service == null || jid == null || jid.isEmpty()) {
            main.postDelayed(restoreChannel, 2_000);
            return;
        }
        for (final Conversation conversation : service.conversations) {
            // The saved value is compared with the conversation's bare JID as a string.
            if (!jid.equals(conversation.getJid().asBareJid().toString())) {
                continue;
            }
            // Only a private, non-anonymous group chat is armed. A match of any other kind ends
            // the search with no arming and no retry.
            if (conversation.getMode() == Conversation.MODE_MULTI && conversation.isPrivateAndNonAnonymous()) {
                final PttManager manager = PttManager.get(this);
                if (manager.isAvailableFor(conversation)) {
                    manager.arm(service, conversation);
                } else {
                    // The remembered channel no longer offers the radio; stop listening.
                    clearListening(this);
                    manager.disarm("listening-channel-gone");
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
                return;
            }
        }
        // The remembered channel is not loaded yet; try again later.
        main.postDelayed(restoreChannel, 2_000);
    }

    /**
     * Called by PttManager through lockedStateListener. Both fields are stored before the
     * notification and the overlay are refreshed, since both read them.
     */
    private void onRadioState(final int state, final String detail) {
        radioState = state;
        radioDetail = detail;
        // State 2 sets transmitRequested so a transmit the engine started shows as transmitting.
        // States 0, 1, 3, 4 and 5 clear it, and any other value leaves it unchanged.
        if (state == 2) {
            transmitRequested = true;
        } else if (state == 1
                || state == 3
                || state == 4
                || state == 5
                || state == 0) {
            transmitRequested = false;
        }
        updateNotification();
        if (overlay != null) overlay.onState(state, detail);
        // Busy (4) does not end a VOX session; any other state except transmitting does.
        if (voxTalking && state != 2 && state != 4) {
            // The VOX transmission ended without silence detection; listen for speech again.
            voxTalking = false;
            voxBelowStartAt = 0;
            if (voxAllowed()) {
                voxMonitor.start(this::onVoxSpeechOnset);
            }
        }
    }

    // ---- Touch-free VOX ----

    private boolean voxAllowed() {
        // Checks only the mode and listening. evaluateVox also requires transmit controls and the
        // microphone permission.
        return transmitMode(this) == PttMode.VOX && isEnabled(this);
    }

    /**
     * Starts VOX detection when VOX mode, transmit controls and the microphone permission all allow
     * it, and stops it otherwise.
     */
    private void evaluateVox() {
        if (voxAllowed() && areTransmitControlsEnabled(this) && hasMicrophonePermission(this)) {
            startVox();
        } else {
            stopVox();
        }
    }

    /**
     * The level listener is always installed. The onset monitor starts only when no VOX
     * transmission is running, so it is not restarted mid-talk.
     */
    private void startVox() {
        PttManager.get(this).setLockedAudioLevelListener(this::onVoxLevel);
        if (!voxTalking) {
            voxMonitor.start(this::onVoxSpeechOnset);
        }
    }

    /**
     * Stops both detection paths and ends a VOX transmission that is in progress.
     */
    private void stopVox() {
        voxMonitor.stop();
        PttManager.get(this).setLockedAudioLevelListener(null);
        voxBelowStartAt = 0;
        if (voxTalking) {
            voxTalking = false;
            stopTransmitFromNotification();
        }
    }

    /**
     * Ignored if VOX has since been turned off. Otherwise it resets the silence run, marks a VOX
     * session and asks for transmit, which the policy may still refuse.
     */
    private void onVoxSpeechOnset() {
        if (!voxAllowed()) {
            return;
        }
        voxBelowStartAt = 0;
        voxTalking = true;
        startTransmitFromNotification();
    }

    /** Ends a VOX transmission after sustained silence; the stop itself is posted to the main thread. */
    private void onVoxLevel(final float rms) {
        // Levels count only while a VOX session is actually transmitting; in every other case the
        // silence run is reset.
        if (!voxTalking || radioState != 2) {
            voxBelowStartAt = 0;
            return;
        }
        final long now = System.currentTimeMillis();
        // Example: a level of 0.02 at t=0 starts a run, 0.03 at t=500 continues it, and 0.01 at
        // t=820 reaches 820 ≥ 800 and ends the transmission. Any level of 0.04 or more resets the
        // run.
        if (rms >= VOX_CLOSE_RMS) {
            voxBelowStartAt = 0;
            return;
        }
        if (voxBelowStartAt == 0) {
            voxBelowStartAt = now;
        } else if (now - voxBelowStartAt >= VOX_HANG_MS) {
            // Reset before posting so that levels arriving before the stop runs begin a new run
            // instead of posting again.
            voxBelowStartAt = 0;
            main.post(this::voxEndTransmit);
        }
    }

    /** Main thread: the debounce elapsed, so hand the stream back and resume listening. */
    private void voxEndTransmit() {
        // The session may already have ended through onRadioState or stopVox between the post and
        // this call.
        if (!voxTalking) {
            return;
        }
        voxTalking = false;
        stopTransmitFromNotification();
        if (voxAllowed()) {
            voxMonitor.start(this::onVoxSpeechOnset);
        }
    }

    @Override
    public void overlayPillHold(final String peerBareJid, final boolean down) {
        if (!down) {
            stopTransmitFromNotification();
            return;
        }
        final Conversation conversation = findConvByBareJid(peerBareJid);
        final XmppConnectionService service = xmppService;
        // A press is ignored until XMPP is bound and the conversation is loaded.
        if (conversation == null || service == null) return;
        final PttManager manager = PttManager.get(this);
        manager.arm(service, conversation);
        final CharSequence name = conversation.getName();
        rememberListening(this, peerBareJid,
                name == null || name.length() == 0
                        ? peerBareJid : name.toString());
        startTransmitFromNotification();
    }

    // ---- The microphone foreground-service type is only declared while transmit controls are
    // enabled and the microphone permission is granted.

    private void startInForeground(final String jid, final String label) {
        // Computed once; it chooses both the requested service type and whether a rejection can
        // fall back.
        final boolean transmitControls = areTransmitControlsEnabled(this) && hasMicrophonePermission(this);
        final Notification notification = buildNotification(jid, label);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The media-playback type is always declared; the microphone type is added only with
            // controls on and the permission granted.
            int serviceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            if (transmitControls) {
                serviceType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            try {
                startForeground(NOTIFICATION_ID, notification, serviceType);
            } catch (final SecurityException exception) {
                // If the request had no microphone type, there is nothing to fall back to, so the
                // exception is rethrown.
                if (!transmitControls) throw exception;
                // Keep listening without the microphone type and turn transmit controls off.
                Log.w(Config.LOGTAG, "ptt: locked transmit promotion rejected", exception);
                rememberTransmitControls(this, false);
                transmitRequested = false;
                // A fresh notification is built because transmit controls are now off, which
                // changes the transmit action shown.
                startForeground(
                        NOTIFICATION_ID,
                        buildNotification(jid, label),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            }
        } else {
            // Before API 29 startForeground takes no service type.
            startForeground(NOTIFICATION_ID, notification);
        }
        foregroundStarted = true;
    }

    /**
     * PttLockedControlPolicy decides from the controls flag, the permission and radioState. On
     * refusal the notification is still refreshed to show the current state.
     */
    private void startTransmitFromNotification() {
        if (!PttLockedControlPolicy.canStartTransmit(
                areTransmitControlsEnabled(this), hasMicrophonePermission(this), radioState)) {
            updateNotification();
            return;
        }
        // Set before asking the engine so the notification shows "requesting" right away.
        transmitRequested = true;
        updateNotification();
        PttManager.get(this).startTransmit();
    }

    private void stopTransmitFromNotification() {
        transmitRequested = false;
        PttManager.get(this).stopTransmit();
        updateNotification();
    }

    private void updateNotification() {
        // Posts nothing before the first promotion or after listening is cleared, so a stopping
        // service does not post the notification again.
        if (!foregroundStarted || !isEnabled(this)) {
            return;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, buildNotification(channelJid(this), channelLabel(this)));
        }
    }

    /**
     * Builds two notifications: a redacted one with a generic heading for the lock screen, set as
     * the public version of a private one that names the channel and its state.
     */
    private Notification buildNotification(final String jid, final String label) {
        final Intent open = new Intent(this, PttTalkActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (jid != null) {
            open.putExtra(EXTRA_CHANNEL_JID, jid);
        }
        // Each PendingIntent has its own request code, so FLAG_UPDATE_CURRENT does not make one
        // overwrite another. Start and stop also use separate codes.
        final PendingIntent contentIntent = PendingIntent.getActivity(
                this,
                20564,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Intent disconnect = new Intent(this, PttListeningService.class).setAction(ACTION_DISCONNECT);
        final PendingIntent disconnectIntent = PendingIntent.getService(
                this,
                20565,
                disconnect,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A null or empty label falls back to the unknown-channel string.
        final String target = label == null || label.isEmpty() ? getString(R.string.ptt_locked_unknown_channel) : label;
        // True when a transmit was asked for or the engine reports state 2. It picks the title and
        // the public text.
        final boolean transmitting = transmitRequested || radioState == 2;
        // NONE means no transmit control is offered; otherwise the control starts or stops
        // transmission.
        final PttLockedControlPolicy.Action nextAction = PttLockedControlPolicy.notificationAction(
                areTransmitControlsEnabled(this) && hasMicrophonePermission(this),
                radioState,
                transmitRequested);
        final PendingIntent transmitIntent;
        if (nextAction == PttLockedControlPolicy.Action.NONE) {
            transmitIntent = null;
        } else {
            final Intent transmit = new Intent(
                    this,
                    PttListeningService.class).setAction(nextAction == PttLockedControlPolicy.Action.STOP
                    ? ACTION_STOP_TRANSMIT : ACTION_START_TRANSMIT);
            transmitIntent = PendingIntent.getService(
                    this,
                    nextAction == PttLockedControlPolicy.Action.STOP ? 20567 : 20566,
                    transmit,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        final int titleRes = transmitting
                ? R.string.ptt_locked_notification_transmitting_title
                : R.string.ptt_locked_notification_title;
        final int accentColor = notificationAccent();
        final CharSequence stateLabel = notificationStateLabel();
        final CharSequence secureText = privateNotificationText(target);
        final CharSequence publicText = getString(transmitting
                ? R.string.ptt_locked_notification_public_transmitting
                : R.string.ptt_locked_notification_public);
        // The redacted views use the unknown-channel string as heading, so the channel name is not
        // shown on the lock screen.
        final RemoteViews compact = buildCompactNotificationView(
                getString(R.string.ptt_locked_unknown_channel),
                stateLabel,
                contentIntent,
                nextAction,
                transmitIntent,
                accentColor);
        final RemoteViews compactSecure =
                buildCompactNotificationView(target, stateLabel, contentIntent, nextAction, transmitIntent, accentColor);
        final RemoteViews expanded = buildExpandedNotificationView(
                getString(R.string.ptt_locked_unknown_channel),
                publicText,
                stateLabel,
                contentIntent,
                nextAction,
                transmitIntent,
                accentColor);
        final RemoteViews expandedSecure =
                buildExpandedNotificationView(target, secureText, stateLabel, contentIntent, nextAction, transmitIntent, accentColor);

        // This builder makes the redacted notification with public text and public visibility; it
        // becomes the public version of the one below.
        final NotificationCompat.Builder publicVersion = new NotificationCompat.Builder(this, CHANNEL_ID);
        publicVersion.setSmallIcon(R.drawable.ic_miniapp_ptt_24dp);
        publicVersion.setContentTitle(getString(titleRes));
        publicVersion.setContentText(publicText);
        publicVersion.setCategory(Notification.CATEGORY_SERVICE);
        publicVersion.setOngoing(true);
        publicVersion.setOnlyAlertOnce(true);
        publicVersion.setPriority(NotificationCompat.PRIORITY_LOW);
        publicVersion.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        publicVersion.setColor(accentColor);
        publicVersion.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        publicVersion.setCustomContentView(compact);
        publicVersion.setCustomBigContentView(expanded);
        publicVersion.setContentIntent(contentIntent);
        addNotificationActions(publicVersion, nextAction, transmitIntent, disconnectIntent);
        final Notification secureNotification = publicVersion.build();

        // The full notification uses private visibility, so the lock screen shows the redacted
        // version set on it.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_miniapp_ptt_24dp);
        builder.setContentTitle(getString(titleRes));
        builder.setContentText(secureText);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        builder.setPublicVersion(secureNotification);
        builder.setContentIntent(contentIntent);
        builder.setColor(accentColor);
        builder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        builder.setCustomContentView(compactSecure);
        builder.setCustomBigContentView(expandedSecure);
        addNotificationActions(builder, nextAction, transmitIntent, disconnectIntent);
        return builder.build();
    }

    private void addNotificationActions(final NotificationCompat.Builder builder,
                                        final PttLockedControlPolicy.Action action,
                                        final PendingIntent transmitIntent,
                                        final PendingIntent disconnectIntent) {
        // Before API 31 the transmit control is also added as a standard action button. From API
        // 31 it is available only in the custom views. Disconnect is always added.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && transmitIntent != null) {
            builder.addAction(
                    action == PttLockedControlPolicy.Action.STOP
                            ? R.drawable.ic_cancel_24dp : R.drawable.ic_mic_48dp,
                    getString(action == PttLockedControlPolicy.Action.STOP
                            ? R.string.ptt_locked_stop : R.string.ptt_locked_transmit),
                    transmitIntent);
        }
        builder.addAction(
                R.drawable.ic_cancel_24dp,
                getString(R.string.ptt_locked_disconnect),
                disconnectIntent);
    }

    private RemoteViews buildExpandedNotificationView(final CharSequence heading,
                                                      final CharSequence body,
                                                      final CharSequence stateLabel,
                                                      final PendingIntent contentIntent,
                                                      final PttLockedControlPolicy.Action controlAction,
                                                      final PendingIntent transmitIntent,
                                                      final int accentColor) {
        // Sizes are passed in dp; createCircularNotificationIcon converts them to pixels.
        final RemoteViews remote = new RemoteViews(getPackageName(), R.layout.notification_secure_radio_expanded);
        remote.setTextViewText(R.id.ptt_notification_title, getString(R.string.ptt_locked_channel_name));
        remote.setTextViewText(R.id.ptt_notification_state, stateLabel);
        remote.setTextViewText(R.id.ptt_notification_channel, heading);
        remote.setTextViewText(R.id.ptt_notification_detail, body);
        remote.setImageViewBitmap(R.id.ptt_notification_badge, createCircularNotificationIcon(
                52,
                27,
                R.drawable.ic_miniapp_ptt_24dp,
                accentColor,
                false,
                true));
        // STOP draws a solid red stop icon. Otherwise a microphone icon in the state colour is
        // drawn, ringed only when some action is offered.
        final boolean stopAction = controlAction == PttLockedControlPolicy.Action.STOP;
        final boolean transmitAction = controlAction != PttLockedControlPolicy.Action.NONE;
        remote.setImageViewBitmap(R.id.ptt_notification_control, createCircularNotificationIcon(
                72,
                stopAction ? 29 : 31,
                stopAction ? R.drawable.ic_ptt_stop_24dp : R.drawable.ic_mic_48dp,
                stopAction ? RADIO_TRANSMITTING : notificationStateColor(accentColor),
                stopAction,
                transmitAction));
        remote.setContentDescription(R.id.ptt_notification_control, getString(stopAction
                ? R.string.ptt_locked_stop : transmitAction
                ? R.string.ptt_locked_transmit : R.string.ptt_locked_control_wait));
        // With no transmit intent, tapping the control opens the talk activity instead.
        remote.setOnClickPendingIntent(
                R.id.ptt_notification_control,
                transmitIntent == null ? contentIntent : transmitIntent);
        remote.setOnClickPendingIntent(R.id.ptt_notification_root, contentIntent);
        return remote;
    }

    private RemoteViews buildCompactNotificationView(final CharSequence heading,
                                                     final CharSequence body,
                                                     final PendingIntent contentIntent,
                                                     final PttLockedControlPolicy.Action controlAction,
                                                     final PendingIntent transmitIntent,
                                                     final int accentColor) {
        final RemoteViews remote = new RemoteViews(getPackageName(), R.layout.notification_secure_radio_compact);
        remote.setTextViewText(R.id.ptt_notification_channel, heading);
        remote.setTextViewText(R.id.ptt_notification_state, body);
        remote.setImageViewBitmap(R.id.ptt_notification_badge, createCircularNotificationIcon(
                38,
                21,
                R.drawable.ic_miniapp_ptt_24dp,
                accentColor,
                false,
                true));
        final boolean stopAction = controlAction == PttLockedControlPolicy.Action.STOP;
        final boolean transmitAction = controlAction != PttLockedControlPolicy.Action.NONE;
        remote.setImageViewBitmap(R.id.ptt_notification_compact_status, createCircularNotificationIcon(
                40,
                stopAction ? 20 : 22,
                stopAction ? R.drawable.ic_ptt_stop_24dp : R.drawable.ic_mic_48dp,
                stopAction ? RADIO_TRANSMITTING : notificationStateColor(accentColor),
                stopAction,
                transmitAction));
        remote.setContentDescription(R.id.ptt_notification_compact_status, getString(stopAction
                ? R.string.ptt_locked_stop : transmitAction
                ? R.string.ptt_locked_transmit : R.string.ptt_locked_control_wait));
        // Same fallback as the expanded view: the status icon opens the activity unless a transmit
        // intent exists.
        remote.setOnClickPendingIntent(
                R.id.ptt_notification_compact_status,
                transmitAction && transmitIntent != null ? transmitIntent : contentIntent);
        remote.setOnClickPendingIntent(R.id.ptt_notification_root, contentIntent);
        return remote;
    }

    /**
     * "Requesting" wins while a transmit is asked for but the engine has not reported 2. For
     * example, transmitRequested true with radioState 1 gives the requesting text.
     */
    private CharSequence privateNotificationText(final CharSequence target) {
        if (transmitRequested && radioState != 2) {
            return getString(R.string.ptt_locked_notification_requesting, target);
        }
        switch (radioState) {
            case 3: // receiving
                return getString(
                        R.string.ptt_locked_notification_receiving,
                        radioDetail == null || radioDetail.isEmpty()
                                ? getString(R.string.ptt_chat_someone) : radioDetail,
                        target);
            case 2: // transmitting
                return getString(R.string.ptt_locked_notification_transmitting, target);
            case 4: // busy
                return getString(R.string.ptt_locked_notification_busy, target);
            case 5: // unavailable
                return getString(R.string.ptt_locked_notification_error, target);
            case 1: // ready
                return getString(R.string.ptt_locked_notification_ready, target);
            default:
                return getString(R.string.ptt_locked_notification_connecting, target);
        }
    }

    /**
     * Uses the same precedence as privateNotificationText, but gives only a short state word with
     * no channel name.
     */
    private CharSequence notificationStateLabel() {
        if (transmitRequested && radioState != 2) {
            return getString(R.string.ptt_locked_state_requesting);
        }
        switch (radioState) {
            case 3: // receiving
                return getString(R.string.ptt_locked_state_receiving);
            case 2: // transmitting
                return getString(R.string.ptt_locked_state_transmitting);
            case 4: // busy
                return getString(R.string.ptt_locked_state_busy);
            case 5: // unavailable
                return getString(R.string.ptt_locked_state_unavailable);
            case 1: // ready
                return getString(R.string.ptt_locked_state_ready);
            default:
                return getString(R.string.ptt_locked_state_connecting);
        }
    }

    /**
     * Uses the theme's primary colour when one exists, and the brand accent otherwise.
     */
    private int notificationAccent() {
        final Integer color = BrandingHelpers.themePrimaryColor(this);
        return color == null ? DEFAULT_RADIO_ACCENT : color;
    }

    /**
     * The transmit red overrides every state; ready uses the accent colour and unknown states use
     * the connecting colour.
     */
    private int notificationStateColor(final int accentColor) {
        if (transmitRequested || radioState == 2) return RADIO_TRANSMITTING;
        switch (radioState) {
            case 1: return accentColor;
            case 3: return RADIO_RECEIVING;
            case 4: return RADIO_BUSY;
            case 5: return RADIO_UNAVAILABLE;
            default: return RADIO_CONNECTING;
        }
    }

    /**
     * Draws a filled circle with a ring and centres the tinted icon on it. Density is capped at 2:
     * at density 3, 72 dp becomes 144 px, stroke max(2, 6)=6, radius 66, and a 31 dp icon becomes
     * 62 px at offset 41.
     */
    private Bitmap createCircularNotificationIcon(final int sizeDp,
                                                  final int iconSizeDp,
                                                  final int iconRes,
                                                  final int color,
                                                  final boolean solid,
                                                  final boolean ringed) {
        final float density = Math.min(
                2f, getResources().getDisplayMetrics().density);
        final int sizePx = Math.max(1, Math.round(sizeDp * density));
        final Bitmap bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final float center = sizePx / 2f;
        final float stroke = Math.max(2f, 3f * density);
        final float radius = center - stroke;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        // Fill alpha is 210 when solid, 42 when ringed and 22 otherwise; the ring is opaque when
        // ringed and 125 otherwise.
        paint.setColor(ColorUtils.setAlphaComponent(color, solid ? 210 : ringed ? 42 : 22));
        canvas.drawCircle(center, center, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(ColorUtils.setAlphaComponent(color, ringed ? 255 : 125));
        canvas.drawCircle(center, center, radius, paint);

        final Drawable icon = ContextCompat.getDrawable(this, iconRes);
        if (icon != null) {
            // mutate keeps the tint from spreading to other users of the same drawable.
            final Drawable mutable = icon.mutate();
            // White on a solid or ringed circle, grey on the faint one used when no action is
            // offered.
            mutable.setTint(ringed || solid ? Color.WHITE : 0xFF9AA3B5);
            final int iconSizePx = Math.max(1, Math.round(iconSizeDp * density));
            final int offset = (sizePx - iconSizePx) / 2;
            mutable.setBounds(offset, offset, offset + iconSizePx, offset + iconSizePx);
            mutable.draw(canvas);
        }
        return bitmap;
    }

    private static boolean hasMicrophonePermission(final Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void showOverlay() {
        // Without the draw-over-apps permission nothing happens and the saved flag is not changed.
        if (!PttOverlayController.canDraw(this)) return;
        rememberOverlay(this, true);
        // The controller is created once and reused; if it is already showing, it is rerendered
        // rather than shown a second time.
        if (overlay == null) overlay = new PttOverlayController(this, this);
        if (overlay.isShowing()) {
            overlay.rerender();
        } else {
            overlay.show();
        }
        // Pushes the current state at once, so the overlay does not wait for the next engine
        // callback.
        overlay.onState(radioState, radioDetail);
    }

    private void hideOverlay() {
        // Hides the overlay but keeps the controller instance for a later show.
        rememberOverlay(this, false);
        if (overlay != null) {
            overlay.hide();
        }
    }

    @Override
    public void overlayStartTransmit() { startTransmitFromNotification(); }

    @Override
    public void overlayStopTransmit() { stopTransmitFromNotification(); }

    @Override
    public boolean overlayListening(final String peerBareJid) {
        final Conversation conversation = findConvByBareJid(peerBareJid);
        return conversation != null
                && !PttManager.get(this).listeningSenders(conversation).isEmpty();
    }

    /**
     * Linear search of the loaded conversations by bare JID. Returns null when unbound, when the
     * argument is null or when nothing matches.
     */
    private Conversation findConvByBareJid(final String bareJid) {
        final XmppConnectionService service = xmppService;
        if (service == null || bareJid == null) return null;
        for (final Conversation conversation : service.conversations) {
            if (bareJid.equals(conversation.getJid().asBareJid().toString())) {
                return conversation;
            }
        }
        return null;
    }

    @Override
    public void overlayClose() { hideOverlay(); }

    @Override
    public Bitmap overlayAvatar(final String conversationUuid, final int size) {
        final Conversation conversation = findConvByBareJid(conversationUuid);
        final XmppConnectionService service = xmppService;
        if (conversation == null || service == null) return null;
        // A runtime error from the avatar service yields null, as when the conversation or service
        // is missing.
        try {
            return service.mAvatarService.get(conversation, size, false);
        } catch (final RuntimeException ignored) {
            return null;
        }
    }
}
