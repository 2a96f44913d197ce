package global.omemo.app.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Full-page app-password enrollment activity launched from {@link AppLockGuard} when
 * {@code force_app_password} is active and no passphrase is set.
 *
 * <p>Tapping Back moves the task to the background: it cannot cancel, only move the app out of
 * the foreground.
 */
public final class EnrollAppPasswordActivity extends AppCompatActivity {

    @NotNull
    public static Intent intent(@NotNull final Context context) {
        // NEW_TASK with CLEAR_TASK finishes every activity in the target task before this one
        // starts, so Back has nothing to return to.
        final Intent i = new Intent(context, EnrollAppPasswordActivity.class);
        // Start in a fresh task, replacing any existing one.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return i;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE: screenshot defense.
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_SECURE,
                android.view.WindowManager.LayoutParams.FLAG_SECURE);
        // Shows the mandatory-enable dialog immediately on top of this activity.
        AppLockSettingsDialogs.showEnableMandatory(this);
    }

    /**
     * moveTaskToBack(true) moves the task even when this activity is not its root. The activity is
     * not finished.
     */
    @Override
    public void onBackPressed() {
        // Back = move to background, cannot cancel.
        moveTaskToBack(true);
    }
}
