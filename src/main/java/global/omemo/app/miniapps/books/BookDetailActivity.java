package global.omemo.app.miniapps.books;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One book: its accounts, entries (the owner accepts or rejects pending ones), shares (the owner
 * grants and revokes them) and inventory (items open their ledger; the owner adds items and reviews
 * pending adjustments). Adding an entry opens {@link AddEntryActivity}. Receives {@code book_id}.
 */
public class BookDetailActivity extends XmppActivity {

    public static final String EXTRA_BOOK_ID = "book_id";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String bookId;
    private BooksClient.BookDetail book;

    private MaterialToolbar toolbar;
    private TextView summary;
    private TextView errorBanner;
    private LinearLayout accounts;
    private LinearLayout entries;
    private LinearLayout shares;
    private LinearLayout inventory;
    private LinearLayout pending;

    @Override public void refreshUiReal() {}
    @Override public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_detail);
        bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        if (bookId == null) {
            finish();
            return;
        }
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        summary = findViewById(R.id.book_summary);
        errorBanner = findViewById(R.id.error_banner);
        accounts = findViewById(R.id.book_accounts);
        entries = findViewById(R.id.book_entries);
        shares = findViewById(R.id.book_shares);
        inventory = findViewById(R.id.book_inventory);
        pending = findViewById(R.id.book_pending_adjustments);

        findViewById(R.id.book_add_entry).setOnClickListener(v -> startActivity(
                new Intent(this, AddEntryActivity.class).putExtra(AddEntryActivity.EXTRA_BOOK_ID, bookId)));
        findViewById(R.id.book_add_account).setOnClickListener(v -> showAccountDialog());
        findViewById(R.id.book_add_share).setOnClickListener(v -> showShareDialog());
        findViewById(R.id.book_add_item).setOnClickListener(v -> showItemDialog());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start, so entries and adjustments made on other screens show up.
        if (bookId != null) reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    private interface Call {
        void run() throws Exception;
    }

    /** Runs a portal call on the worker; success reloads the book, failure shows the banner. */
    private void call(Call call) {
        io.execute(() -> {
            String err = null;
            try {
                call.run();
            } catch (Exception e) {
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String fErr = err;
            ui.post(() -> {
                if (io.isShutdown()) return;
                if (fErr == null) {
                    reload();
                } else {
                    showError(fErr);
                }
            });
        });
    }

    private void reload() {
        io.execute(() -> {
            BooksClient.BookDetail loaded = null;
            String err = null;
            try {
                loaded = BooksClient.getBook(getApplicationContext(), bookId);
            } catch (Exception e) {
                err = e.getMessage();
            }
            final BooksClient.BookDetail fLoaded = loaded;
            final String fErr = err;
            ui.post(() -> {
                if (fLoaded == null) {
                    showError(fErr);
                } else {
                    render(fLoaded);
                }
            });
        });
    }

    private void showError(String err) {
        errorBanner.setText(getString(R.string.books_detail_failed_fmt, err == null ? "" : err));
        errorBanner.setVisibility(View.VISIBLE);
    }

    private boolean isOwner() {
        return book != null && "OWNER".equals(book.role);
    }

    private void render(BooksClient.BookDetail b) {
        book = b;
        errorBanner.setVisibility(View.GONE);
        toolbar.setTitle(b.name);
        String line = b.currency + " · " + (isOwner()
                ? getString(R.string.books_role_owner_subtitle) : getString(R.string.books_shared_with_you));
        if (b.inventoryTotalCost != null) {
            line += " · " + getString(R.string.books_inventory_total_fmt, b.currency, b.inventoryTotalCost.toPlainString());
        }
        summary.setText(line);
        int ownerOnly = isOwner() ? View.VISIBLE : View.GONE;
        findViewById(R.id.book_add_account).setVisibility(ownerOnly);
        findViewById(R.id.book_add_share).setVisibility(ownerOnly);
        findViewById(R.id.book_shares_section).setVisibility(ownerOnly);
        findViewById(R.id.book_add_item).setVisibility(ownerOnly);

        Map<String, String> accountNames = new HashMap<>();
        accounts.removeAllViews();
        for (BooksClient.Account a : b.accounts) {
            accountNames.put(a.id, a.name);
            addRow(accounts, a.name, a.kind + (a.balance == null ? "" : " · " + b.currency + " " + a.balance.toPlainString()),
                    null, null, null);
        }
        entries.removeAllViews();
        for (BooksClient.Entry e : b.entries) {
            String sign = "EXPENSE".equals(e.kind) ? "−" : "+";
            String title = sign + b.currency + " " + e.amount.toPlainString()
                    + (e.description == null ? "" : " · " + e.description);
            String account = accountNames.containsKey(e.accountId) ? accountNames.get(e.accountId) : e.accountId;
            String sub = account + " · " + e.status
                    + (e.occurredAtIso.length() >= 10 ? " · " + e.occurredAtIso.substring(0, 10) : "")
                    + (e.submitterJid.isEmpty() ? "" : " · " + e.submitterJid);
            boolean review = isOwner() && "PENDING".equals(e.status);
            addRow(entries, title, sub,
                    review ? () -> call(() -> BooksClient.reviewEntry(getApplicationContext(), bookId, e.id, true, null)) : null,
                    review ? () -> call(() -> BooksClient.reviewEntry(getApplicationContext(), bookId, e.id, false, null)) : null,
                    null);
        }
        shares.removeAllViews();
        for (BooksClient.Share s : b.shares) {
            String sub = getString("ONE_TIME".equals(s.mode) ? R.string.books_mode_one_time : R.string.books_mode_continuing)
                    + (s.hideInventoryCost ? " · " + getString(R.string.books_share_hide_cost) : "");
            View row = addRow(shares, s.granteeJid, sub, null,
                    () -> call(() -> BooksClient.revokeShare(getApplicationContext(), bookId, s.id)), null);
            ((TextView) row.findViewById(R.id.row_reject)).setText(R.string.books_share_revoke);
        }
        Map<String, String> itemNames = new HashMap<>();
        inventory.removeAllViews();
        for (BooksClient.InventoryItem it : b.inventory) {
            itemNames.put(it.id, it.name);
            if (it.archived) continue;
            String sub = getString(R.string.books_item_on_hand_fmt, it.quantityOnHand.stripTrailingZeros().toPlainString())
                    + (it.sku == null ? "" : " · " + it.sku);
            addRow(inventory, it.name, sub, null, null, () -> startActivity(new Intent(this, InventoryHistoryActivity.class)
                    .putExtra(InventoryHistoryActivity.EXTRA_BOOK_ID, bookId)
                    .putExtra(InventoryHistoryActivity.EXTRA_ITEM_ID, it.id)
                    .putExtra(InventoryHistoryActivity.EXTRA_ITEM_NAME, it.name)));
        }
        pending.removeAllViews();
        for (BooksClient.InventoryAdjustment a : b.inventoryPendingAdjustments) {
            String item = itemNames.containsKey(a.itemId) ? itemNames.get(a.itemId) : a.itemId;
            String title = item + " " + (a.deltaQty.signum() >= 0 ? "+" : "") + a.deltaQty.stripTrailingZeros().toPlainString();
            boolean review = isOwner() && "PENDING".equals(a.status);
            addRow(pending, title, a.reason + (a.description == null ? "" : " · " + a.description),
                    review ? () -> call(() -> BooksClient.reviewAdjustment(getApplicationContext(), bookId, a.itemId, a.id, true, null)) : null,
                    review ? () -> call(() -> BooksClient.reviewAdjustment(getApplicationContext(), bookId, a.itemId, a.id, false, null)) : null,
                    null);
        }
    }

    /** One row: title, subtitle and up to two actions (hidden when null); a tap runs onClick. */
    private View addRow(LinearLayout parent, String title, String subtitle,
                        Runnable accept, Runnable reject, Runnable onClick) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_book_detail_row, parent, false);
        ((TextView) row.findViewById(R.id.row_title)).setText(title);
        ((TextView) row.findViewById(R.id.row_subtitle)).setText(subtitle);
        View acceptView = row.findViewById(R.id.row_accept);
        View rejectView = row.findViewById(R.id.row_reject);
        acceptView.setVisibility(accept == null ? View.GONE : View.VISIBLE);
        rejectView.setVisibility(reject == null ? View.GONE : View.VISIBLE);
        if (accept != null) acceptView.setOnClickListener(v -> accept.run());
        if (reject != null) rejectView.setOnClickListener(v -> reject.run());
        if (onClick != null) row.setOnClickListener(v -> onClick.run());
        parent.addView(row);
        return row;
    }

    private static String text(TextInputEditText input) {
        return input.getText() == null ? "" : input.getText().toString().trim();
    }

    /** A dialog whose positive button runs {@code onOk}; it closes only when onOk returns true. */
    private void showForm(int title, View content, java.util.function.BooleanSupplier onOk) {
        AlertDialog dlg = new MaterialAlertDialogBuilder(this)
                .setTitle(title)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.books_save_button, null)
                .create();
        dlg.setOnShowListener(di -> dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (onOk.getAsBoolean()) dlg.dismiss();
        }));
        dlg.show();
    }

    private void showAccountDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_book_account, null, false);
        TextInputLayout layout = content.findViewById(R.id.account_name_layout);
        TextInputEditText input = content.findViewById(R.id.account_name_input);
        input.addTextChangedListener(new SimpleTextWatcher(() -> layout.setError(null)));
        showForm(R.string.books_add_account, content, () -> {
            String name = text(input);
            if (name.isEmpty()) {
                layout.setError(getString(R.string.books_name_required));
                return false;
            }
            call(() -> BooksClient.createAccount(getApplicationContext(), bookId, name, "ASSET"));
            return true;
        });
    }

    private void showShareDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_book_share, null, false);
        TextInputLayout layout = content.findViewById(R.id.share_jid_layout);
        TextInputEditText jid = content.findViewById(R.id.share_jid_input);
        RadioButton oneTime = content.findViewById(R.id.share_mode_one_time);
        MaterialCheckBox hideCost = content.findViewById(R.id.share_hide_cost);
        jid.addTextChangedListener(new SimpleTextWatcher(() -> layout.setError(null)));
        showForm(R.string.books_add_share, content, () -> {
            String grantee = text(jid);
            if (!grantee.contains("@")) {
                layout.setError(getString(R.string.books_share_jid_invalid));
                return false;
            }
            String mode = oneTime.isChecked() ? "ONE_TIME" : "CONTINUING";
            boolean hide = hideCost.isChecked();
            call(() -> BooksClient.grantShare(getApplicationContext(), bookId, grantee, mode, hide));
            return true;
        });
    }

    private void showItemDialog() {
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_book_item, null, false);
        TextInputLayout nameLayout = content.findViewById(R.id.item_name_layout);
        TextInputEditText name = content.findViewById(R.id.item_name_input);
        TextInputEditText sku = content.findViewById(R.id.item_sku_input);
        TextInputLayout costLayout = content.findViewById(R.id.item_cost_layout);
        TextInputEditText cost = content.findViewById(R.id.item_cost_input);
        TextInputEditText qty = content.findViewById(R.id.item_qty_input);
        name.addTextChangedListener(new SimpleTextWatcher(() -> nameLayout.setError(null)));
        cost.addTextChangedListener(new SimpleTextWatcher(() -> costLayout.setError(null)));
        showForm(R.string.books_add_item, content, () -> {
            String itemName = text(name);
            if (itemName.isEmpty()) {
                nameLayout.setError(getString(R.string.books_name_required));
                return false;
            }
            BigDecimal unitCost;
            BigDecimal initialQty;
            try {
                // A comma is taken as the decimal mark, as on the entry screen; empty counts as 0.
                unitCost = new BigDecimal(text(cost).isEmpty() ? "0" : text(cost).replace(",", "."));
                initialQty = new BigDecimal(text(qty).isEmpty() ? "0" : text(qty).replace(",", "."));
            } catch (NumberFormatException e) {
                costLayout.setError(getString(R.string.add_entry_amount_invalid));
                return false;
            }
            String itemSku = text(sku);
            call(() -> BooksClient.createInventoryItem(getApplicationContext(), bookId, itemName,
                    itemSku.isEmpty() ? null : itemSku, unitCost, initialQty));
            return true;
        });
    }
}
