package global.omemo.app.lock;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import eu.pelnemex.conversations.utils.BrandingHelpers;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-scoped guard installed as a {@link Application.ActivityLifecycleCallbacks}.
 * <ol>
 *   <li>{@link #onActivityCreated}: without a passphrase and with {@code force_app_password} active,
 *       start {@link EnrollAppPasswordActivity} and finish the launching activity; with a passphrase
 *       and while locked, start LockScreenActivity and finish the launching activity. The lock
 *       screen, the enrollment screen, credential bridges (KeyMail, Vault) and call activities are
 *       exempt.</li>
 *   <li>{@link #onActivityStarted}: apply auto-lock when the first activity becomes visible again;
 *       while locked, cover the activity's content view and start LockScreenActivity.</li>
 *   <li>{@link #onActivityStopped}: when visible-count goes 1 → 0, mark the app as backgrounded.</li>
 * </ol>
 */
public final class AppLockGuard implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "OMEMO-AppLock";
    private static final String COVER_TAG = "OMEMO-AppLock-cover";
    private final Application app;
    /**
     * Number of activities between onActivityStarted and onActivityStopped. Switching between the
     * app's own activities starts the next one before stopping the previous, so 0 means nothing of
     * the app is visible.
     */
    private int visibleActivities = 0;

    private AppLockGuard(@NotNull final Application app) {
        this.app = app;
    }

    public static void attach(@NotNull final Context context) {
        // Any other context is ignored and no guard is installed.
        if (!(context instanceof Application)) return;
        final Application app = (Application) context;
        // Each call registers another guard with its own counter, so this is meant to run once per
        // process.
        app.registerActivityLifecycleCallbacks(new AppLockGuard(app));
    }

    private static void logd(@NotNull final String msg) {
    }

    /**
     * Credential-bridge activities ({@code KeyMailCredentialBridgeActivity},
     * {@code VaultAuthenticationActivity}) are never redirected to {@link LockScreenActivity} or
     * {@link EnrollAppPasswordActivity}.
     */
    private static boolean isCredentialBridgeActivity(@NotNull final Activity activity) {
        return activity instanceof KeyMailCredentialBridgeActivity ||
                activity instanceof VaultAuthenticationActivity;
    }

    /**
     * Call activities (InCallActivity, IncomingCallActivity, OutboundCallsActivity) are exempt from
     * the lock redirect so call controls stay reachable while the app is locked.
     */
    private static boolean isCallActivity(@NotNull final Activity activity) {
        final String cls = activity.getClass().getName();
        return "global.omemo.app.miniapps.calls.InCallActivity".equals(cls)
                || "global.omemo.app.miniapps.calls.IncomingCallActivity".equals(cls)
                || "global.omemo.app.miniapps.calls.OutboundCallsActivity".equals(cls);
    }

    @Override
    public void onActivityCreated(@NotNull final Activity activity, @Nullable final Bundle savedInstanceState) {
        logd("onActivityCreated " + activity.getClass().getName()
                + " isCall=" + isCallActivity(activity)
                + " isLocked=" + AppLockState.get().isLocked()
                + " visibleActivities=" + visibleActivities);
        // The passphrase state is read again on every creation, so setting or clearing it takes
        // effect for the next activity.
        if (new PassphraseManager(app).isPassphraseSet()) {
            // These exemptions return before the locked check, so the exempt activities open even
            // while locked.
            if (activity instanceof LockScreenActivity) return;
            if (activity instanceof EnrollAppPasswordActivity) return;
            if (isCredentialBridgeActivity(activity)) return; // bridge chain completes unimpeded pre-unlock
            if (isCallActivity(activity)) { logd("  → SKIP redirect (call activity exemption)"); return; }
            if (AppLockState.get().isLocked()) {
                logd("  → REDIRECT to LockScreenActivity (state locked)");
                activity.startActivity(LockScreenActivity.intent(activity));
                // Finishing keeps the redirected activity out of the back stack behind the lock
                // screen.
                activity.finish();
            }
        } else if (BrandingHelpers.policyBool(activity, "force_app_password")) {
            if (activity instanceof EnrollAppPasswordActivity) return;
            if (isCredentialBridgeActivity(activity)) return;
            if (isCallActivity(activity)) return;
            activity.startActivity(EnrollAppPasswordActivity.intent(activity));
            activity.finish();
        }
    }

    @Override
    public void onActivityStarted(@NotNull final Activity activity) {
        // Incremented before the auto-lock check, so a value of 1 below means the first activity
        // visible after being in the background.
        visibleActivities++;
        logd("onActivityStarted " + activity.getClass().getName()
                + " isCall=" + isCallActivity(activity)
                + " isLocked=" + AppLockState.get().isLocked()
                + " visibleActivities=" + visibleActivities);
        final PassphraseManager pm = new PassphraseManager(app);
        // The counter is already incremented, so the matching onActivityStopped still balances it.
        if (!pm.isPassphraseSet()) return;
        final int autoLockSeconds = pm.getEffectiveAutoLockSeconds(app);
        // Call and bridge activities never fire auto-lock. The mark is still cleared below, so
        // coming back through one of them skips auto-lock for that background period.
        if (visibleActivities == 1 && !isCallActivity(activity) && !isCredentialBridgeActivity(activity)
                && AppLockState.get().shouldAutoLock(autoLockSeconds)) {
            logd("  → AUTO-LOCK fired (autoLockSeconds=" + autoLockSeconds + ")");
            AppLockState.get().lock();
        }
        // Always clear the background timestamp on activity start, so a background mark triggers
        // auto-lock at most once.
        AppLockState.get().clearBackgroundMark();
        // Unlike onActivityCreated, the activity is not finished here. It stays under the lock
        // screen with its content covered.
        if (AppLockState.get().isLocked()
                && !(activity instanceof LockScreenActivity)
                && !isCredentialBridgeActivity(activity)
        ) {
            if (!isCallActivity(activity)) {
                logd("  → RESUME-LOCK redirect to LockScreenActivity");
                coverActivityBeforeLock(activity);
                activity.startActivity(LockScreenActivity.intent(activity));
            } else {
                logd("  → SKIP resume-lock redirect (call activity exemption)");
            }
        }
    }

    @Override
    public void onActivityStopped(@NotNull final Activity activity) {
        // The floor at 0 keeps the count from going negative if the guard was attached after an
        // activity had already started.
        if (visibleActivities > 0) visibleActivities--;
        logd("onActivityStopped " + activity.getClass().getName() + " visibleActivities=" + visibleActivities);
        if (visibleActivities == 0) {
            logd("  → markBackgrounded");
            AppLockState.get().markBackgrounded();
        }
    }

    @Override
    public void onActivityPaused(@NotNull final Activity activity) {
        // no-op
    }

    @Override
    public void onActivityResumed(@NotNull final Activity activity) {
        // Once unlocked, drop any cover added while the app was locked.
        if (!AppLockState.get().isLocked()) uncoverActivity(activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NotNull final Activity activity, @NotNull final Bundle outState) {
        // no-op
    }

    @Override
    public void onActivityDestroyed(@NotNull final Activity activity) {
        // no-op
    }

    /**
     * Attaches an opaque, non-accessible view over the activity's content root before redirecting to
     * {@link LockScreenActivity}, so the activity's content is hidden while the lock screen comes up.
     */
    private static void coverActivityBeforeLock(@NotNull final Activity activity) {
        // With no content root, no cover is added, but the redirect still happens.
        final ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        if (root.findViewWithTag(COVER_TAG) != null) return;
        final View cover = new View(activity);
        cover.setTag(COVER_TAG);
        cover.setBackgroundColor(ContextCompat.getColor(activity, R.color.omemo_ui_surface_dim));
        // The cover itself is not reported to accessibility services.
        cover.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Added last, so it draws above the existing children. Removed on resume once unlocked.
        root.addView(cover, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private static void uncoverActivity(@NotNull final Activity activity) {
        final ViewGroup root = activity.findViewById(android.R.id.content);
        if (root == null) return;
        final View cover = root.findViewWithTag(COVER_TAG);
        if (cover != null) root.removeView(cover);
    }
}
