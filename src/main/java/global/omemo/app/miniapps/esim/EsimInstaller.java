/*
 * Downloads an eSIM subscription through EuiccManager and reports each stage to a caller callback.
 * install checks support and the attempt ID, then claims the single-attempt gate. It builds a
 * per-attempt pair of broadcast actions, registers a non-exported receiver for them and hands
 * downloadSubscription a PendingIntent that broadcasts the download action. The receiver ends the
 * attempt on success or error. On a resolvable download error it starts the resolver UI instead,
 * whose result comes back on the resolution action. finish and close both clear the shared
 * callback and action fields and release the gate, but only finish delivers a final result.
 */
package global.omemo.app.miniapps.esim;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.euicc.DownloadableSubscription;
import android.telephony.euicc.EuiccManager;

import androidx.core.content.ContextCompat;

/**
 * eSIM installer bound to an {@link Activity}, which the carrier resolver UI
 * needs. Downloads a subscription through {@link EuiccManager} and reports
 * progress through a {@link StateCallback}.
 *
 * <p>The result codes checked here are the {@link EuiccManager}
 * embedded-subscription codes (0/1/2), not {@link Activity#RESULT_OK}.
 */
public final class EsimInstaller implements AutoCloseable {

    /**
     * Install outcome, reported to the caller's {@link StateCallback}:
     * {@link #WORKING} when the download begins, {@link #AWAITING_USER} while
     * the carrier resolver UI is expected, {@link #FINALIZING} after the
     * resolver was started, then terminal {@link #SUCCESS}, {@link #FAILED}
     * (the result then carries guidance), or {@link #UNSUPPORTED}.
     */
    public enum State { WORKING, AWAITING_USER, FINALIZING, SUCCESS, FAILED, UNSUPPORTED }

    /** Immutable install stage event. */
    public static final class InstallResult {
        public final State state;
        /**
         * Results built by state() leave guidance, supportCode and diagnostic null; only failure()
         * fills them.
         */
        public final String guidance;
        public final String supportCode;
        public final EsimInstallDiagnostics.Diagnostic diagnostic;

        private InstallResult(State state, String guidance, String supportCode,
                EsimInstallDiagnostics.Diagnostic diagnostic) {
            this.state = state;
            this.guidance = guidance;
            this.supportCode = supportCode;
            this.diagnostic = diagnostic;
        }

        /**
         * Guidance and support code are derived from the diagnostic by
         * EsimInstallDiagnostics.present, and the raw diagnostic is kept alongside them.
         */
        public static InstallResult failure(EsimInstallDiagnostics.Diagnostic d) {
            EsimInstallDiagnostics.Presentation p = EsimInstallDiagnostics.present(d);
            return new InstallResult(State.FAILED, p.guidance, p.supportCode, d);
        }

        public static InstallResult state(State state) {
            return new InstallResult(state, null, null, null);
        }
    }

    /** Install stage/result callback. */
    @FunctionalInterface
    public interface StateCallback { void onState(InstallResult result); }

    /** Allows only one install attempt at a time. */
    public static final class InstallAttemptGate {
        /**
         * Every accessor is synchronized, so the check-then-set in tryStart is atomic: of two
         * threads racing, exactly one gets true.
         */
        private boolean active;

        public synchronized boolean tryStart() {
            if (active) return false;
            active = true;
            return true;
        }

        public synchronized void finish() { active = false; }

        public synchronized boolean isActive() { return active; }
    }

    /**
     * The normalized attempt ID is appended to these bases, giving each attempt its own pair of
     * actions that a broadcast from another attempt cannot match.
     */
    private static final String ACTION_DOWNLOAD_BASE =
            "global.omemo.app.esim.DOWNLOAD_RESULT.";
    private static final String ACTION_RESOLUTION_BASE =
            "global.omemo.app.esim.RESOLUTION_RESULT.";
    /**
     * The three request codes are for the download PendingIntent, the resolver launch and the
     * resolver's result PendingIntent.
     */
    private static final int REQUEST_DOWNLOAD = 4_820;
    private static final int REQUEST_RESOLVE_ACTIVITY = 4_821;
    private static final int REQUEST_RESOLUTION_RESULT = 4_822;

