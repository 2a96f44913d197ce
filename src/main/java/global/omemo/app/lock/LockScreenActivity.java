package global.omemo.app.lock;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import global.omemo.app.wipe.WipeManager;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app lock: AppLockGuard sends every screen here while AppLockState is locked. The app password
 * unlocks (and finishes a pending database rekey); the duress password wipes the app.
 */
public final class LockScreenActivity extends AppCompatActivity {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Wrong attempts in this process; a new lock screen does not reset the back-off. */
    private static int failures;

    private TextInputEditText input;
    private Button unlock;
    private TextView error;

    public static Intent intent(Context context) {
        return new Intent(context, LockScreenActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_lock_screen);
        input = findViewById(R.id.passphrase_input);
        unlock = findViewById(R.id.unlock_button);
        error = findViewById(R.id.lock_error);
        unlock.setOnClickListener(v -> attempt());
        input.setOnEditorActionListener((v, actionId, event) -> { attempt(); return true; });
        // A forgotten password cannot be reset: the only way on is to delete all app data.
        findViewById(R.id.forgot_password_button).setOnClickListener(v -> new MaterialAlertDialogBuilder(this)
                .setIcon(R.drawable.ic_warning_24dp)
                .setTitle(R.string.delete_app_data_title)
                .setMessage(R.string.delete_app_data_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.delete_app_data_confirm_button,
                        (d, w) -> WipeManager.executeWipe(getApplicationContext()))
                .show());
    }

    /** Back cannot get past the lock; it only leaves the app. */
    @Override
    public void onBackPressed() {
        moveTaskToBack(true);
    }

    private void attempt() {
        final Editable text = input.getText();
        if (text == null || text.length() == 0) return;
        final char[] passphrase = new char[text.length()];
        text.getChars(0, text.length(), passphrase, 0);
        text.clear();
        unlock.setEnabled(false);
        error.setVisibility(View.GONE);
        EXECUTOR.execute(() -> verify(passphrase));
    }

    private void verify(char[] passphrase) {
        final PassphraseManager pm = new PassphraseManager(this);
        final byte[] key = pm.verifyPassphrase(passphrase);
        final boolean duress = key == null && pm.verifyDuressPassphrase(passphrase);
        Arrays.fill(passphrase, '\0');
        if (key != null) {
            AppLockState.get().unlock(key);
            DbRekeyHook.consumePendingRekey(this, key);
        }
        MAIN.post(() -> onKeyResult(this, key, duress));
    }

    public static void onKeyResult(LockScreenActivity activity, byte[] key, boolean duress) {
        if (duress) {
            try { WipeManager.executeWipe(activity.getApplicationContext()); } catch (Throwable ignored) { }
            activity.finishAndRemoveTask();
        } else if (key == null) {
            activity.showFailure();
        } else {
            Arrays.fill(key, (byte) 0);
            failures = 0;
            activity.proceed();
        }
    }

    /** Waits 1, 2, 4, 8 and 16 s after the first five wrong passwords, then 32 s after each. */
    static int backoffSeconds(int failuresSoFar) {
        return 1 << Math.min(5, failuresSoFar);
    }

    private void showFailure() {
        final int seconds = backoffSeconds(failures++);
        error.setText(getString(R.string.lock_wrong_password_fmt, seconds));
        error.setVisibility(View.VISIBLE);
        input.setEnabled(false);
        MAIN.postDelayed(() -> {
            input.setEnabled(true);
            unlock.setEnabled(true);
            input.requestFocus();
        }, seconds * 1000L);
    }

    /**
     * The screen that was sent here was finished (cold start) or covered (auto-lock), so the hub
     * opens afresh, clearing any covered screen above it.
     */
    private void proceed() {
        final Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
