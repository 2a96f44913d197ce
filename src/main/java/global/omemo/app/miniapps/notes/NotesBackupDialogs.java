package global.omemo.app.miniapps.notes;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Backup and restore dialogs of the notes list: a passphrase-encrypted {@link NotesBackup}
 * written to the app's documents folder, and a chosen backup file read back after its passphrase.
 */
public final class NotesBackupDialogs {

    /** Key derivation takes a while, so it runs off the main thread, one job at a time. */
    private static final ExecutorService io = Executors.newSingleThreadExecutor();
    private static final Handler ui = new Handler(Looper.getMainLooper());

    private NotesBackupDialogs() {}

    public static void show(NotesActivity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.notes_backup_title)
                .setItems(new CharSequence[]{
                        activity.getString(R.string.notes_backup_export),
                        activity.getString(R.string.notes_backup_import)
                }, (d, which) -> {
                    if (which == 0) askExportPassphrase(activity);
                    else activity.launchBackupFilePicker();
                })
                .setNegativeButton(R.string.notes_cancel, null)
                .show();
    }

    private static void askExportPassphrase(NotesActivity activity) {
        EditText input = passphraseField(activity);
        androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.notes_backup_export)
                .setMessage(activity.getString(R.string.notes_backup_passphrase_hint_fmt, NotesBackup.MIN_PASSPHRASE_LEN))
                .setView(wrap(activity, input))
                .setNegativeButton(R.string.notes_cancel, null)
                .setPositiveButton(R.string.notes_backup_export, null)
                .create();
        dialog.setOnShowListener(d -> dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    char[] pass = text(input);
                    if (pass.length < NotesBackup.MIN_PASSPHRASE_LEN) {
                        input.setError(activity.getString(R.string.notes_backup_passphrase_hint_fmt,
                                NotesBackup.MIN_PASSPHRASE_LEN));
                        return;
                    }
                    dialog.dismiss();
                    export(activity, pass);
                }));
        dialog.show();
    }

    private static void export(NotesActivity activity, char[] pass) {
        Context app = activity.getApplicationContext();
        io.execute(() -> {
            String result;
            boolean ok = false;
            try {
                byte[] container = NotesBackup.exportEncrypted(app, pass);
                File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
                if (dir == null) dir = new File(app.getFilesDir(), "backups");
                dir.mkdirs();
                File out = new File(dir, NotesBackup.suggestFileName());
                try (OutputStream os = new FileOutputStream(out)) {
                    os.write(container);
                }
                result = out.getAbsolutePath();
                ok = true;
            } catch (Exception e) {
                result = String.valueOf(e.getMessage());
            } finally {
                Arrays.fill(pass, '\0');
            }
            final String message = ok
                    ? activity.getString(R.string.notes_backup_saved_fmt, result)
                    : activity.getString(R.string.notes_backup_failed_fmt, result);
            ui.post(() -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.notes_backup_title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            });
        });
    }

    /** Reads the chosen backup file, asks for its passphrase, shows what it holds and imports it. */
    public static void importFromRestoreUri(NotesActivity activity, Uri uri) {
        if (uri == null) return;
        io.execute(() -> {
            byte[] container;
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                container = in == null ? null : in.readAllBytes();
            } catch (Exception e) {
                container = null;
            }
            final byte[] read = container;
            ui.post(() -> {
                if (read == null) {
                    Toast.makeText(activity, R.string.notes_backup_unreadable, Toast.LENGTH_LONG).show();
                } else {
                    askImportPassphrase(activity, read);
                }
            });
        });
    }

    private static void askImportPassphrase(NotesActivity activity, byte[] container) {
        EditText input = passphraseField(activity);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.notes_backup_import)
                .setView(wrap(activity, input))
                .setNegativeButton(R.string.notes_cancel, null)
                .setPositiveButton(R.string.notes_backup_import, (d, w) -> {
                    char[] pass = text(input);
                    if (pass.length == 0) return;
                    io.execute(() -> {
                        try {
                            NotesBackup.ImportResult counts = NotesBackup.peek(pass, container);
                            ui.post(() -> confirmImport(activity, pass, container, counts));
                        } catch (NotesBackup.BackupException e) {
                            Arrays.fill(pass, '\0');
                            ui.post(() -> showError(activity, e.getMessage()));
                        }
                    });
                })
                .show();
    }

    private static void confirmImport(NotesActivity activity, char[] pass, byte[] container,
                                      NotesBackup.ImportResult counts) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            Arrays.fill(pass, '\0');
            return;
        }
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.notes_backup_import)
                .setMessage(activity.getString(R.string.notes_backup_contents_fmt, counts.folders, counts.notes))
                .setNegativeButton(R.string.notes_cancel, (d, w) -> Arrays.fill(pass, '\0'))
                .setNeutralButton(R.string.notes_backup_replace, (d, w) -> runImport(activity, pass, container, true))
                .setPositiveButton(R.string.notes_backup_merge, (d, w) -> runImport(activity, pass, container, false))
                .show();
    }

    private static void runImport(NotesActivity activity, char[] pass, byte[] container, boolean replaceAll) {
        Context app = activity.getApplicationContext();
        io.execute(() -> {
            try {
                NotesBackup.ImportResult result = NotesBackup.importEncrypted(app, pass, container, replaceAll);
                ui.post(() -> {
                    Toast.makeText(activity, activity.getString(R.string.notes_backup_imported_fmt,
                            result.folders, result.notes), Toast.LENGTH_LONG).show();
                    activity.reloadAfterImport();
                });
            } catch (NotesBackup.BackupException e) {
                ui.post(() -> showError(activity, e.getMessage()));
            } finally {
                Arrays.fill(pass, '\0');
            }
        });
    }

    private static void showError(NotesActivity activity, String key) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        String message = "bad_passphrase_or_corrupt".equals(key)
                ? activity.getString(R.string.notes_backup_bad_passphrase)
                : activity.getString(R.string.notes_backup_failed_fmt, key);
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.notes_backup_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private static EditText passphraseField(Context context) {
        EditText input = new EditText(context);
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        input.setHint(R.string.notes_backup_passphrase);
        return input;
    }

    private static FrameLayout wrap(Context context, EditText input) {
        int padding = Math.round(20 * context.getResources().getDisplayMetrics().density);
        FrameLayout wrapper = new FrameLayout(context);
        wrapper.setPadding(padding, padding / 2, padding, 0);
        wrapper.addView(input);
        return wrapper;
    }

    private static char[] text(EditText input) {
        CharSequence s = input.getText();
        char[] out = new char[s == null ? 0 : s.length()];
        for (int i = 0; i < out.length; i++) out[i] = s.charAt(i);
        return out;
    }
}