    private final Activity activity;
    private final EuiccManager euicc;
    private final InstallAttemptGate attemptGate = new InstallAttemptGate();
    /**
     * The receiver, callback and both actions belong to the current attempt; install sets them and
     * finish or close clears them.
     */
    private BroadcastReceiver receiver;
    private StateCallback callback;
    private String downloadAction;
    private String resolutionAction;

    public EsimInstaller(Activity activity) {
        this.activity = activity;
        // EuiccManager is only requested on API 28 and above; below that euicc stays null, and
        // isSupported and install treat the device as unsupported.
        this.euicc = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? (EuiccManager) activity.getSystemService(Context.EUICC_SERVICE)
                : null;
    }

    /** A broadcast may complete only the operation launched with its action. */
    public static boolean actionMatches(String received, String download, String resolution) {
        // A null action never matches. Once finish has nulled the stored actions, equals(null) is
        // false, so a late broadcast is ignored.
        return received != null && (received.equals(download) || received.equals(resolution));
    }

    private void emit(InstallResult result) {
        // The callback is read once into a local, so a concurrent clear between the check and the
        // call cannot cause a null dereference.
        StateCallback live = callback;
        if (live != null) live.onState(result);
    }

    private InstallResult failure(int resultCode, Intent result) {
        // Missing int extras default to 0 and missing string extras to null; the current
        // wall-clock time is passed in as the timestamp.
        EsimInstallDiagnostics.Diagnostic diagnostic = EsimInstallDiagnostics.sanitize(
                resultCode,
                result.getIntExtra(
                        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE, 0),
                result.getIntExtra(
                        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE, 0),
                result.getIntExtra(
                        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_DETAILED_CODE, 0),
                result.getStringExtra(
                        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_SUBJECT_CODE),
                result.getStringExtra(
                        EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_SMDX_REASON_CODE),
                System.currentTimeMillis());
        return InstallResult.failure(diagnostic);
    }

    /**
     * The receiver is unregistered first so no further broadcast reaches this attempt. State is
     * cleared and the gate released before the callback runs, so the callback can start a new
     * install right away.
     */
    private void finish(InstallResult result) {
        unregisterReceiver();
        StateCallback callbackForResult = callback;
        callback = null;
        downloadAction = null;
        resolutionAction = null;
        attemptGate.finish();
        if (callbackForResult != null) callbackForResult.onState(result);
    }

    /**
     * Used for failures found in this process, such as a bad ID, a missing manager or a thrown
     * exception, rather than codes reported in a result broadcast.
     */
    private static InstallResult localFailure() {
        return InstallResult.failure(
                EsimInstallDiagnostics.localResolutionFailure(System.currentTimeMillis()));
    }

    /** Trimmed ID of 16–64 ASCII letters, digits or hyphens; null otherwise. */
    public static String normalizeAttemptId(String attemptId) {
        // Example: "  abcd-1234-efgh-5678  " trims to 19 allowed characters and is returned
        // trimmed. A 15-character ID, or one containing '_' or a non-ASCII letter, gives null.
        if (attemptId == null) return null;
        String id = attemptId.trim();
        if (id.length() < 16 || id.length() > 64) return null;
        for (int i = 0; i < id.length(); i++) {
            char c = id.charAt(i);
            if (!(c >= 'a' && c <= 'z') && !(c >= 'A' && c <= 'Z')
                    && !(c >= '0' && c <= '9') && c != '-') return null;
        }
        return id;
    }

