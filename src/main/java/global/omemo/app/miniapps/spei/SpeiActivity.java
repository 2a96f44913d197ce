/*
 * Shows the account's lookups fetched through SpeiClient. Each onResume runs listLookups on a
 * background thread and posts the list or the failure message back to the main thread. There, bind
 * fills the adapter and switches between the list and the empty view. The static helpers
 * formatPesos, humanDate and statusBg render each row, and tapping a row opens
 * SpeiLookupDetailActivity with the row's id under "lookup_id".
 */
package global.omemo.app.miniapps.spei;

import android.content.Intent;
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

import eu.pelnemex.conversations.ui.XmppActivity;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeiActivity extends XmppActivity {

    /**
     * A single worker thread, so loads from repeated resumes run one after another instead of
     * overlapping, and their results are posted in fetch order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Views may only be touched on the main thread, so background results reach bind through this
     * handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Adapter adapter = new Adapter();

    private TextView summary;
    private RecyclerView list;
    private TextView empty;

    /**
     * Both backend hooks are left empty, because this screen refreshes only through load.
     */
    @Override
    public void refreshUiReal() { /* no-op */ }

    @Override
    public void onBackendConnected() { /* no-op */ }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_spei);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        summary = findViewById(R.id.spei_summary);
        list = findViewById(R.id.spei_list);
        empty = findViewById(R.id.spei_empty);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        TextView newLookup = findViewById(R.id.spei_new_lookup);
        // The lookup screen is started without waiting for a result; a newly created lookup
        // appears because onResume reloads when the user comes back.
        newLookup.setOnClickListener(v -> startActivity(new Intent(this, SpeiLookupActivity.class)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops any queued load and interrupts a running one once the screen is gone.
        io.shutdownNow();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume covers both the first display and returning from the lookup or
        // detail screens.
        load();
    }

    private void load() {
        io.execute(() -> {
            try {
                // The blocking network call runs here. Any exception, including
                // IllegalStateException "not_activated" from SpeiClient, becomes an error message,
                // which may be null.
                List<SpeiClient.Lookup> rows = SpeiClient.listLookups(getApplicationContext());
                ui.post(() -> bind(rows, null));
            } catch (Exception e) {
                ui.post(() -> bind(null, e.getMessage()));
            }
        });
    }

    /**
     * A null rows value means the load failed; then only the summary changes, and the list and
     * empty view keep their previous state. For example, 3 rows give "3 LOOKUPS · CUSTOMER-WIDE"
     * and 1 row gives "1 LOOKUP · CUSTOMER-WIDE".
     */
    private void bind(List<SpeiClient.Lookup> rows, String err) {
        if (rows == null) {
            summary.setText("Couldn't load: " + (err == null ? "" : err));
            return;
        }
        adapter.replace(rows);
        if (rows.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            summary.setText("0 LOOKUPS");
        } else {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            summary.setText(rows.size() + " LOOKUP" + (rows.size() == 1 ? "" : "S") + " · CUSTOMER-WIDE");
        }
    }

    /** Format a pesos decimal as `$1,234.56`. */
    public static String formatPesos(BigDecimal pesos) {
        if (pesos == null) return "$0.00";
        // Locale.US is fixed, so the output uses a comma grouping separator and a dot decimal
        // point on any device, with exactly two decimals; 1234.5 becomes "$1,234.50".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        return "$" + nf.format(pesos);
    }

    /** Format a yyyy-MM-dd date as a short date with abbreviated month; pass-through on parse error. */
    public static String humanDate(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            // Appending midnight UTC lets Instant.parse accept a date-only value, and FORMAT_UTC
            // keeps the shown day equal to the input day in any device time zone. Any exception
            // from parsing or formatting returns the input unchanged.
            String d = iso + "T00:00:00Z";
            return DateUtils.formatDateTime(null,
                    java.time.Instant.parse(d).toEpochMilli(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC);
        } catch (Exception e) {
            return iso;
        }
    }

    /** Severity-coded pill drawable for the lookup status. */
    public static int statusBg(String status) {
        // FOUND gets the low style and INVALID or ERROR the high style; NOT_FOUND, PENDING and any
        // unlisted value fall through to the medium style.
        switch (status) {
            case "FOUND":     return R.drawable.bg_sentinel_severity_low;
            case "INVALID":
            case "ERROR":     return R.drawable.bg_sentinel_severity_high;
            case "NOT_FOUND":
            case "PENDING":
            default:          return R.drawable.bg_sentinel_severity_medium;
        }
    }

    /**
     * The adapter keeps its own list; replace clears it and copies the given rows in, so later
     * changes to the caller's list do not show until the next replace.
     */
    public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        private final List<SpeiClient.Lookup> rows = new ArrayList<>();

        private Adapter() {}

        public void replace(List<SpeiClient.Lookup> r) {
            rows.clear();
            rows.addAll(r);
            // Every visible row is rebound, with no per-item diffing.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_spei_lookup_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            SpeiClient.Lookup r = rows.get(pos);
            // A row reads like "MXN $1,234.56".
            h.amount.setText("MXN " + formatPesos(r.amountPesos));
            h.status.setText("◆ " + r.status);
            h.status.setBackgroundResource(statusBg(r.status));
            // A null or empty label is shown as a dash.
            h.label.setText(r.label == null || r.label.isEmpty() ? "—" : r.label);
            h.clave.setText(r.claveRastreo + " · " + humanDate(r.operationDate));
            // The listener captures the row at bind time, and a recycled holder gets a new
            // listener on each bind, so a tap always opens the row currently shown.
            h.itemView.setOnClickListener(v -> {
                Intent i = new Intent(SpeiActivity.this, SpeiLookupDetailActivity.class);
                i.putExtra("lookup_id", r.id);
                startActivity(i);
            });
        }

        @Override
        public int getItemCount() { return rows.size(); }

        /**
         * Holds the four row views, so each is found by id once per inflated row rather than on
         * every bind.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView amount;
            final TextView status;
            final TextView label;
            final TextView clave;

            public VH(@NonNull View item) {
                super(item);
                amount = item.findViewById(R.id.spei_row_amount);
                status = item.findViewById(R.id.spei_row_status);
                label = item.findViewById(R.id.spei_row_label);
                clave = item.findViewById(R.id.spei_row_clave);
            }
        }
    }
}
