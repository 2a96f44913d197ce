/*
 * Shows a screen-capture-protected password screen that only the vault package may open, and
 * returns a vault-specific key when the shared app password is right. A click or editor action
 * copies the typed text, and checkPassphrase runs on a shared background thread. That thread
 * verifies the password, falls back to the duress check, derives the scoped key through
 * VaultCredentialStore and posts the outcome back to the main thread. Success returns the key as a
 * result extra, a duress match wipes, a wrong password starts a growing lockout, and refusals
 * return a canceled result with a reason string. Launched with the change action, the screen opens
 * the password change dialog instead.
 */
package global.omemo.app.lock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

import com.google.android.material.textfield.TextInputEditText;

import global.omemo.app.wipe.WipeManager;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class VaultAuthenticationActivity extends AppCompatActivity {
    public static final String ACTION_CHANGE_SHARED_PASSWORD =
            "global.omemo.app.action.CHANGE_SHARED_VAULT_PASSWORD";
    public static final String EXTRA_SCOPED_KEY = "global.omemo.vault.extra.SCOPED_KEY";
    public static final String EXTRA_ERROR = "global.omemo.vault.extra.AUTH_ERROR";

    private static final String VAULT_PACKAGE = "global.omemo.vault";
    /**
     * Static, so one background thread serves every instance: password checks run one at a time in
     * submission order, and the thread outlives any single activity.
     */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Results from the worker are posted here because views may only be touched on the main
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TextInputEditText input;
    private Button unlock;
    private TextView error;
    /**
     * Wrong passwords counted by this instance; it sets the lockout length in showFailure and
     * starts at 0 again in a recreated activity.
     */
    private int failures;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any content is inflated, so the password screen cannot be captured in
        // screenshots or shown on non-secure displays.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // getCallingPackage is non-null only when the activity was started for a result, so a
        // plain start is refused just like any other package.
        if (!VAULT_PACKAGE.equals(getCallingPackage())) {
            cancel("caller_not_allowed");
            return;
        }
        setContentView(R.layout.activity_lock_screen);
        input = findViewById(R.id.passphrase_input);
        unlock = findViewById(R.id.unlock_button);
        error = findViewById(R.id.lock_error);
        TextView title = findViewById(R.id.lock_title);
        TextView subtitle = findViewById(R.id.lock_subtitle);
        Button forgot = findViewById(R.id.forgot_password_button);

        // The change action reuses the same layout and returns before the unlock wiring below is
        // attached.
        if (ACTION_CHANGE_SHARED_PASSWORD.equals(getIntent().getAction())) {
            configureSharedPasswordSettings(title, subtitle, forgot);
            return;
        }

        title.setText("Unlock Encrypted Vault");
        subtitle.setText("Enter your Silento Chat app password");
        unlock.setText("Unlock Vault");
        forgot.setVisibility(View.GONE);
        // With no password set there is nothing to check, so input and button stay disabled and no
        // listener is attached.
        if (!new PassphraseManager(this).isPassphraseSet()) {
            error.setText("Set an app password in Silento Chat first");
            error.setVisibility(View.VISIBLE);
            input.setEnabled(false);
            unlock.setEnabled(false);
            return;
        }
        unlock.setOnClickListener(v -> attempt());
        // Returning true consumes every editor action, so any IME action key submits the password.
        input.setOnEditorActionListener(
                (v, actionId, event) -> { attempt(); return true; });
    }

    private void configureSharedPasswordSettings(TextView title, TextView subtitle, Button forgot) {
        title.setText("Shared app password");
        subtitle.setText("This password unlocks both OMEMO Chat and Encrypted Vault. "
                + "It is not your device PIN, device password, or biometric.");
        findViewById(R.id.passphrase_layout).setVisibility(View.GONE);
        forgot.setVisibility(View.GONE);
        error.setVisibility(View.GONE);
        unlock.setText("Change shared password");
        if (!new PassphraseManager(this).isPassphraseSet()) {
            error.setText("Set a Silento Chat app password first");
            error.setVisibility(View.VISIBLE);
            unlock.setEnabled(false);
            return;
        }
        // Only the dialog's completion callback sets RESULT_OK and closes the task.
        unlock.setOnClickListener(v -> AppLockSettingsDialogs.showChange(this, () -> {
            setResult(RESULT_OK);
            finishAndRemoveTask();
        }));
    }

    /**
     * Back reports a cancel with a reason instead of the default empty result.
     */
    @Override public void onBackPressed() { cancel("cancelled"); }

    private void attempt() {
        char[] passphrase = chars(input.getText());
        // Empty input is ignored without disabling anything or showing an error.
        if (passphrase.length == 0) return;
        // Disabled during the check; only the delayed task in showFailure enables it again.
        unlock.setEnabled(false);
        error.setVisibility(View.GONE);
        // The char array is handed to the worker, which zeroes it.
        EXEC.execute(() -> checkPassphrase(passphrase));
    }

    private void checkPassphrase(char[] attempt) {
        PassphraseManager manager = new PassphraseManager(this);
        byte[] master = manager.verifyPassphrase(attempt);
        // The duress password is tried only when the real one fails, so a real match always wins.
        boolean duress = master == null && manager.verifyDuressPassphrase(attempt);
        // Zeroed only after both checks, because both read it.
        Arrays.fill(attempt, '\0');
        if (duress) { MAIN.post(this::triggerDuressWipe); return; }
        if (master == null) { MAIN.post(this::showFailure); return; }
        byte[] scoped = null;
        try {
            // Creates the vault secret on the first unlock and unwraps it afterwards; any failure,
            // including a failed unwrap, ends in a canceled result.
            scoped = VaultCredentialStore.getOrCreateScopedKey(this, master);
        } catch (Throwable t) {
            MAIN.post(() -> cancel("credential_unavailable"));
            return;
        } finally {
            // The master bytes are cleared whether derivation worked or threw.
            Arrays.fill(master, (byte) 0);
        }
        // Copied to an effectively final local so the lambda can capture it.
        byte[] result = scoped;
        MAIN.post(() -> finishWithScopedKey(result));
    }

    private void finishWithScopedKey(byte[] scopedKey) {
        try {
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SCOPED_KEY, scopedKey));
            finishAndRemoveTask();
        } finally {
            // The local key array is cleared even if setting the result or finishing throws.
            Arrays.fill(scopedKey, (byte) 0);
        }
    }

    private void showFailure() {
        // The lockout doubles with each failure: 1, 2, 4, 8 and 16 s for the first five, then 32 s
        // from the sixth on. The cap of 60 is never reached because the shift is at most 5.
        int seconds = Math.min(60, 1 << Math.min(5, failures++));
        error.setText("Wrong password — try again in " + seconds + "s");
        error.setVisibility(View.VISIBLE);
        input.setText("");
        input.setEnabled(false);
        // Both controls come back only after the lockout delay has passed.
        MAIN.postDelayed(() -> { input.setEnabled(true); unlock.setEnabled(true); input.requestFocus(); }, seconds * 1000L);
    }

    private void triggerDuressWipe() {
        try { WipeManager.executeWipe(getApplicationContext()); } catch (Throwable ignored) { } // best-effort wipe; the activity closes either way
        finishAndRemoveTask();
    }

    private void cancel(String reason) {
        // The reason strings sent from this activity are caller_not_allowed, cancelled and
        // credential_unavailable.
        setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, reason));
        finish();
    }

    /**
     * Copies char by char without calling toString, so the result is a mutable array that
     * checkPassphrase can zero; null gives an empty array, which attempt ignores.
     */
    private static char[] chars(CharSequence text) {
        if (text == null) return new char[0];
        char[] result = new char[text.length()];
        for (int i = 0; i < text.length(); i++) result[i] = text.charAt(i);
        return result;
    }
}
