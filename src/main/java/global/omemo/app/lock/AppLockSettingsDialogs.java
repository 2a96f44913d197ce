/*
 * Builds the settings dialogs that set, change and remove the app password, manage a duress
 * password and pick an auto-lock timeout. Each password dialog installs its positive-button
 * handler once the dialog is shown, checks input on the UI thread, disables the button and hands
 * the key work to one background executor. Results come back through a main-thread Handler, which
 * re-enables the button on failure or dismisses the dialog on success. Password chars and key
 * bytes are overwritten once the worker is done with them. Enabling and disabling end by killing
 * the process after 700 ms, while changing re-wraps the linked store secrets and rekeys the
 * database, rolling back if a step fails.
 */
package global.omemo.app.lock;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.persistance.DbKeyProvider;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.BrandingHelpers;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Settings-side Material dialogs for app-password management: enable, change,
 * disable, duress password and auto-lock timeout.
 */
public final class AppLockSettingsDialogs {

    /** Single worker thread so password operations run off the UI thread. */
    private static final ExecutorService EXEC = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler; workers on EXEC reach the dialogs and toasts only through posts to it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Static helpers only, so no instances.
     */
    private AppLockSettingsDialogs() { }

    /**
     * Cancelable variant: the dialog gets a Cancel button and can be dismissed normally.
     */
    public static void showEnable(final Activity activity, final Runnable onDone) {
        showEnableInternal(activity, onDone, false);
    }

    /**
     * Mandatory variant: no Cancel button, and setCancelable(false) makes back presses and outside
     * taps ignored.
     */
    public static void showEnableMandatory(final Activity activity) {
        showEnableInternal(activity, null, true);
    }

