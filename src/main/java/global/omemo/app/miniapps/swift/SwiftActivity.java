/*
 * Shows the current account's SWIFT transfers in a list that reloads every time the screen starts,
 * and deletes a transfer after the user confirms. All network work runs on one single-thread
 * executor, so a load and a delete run one after another in queue order and never in parallel.
 * Results return through a main-looper Handler, because views may only be touched on that thread.
 * onCreate must find the views before onStart calls reload. The static helpers format amounts and
 * map status codes to labels and backgrounds, and the nested adapter uses them for each row.
 */
package global.omemo.app.miniapps.swift;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.MiniAppErrors;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * List view for SWIFT transfers of the current account.
 *
 * A background thread fetches via {@link SwiftClient} and posts back to
 * the UI thread, the {@link RecyclerView} adapter binds rows, the FAB
 * opens {@link NewSwiftTransferActivity}.
 *
 * Long-press a row → confirm dialog → delete → reload.
 */
public class SwiftActivity extends XmppActivity {

    /**
     * One worker thread queues every fetch and delete. onDestroy shuts it down, and a shut-down
     * executor accepts no new tasks.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Worker results are posted here so every view update happens on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Created once, so the RecyclerView keeps the same adapter across reloads and only its row
     * list is swapped.
     */
    private final Adapter adapter = new Adapter();

