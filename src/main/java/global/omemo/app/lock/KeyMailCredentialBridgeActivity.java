/*
 * Android activity that hands the KeyMail-scoped key back in its result intent, either to this
 * same app or to the KeyMail package whose single signer's SHA-256 matches the pinned digest.
 * onCreate cancels other callers, returns an error code when no password is set, and returns at
 * once when the app lock is already open; otherwise it shows the lock screen. Each passphrase
 * attempt runs on one background thread, which unlocks AppLockState and applies any pending
 * database rekey, then posts back to the main thread to derive the key through KeyMailBridgeStore
 * and zero its copy. A duress passphrase wipes the app instead.
 */
package global.omemo.app.lock;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.silento.chat.R;

import com.google.android.material.textfield.TextInputEditText;

import global.omemo.app.wipe.WipeManager;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Exposes the app-scoped KeyMail HMAC key only to this app or to the
 * signature-verified KeyMail package.
 */
public final class KeyMailCredentialBridgeActivity extends AppCompatActivity {
    public static final String EXTRA_ERROR = "global.omemo.bridge.ERROR";
    public static final String EXTRA_SECRET = "global.omemo.bridge.KEYMAIL_SECRET";
    private static final String KEYMAIL_PACKAGE = "global.omemo.keymail";

    // SHA-256 of the pinned KeyMail release signing certificate.
    private static final String KEYMAIL_RELEASE_CERT = "cdd8d7e9a29ebbe0e62491cc359f98a4d74d082246a8ff5c754aa663d4a71903";
    public static final String ERROR_NOT_CONFIGURED = "omemo_password_not_configured";
    /**
     * One worker thread runs passphrase checks one at a time, and MAIN carries results back to the
     * UI thread, where views and setResult are touched.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TextInputEditText input;
    private Button authorize;
    private TextView error;
    /**
     * Wrong-guess count for this activity instance that drives the backoff in showFailure; it
     * starts again at zero when the activity is recreated.
     */
    private int failures;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and hides the window content in the recent-apps preview
        // while the password is typed.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        String caller = getCallingPackage();
        // getCallingPackage is null unless the activity was started for a result, so a plain
        // startActivity fails both checks and is cancelled. Other packages are checked with
        // debugBuild false, so their certificate digest must match.
        if (!(caller != null && caller.equals(getPackageName())) && !isTrustedCaller(caller, signerSha256(caller), false)) {
            setResult(RESULT_CANCELED); finish(); return;
        }
        PassphraseManager passphraseManager = new PassphraseManager(this);
        if (!passphraseManager.isPassphraseSet()) {
            finishWithError(ERROR_NOT_CONFIGURED); return;
        }
        byte[] live = AppLockState.get().getKey();
        // finishAuthorized is used here rather than finishAuthorizedThenClear, so the array
        // obtained from AppLockState is not zeroed.
        if (!AppLockState.get().isLocked() && live != null && live.length > 0) { finishAuthorized(live); return; }
        setContentView(R.layout.activity_lock_screen);
        input = findViewById(R.id.passphrase_input); authorize = findViewById(R.id.unlock_button);
        error = findViewById(R.id.lock_error);
        ((TextView) findViewById(R.id.lock_title)).setText("Unlock KeyMail");
        ((TextView) findViewById(R.id.lock_subtitle)).setText("Enter your shared app password. Your password stays inside the password provider.");
        authorize.setText("Continue to KeyMail");
        (findViewById(R.id.forgot_password_button)).setVisibility(android.view.View.GONE);
        authorize.setOnClickListener(v -> attempt());
        input.setOnEditorActionListener((v, actionId, event) -> { attempt(); return true; });
    }

    private void attempt() {
        char[] passphrase = currentPassphrase();
        // An empty field does nothing and leaves the button enabled.
        if (passphrase.length == 0) return;
        authorize.setEnabled(false); error.setVisibility(android.view.View.GONE);
        // The button stays disabled until a failure's backoff ends or the activity finishes, so
        // attempts cannot overlap.
        EXECUTOR.execute(() -> verifyPassphraseAndProceed(passphrase));
    }

    private void verifyPassphraseAndProceed(char[] passphrase) {
        PassphraseManager passphraseManager = new PassphraseManager(this);
        byte[] verifiedAppKey = passphraseManager.verifyPassphrase(passphrase);
        // The duress check runs only after the normal passphrase fails, so a passphrase matching
        // both counts as the real one.
        boolean duress = verifiedAppKey == null && passphraseManager.verifyDuressPassphrase(passphrase);
        // The passphrase copy is wiped after both checks and before any branch returns.
        Arrays.fill(passphrase, '\0');
        if (duress) { MAIN.post(this::triggerDuressWipe); return; }
        if (verifiedAppKey == null) { MAIN.post(this::showFailure); return; }
        // Unlock and rekey run on the worker thread before the result is posted.
        AppLockState.get().unlock(verifiedAppKey);
        DbRekeyHook.consumePendingRekey(this, verifiedAppKey);
        MAIN.post(() -> finishAuthorizedThenClear(verifiedAppKey));
    }

    private void finishAuthorizedThenClear(byte[] verifiedAppKey) {
        try {
            finishAuthorized(verifiedAppKey);
        } finally {
            // Clears this activity's copy of the key even when deriving the scoped key throws.
            Arrays.fill(verifiedAppKey, (byte) 0);
        }
    }

    private void finishAuthorized(byte[] appLockKey) {
        byte[] exported = null;
        try {
            exported = KeyMailBridgeStore.getOrCreateScopedKey(this, appLockKey);
            // The extra gets a clone because exported is zeroed in finally right after this.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_SECRET, exported.clone()));
            finish();
        } catch (Exception ex) {
            // Any failure, including an unwrap failure, reaches the caller only as this code.
            finishWithError("bridge_unavailable");
        } finally {
            if (exported != null) Arrays.fill(exported, (byte) 0);
        }
    }

    private void finishWithError(String code) { setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_ERROR, code)); finish(); }

    /** Accepts only the KeyMail package, signed with the pinned release certificate unless debugBuild is set. */
    public static boolean isTrustedCaller(String packageName, String certificateDigest, boolean debugBuild) {
        // A digest differing only in letter case still passes because the comparison ignores case,
        // and any package other than KeyMail fails whatever its digest.
        return KEYMAIL_PACKAGE.equals(packageName)
                && (debugBuild || KEYMAIL_RELEASE_CERT.equalsIgnoreCase(certificateDigest));
    }

    private char[] currentPassphrase() {
        // Returns an empty array when the views were never inflated, as on the early-finish paths.
        if (input == null || input.getText() == null) return new char[0];
        Editable text = input.getText();
        char[] passphrase = new char[text.length()];
        text.getChars(0, text.length(), passphrase, 0);
        // Clears the field once copied, so the text does not stay in the input.
        text.clear();
        return passphrase;
    }

    private void showFailure() {
        // Exponential backoff after each wrong guess, capped at 60 seconds.
        int seconds = Math.min(60, 1 << Math.min(5, failures++));
        error.setText("Wrong password — try again in " + seconds + "s");
        error.setVisibility(android.view.View.VISIBLE);
        // The field is cleared and disabled for the wait, and the delayed runnable re-enables it
        // together with the button that attempt() disabled.
        input.setText("");
        input.setEnabled(false);
        MAIN.postDelayed(() -> {
            input.setEnabled(true);
            authorize.setEnabled(true);
            input.requestFocus();
        }, seconds * 1000L);
    }

    private String signerSha256(String packageName) {
        if (packageName == null || packageName.isEmpty()) return "";
        try {
            PackageManager packageManager = getPackageManager();
            android.content.pm.Signature[] signatures;
            // From API 28 the signing-info API is used, and getApkContentsSigners gives the
            // signers of the installed APK.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                android.content.pm.SigningInfo signingInfo = packageManager.getPackageInfo(packageName,
                        PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signingInfo == null ? null : signingInfo.getApkContentsSigners();
            } else {
                signatures = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            // Anything other than exactly one signer gives an empty digest, which cannot equal the
            // pinned hex string, so the caller is cancelled.
            if (signatures == null || signatures.length != 1) return "";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder(digest.length * 2);
            // Two lowercase hex digits per byte give the same form as the pinned digest.
            for (byte value : digest) builder.append(String.format(Locale.US, "%02x", value));
            return builder.toString();
        } catch (Exception ex) {
            // An unknown package or a missing digest algorithm also gives an empty digest and so a
            // rejected caller.
            return "";
        }
    }

    private void triggerDuressWipe() {
        // Wipe errors are swallowed so the task is still closed and removed, leaving the default
        // cancelled result.
        try { WipeManager.executeWipe(getApplicationContext()); }
        catch (Throwable ignored) {}
        finishAndRemoveTask();
    }
}