    /** Mandatory mode cannot be cancelled and explains the administrator requirement. */
    private static void showEnableInternal(final Activity activity, final Runnable onDone,
                                           final boolean mandatory) {
        // The helper gives the two fields the ids text1 and text2, which is how the next two
        // lookups find them.
        final View content = inflateTwoPasswordDialog(activity, "New password", "Confirm password");
        final EditText etNew = (EditText) content.findViewById(android.R.id.text1);
        final EditText etVerify = (EditText) content.findViewById(android.R.id.text2);
        // The positive listener is null here and is replaced in the show listener, so a click that
        // fails validation does not auto-dismiss the dialog.
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle(mandatory ? "App password required" : "Set app password")
                .setMessage((mandatory ? "Your administrator requires an app password. " : "")
                        .concat("If you forget this password it cannot be reset. The app will become unrecoverable and all of your messages, contacts, and OMEMO keys will be permanently lost. The app will close after setting the password \u2014 re-open it from your launcher."))
                .setView(content)
                .setPositiveButton("Enable", null);
        if (!mandatory) {
            builder.setNegativeButton("Cancel", null);
        }
        final AlertDialog dialog = builder.create();
        if (mandatory) {
            dialog.setCancelable(false);
        }
        // The button exists only after the dialog is shown, which is why the click handler is
        // attached from the show listener.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final char[] pw = readChars(etNew);
            final char[] pw2 = readChars(etVerify);
            // Length is checked before equality; for example "abc12" (5 chars) is rejected even if
            // both fields match.
            if (pw.length < 6) { toast(activity, "Use at least 6 characters"); return; }
            if (!charsEqual(pw, pw2)) { toast(activity, "Passwords don't match"); return; }
            // Disabled so a second tap cannot queue a second enrollment while the worker runs.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            // Both arrays pass to the worker, which zeros them after enrolling.
            EXEC.execute(() -> enrollAndUnlock(activity, pw, pw2, dialog));
        }));
        dialog.show();
    }

    /**
     * Enrolls the new passphrase, schedules the database rekey from the device
     * seed, unlocks the running process with the new key and then restarts.
     */
    private static void enrollAndUnlock(final Activity a, final char[] pw,
                                        final char[] pw2, final AlertDialog dialog) {
        // The device seed is fetched before enrollment and handed to the rekey scheduler, then
        // overwritten with zeros.
        final byte[] deviceSeed = DbKeyProvider.getOrCreateDeviceSeed(a);
        // enrollPassphrase returns the key later passed to unlock; the password arrays are zeroed
        // right after it.
        final byte[] kek = new PassphraseManager(a).enrollPassphrase(pw);
        Arrays.fill(pw, '\0');
        Arrays.fill(pw2, '\0');
        // The rekey is only scheduled here, given the device seed, rather than run in this method.
        DbRekeyHook.scheduleRekey(a, deviceSeed);
        java.util.Arrays.fill(deviceSeed, (byte) 0);
        // kek must reach unlock before the next line fills it with zeros, or unlock would receive
        // all-zero bytes.
        AppLockState.get().unlock(kek);
        java.util.Arrays.fill(kek, (byte) 0);
        // Dismissal and the restart timer run on the main thread, since this method runs on EXEC.
        MAIN.post(() -> {
            dialog.dismiss();
            toast(a, "App password set — restarting");
            // The 700 ms delay leaves the toast on screen before restartAfterEnable ends the
            // process.
            MAIN.postDelayed(() -> restartAfterEnable(a), 700);
        });
    }

    /**
     * Verifies the old password, exports both linked secrets under the old key, switches the
     * passphrase, re-imports the secrets under the new key, then rekeys the database. Any failure
     * after the switch restores the snapshot through rollBack. The new key unlocks the running
     * state only once every step has succeeded.
     */
    public static void showChange(final Activity activity, final Runnable onDone) {
        final LinearLayout pad = vertical(activity);
        final EditText etOld = newPasswordField(activity, "Current password");
        final EditText etNew = newPasswordField(activity, "New password");
        final EditText etVerify = newPasswordField(activity, "Confirm new password");
        pad.addView(etOld);
        pad.addView(etNew);
        pad.addView(etVerify);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle("Change app password")
                .setView(pad)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Change", null);
        final AlertDialog dialog = builder.create();
        // Only the new password is checked here; the current one is verified on the worker.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final char[] pwOld = readChars(etOld);
            final char[] pwNew = readChars(etNew);
            final char[] pwNew2 = readChars(etVerify);
            if (pwNew.length < 6) { toast(activity, "Use at least 6 characters"); return; }
            if (!charsEqual(pwNew, pwNew2)) { toast(activity, "New passwords don't match"); return; }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            EXEC.execute(() -> {
                final PassphraseManager pm = new PassphraseManager(activity);
                // verifyPassphrase yields the current database key, and a null result is treated
                // as a wrong password. pwOld is zeroed whatever the outcome.
                final byte[] dbKeyOld = pm.verifyPassphrase(pwOld);
                java.util.Arrays.fill(pwOld, '\0');
                // On a wrong password nothing has changed yet, so the new-password arrays are
                // wiped and the button re-enabled for another try.
                if (dbKeyOld == null) {
                    java.util.Arrays.fill(pwNew, '\0');
                    java.util.Arrays.fill(pwNew2, '\0');
                    MAIN.post(() -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        toast(activity, "Wrong current password");
                    });
                    return;
                }

                // kmbSecret starts as null so the catch can tell whether the first export
                // finished; if only the vault export throws, the plaintext KeyMail secret is still
                // wiped.
                byte[] kmbSecret = null;
                byte[] vaultSecret;
                // Both secrets are read under the old key before anything is modified, so a
                // failure here leaves the stored passphrase and stores as they were.
                try {
                    kmbSecret = KeyMailBridgeStore.exportSecretForRotation(activity, dbKeyOld);
                    vaultSecret = VaultCredentialStore.exportSecretForRotation(activity, dbKeyOld);
                } catch (Throwable t) {
                    if (kmbSecret != null) java.util.Arrays.fill(kmbSecret, (byte) 0);
                    java.util.Arrays.fill(dbKeyOld, (byte) 0);
                    java.util.Arrays.fill(pwNew, '\0');
                    java.util.Arrays.fill(pwNew2, '\0');
                    MAIN.post(() -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        toast(activity, "Couldn't unlock linked app keys");
                    });
                    return;
                }

                // The snapshot is taken before changePassphrase so rollBack can restore the
                // previous passphrase state.
                final PassphraseManager.Snapshot rollback = pm.snapshot();
                // changePassphrase returns the new database key; the new-password arrays are no
                // longer needed after it.
                final byte[] dbKeyNew = pm.changePassphrase(pwNew);
                java.util.Arrays.fill(pwNew, '\0');
                java.util.Arrays.fill(pwNew2, '\0');
                // Secrets are re-wrapped under the new key before the database rekey, so a rekey
                // failure can still return them to the old key.
                try {
                    KeyMailBridgeStore.importSecretAfterRotation(activity, dbKeyNew, kmbSecret);
                    VaultCredentialStore.importSecretAfterRotation(activity, dbKeyNew, vaultSecret);
                } catch (Throwable t) {
                    // rollBack zeros both keys and both secrets, so nothing more is wiped on this
                    // path.
                    rollBack(activity, pm, rollback, dbKeyOld, dbKeyNew, kmbSecret, vaultSecret);
                    MAIN.post(() -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        toast(activity, "Couldn't update linked app keys");
                    });
                    return;
                }
                try {
                    // The database moves from the old key to the new key only after both stores
                    // accepted the new key.
                    DbRekeyHook.rekey(activity, dbKeyOld, dbKeyNew);
                } catch (Throwable t) {
                    rollBack(activity, pm, rollback, dbKeyOld, dbKeyNew, kmbSecret, vaultSecret);
                    MAIN.post(() -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        toast(activity, "Couldn't change password: rekey failed");
                    });
                    return;
                }
                // The plaintext linked secrets are wiped once both stores hold them under the new
                // key and the database rekey has succeeded.
                if (kmbSecret != null) java.util.Arrays.fill(kmbSecret, (byte) 0);
                if (vaultSecret != null) java.util.Arrays.fill(vaultSecret, (byte) 0);
                // The running state is unlocked with the new key before both keys are zeroed.
                AppLockState.get().unlock(dbKeyNew);
                java.util.Arrays.fill(dbKeyOld, (byte) 0);
                java.util.Arrays.fill(dbKeyNew, (byte) 0);
                MAIN.post(() -> {
                    dialog.dismiss();
                    toast(activity, "App password changed");
                    if (onDone != null) onDone.run();
                });
            });
        }));
        dialog.show();
    }

    /**
     * Rolls a password change back to the old passphrase and re-wraps the linked secrets with the
     * old key, then wipes the keys and secrets.
     */
    private static void rollBack(final Activity activity, final PassphraseManager pm,
                                 final PassphraseManager.Snapshot rollback, final byte[] dbKeyOld,
                                 final byte[] dbKeyNew, final byte[] kmbSecret, final byte[] vaultSecret) {
        // The snapshot is restored first, then each store gets the old-key secret in its own try,
        // so one failing import does not skip the other or the wiping below.
        pm.restore(rollback);
        try {
            KeyMailBridgeStore.importSecretAfterRotation(activity, dbKeyOld, kmbSecret);
        } catch (Throwable ignored) { }
        try {
            VaultCredentialStore.importSecretAfterRotation(activity, dbKeyOld, vaultSecret);
        } catch (Throwable ignored) { }
        java.util.Arrays.fill(dbKeyOld, (byte) 0);
        java.util.Arrays.fill(dbKeyNew, (byte) 0);
        if (kmbSecret != null) java.util.Arrays.fill(kmbSecret, (byte) 0);
        if (vaultSecret != null) java.util.Arrays.fill(vaultSecret, (byte) 0);
    }

    /**
     * Asks for the current password and removes it. Refuses when the policy
     * requires a password or when linked apps still depend on it.
     */
    public static void showDisable(final Activity activity, final Runnable onDone) {
        // Policy is checked first: with force_app_password set, the dialog explains and no
        // password field is shown.
        if (BrandingHelpers.policyBool(activity, "force_app_password")) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle("App password is required")
                    .setMessage("Your administrator requires an app password. You can change it, but it can't be removed.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        // Removal is refused if either linked store has been initialized, because their secrets
        // depend on the password.
        if (KeyMailBridgeStore.isInitialized(activity) || VaultCredentialStore.isInitialized(activity)) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle("App password protects linked apps")
                    .setMessage("The shared password protects KeyMail and/or Encrypted Vault. You can change it at any time, but it cannot be removed while linked encrypted data exists.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        // A single field is set as the view directly; no length rule applies because the text is
        // only verified.
        final EditText et = newPasswordField(activity, "Current password");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle("Disable app password")
                .setMessage(
                        "Your messages will no longer be encrypted at rest. "
                        + "Confirm by entering your current password. "
                        + "The app will close after re-keying — re-open it from your launcher.")
                .setView(et)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Disable", null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The text is read on the UI thread, and the worker zeros the array after
            // verification.
            final char[] pw = readChars(et);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            EXEC.execute(() -> disablePassphrase(activity, pw, dialog));
        }));
        dialog.show();
    }

    /**
     * Verifies the password, rekeys the database to no passphrase, clears the
     * stored passphrase, locks the app state and then restarts.
     */
    private static void disablePassphrase(final Activity a, final char[] pw,
                                          final AlertDialog dialog) {
        final PassphraseManager pm = new PassphraseManager(a);
        // A null key means the password did not verify, and the error is posted back to the
        // dialog.
        final byte[] kek = pm.verifyPassphrase(pw);
        java.util.Arrays.fill(pw, '\0');
        if (kek == null) {
            MAIN.post(() -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                toast(a, "Wrong password");
            });
            return;
        }
        /* Stop the XMPP service before rekeying the database. */
        try { a.stopService(new Intent(a, XmppConnectionService.class)); }
        catch (Throwable ignored) { }
        try {
            // A null new key rekeys the database with no passphrase. If this throws, the stored
            // passphrase is kept because clearPassphrase has not run yet.
            DbRekeyHook.rekey(a, kek, null);
        } catch (Throwable t) {
            java.util.Arrays.fill(kek, (byte) 0);
            MAIN.post(() -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                toast(a, "Couldn't disable: rekey failed");
            });
            return;
        }
        // The passphrase is cleared and the state locked only after the rekey succeeded.
        pm.clearPassphrase();
        AppLockState.get().lock();
        java.util.Arrays.fill(kek, (byte) 0);
        MAIN.post(() -> {
            dialog.dismiss();
            toast(a, "App password removed — restarting");
            // Same 700 ms toast delay before restartAfterDisable ends the process.
            MAIN.postDelayed(() -> restartAfterDisable(a), 700);
        });
    }

    /** Picks "set/change duress" or "remove duress" based on current state. */
    public static void showDuress(final Activity activity, final Runnable onDone) {
        // With no passphrase it shows an explanation, with no duress password it opens enrollment
        // directly, and otherwise it offers change or remove.
        PassphraseManager pm = new PassphraseManager(activity);
        if (!pm.isPassphraseSet()) {
            new MaterialAlertDialogBuilder(activity)
                    .setTitle("App password required")
                    .setMessage("Set a regular app password first. Duress is a second password that wipes the device when entered — it only makes sense alongside a real one.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }
        if (!pm.isDuressSet()) {
            showEnableDuress(activity, onDone);
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle("Duress password")
                .setItems(new String[]{"Change duress password", "Remove duress password"}, (d, which) -> {
                    d.dismiss();
                    if (which == 0) showEnableDuress(activity, onDone);
                    else showRemoveDuress(activity, onDone);
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private static void showEnableDuress(final Activity activity, final Runnable onDone) {
        final LinearLayout pad = vertical(activity);
        final EditText etCur = newPasswordField(activity, "Current app password");
        final EditText etNew = newPasswordField(activity, "New duress password");
        final EditText etNew2 = newPasswordField(activity, "Confirm duress password");
        pad.addView(etCur);
        pad.addView(etNew);
        pad.addView(etNew2);
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle("Set duress password")
                .setMessage("Entering this password at the unlock screen will WIPE this device. There's no warning, no confirmation. Use it only if you're being coerced. Must be different from your regular password.")
                .setView(pad)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Set", null);
        final AlertDialog dialog = builder.create();
        // All three checks run before any verification; a failed check leaves the button enabled.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final char[] cur = readChars(etCur);
            final char[] pwNew = readChars(etNew);
            final char[] pwNew2 = readChars(etNew2);
            if (pwNew.length < 6) { toast(activity, "Use at least 6 characters"); return; }
            if (!charsEqual(pwNew, pwNew2)) { toast(activity, "Duress passwords don't match"); return; }
            // This compares against the typed current password, not the stored one, so "secret1"
            // in both fields is rejected before the worker runs.
            if (charsEqual(cur, pwNew)) { toast(activity, "Duress must differ from your regular password"); return; }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            EXEC.execute(() -> {
                final PassphraseManager pm = new PassphraseManager(activity);
                final byte[] dbKey = pm.verifyPassphrase(cur);
                java.util.Arrays.fill(cur, '\0');
                if (dbKey == null) {
                    java.util.Arrays.fill(pwNew, '\0');
                    java.util.Arrays.fill(pwNew2, '\0');
                    MAIN.post(() -> {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        toast(activity, "Wrong current password");
                    });
                    return;
                }
                // The database key only proves the password; it is zeroed at once and not used by
                // the duress enrollment.
                java.util.Arrays.fill(dbKey, (byte) 0);
                pm.enrollDuressPassphrase(pwNew);
                java.util.Arrays.fill(pwNew, '\0');
                java.util.Arrays.fill(pwNew2, '\0');
                MAIN.post(() -> {
                    dialog.dismiss();
                    toast(activity, "Duress password set");
                    if (onDone != null) onDone.run();
                });
            });
        }));
        dialog.show();
    }

    /**
     * Removal asks only for the regular password; the duress password itself is not requested.
     */
    private static void showRemoveDuress(final Activity activity, final Runnable onDone) {
        final EditText etCur = newPasswordField(activity, "Current app password");
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity)
                .setTitle("Remove duress password")
                .setMessage("Entering your duress password at the unlock screen will no longer wipe the device. Confirm with your current app password.")
                .setView(etCur)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Remove", null);
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final char[] pw = readChars(etCur);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            EXEC.execute(() -> removeDuressWithPassphrase(activity, pw, dialog, onDone));
        }));
        dialog.show();
    }

    private static void removeDuressWithPassphrase(final Activity a, final char[] pw,
                                                   final AlertDialog dialog, final Runnable onDone) {
        final PassphraseManager pm = new PassphraseManager(a);
        // A null key means a wrong password, and the duress setting is left untouched.
        final byte[] dbKey = pm.verifyPassphrase(pw);
        java.util.Arrays.fill(pw, '\0');
        if (dbKey == null) {
            MAIN.post(() -> {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                toast(a, "Wrong password");
            });
            return;
        }
        // As in enrollment, the key is only proof of the password and is wiped before clearing the
        // duress entry.
        java.util.Arrays.fill(dbKey, (byte) 0);
        pm.clearDuressPassphrase();
        MAIN.post(() -> {
            dialog.dismiss();
            toast(a, "Duress password removed");
            if (onDone != null) onDone.run();
        });
    }

    // ---- Auto-lock timeout -------------------------------------------------

    public static void showAutoLock(final Activity activity, final Runnable onDone) {
        // values and labels are parallel arrays by index; 0 seconds is shown as "Never".
        final int[] values = new int[]{60, 300, 900, 3600, 0};
        final String[] labels = new String[]{"1 min", "5 min", "15 min", "1 hour", "Never"};
        final PassphraseManager pm = new PassphraseManager(activity);
        // If the stored value matches no entry the preselection stays at index 1; for example 900
        // selects index 2 ("15 min"), while 120 leaves "5 min" selected.
        int current = 1; // default 5 min
        for (int i = 0; i < values.length; i++) {
            if (values[i] == pm.getAutoLockSeconds()) { current = i; break; }
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle("Auto-lock after")
                .setSingleChoiceItems(labels, current, (d, which) -> {
                    // The choice is saved as soon as it is tapped; Cancel leaves the stored value
                    // unchanged.
                    pm.setAutoLockSeconds(values[which]);
                    d.dismiss();
                    toast(activity, "Auto-lock set to " + labels[which]);
                    if (onDone != null) onDone.run();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Kills the whole process so the next launch starts fresh. */
    private static void restartAfterEnable(final Activity a) {
        // finishAffinity closes this task's activities before the process is killed, so the next
        // launch starts a new process.
        a.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Same sequence as restartAfterEnable: finish the task's activities, then kill this process.
     */
    private static void restartAfterDisable(final Activity a) {
        a.finishAffinity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    // ---- Helpers -----------------------------------------------------------

    private static LinearLayout vertical(Activity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        // Padding scales with screen density; at density 2.0 pad is 32 px, giving 64 px on the
        // sides, 32 px on top and 0 below.
        int pad = (int) (16 * a.getResources().getDisplayMetrics().density);
        l.setPadding(pad * 2, pad, pad * 2, 0);
        return l;
    }

    /** Two password fields with ids text1 and text2 in a vertical layout. */
    private static View inflateTwoPasswordDialog(Activity a, String hint, String hint2) {
        // Reuses the vertical layout so both password dialogs share the same padding.
        ViewGroup group = vertical(a);
        View first = newPasswordField(a, hint);
        // Framework ids are assigned so callers can find the fields without a layout resource.
        first.setId(android.R.id.text1);
        View second = newPasswordField(a, hint2);
        second.setId(android.R.id.text2);
        group.addView(first);
        group.addView(second);
        return group;
    }

    private static EditText newPasswordField(Activity a, String hint) {
        EditText et = new EditText(a);
        et.setHint(hint);
        // Password input type masks the typed characters.
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return et;
    }

    /**
     * Copies the text into a new char array that callers can zero; null text gives an empty array,
     * which fails the 6-character check.
     */
    private static char[] readChars(EditText et) {
        CharSequence cs = et.getText();
        if (cs == null) return new char[0];
        char[] out = new char[cs.length()];
        for (int i = 0; i < cs.length(); i++) out[i] = cs.charAt(i);
        return out;
    }

    private static boolean charsEqual(char[] a, char[] b) {
        // Unequal lengths return false at once; equal lengths are compared over every position.
        if (a.length != b.length) return false;
        int diff = 0;
        // Differences are OR-ed together rather than returned early; for example 'a' ^ 'b' = 3
        // makes diff nonzero, so the result is false.
        for (int i = 0; i < a.length; i++) diff |= (a[i] ^ b[i]);
        return diff == 0;
    }

    private static void toast(Activity a, final String msg) {
        final Activity act = a;
        // Posting to MAIN lets this run from both the UI thread and the EXEC worker.
        MAIN.post(() -> Toast.makeText(act, msg, Toast.LENGTH_SHORT).show());
    }
}
