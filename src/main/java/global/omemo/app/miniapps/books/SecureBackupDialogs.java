package global.omemo.app.miniapps.books;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.BadPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Books overflow's "Secure backup" and "Restore backup". The backup is a JSON snapshot of the
 * books this device reads ({@code {"books":[<book as the portal returns it>]}}), sealed with
 * {@link SecureBackup} under a passphrase, uploaded to the portal and kept as a {@code .obkb} file
 * in the app's files folder. A restore takes the portal copy or a picked file and re-creates each
 * owned book that no longer exists, with its accounts, entries and inventory items.
 */
public final class SecureBackupDialogs {

    private static final Handler UI = new Handler(Looper.getMainLooper());

    private SecureBackupDialogs() {}

    private interface Work {
        String run() throws Exception;
    }

    public static void startBackup(Activity activity) {
        askPassphrase(activity, R.string.books_secure_backup, true, passphrase ->
                runWithProgress(activity, () -> {
                    Context ctx = activity.getApplicationContext();
                    byte[] blob;
                    try {
                        blob = SecureBackup.encrypt(passphrase, snapshot(ctx));
                    } finally {
                        Arrays.fill(passphrase, '\0');
                    }
                    BooksClient.uploadSecureBackup(ctx, blob);
                    File file = new File(ctx.getExternalFilesDir(null), SecureBackup.suggestFileName(ctx));
                    try (FileOutputStream out = new FileOutputStream(file)) {
                        out.write(blob);
                    }
                    return activity.getString(R.string.books_backup_done_fmt, file.getName());
                }));
    }

