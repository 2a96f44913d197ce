/*
 * Loads the book and this item's adjustment ledger on one background thread, then posts the
 * results to the main thread to fill the header card and the list. Each onStart reloads, and a
 * successful submission reloads again so the screen always reflects the fetched state. The fields
 * currency, isOwner and currentItem are written only in onBookLoaded and then read by the adapter
 * and the adjust button, which does nothing until a load has found the item. onDestroy stops the
 * executor, and the submission callback checks for that before touching views.
 */
package global.omemo.app.miniapps.books;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-item ledger + submit-adjustment surface.
 *
 * <p>Layout: toolbar with the item name as title, a header card showing current quantity on hand
 * (and unit / total cost when known), the ledger list, and a FAB for "submit adjustment". The FAB
 * opens {@link InventoryAdjustDialog} which collects qty delta + reason + description.
 *
 * <p>Receives: {@code book_id} + {@code item_id} + {@code item_name}.
 */
public class InventoryHistoryActivity extends XmppActivity {

    /**
     * Intent extra keys; book and item ids are required, and onCreate finishes the activity when
     * either is missing.
     */
    public static final String EXTRA_BOOK_ID = "book_id";
    public static final String EXTRA_ITEM_ID = "item_id";
    public static final String EXTRA_ITEM_NAME = "item_name";

    /**
     * A single thread runs loads and submissions in the order queued, so a reload queued after a
     * submission sees its result.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private MaterialToolbar toolbar;
    private TextView quantityView;
    private TextView costLine;
    private TextView errorBanner;
    private TextView emptyState;
    private RecyclerView ledgerList;

    private String bookId;
    private String itemId;
    /**
     * Placeholder until a successful load copies the book's own currency.
     */
    private String currency = "USD";
    /**
     * True only when the book's role is exactly "OWNER"; it decides whether ledger rows show the
     * submitter suffix.
     */
    private boolean isOwner = false;
    /**
     * Null until a load finds the item by id; the adjust button ignores taps while it is null.
     */
    private BooksClient.InventoryItem currentItem;