    private RecyclerView list;
    private TextView empty;
    private TextView errorBanner;

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_swift);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        list = findViewById(R.id.swift_list);
        empty = findViewById(R.id.empty_state);
        errorBanner = findViewById(R.id.error_banner);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        // Only starts the new-transfer screen; when the user comes back, onStart runs again and
        // reload shows the new transfer.
        findViewById(R.id.fab_new_transfer).setOnClickListener(v -> {
            Intent i = new Intent(SwiftActivity.this, NewSwiftTransferActivity.class);
            startActivity(i);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running task and drops queued ones; doDelete's posted callback
        // checks isShutdown before it touches views.
        io.shutdownNow();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading here rather than in onCreate refreshes the list whenever the screen becomes
        // visible again, such as after the detail or new-transfer screens.
        reload();
    }

    private void reload() {
        // Clears any earlier error before the new attempt; it stays hidden if this load succeeds.
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> {
            String err = null;
            // Stays null only when listTransfers threw, which is how the posted callback tells a
            // failure from an empty result.
            List<SwiftClient.Transfer> rows = null;
            try {
                rows = SwiftClient.listTransfers(getApplicationContext());
            } catch (Exception e) {
                err = MiniAppErrors.friendly(e.getMessage());
            }
            // Copied into final locals so the posted lambda can capture them.
            final String error = err;
            final List<SwiftClient.Transfer> finalRows = rows;
            ui.post(() -> {
                // Any non-null list counts as success; with 0 rows the list is hidden and the
                // empty-state view is shown.
                if (finalRows != null) {
                    adapter.replace(finalRows);
                    if (finalRows.isEmpty()) {
                        list.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    } else {
                        list.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                    }
                } else {
                    // On failure the previous rows stay in the adapter; if the friendly message is
                    // null, an empty string fills the format placeholder.
                    errorBanner.setText(getString(R.string.swift_list_load_failed_fmt,
                            error == null ? "" : error));
                    errorBanner.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    private void confirmDelete(SwiftClient.Transfer t) {
        // Same currency-plus-amount text as the row shows, for example "EUR 1,234.50", so the user
        // sees which transfer they are deleting.
        String audit = t.currency + " " + formatMoney(t.amount.doubleValue());
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.swift_delete_transfer)
                .setMessage(getString(R.string.swift_delete_confirm_fmt, audit))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.swift_delete_transfer, (d, w) -> doDelete(t.id))
                .show();
    }

    /**
     * Not private because SwiftDialogListener calls it. On success the list
     * reloads. On failure the rows stay and only the banner changes.
     */
    void doDelete(String id) {
        io.execute(() -> {
            String err = null;
            try {
                SwiftClient.deleteTransfer(getApplicationContext(), id);
            } catch (Exception e) {
                err = MiniAppErrors.friendly(e.getMessage());
            }
            final String error = err;
            ui.post(() -> {
                // The activity may have been destroyed while the delete ran; skipping here avoids
                // touching its views.
                if (io.isShutdown()) {
                    return;
                }
                if (error == null) {
                    // Queues a fresh fetch on the same executor instead of removing the row
                    // locally.
                    reload();
                } else {
                    errorBanner.setText(getString(R.string.swift_delete_failed_fmt, error));
                    errorBanner.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    public static String formatMoney(double v) {
        // A fixed US locale gives comma grouping and a dot decimal on every device; 1234.567
        // becomes "1,234.57" and 5 becomes "5.00".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        nf.setGroupingUsed(true);
        return nf.format(v);
    }

    public static int statusBg(String status) {
        // COMPLETED uses the accepted background, EXCEPTION and RETURNED share the rejected one,
        // and every other code, including DRAFT, INITIATED and IN_TRANSIT, uses pending.
        switch (status) {
            case "COMPLETED": return R.drawable.bg_book_status_accepted;
            case "EXCEPTION":
            case "RETURNED":  return R.drawable.bg_book_status_rejected;
            default:          return R.drawable.bg_book_status_pending;
        }
    }

    public static String prettyStatus(Context ctx, String status) {
        // Known codes map to localized labels; an unknown code is shown as its raw text.
        switch (status) {
            case "DRAFT":      return ctx.getString(R.string.swift_status_draft);
            case "INITIATED":  return ctx.getString(R.string.swift_status_initiated);
            case "IN_TRANSIT": return ctx.getString(R.string.swift_status_in_transit);
            case "COMPLETED":  return ctx.getString(R.string.swift_status_completed);
            case "EXCEPTION":  return ctx.getString(R.string.swift_status_exception);
            case "RETURNED":   return ctx.getString(R.string.swift_status_returned);
            default:           return status;
        }
    }

    // ── Adapter ──────────────────────────────────────────────────────

    public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        /**
         * Starts empty so getItemCount returns 0 before the first load finishes.
         */
        private List<SwiftClient.Transfer> rows = Collections.emptyList();

        private Adapter() {}

        /**
         * Keeps the caller's list itself rather than a copy; notifyDataSetChanged rebinds all
         * visible rows because no diff is computed.
         */
        public void replace(List<SwiftClient.Transfer> next) {
            this.rows = next;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() { return rows.size(); }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_swift_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH holder, int position) {
            SwiftClient.Transfer t = rows.get(position);
            holder.banks.setText(t.senderBank + "  →  " + t.beneficiaryBank);
            holder.amount.setText(t.currency + " " + formatMoney(t.amount.doubleValue()));
            holder.subtitle.setText(buildSubtitle(t));
            holder.status.setText(prettyStatus(SwiftActivity.this, t.status));
            holder.status.setBackgroundResource(statusBg(t.status));
            // Listeners are set again on every bind, so a recycled holder always acts on the
            // transfer it now shows; the detail screen gets only the id.
            holder.itemView.setOnClickListener(v -> {
                Intent i = new Intent(SwiftActivity.this, SwiftTransferDetailActivity.class);
                i.putExtra("transfer_id", t.id);
                startActivity(i);
            });
            holder.itemView.setOnLongClickListener(v -> {
                confirmDelete(t);
                // Returning true consumes the long press, so the click listener does not also open
                // the detail screen.
                return true;
            });
        }

        /** Truncated UETR, plus the owner JID for grantees. */
        private String buildSubtitle(SwiftClient.Transfer t) {
            StringBuilder sb = new StringBuilder();
            // A null UETR and an empty one both show the same placeholder text.
            if (t.uetr == null || t.uetr.isEmpty()) {
                sb.append(getString(R.string.swift_list_no_uetr));
            } else {
                // Keeps the first 8 characters and adds an ellipsis, so a 36-character UETR shows
                // 8 characters plus "…"; 8 or fewer are shown whole.
                String u = t.uetr.length() > 8
                        ? t.uetr.substring(0, 8) + "…"
                        : t.uetr;
                sb.append(u);
            }
            // Calling equals on the constant keeps this false for a null role; the owner is
            // appended only when it is known.
            if ("GRANTEE".equals(t.role) && t.ownerJid != null) {
                sb.append("  ·  by ").append(t.ownerJid);
            }
            return sb.toString();
        }

        /**
         * Looks up the four text views once per inflated row, so binding never searches the view
         * tree.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView banks;
            final TextView amount;
            final TextView subtitle;
            final TextView status;
            public VH(@NonNull View v) {
                super(v);
                banks = v.findViewById(R.id.swift_banks);
                amount = v.findViewById(R.id.swift_amount);
                subtitle = v.findViewById(R.id.swift_subtitle);
                status = v.findViewById(R.id.swift_status);
            }
        }
    }
}