    /** Offers the portal copy or a file from the document picker. */
    public static void startRestore(BooksActivity activity) {
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.books_restore_backup)
                .setItems(new CharSequence[]{activity.getString(R.string.books_restore_from_portal),
                        activity.getString(R.string.books_restore_from_file)}, (d, which) -> {
                    if (which == 1) {
                        activity.launchRestoreFilePicker();
                        return;
                    }
                    readThenRestore(activity, () -> BooksClient.downloadSecureBackup(activity.getApplicationContext()));
                })
                .show();
    }

    /** The document picker's result; nothing happens when the user picked nothing. */
    public static void restoreFromFile(Activity activity, Uri uri) {
        if (uri == null) return;
        readThenRestore(activity, () -> {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                return in.readAllBytes();
            }
        });
    }

    private interface Source {
        byte[] read() throws Exception;
    }

    /** Reads the backup off the main thread, then asks for its passphrase, or shows why there is none. */
    private static void readThenRestore(Activity activity, Source source) {
        new Thread(() -> {
            byte[] blob = null;
            String err = null;
            try {
                blob = source.read();
                if (blob == null) err = activity.getString(R.string.books_restore_none);
            } catch (Exception e) {
                err = e.getMessage();
            }
            final byte[] fBlob = blob;
            final String fErr = err;
            UI.post(() -> {
                if (fBlob != null) restoreBlob(activity, fBlob);
                else showResult(activity, fErr);
            });
        }).start();
    }

    private static void restoreBlob(Activity activity, byte[] blob) {
        askPassphrase(activity, R.string.books_restore_backup, false, passphrase ->
                runWithProgress(activity, () -> {
                    byte[] plain;
                    try {
                        plain = SecureBackup.decrypt(passphrase, blob);
                    } catch (BadPaddingException e) {
                        return activity.getString(R.string.books_restore_wrong_passphrase);
                    } catch (IllegalStateException e) {
                        return activity.getString(R.string.books_restore_not_a_backup);
                    } finally {
                        Arrays.fill(passphrase, '\0');
                    }
                    int n = restore(activity.getApplicationContext(), plain);
                    return activity.getResources().getQuantityString(R.plurals.books_restored_count, n, n);
                }));
    }

    /** The plaintext of a backup: every book this device can read, as the portal returns it. */
    static byte[] snapshot(Context ctx) throws Exception {
        JSONArray books = new JSONArray();
        for (BooksClient.BookSummary s : BooksClient.listBooks(ctx)) {
            books.put(BooksClient.getBook(ctx, s.id).raw);
        }
        return new JSONObject().put("books", books).toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Re-creates each owned book of the snapshot whose id the portal no longer lists, with its
     * accounts, entries and inventory items; returns how many books were re-created. The portal
     * gives a re-created book a new id, so once a book is whole again the device keeps which id
     * replaced the original, and a later restore skips the book while that copy is listed.
     */
    static int restore(Context ctx, byte[] plaintext) throws Exception {
        JSONArray books = new JSONObject(new String(plaintext, StandardCharsets.UTF_8)).getJSONArray("books");
        SharedPreferences copies = ctx.getSharedPreferences("books_restored", Context.MODE_PRIVATE);
        Set<String> present = new HashSet<>();
        for (BooksClient.BookSummary s : BooksClient.listBooks(ctx)) present.add(s.id);
        int restored = 0;
        for (int i = 0; i < books.length(); i++) {
            BooksClient.BookDetail b = new BooksClient.BookDetail(books.getJSONObject(i));
            if (present.contains(b.id) || present.contains(copies.getString(b.id, null))
                    || !"OWNER".equals(b.role)) continue;
            String id = BooksClient.createBook(ctx, b.name, b.currency, b.description).id;
            Map<String, String> accountIds = new HashMap<>();
            for (BooksClient.Account a : b.accounts) {
                accountIds.put(a.id, BooksClient.createAccount(ctx, id, a.name, a.kind).id);
            }
            for (BooksClient.Entry e : b.entries) {
                if ("REJECTED".equals(e.status) || !accountIds.containsKey(e.accountId)) continue;
                BooksClient.submitEntry(ctx, id, accountIds.get(e.accountId), e.kind, e.amount, e.description,
                        e.occurredAtIso.isEmpty() ? null : e.occurredAtIso);
            }
            for (BooksClient.InventoryItem it : b.inventory) {
                BooksClient.createInventoryItem(ctx, id, it.name, it.sku,
                        it.unitCost == null ? java.math.BigDecimal.ZERO : it.unitCost, it.quantityOnHand);
            }
            copies.edit().putString(b.id, id).apply();
            restored++;
        }
        return restored;
    }

    private interface PassphraseCallback {
        void onPassphrase(char[] passphrase);
    }

    /** A passphrase dialog; for a new backup it asks twice and needs the minimum length. */
    private static void askPassphrase(Activity activity, int title, boolean confirm, PassphraseCallback callback) {
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_books_passphrase, null, false);
        TextInputLayout layout = content.findViewById(R.id.passphrase_layout);
        TextInputEditText input = content.findViewById(R.id.passphrase_input);
        TextInputLayout confirmLayout = content.findViewById(R.id.passphrase_confirm_layout);
        TextInputEditText confirmInput = content.findViewById(R.id.passphrase_confirm_input);
        confirmLayout.setVisibility(confirm ? View.VISIBLE : View.GONE);
        input.addTextChangedListener(new SimpleTextWatcher(() -> layout.setError(null)));
        confirmInput.addTextChangedListener(new SimpleTextWatcher(() -> confirmLayout.setError(null)));
        AlertDialog dlg = new MaterialAlertDialogBuilder(activity)
                .setTitle(title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            char[] pass = chars(input);
            if (pass.length == 0 || (confirm && pass.length < SecureBackup.MIN_PASSPHRASE_LEN)) {
                layout.setError(activity.getString(R.string.books_passphrase_too_short,
                        SecureBackup.MIN_PASSPHRASE_LEN));
                return;
            }
            if (confirm && !Arrays.equals(pass, chars(confirmInput))) {
                confirmLayout.setError(activity.getString(R.string.books_passphrase_mismatch));
                return;
            }
            dlg.dismiss();
            callback.onPassphrase(pass);
        }));
        dlg.show();
    }

    private static char[] chars(TextInputEditText input) {
        CharSequence text = input.getText();
        char[] out = new char[text == null ? 0 : text.length()];
        for (int i = 0; i < out.length; i++) out[i] = text.charAt(i);
        return out;
    }

    /** Runs the work off the main thread behind a progress dialog, then shows its message. */
    private static void runWithProgress(Activity activity, Work work) {
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setMessage(activity.getString(R.string.books_backup_working));
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            String message;
            try {
                message = work.run();
            } catch (Exception e) {
                message = activity.getString(R.string.books_backup_failed_fmt, String.valueOf(e.getMessage()));
            }
            final String fMessage = message;
            UI.post(() -> {
                dismiss(activity, progress);
                showResult(activity, fMessage);
            });
        }).start();
    }

    private static void dismiss(Activity activity, ProgressDialog progress) {
        if (!activity.isFinishing() && progress.isShowing()) progress.dismiss();
    }

    private static void showResult(Activity activity, String message) {
        if (activity.isFinishing()) return;
        new MaterialAlertDialogBuilder(activity)
                .setMessage(message == null ? "" : message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