    private void registerReceiver() {
        // Registration happens once per attempt, and the filter reads the current action fields,
        // so install must set downloadAction and resolutionAction before calling this.
        if (receiver != null) return;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The fields are snapshotted so the match and the later download check use one
                // consistent pair.
                String download = downloadAction;
                String resolution = resolutionAction;
                if (!actionMatches(action, download, resolution)) return;
                EuiccManager localEuicc = euicc;
                if (localEuicc == null) {
                    finish(localFailure());
                    return;
                }
                final int result = getResultCode();
                if (result == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK) {
                    finish(InstallResult.state(State.SUCCESS));
                } else if (result == EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR) {
                    // A resolvable error is acted on only for the download broadcast. One arriving
                    // on the resolution action ends the attempt as a failure, so resolution cannot
                    // repeat.
                    if (!action.equals(download)) {
                        finish(failure(result, intent));
                        return;
                    }
                    emit(InstallResult.state(State.AWAITING_USER));
                    try {
                        // The resolver is started with the received intent, and its result is
                        // broadcast on the resolution action to this same receiver. FINALIZING is
                        // emitted only if the start succeeds, and the attempt stays open.
                        localEuicc.startResolutionActivity(
                                activity,
                                REQUEST_RESOLVE_ACTIVITY,
                                intent,
                                resultIntent(resolution, REQUEST_RESOLUTION_RESULT));
                        emit(InstallResult.state(State.FINALIZING));
                    } catch (IntentSender.SendIntentException
                             | IllegalArgumentException
                             | SecurityException e) {
                        finish(localFailure());
                    }
                } else {
                    finish(failure(result, intent));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(downloadAction);
        filter.addAction(resolutionAction);
        // ContextCompat applies the not-exported flag across API levels, so the receiver is not
        // reachable by other apps' broadcasts.
        ContextCompat.registerReceiver(activity, receiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private PendingIntent resultIntent(String action, int requestCode) {
        // FLAG_MUTABLE on API 31 and above lets the system add its result extras to the broadcast.
        // FLAG_UPDATE_CURRENT updates an existing PendingIntent with the same request code and
        // action.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        // setPackage limits the broadcast to this app's own package.
        Intent result = new Intent(action).setPackage(activity.getPackageName());
        return PendingIntent.getBroadcast(activity, requestCode, result, flags);
    }

    private void unregisterReceiver() {
        BroadcastReceiver active = receiver;
        receiver = null;
        if (active != null) {
            // Unregistering an already-removed receiver throws IllegalArgumentException; ignoring
            // it makes cleanup idempotent.
            try { activity.unregisterReceiver(active); }
            catch (IllegalArgumentException ignored) {}
        }
    }

    @Override
    public void close() {
        // Same cleanup as finish, but no result is delivered, so a pending attempt just goes
        // quiet.
        unregisterReceiver();
        callback = null;
        downloadAction = null;
        resolutionAction = null;
        attemptGate.finish();
    }

    /**
     * Download + install the eSIM behind the given LPA activation
     * string. Reports progress/guidance to {@code cb}. Returns false when
     * the install could not be started.
     */
    public boolean install(String activationCode, String attemptId,
                           StateCallback cb) {
        final EuiccManager localEuicc = euicc;
        // There is no stored callback yet, so early outcomes go directly to cb. A rejected ID is
        // reported as a local failure.
        if (!isSupported() || localEuicc == null) {
            cb.onState(InstallResult.state(State.UNSUPPORTED));
            return false;
        }
        String id = normalizeAttemptId(attemptId);
        if (id == null) {
            cb.onState(localFailure());
            return false;
        }
        // A second install while one is active returns false without calling cb.
        if (!attemptGate.tryStart()) return false;
        callback = cb;
        // Example: attempt ID "abcd-1234-efgh-5678" gives
        // "global.omemo.app.esim.DOWNLOAD_RESULT.abcd-1234-efgh-5678" and the matching resolution
        // action.
        downloadAction = ACTION_DOWNLOAD_BASE + id;
        resolutionAction = ACTION_RESOLUTION_BASE + id;
        try {
            registerReceiver();
            emit(InstallResult.state(State.WORKING));
            localEuicc.downloadSubscription(
                    DownloadableSubscription.forActivationCode(activationCode.trim()),
                    true,
                    resultIntent(downloadAction, REQUEST_DOWNLOAD));
            return true;
        } catch (IllegalArgumentException | SecurityException e) {
            // A failure to register or to start the download goes through finish, which
            // unregisters the receiver and releases the gate.
            finish(localFailure());
            return false;
        }
    }

    /** True only if this device can install an eSIM right now. */
    public boolean isSupported() {
        // Support needs API 28 or above, a manager, the telephony eUICC feature and an enabled
        // eUICC; any runtime exception counts as unsupported.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return false;
        EuiccManager m = euicc;
        if (m == null) return false;
        try {
            return activity.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_TELEPHONY_EUICC) && m.isEnabled();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
