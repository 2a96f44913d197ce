/*
 * Shows the books the user owns or was shared with, fetched through BooksClient on one background
 * thread, with results posted back to the main thread to fill a RecyclerView, show an empty state
 * or show an error banner. onStart reloads the list each time the screen becomes visible. The
 * new-book dialog checks a name and a three-letter currency code before createBook runs on the
 * same executor and opens BookDetailActivity with the returned id, as tapping a row also does. The
 * overflow menu hands backup and restore to SecureBackupDialogs, and the file-picker result goes
 * to SecureBackupDialogs.restoreFromFile.
 */
package global.omemo.app.miniapps.books;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** List of books the user owns or was shared with. */
public class BooksActivity extends XmppActivity {
    private RecyclerView list;
    private TextView empty;
    private TextView errorBanner;
    private BooksAdapter adapter;
    /**
     * A single thread runs reload and createBook tasks one at a time, in the order they were
     * submitted; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Work done on the executor posts its view updates through this main-looper handler, because
     * views may only be touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Registered as a field initializer so it exists before the activity is created, as the
     * Activity Result API requires; GetContent delivers a null uri when the picker is cancelled,
     * and that null is passed on unchanged.
     */
    private final ActivityResultLauncher restoreFilePicker =
        registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            SecureBackupDialogs.restoreFromFile(this, uri);
        });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_books);

        MaterialToolbar tb = findViewById(R.id.toolbar);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        list = findViewById(R.id.books_list);
        empty = findViewById(R.id.empty_state);
        errorBanner = findViewById(R.id.error_banner);
        // Starts with an empty list so getItemCount works before the first reload finishes.
        adapter = new BooksAdapter(Collections.emptyList());
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.fab_new_book).setOnClickListener(v -> showNewBookDialog());

        View btn = findViewById(R.id.books_overflow_menu);
        // The layout may lack the overflow button, so the listener is attached only when it is
        // found.
        if (btn != null) btn.setOnClickListener(BooksActivity.this::showOverflowMenu);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading here, not in onCreate, refreshes the list whenever the user comes back, for
        // example from BookDetailActivity after creating or opening a book.
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and drops any queued ones, so a pending load or
        // create may never finish.
        io.shutdownNow();
    }

    /**
     * Both backend hooks are no-ops, so XMPP connection events never redraw or reload this screen.
     */
    @Override public void refreshUiReal() {}
    @Override public void onBackendConnected() {}

    private void showNewBookDialog() {
        android.view.LayoutInflater inflater =
            android.view.LayoutInflater.from(this);
        View content = inflater.inflate(R.layout.dialog_new_book, null, false);
        com.google.android.material.textfield.TextInputLayout nameLayoutDialog =
            content.findViewById(R.id.book_name_layout);
        com.google.android.material.textfield.TextInputLayout currLayoutDialog =
            content.findViewById(R.id.book_currency_layout);
        TextInputEditText nameInput = content.findViewById(R.id.book_name_input);
        TextInputEditText currInput = content.findViewById(R.id.book_currency_input);
        // The currency field is prefilled so a user who only types a name gets USD.
        currInput.setText("USD");

        // Clear a field's error as soon as the user edits it.
        nameInput.addTextChangedListener(new SimpleTextWatcher(() -> {
            nameLayoutDialog.setError(null);
        }));
        currInput.addTextChangedListener(new SimpleTextWatcher(() -> {
            currLayoutDialog.setError(null);
        }));

        androidx.appcompat.app.AlertDialog dlg =
            new com.google.android.material.dialog.MaterialAlertDialogBuilder(this)
                .setTitle(R.string.books_new)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.books_create_button, null)
                .create();

        // The positive button's listener is replaced so the dialog stays open on invalid input.
        dlg.setOnShowListener(di -> {
            dlg.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // A null Editable is treated as empty text, and surrounding whitespace is
                    // trimmed before validation.
                    String name = nameInput.getText() == null ? ""
                        : nameInput.getText().toString().trim();
                    String curr = currInput.getText() == null ? ""
                        : currInput.getText().toString().trim().toUpperCase(Locale.ROOT);
                    // A cleared currency field falls back to USD instead of raising an error.
                    if (curr.isEmpty()) curr = "USD";
                    boolean invalid = false;
                    if (name.isEmpty()) {
                        nameLayoutDialog.setError(getString(R.string.books_name_required));
                        nameInput.requestFocus();
                        invalid = true;
                    }
                    // Only exactly three ASCII capitals pass, so "EURO" or "US1" is rejected; both
                    // checks run before returning, so name and currency errors can show together.
                    if (!curr.matches("[A-Z]{3}")) {
                        currLayoutDialog.setError(
                            getString(R.string.books_currency_invalid));
                        invalid = true;
                    }
                    if (invalid) return;
                    // The dialog closes at once, while the create call itself runs later on the
                    // executor.
                    dlg.dismiss();
                    createBook(name, curr);
                });
        });
        dlg.show();
    }

    private void showOverflowMenu(View anchor) {
        PopupMenu pm = new PopupMenu(this, anchor);
        pm.getMenuInflater().inflate(R.menu.books_overflow, pm.getMenu());
        pm.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.books_secure_backup) {
                SecureBackupDialogs.startBackup(this);
                return true;
            }
            if (item.getItemId() == R.id.books_restore_backup) {
                SecureBackupDialogs.startRestore(this);
                return true;
            }
            // Returning false leaves any other menu item unhandled.
            return false;
        });
        pm.show();
    }

    /** Opens a file picker for choosing the backup to restore. */
    public void launchRestoreFilePicker() {
        restoreFilePicker.launch("*/*");
    }

    private void reload() {
        // Any earlier error is hidden first; the banner comes back only if this load fails.
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> {
            List<BooksClient.BookSummary> rows = null;
            String err = null;
            try {
                rows = BooksClient.listBooks(getApplicationContext());
            } catch (Exception e) {
                // The message can be null, in which case an empty string is put into the failure
                // text.
                err = e.getMessage();
            }
            // Copied into finals because the posted lambda may capture only effectively final
            // locals.
            final List<BooksClient.BookSummary> fRows = rows;
            final String fErr = err;
            ui.post(() -> {
                // A null list means the call threw; on failure the adapter keeps showing its
                // previous rows.
                if (fRows != null) {
                    adapter.replace(fRows);
                    if (fRows.isEmpty()) {
                        list.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    } else {
                        list.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                    }
                } else {
                    errorBanner.setText(getString(R.string.books_load_failed_fmt,
                        fErr == null ? "" : fErr));
                    errorBanner.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    private void createBook(String name, String currency) {
        io.execute(() -> {
            BooksClient.BookSummary r = null;
            String err = null;
            try {
                r = BooksClient.createBook(getApplicationContext(), name, currency, null);
            } catch (Exception e) {
                err = e.getMessage();
            }
            final BooksClient.BookSummary fr = r;
            final String fe = err;
            ui.post(() -> {
                // On success the new book opens directly; the list here picks it up on the next
                // onStart.
                if (fr != null) {
                    Intent i = new Intent(BooksActivity.this, BookDetailActivity.class);
                    i.putExtra("book_id", fr.id);
                    startActivity(i);
                } else {
                    errorBanner.setText(getString(R.string.books_create_failed_fmt,
                        fe == null ? "" : fe));
                    errorBanner.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    public final class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.VH> {
        private List<BooksClient.BookSummary> rows;
        public BooksAdapter(List<BooksClient.BookSummary> r) { rows = r; }
        /**
         * The list reference is swapped and every row is rebound through notifyDataSetChanged,
         * with no item-level diffing.
         */
        public void replace(List<BooksClient.BookSummary> r) {
            rows = r;
            notifyDataSetChanged();
        }
        @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_book_row, parent, false);
            return new VH(v);
        }
        @Override public void onBindViewHolder(@NonNull VH h, int pos) {
            BooksClient.BookSummary r = rows.get(pos);
            h.title.setText(r.name);
            h.currency.setText(r.currency);
            // The subtitle has three cases: the owner sees the owner text, a shared book with a
            // known ownerJid shows that owner and its mode, and anything else gets the generic
            // shared text.
            if ("OWNER".equals(r.role)) {
                h.subtitle.setText(R.string.books_role_owner_subtitle);
            } else if (r.ownerJid != null) {
                // Only "ONE_TIME" maps to the one-time label; any other mode value, including
                // null, shows as continuing.
                String mode = "ONE_TIME".equals(r.mode)
                    ? h.itemView.getContext().getString(R.string.books_mode_one_time)
                    : h.itemView.getContext().getString(R.string.books_mode_continuing);
                h.subtitle.setText(h.itemView.getContext().getString(
                    R.string.books_shared_by_fmt, r.ownerJid, mode));
            } else {
                h.subtitle.setText(R.string.books_shared_with_you);
            }
            // The listener captures this binding's row, and rebinding the holder replaces it, so a
            // recycled view always opens the book it currently shows.
            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(BooksActivity.this, BookDetailActivity.class);
                i.putExtra("book_id", r.id);
                startActivity(i);
            });
        }
        @Override public int getItemCount() { return rows.size(); }
        public final class VH extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView subtitle;
            final TextView currency;
            public VH(@NonNull View v) {
                super(v);
                title = v.findViewById(R.id.book_title);
                subtitle = v.findViewById(R.id.book_subtitle);
                currency = v.findViewById(R.id.book_currency);
            }
        }
    }

}
