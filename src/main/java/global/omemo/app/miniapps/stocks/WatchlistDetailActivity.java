/*
 * Shows one watchlist's stocks, fetched through StocksClient, and lets the user add stocks, remove
 * them and set price alerts on them; when the role is OWNER the user can also share, rename or
 * delete the list. Every StocksClient call runs on the single-thread io executor, and its outcome
 * is posted back to the main thread through the ui handler before any view is changed. A
 * successful change posts reload, which fetches the whole watchlist again and redraws the title,
 * the menu and the Adapter rows. A failure shows the error banner instead. The watchlist id from
 * the launching intent keys every call.
 */
package global.omemo.app.miniapps.stocks;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Detail for one watchlist. Lists member stocks (symbol, price, daily change).
 *
 * <p>Toolbar menu (gated by role):
 * <ul>
 *   <li>OWNER → share / rename / delete.</li>
 * </ul>
 *
 * <p>FAB → add a stock symbol.
 */
public class WatchlistDetailActivity extends XmppActivity {

    /**
     * Intent keys read once in onCreate. A missing role falls back to OWNER until the first load
     * replaces it with the role returned by the server.
     */
    public static final String EXTRA_WATCHLIST_ID = "watchlistId";
    public static final String EXTRA_WATCHLIST_NAME = "watchlistName";
    public static final String EXTRA_WATCHLIST_ROLE = "watchlistRole";

    private MaterialToolbar toolbar;
    private TextView errorBanner;
    private TextView empty;
    private RecyclerView list;

    /**
     * One worker thread, so network calls run one at a time in the order they were submitted, and
     * a reload queued after a change sees that change.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Adapter adapter = new Adapter();

    private String watchlistId;
    private String watchlistName;
    /**
     * Decides whether rebuildMenu adds the owner actions. It starts as OWNER, is set from the
     * intent, and is then overwritten by every successful load.
     */
    private String role = "OWNER";