    private final LedgerAdapter adapter = new LedgerAdapter();

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_history);

        bookId = getIntent().getStringExtra(EXTRA_BOOK_ID);
        itemId = getIntent().getStringExtra(EXTRA_ITEM_ID);
        if (bookId == null || itemId == null) {
            finish();
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Provisional title from the intent; onBookLoaded replaces it with the fetched item name.
        toolbar.setTitle(getIntent().getStringExtra(EXTRA_ITEM_NAME));

        quantityView = findViewById(R.id.history_quantity);
        costLine = findViewById(R.id.history_cost);
        errorBanner = findViewById(R.id.error_banner);
        emptyState = findViewById(R.id.history_empty);

        ledgerList = findViewById(R.id.history_list);
        ledgerList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        ledgerList.setAdapter(adapter);

        findViewById(R.id.fab_adjust).setOnClickListener(v -> {
            if (currentItem == null) return;
            InventoryAdjustDialog.show(this, currentItem, result -> submitAdjustment(result));
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading here rather than in onCreate refreshes the data each time the screen becomes
        // visible again.
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running request and drops queued ones; the submission callback
        // checks isShutdown before touching views.
        io.shutdownNow();
    }

    private void reload() {
        // Hides any earlier error before the new request, so a stale failure is not shown next to
        // fresh data.
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> {
            String err = null;
            BooksClient.BookDetail detail = null;
            List<BooksClient.InventoryAdjustment> rows = null;
            // Both fetches share one try, so a failure in listAdjustments can leave detail set
            // while rows stays null; onBookLoaded treats any null as a failed load.
            try {
                detail = BooksClient.getBook(getApplicationContext(), bookId);
                rows = BooksClient.listAdjustments(getApplicationContext(), bookId, itemId);
            } catch (Exception e) {
                err = e.getMessage();
            }
            // Final copies are needed because the posted lambda can capture only effectively final
            // locals.
            final BooksClient.BookDetail readDetail = detail;
            final List<BooksClient.InventoryAdjustment> readRows = rows;
            final String readErr = err;
            ui.post(() -> onBookLoaded(readDetail, readRows, readErr));
        });
    }

    private void onBookLoaded(BooksClient.BookDetail detail,
                              List<BooksClient.InventoryAdjustment> rows,
                              String err) {
        // err is null when a fetch returned null without throwing, or threw with no message; the
        // banner then gets an empty detail string.
        if (err != null || detail == null || rows == null) {
            errorBanner.setText(getString(R.string.inventory_history_load_failed_fmt, err == null ? "" : err));
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        currency = detail.currency;
        isOwner = "OWNER".equals(detail.role);

        // Find the item in the book's inventory by id so we can seed the reference + display.
        BooksClient.InventoryItem found = null;
        // Linear search by id that stops at the first match; with no match currentItem becomes
        // null and the header shows a dash.
        for (BooksClient.InventoryItem it : detail.inventory) {
            if (it.id.equals(itemId)) { found = it; break; }
        }
        currentItem = found;

        if (found != null) {
            toolbar.setTitle(found.name);
            String sku = found.sku == null || found.sku.isEmpty() ? "" : "  ·  " + found.sku;
            // stripTrailingZeros turns 5.000 into 5, and toPlainString keeps 100 from printing as
            // 1E+2 after stripping.
            quantityView.setText(found.quantityOnHand.stripTrailingZeros().toPlainString() + sku);
            if (found.unitCost != null) {
                // Total uses the unrounded unit cost, rounded half-up to cents: quantity 3 at
                // 2.499 gives 7.497, shown as 7.50, while the unit cost shows as 2.50.
                BigDecimal totalCost = found.quantityOnHand.multiply(found.unitCost).setScale(2, RoundingMode.HALF_UP);
                costLine.setText(getString(R.string.books_history_cost_line, currency,
                        found.unitCost.setScale(2, RoundingMode.HALF_UP).toPlainString(),
                        currency, totalCost.toPlainString()));
                costLine.setVisibility(View.VISIBLE);
            } else {
                costLine.setVisibility(View.GONE);
            }
        } else {
            quantityView.setText("—");
            costLine.setVisibility(View.GONE);
        }

        // The list is swapped wholesale and the empty state shown only when the fetched ledger has
        // no rows.
        adapter.replace(rows);
        if (rows.isEmpty()) {
            ledgerList.setVisibility(View.GONE);
            emptyState.setVisibility(View.VISIBLE);
        } else {
            ledgerList.setVisibility(View.VISIBLE);
            emptyState.setVisibility(View.GONE);
        }
    }

    private void submitAdjustment(InventoryAdjustDialog.Result r) {
        io.execute(() -> {
            String err = null;
            try {
                // Runs on the io thread; the dialog has already fixed the sign of deltaQty from
                // the chosen reason.
                BooksClient.submitAdjustment(getApplicationContext(), bookId, itemId, r.deltaQty, r.reason, r.description);
            } catch (Exception e) {
                // Falls back to toString so the banner always names the exception, even when it
                // has no message.
                err = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final String readErr = err;
            ui.post(() -> {
                // The activity was destroyed while the request ran, so its views must not be
                // updated.
                if (io.isShutdown()) return;
                if (readErr == null) {
                    // Success reloads from the server instead of inserting a row locally, so the
                    // quantity on hand and the ledger stay consistent.
                    reload();
                } else {
                    errorBanner.setText(getString(R.string.inventory_adjustment_failed_fmt, readErr));
                    errorBanner.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    public final class LedgerAdapter extends RecyclerView.Adapter<LedgerAdapter.VH> {
        private List<BooksClient.InventoryAdjustment> rows = new ArrayList<>();

        private LedgerAdapter() {}

        /**
         * Keeps the given list itself and redraws every row.
         */
        public void replace(List<BooksClient.InventoryAdjustment> next) {
            rows = next;
            notifyDataSetChanged();
        }

        /**
         * MANUAL and any unrecognised reason both display as Manual.
         */
        private String prettyReason(String r) {
            switch (r) {
                case "PURCHASE": return "Purchase";
                case "SALE": return "Sale";
                case "SHRINKAGE": return "Shrinkage";
                case "MANUAL":
                default:
                    return "Manual";
            }
        }

        /**
         * Unknown statuses are shown exactly as received.
         */
        private String prettyStatus(String s) {
            switch (s) {
                case "PENDING": return "Pending";
                case "ACCEPTED": return "Accepted";
                case "REJECTED": return "Rejected";
                default:
                    return s;
            }
        }

        /**
         * Unknown statuses share the pending background.
         */
        private int statusBg(String s) {
            switch (s) {
                case "ACCEPTED": return R.drawable.bg_book_status_accepted;
                case "REJECTED": return R.drawable.bg_book_status_rejected;
                case "PENDING":
                default:
                    return R.drawable.bg_book_status_pending;
            }
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_inventory_ledger_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int position) {
            BooksClient.InventoryAdjustment a = rows.get(position);
            // Zero and positive deltas get an explicit plus, while negatives already print their
            // minus: 2 shows as +2, -1.50 as -1.5.
            String sign = a.deltaQty.signum() >= 0 ? "+" : "";
            h.delta.setText(sign + a.deltaQty.stripTrailingZeros().toPlainString());
            // Positive adjustments green, negative red.
            int deltaColorRes = a.deltaQty.signum() >= 0
                    ? R.color.book_amount_positive
                    : R.color.book_amount_negative;
            h.delta.setTextColor(getResources().getColor(deltaColorRes, getTheme()));

            h.reason.setText(prettyReason(a.reason));
            h.status.setText(prettyStatus(a.status));
            h.status.setBackgroundResource(statusBg(a.status));

            StringBuilder sub = new StringBuilder();
            if (a.description != null && !a.description.isEmpty()) {
                sub.append(a.description);
            }
            if (!a.createdAtIso.isEmpty()) {
                if (sub.length() > 0) sub.append(" · ");
                try {
                    // Instant.parse expects an ISO-8601 instant; a parsed time is shown as
                    // relative text such as minutes ago, and anything unparseable is shown raw.
                    Instant ts = Instant.parse(a.createdAtIso);
                    sub.append(DateUtils.getRelativeTimeSpanString(ts.toEpochMilli()));
                } catch (Exception e) {
                    sub.append(a.createdAtIso);
                }
            }
            // Owners see who submitted each row as the last six characters of the id; Math.max
            // keeps shorter ids whole instead of throwing.
            if (isOwner && a.submitterId != null && !a.submitterId.isEmpty()) {
                if (sub.length() > 0) sub.append(" · ");
                sub.append("by ").append(a.submitterId.substring(Math.max(0, a.submitterId.length() - 6)));
            }
            h.subtitle.setText(sub.toString());
            // The subtitle is hidden when there is no description, time or submitter to show.
            h.subtitle.setVisibility(sub.length() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        public int getItemCount() { return rows.size(); }

        /**
         * Caches the four row views once per inflated row so binding does no lookups.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView delta;
            final TextView reason;
            final TextView subtitle;
            final TextView status;

            public VH(View v) {
                super(v);
                delta = v.findViewById(R.id.ledger_delta);
                reason = v.findViewById(R.id.ledger_reason);
                subtitle = v.findViewById(R.id.ledger_subtitle);
                status = v.findViewById(R.id.ledger_status);
            }
        }
    }
}