    /**
     * Left empty: this screen loads its data through StocksClient on its own executor and does not
     * redraw from backend callbacks.
     */
    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watchlist_detail);
        watchlistId = getIntent().getStringExtra(EXTRA_WATCHLIST_ID);
        watchlistName = getIntent().getStringExtra(EXTRA_WATCHLIST_NAME);
        // getStringExtra yields null when the key is absent, so the next line restores the OWNER
        // default.
        role = getIntent().getStringExtra(EXTRA_WATCHLIST_ROLE);
        if (role == null) role = "OWNER";

        toolbar = findViewById(R.id.toolbar);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        toolbar.setTitle(watchlistName != null ? watchlistName : getString(R.string.miniapp_stocks_label));
        toolbar.setOnMenuItemClickListener(this::onMenuItem);
        // Built from the intent role first, so the menu is usable before the first load finishes;
        // onWatchlistLoaded rebuilds it from the server role.
        rebuildMenu();

        list = findViewById(R.id.stocks_list);
        empty = findViewById(R.id.empty_state);
        errorBanner = findViewById(R.id.error_banner);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        findViewById(R.id.fab_add_stock).setOnClickListener(v -> promptAddSymbol());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so returning from StockDetailActivity shows
        // fresh prices.
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts any running call and drops queued ones. reload checks isShutdown so it posts
        // nothing more after this.
        io.shutdownNow();
    }

    private void rebuildMenu() {
        Menu menu = toolbar.getMenu();
        // Cleared first because this runs again after every load; without it the owner items would
        // be added once more each time.
        menu.clear();
        if ("OWNER".equals(role)) {
            menu.add(0, 1, 0, R.string.stocks_share_watchlist);
            menu.add(0, 2, 1, R.string.stocks_rename_watchlist);
            menu.add(0, 3, 2, R.string.stocks_delete_watchlist);
        }
    }

    private boolean onMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case 1: promptShare(); return true;
            case 2: promptRename(); return true;
            case 3: confirmDeleteWatchlist(); return true;
            default: return false;
        }
    }

    private void reload() {
        if (io.isShutdown()) return;
        // Hides any earlier error up front, so a successful reload after a failed change clears
        // the banner.
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> {
            StocksClient.WatchlistDetail d = null;
            String err = null;
            try {
                d = StocksClient.getWatchlist(getApplicationContext(), watchlistId);
            } catch (Exception ex) {
                err = ex.getMessage();
            }
            final StocksClient.WatchlistDetail fd = d;
            final String ferr = err;
            // Exactly one of fd and ferr is set, unless getWatchlist returned null without
            // throwing; onWatchlistLoaded treats a null detail as a failure either way.
            ui.post(() -> onWatchlistLoaded(fd, ferr));
        });
    }

    private void onWatchlistLoaded(StocksClient.WatchlistDetail d, String err) {
        if (d == null) {
            // Shows "?" when the exception had no message. The rows from the last good load stay
            // on screen.
            errorBanner.setText(getString(R.string.stocks_load_failed, err != null ? err : "?"));
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        this.role = d.role;
        this.watchlistName = d.name;
        toolbar.setTitle(d.name);
        rebuildMenu();
        // Passes the list by reference. The adapter redraws all rows, and the empty-state view
        // swaps in when there are no stocks.
        adapter.replace(d.stocks);
        if (d.stocks.isEmpty()) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
        }
    }

    private View wrapInPadding(View v) {
        // Converts 16dp to pixels. At density 2.0 that is 32px on the sides, 16px on top and none
        // at the bottom.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout wrapper = new FrameLayout(this);
        FrameLayout.LayoutParams inner = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapper.setPadding(pad, pad / 2, pad, 0);
        wrapper.addView(v, inner);
        return wrapper;
    }

    private void promptAddSymbol() {
        EditText input = new EditText(this);
        input.setHint(R.string.stocks_symbol_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.stocks_add_symbol)
                .setView(wrapInPadding(input))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Locale.ROOT keeps upper-casing independent of the device language, so " aapl
                    // " becomes "AAPL" everywhere. Blank input closes the dialog without a call.
                    String sym = input.getText().toString().trim().toUpperCase(Locale.ROOT);
                    if (sym.isEmpty()) return;
                    io.execute(() -> {
                        try {
                            // The last argument is passed as null; only the symbol and the
                            // watchlist id come from this screen.
                            StocksClient.addStock(getApplicationContext(), watchlistId, sym, null);
                        } catch (Exception ex) { postError(ex.getMessage()); return; }
                        ui.post(this::reload);
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void promptRename() {
        EditText input = new EditText(this);
        input.setText(watchlistName != null ? watchlistName : "");
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.stocks_rename_watchlist)
                .setView(wrapInPadding(input))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // Only trimmed, not case-changed. An all-blank name is ignored.
                    String name = input.getText().toString().trim();
                    if (name.isEmpty()) return;
                    io.execute(() -> {
                        try { StocksClient.renameWatchlist(getApplicationContext(), watchlistId, name); }
                        catch (Exception ex) { postError(ex.getMessage()); return; }
                        ui.post(this::reload);
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void promptShare() {
        EditText input = new EditText(this);
        input.setHint(R.string.stocks_share_jid_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.stocks_share_watchlist)
                .setView(wrapInPadding(input))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String jid = input.getText().toString().trim().toLowerCase(Locale.ROOT);
                    if (jid.isEmpty() || !jid.contains("@")) return;
                    io.execute(() -> {
                        try { StocksClient.shareWatchlist(getApplicationContext(), watchlistId, jid); }
                        catch (Exception ex) { postError(ex.getMessage()); return; }
                        ui.post(this::reload);
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmDeleteWatchlist() {
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.stocks_delete_watchlist_q)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    io.execute(() -> {
                        try { StocksClient.deleteWatchlist(getApplicationContext(), watchlistId); }
                        catch (Exception ex) { postError(ex.getMessage()); return; }
                        // Closes the screen instead of reloading once the delete succeeds.
                        ui.post(this::finish);
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void confirmRemove(StocksClient.StockRow row) {
        new MaterialAlertDialogBuilder(this)
                .setMessage(getString(R.string.stocks_remove_symbol_q, row.symbol))
                .setPositiveButton(android.R.string.ok, (d, w) -> io.execute(
                        () -> removeStockAndReload(row)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void removeStockAndReload(StocksClient.StockRow row) {
        try {
            // The row is removed by its id; its symbol is used only in the confirmation text.
            StocksClient.removeStock(getApplicationContext(), watchlistId, row.id);
        } catch (Exception ex) { postError(ex.getMessage()); return; }
        ui.post(this::reload);
    }

    private void postError(String msg) {
        // Posted to the main thread because callers run on io. It uses the save-failed text,
        // unlike the load-failed text in onWatchlistLoaded.
        ui.post(() -> {
            errorBanner.setText(getString(R.string.stocks_save_failed, msg != null ? msg : "?"));
            errorBanner.setVisibility(View.VISIBLE);
        });
    }

    private int colorForDelta(double v) {
        // Zero counts as positive, so an unchanged price gets the positive color.
        return getResources().getColor(v >= 0 ? R.color.book_amount_positive : R.color.book_amount_negative, getTheme());
    }

    /* ─────────── Row tap-to-menu + alert threshold dialog ────────── */

    /** Long-press → list of row actions. */
    private void showRowActionMenu(StocksClient.StockRow row) {
        final String[] actions = new String[] {
                getString(R.string.stocks_action_set_alerts),
                getString(R.string.stocks_action_remove),
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(row.symbol)
                .setItems(actions, (d, which) -> {
                    // Index 0 is the alerts entry; any other index is treated as remove, which
                    // matches the two-entry actions array.
                    if (which == 0) { showSetAlertsDialog(row); }
                    else { confirmRemove(row); }
                })
                .show();
    }

    private void showSetAlertsDialog(StocksClient.StockRow row) {
        View contentView = getLayoutInflater().inflate(
                R.layout.dialog_set_stock_alerts, null, false);
        TextInputEditText aboveInput = contentView.findViewById(R.id.stock_alert_above_input);
        TextInputEditText belowInput = contentView.findViewById(R.id.stock_alert_below_input);
        // Pre-fills existing thresholds so that saving without edits sends them again.
        if (row.alertAbove != null) aboveInput.setText(row.alertAbove);
        if (row.alertBelow != null) belowInput.setText(row.alertBelow);
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.stocks_alert_dialog_title, row.symbol))
                .setView(contentView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.stocks_alert_save, (d, w) -> {
                    // Parsed on the main thread when OK is tapped, and captured as finals for the
                    // background task.
                    Double above = parseThreshold(aboveInput);
                    Double below = parseThreshold(belowInput);
                    io.execute(new Runnable() {
                        @Override public void run() {
                            try {
                                StocksClient.setStockAlerts(getApplicationContext(),
                                        watchlistId, row.id, above, below);
                            } catch (Exception ex) { postError(ex.getMessage()); return; }
                            // Qualified with the outer class because this anonymous Runnable has
                            // its own this.
                            ui.post(WatchlistDetailActivity.this::reload);
                        }
                    });
                })
                .show();
    }

    private static Double parseThreshold(TextInputEditText field) {
        // Returns null for a missing field, blank text or unparsable text such as "abc". " 12.5 "
        // gives 12.5. The null is passed unchanged to setStockAlerts.
        if (field == null || field.getText() == null) return null;
        String raw = field.getText().toString().trim();
        if (raw.isEmpty()) return null;
        try { return Double.parseDouble(raw); } catch (NumberFormatException e) { return null; }
    }

    /* ─────────────────────── Adapter ──────────────────────────────────── */

    public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        /**
         * Starts empty so getItemCount is 0 before the first load.
         */
        private List<StocksClient.StockRow> rows = Collections.emptyList();

        private Adapter() {}

        public void replace(List<StocksClient.StockRow> r) { this.rows = r; notifyDataSetChanged(); }

        @Override public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_stock_row, parent, false);
            return new VH(v);
        }

        @Override public void onBindViewHolder(VH h, int i) {
            StocksClient.StockRow r = rows.get(i);
            h.symbol.setText(r.symbol);
            // The label is shown only when it is non-empty; otherwise it is hidden so the row does
            // not keep a stale label from a recycled view.
            if (r.label != null && !r.label.isEmpty()) {
                h.label.setVisibility(View.VISIBLE);
                h.label.setText(r.label);
            } else h.label.setVisibility(View.GONE);
            // A null price shows a dash instead of a formatted amount.
            if (r.price != null) h.price.setText(StocksActivity.formatMoney(r.price));
            else h.price.setText("—");
            if (r.change != null && r.changePct != null) {
                h.change.setVisibility(View.VISIBLE);
                // Locale.US fixes the dot as the decimal separator. Negatives get their minus sign
                // from %.2f, so 1.5 and 0.75 give "+1.50 (+0.75%)" and -2.3 and -1.1 give "-2.30
                // (-1.10%)". The change line is hidden unless both values are present.
                h.change.setText(String.format(Locale.US, "%s%.2f (%s%.2f%%)",
                        r.change >= 0 ? "+" : "", r.change,
                        r.changePct >= 0 ? "+" : "", r.changePct));
                h.change.setTextColor(colorForDelta(r.change));
            } else h.change.setVisibility(View.GONE);
            // Listeners are set on every bind because views are recycled, so each listener must
            // capture the row now at this position.
            h.itemView.setOnClickListener(v -> openStockDetail(r, v));
            h.itemView.setOnLongClickListener(v -> {
                showRowActionMenu(r);
                return true;
            });
        }

        @Override public int getItemCount() { return rows.size(); }

        private void openStockDetail(StocksClient.StockRow r, View v) {
            Intent i = new Intent(WatchlistDetailActivity.this, StockDetailActivity.class);
            // Only the symbol is passed, under the key "symbol".
            i.putExtra("symbol", r.symbol);
            startActivity(i);
        }

        public final class VH extends RecyclerView.ViewHolder {
            /**
             * Looked up once when a row view is inflated, then reused on each bind.
             */
            final TextView symbol, label, price, change;
            public VH(View v) {
                super(v);
                symbol = v.findViewById(R.id.stock_symbol);
                label  = v.findViewById(R.id.stock_label);
                price  = v.findViewById(R.id.stock_price);
                change = v.findViewById(R.id.stock_change);
            }
        }
    }
}
