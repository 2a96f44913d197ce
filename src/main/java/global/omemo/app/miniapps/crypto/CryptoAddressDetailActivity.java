/*
 * Shows one watched crypto address. On each start it fetches the address detail and dollar prices
 * on a single background thread, then posts the result to the main thread to fill the balance,
 * token rows and transaction list. The watch id, chain, address and label come from the launching
 * Intent. Chain and address are required, while rename and alert settings only act when a watch id
 * was supplied. Every view change made after background work is posted back through the ui
 * handler. The label extra also holds the current label: a successful rename writes it back to the
 * Intent, and the rename dialog reads its initial text from there.
 */
package global.omemo.app.miniapps.crypto;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;

import eu.pelnemex.conversations.ui.ShareWithActivity;
import eu.pelnemex.conversations.ui.XmppActivity;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Address detail. Hero shows the chain-native balance with its U.S. dollar value,
 * followed by token balances and recent transactions (tapping one copies its hash).
 * Toolbar offers share, rename and stop-watching; inline controls edit the alert settings.
 */
public class CryptoAddressDetailActivity extends XmppActivity {

    /**
     * Intent extra keys read in onCreate, showRenameDialog and wireAlertSettings; the threshold
     * arrives as a string and is only parsed as a BigDecimal when the user saves.
     */
    public static final String EXTRA_WATCH_ID  = "watch_id";
    public static final String EXTRA_ADDRESS   = "address";
    public static final String EXTRA_CHAIN     = "chain";
    public static final String EXTRA_LABEL     = "label";
    public static final String EXTRA_ALERT_THRESHOLD = "alert_threshold";
    public static final String EXTRA_ALERT_ON_DRAIN  = "alert_on_drain";

    /**
     * One worker thread runs loads, renames, removals and alert saves in submission order;
     * onDestroy calls shutdownNow, which drops queued tasks and interrupts a running one.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Handler on the main looper; worker tasks post their results here because views may only be
     * changed on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Copied from the Intent in onCreate; watchId may be null, which turns rename and the alert
     * card into no-ops.
     */
    private String watchId;
    private String chain;
    private String address;

    private MaterialToolbar toolbar;
    private TextView balanceLine;
    private TextView usdLine;
    private TextView sourceLine;
    private ViewGroup tokensSection;
    private ViewGroup tokensList;
    private TextView txHistoryHint;
    private RecyclerView txList;
    private TextView errorBanner;

    /**
     * Created once and attached in onCreate; each load swaps its rows rather than creating a new
     * adapter.
     */
    private final TxAdapter adapter = new TxAdapter();

    /**
     * Required hooks of the base activity, left empty; this screen gets its data through
     * CryptoClient calls instead.
     */
    @Override public void refreshUiReal() {}
    @Override public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crypto_address_detail);

        watchId = getIntent().getStringExtra(EXTRA_WATCH_ID);
        chain   = getIntent().getStringExtra(EXTRA_CHAIN);
        address = getIntent().getStringExtra(EXTRA_ADDRESS);
        // Chain and address are needed for the detail request and the title, so without them the
        // screen closes before any view is wired.
        if (chain == null || address == null) {
            finish();
            return;
        }
        String label = getIntent().getStringExtra(EXTRA_LABEL);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        setSupportActionBar(toolbar);
        // The title falls back to the shortened address when the label is null or empty; the
        // subtitle always shows the chain and the shortened address.
        toolbar.setTitle(label != null && !label.isEmpty() ? label : truncate(address));
        toolbar.setSubtitle(chain + "  ·  " + truncate(address));

        balanceLine    = findViewById(R.id.detail_balance);
        usdLine        = findViewById(R.id.detail_usd);
        sourceLine     = findViewById(R.id.detail_source);
        tokensSection  = findViewById(R.id.tokens_section);
        tokensList     = findViewById(R.id.tokens_list);
        txHistoryHint  = findViewById(R.id.detail_tx_hint);
        txList         = findViewById(R.id.detail_tx_list);
        errorBanner    = findViewById(R.id.error_banner);

        txList.setLayoutManager(new LinearLayoutManager(this));
        txList.setAdapter(adapter);
        // Nested scrolling is off so the list does not scroll on its own inside its parent.
        txList.setNestedScrollingEnabled(false);

        // Placeholder until the first load posts its result.
        balanceLine.setText("…");
        wireAlertSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs every time the activity becomes visible, so coming back to the screen refreshes the
        // balances.
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    // ── toolbar menu ─────────────────────────────────────────────────────────────

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crypto_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_share_address) { shareAddress(); return true; }
        if (id == R.id.action_rename_address) { showRenameDialog(); return true; }
        if (id == R.id.action_stop_watching) { confirmStopWatching(); return true; }
        return super.onOptionsItemSelected(item);
    }

    // ── data load ────────────────────────────────────────────────────────────────

    private void load() {
        // Clears any earlier error before a new attempt; a failure shows it again from the posted
        // callback.
        errorBanner.setVisibility(View.GONE);
        io.execute(this::loadDetail);
    }

    private void loadDetail() {
        // One-element arrays let the background code pass values to the posted lambda, which can
        // only capture effectively final locals.
        final CryptoClient.Detail[] result = new CryptoClient.Detail[1];
        final String[] err = new String[1];
        final Map<String, Double> prices = new HashMap<>();

        try {
            result[0] = CryptoClient.getDetail(getApplicationContext(), chain, address);

            // Collects distinct price ids for the native coin and for each token with a non-empty
            // id; the set removes duplicates, so two tokens that share an id request one price.
            Set<String> ids = new HashSet<>();
            String native_ = CryptoClient.coingeckoIdForChain(chain);
            if (native_ != null) ids.add(native_);
            for (CryptoClient.TokenBal t : result[0].tokens) {
                if (t.coingeckoId != null && !t.coingeckoId.isEmpty()) ids.add(t.coingeckoId);
            }
            if (!ids.isEmpty()) {
                // A price failure is caught on its own so the detail still binds, just without
                // dollar values, because prices stays empty.
                try {
                    prices.putAll(CryptoClient.getPrices(getApplicationContext(), new ArrayList<>(ids)));
                } catch (Exception ignore) {
                    // non-fatal; show balance without dollar conversion
                }
            }
        } catch (Exception e) {
            // Any failure from getDetail leaves result null, so the UI shows the error banner; a
            // null message becomes an empty string in the formatted text.
            err[0] = e.getMessage();
        }

        ui.post(() -> {
            if (result[0] != null) {
                bind(result[0], prices);
            } else {
                errorBanner.setText(getString(R.string.crypto_detail_balance_failed_fmt,
                        err[0] != null ? err[0] : ""));
                errorBanner.setVisibility(View.VISIBLE);
            }
        });
    }

    private void bind(CryptoClient.Detail d, Map<String, Double> prices) {
        // Native balance with trailing zeros removed, so an amount of 1.2500 is shown as 1.25
        // followed by the symbol.
        balanceLine.setText(new StringBuilder()
                .append(stripTrailingZeros(d.balanceAmount).toPlainString()).append(" ")
                .append(d.balanceSymbol));

        String coingeckoId = CryptoClient.coingeckoIdForChain(d.chain);
        // The dollar line is hidden when the chain has no price id or no price was fetched for it.
        Double price = coingeckoId == null ? null : prices.get(coingeckoId);
        if (price != null) {
            NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
            // The dollar value is computed in double precision and formatted as US currency, so
            // 1.25 at a price of 2000.0 shows as $2,500.00.
            double usd = d.balanceAmount.doubleValue() * price;
            usdLine.setText(fmt.format(usd));
            usdLine.setVisibility(View.VISIBLE);
        } else {
            usdLine.setVisibility(View.GONE);
        }
        sourceLine.setText(getString(R.string.crypto_source, d.balanceSource));

        bindTokens(d.tokens, prices);

        adapter.replace(d.transactions);
        // An empty list shows a hint instead: "no transactions" when history is available,
        // otherwise a message that history is disabled.
        if (d.transactions.isEmpty()) {
            txList.setVisibility(View.GONE);
            txHistoryHint.setText(d.txHistoryAvailable
                    ? R.string.crypto_no_transactions
                    : R.string.crypto_tx_history_disabled);
            txHistoryHint.setVisibility(View.VISIBLE);
        } else {
            txList.setVisibility(View.VISIBLE);
            txHistoryHint.setVisibility(View.GONE);
        }
    }

    // ── token rows ───────────────────────────────────────────────────────────────

    private void bindTokens(java.util.List<CryptoClient.TokenBal> tokens, Map<String, Double> prices) {
        // Rows are rebuilt on each bind, so the views from the previous load are removed first.
        tokensList.removeAllViews();

        // Hide the whole section if there's nothing to render.
        boolean anyNonZero = false;
        // Only strictly positive amounts count, so a token list whose amounts are all zero hides
        // the section.
        for (CryptoClient.TokenBal t : tokens) {
            if (t.amount.signum() > 0) { anyNonZero = true; break; }
        }
        if (!anyNonZero) {
            tokensSection.setVisibility(View.GONE);
            return;
        }
        tokensSection.setVisibility(View.VISIBLE);
        NumberFormat currencyFmt = NumberFormat.getCurrencyInstance(Locale.US);
        LayoutInflater inflater = LayoutInflater.from(this);

        for (CryptoClient.TokenBal t : tokens) {
            // Zero balances get no row.
            if (t.amount.signum() == 0) continue;
            View row = inflater.inflate(R.layout.item_token_row, tokensList, false);
            ((TextView) row.findViewById(R.id.token_symbol)).setText(t.symbol);
            ((TextView) row.findViewById(R.id.token_amount)).setText(
                    stripTrailingZeros(t.amount).toPlainString());
            TextView usdCell = row.findViewById(R.id.token_usd);
            // A token whose id has no fetched price leaves the dollar cell untouched.
            Double price = prices.get(t.coingeckoId);
            if (price != null) {
                double usd = t.amount.doubleValue() * price;
                usdCell.setText(currencyFmt.format(usd));
                usdCell.setVisibility(View.VISIBLE);
            }
            tokensList.addView(row);
        }
    }

    // ── rename / stop watching ───────────────────────────────────────────────────

    private void showRenameDialog() {
        // Renaming needs a watch id; without one the menu item does nothing.
        if (watchId == null) return;
        TextInputEditText input = new TextInputEditText(this);
        input.setHint(getString(R.string.crypto_rename_hint));
        input.setSingleLine(true);
        // Pre-fills the field with the current label from the Intent, which onRenamed keeps up to
        // date, and puts the cursor at the end.
        input.setText(getIntent().getStringExtra(EXTRA_LABEL));
        if (input.getText() != null) input.setSelection(input.getText().length());

        android.widget.FrameLayout wrap = new android.widget.FrameLayout(this);
        // Converts 20dp to pixels, so at density 2.0 this gives 40px on the sides and 20px on top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        wrap.setPadding(pad, pad / 2, pad, 0);
        wrap.addView(input);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.crypto_rename_address)
                .setView(wrap)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (dlg, which) -> {
                    // Input is trimmed, and a blank entry is sent as a null label.
                    String s = input.getText() == null ? "" : input.getText().toString().trim();
                    rename(s.isEmpty() ? null : s);
                })
                .show();
    }

    private void rename(String newLabel) {
        if (watchId == null) return;
        io.execute(() -> {
            final CryptoClient.Watch[] result = new CryptoClient.Watch[1];
            final String[] err = new String[1];
            try {
                result[0] = CryptoClient.renameWatch(getApplicationContext(), watchId, newLabel);
            } catch (Exception e) {
                err[0] = e.getMessage();
            }
            // Posts both values; onRenamed treats a non-null watch as success and otherwise shows
            // the error.
            ui.post(() -> onRenamed(result[0], err[0]));
        });
    }

    private void onRenamed(CryptoClient.Watch w, String err) {
        if (w != null) {
            // Stores the returned label in the Intent so a later rename dialog starts from it.
            getIntent().putExtra(EXTRA_LABEL, w.label);
            toolbar.setTitle(w.label != null && !w.label.isEmpty() ? w.label : truncate(address));
        } else {
            errorBanner.setText(getString(R.string.crypto_detail_rename_failed_fmt,
                    err != null ? err : ""));
            errorBanner.setVisibility(View.VISIBLE);
        }
    }

    private void confirmStopWatching() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.crypto_detail_stop_watching_title)
                .setMessage(R.string.crypto_detail_stop_watching_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.crypto_stop_watching, (dlg, which) -> stopWatching())
                .show();
    }

    private void stopWatching() {
        // Without a watch id there is nothing to remove, so the screen just closes.
        if (watchId == null) { finish(); return; }
        io.execute(() -> {
            final String[] err = new String[1];
            try {
                CryptoClient.removeWatch(getApplicationContext(), watchId);
            } catch (Exception e) {
                // A null message becomes an empty string so that err stays non-null and still
                // marks the failure.
                err[0] = e.getMessage() != null ? e.getMessage() : "";
            }
            ui.post(() -> {
                if (err[0] == null) {
                    finish();
                } else {
                    errorBanner.setText(getString(R.string.crypto_detail_remove_failed_fmt, err[0]));
                    errorBanner.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    // ── helpers ──────────────────────────────────────────────────────────────────

    private void shareAddress() {
        // Shares the address through the app's share-with activity.
        String body = "🔗 " + chain + " address:\n" + address;
        // Sends a plain-text send intent directly to the app's own share activity rather than
        // through a system chooser.
        Intent i = new Intent(this, ShareWithActivity.class);
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(i);
    }

    private static BigDecimal stripTrailingZeros(BigDecimal b) {
        // Zero is returned with scale 0 so that it always prints as plain 0, whatever its scale
        // was.
        if (b.signum() == 0) return new BigDecimal(java.math.BigInteger.ZERO, 0);
        return b.stripTrailingZeros();
    }

    private static String truncate(String s) {
        // Strings of up to 14 characters are kept as they are; longer ones keep the first 8 and
        // last 6 characters around an ellipsis, so a 42-character address becomes 15 characters.
        if (s.length() <= 14) return s;
        return s.substring(0, 8) + "…" + s.substring(s.length() - 6);
    }

    // ── alert settings ───────────────────────────────────────────────────────────

    /**
     * Fill the inline alert settings card with the values carried in the launching
     * Intent, and wire the save button.
     */
    private void wireAlertSettings() {
        com.google.android.material.textfield.TextInputEditText threshold = findViewById(R.id.detail_alert_threshold);
        com.google.android.material.materialswitch.MaterialSwitch onDrain   = findViewById(R.id.detail_alert_on_drain);
        View saveBtn                = findViewById(R.id.detail_save_alert_settings);
        TextView status             = findViewById(R.id.detail_alert_status);
        // Returns without wiring anything when any card view is missing from the layout or there
        // is no watch id, leaving the controls inert.
        if (threshold == null || onDrain == null || saveBtn == null || status == null || watchId == null) return;

        String initialThreshold = getIntent().getStringExtra(EXTRA_ALERT_THRESHOLD);
        // An absent or empty threshold leaves the field blank.
        if (initialThreshold != null && !initialThreshold.isEmpty()) {
            threshold.setText(initialThreshold);
        }
        onDrain.setChecked(getIntent().getBooleanExtra(EXTRA_ALERT_ON_DRAIN, false));

        saveBtn.setOnClickListener(v -> {
            String thrStr = threshold.getText() == null ? "" : threshold.getText().toString().trim();
            BigDecimal thrVal = null;
            // A blank field means no threshold and is sent as null; text that is not a number, or
            // a negative value, shows a status message and stops before any request is made.
            if (!thrStr.isEmpty()) {
                try {
                    thrVal = new BigDecimal(thrStr);
                    if (thrVal.signum() < 0) {
                        status.setText(R.string.crypto_detail_threshold_negative);
                        status.setVisibility(View.VISIBLE);
                        return;
                    }
                } catch (NumberFormatException num) {
                    status.setText(R.string.crypto_detail_threshold_nan);
                    status.setVisibility(View.VISIBLE);
                    return;
                }
            }
            final BigDecimal th  = thrVal;
            final boolean drain  = onDrain.isChecked();
            // The button is disabled while saving to prevent duplicate requests, and the posted
            // callback enables it again on both success and failure.
            saveBtn.setEnabled(false);
            status.setText(R.string.crypto_detail_saving);
            status.setVisibility(View.VISIBLE);
            io.execute(() -> {
                final String[] err = new String[1];
                try {
                    CryptoClient.updateWatch(this, watchId, null, false, th, true, drain, true);
                } catch (Exception e) {
                    err[0] = e.getMessage() != null ? e.getMessage() : "";
                }
                ui.post(() -> {
                    saveBtn.setEnabled(true);
                    if (err[0] == null) {
                        status.setText(R.string.crypto_detail_saved);
                    } else {
                        status.setText(getString(R.string.crypto_detail_save_failed_fmt, err[0]));
                    }
                });
            });
        });
    }

    /**
     * Copies the transaction hash to the clipboard.
     */
    private void handleTxClick(CryptoClient.Tx tx) {
        // Copies the full hash, while the row only shows a shortened form.
        copyToClipboard("Tx hash", tx.hash);
    }

    private void copyToClipboard(String label, String value) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // Without a clipboard service nothing is copied and the user gets no feedback.
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText(label, value));
    }

    // ── tx adapter ───────────────────────────────────────────────────────────────

    public final class TxAdapter extends RecyclerView.Adapter<TxAdapter.VH> {

        /**
         * Holds the list passed to replace by reference, without copying it.
         */
        private List<CryptoClient.Tx> rows = new ArrayList<>();

        private TxAdapter() {}

        public void replace(List<CryptoClient.Tx> list) {
            this.rows = list;
            // Full refresh, since the whole list is swapped at once.
            notifyDataSetChanged();
        }

        @Override public int getItemCount() { return rows.size(); }

        @NonNull @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_crypto_tx_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(@NonNull VH h, int pos) {
            CryptoClient.Tx t = rows.get(pos);
            // Any direction other than exactly "in" is shown as outgoing, with a minus sign and
            // the negative color.
            String sign = "in".equals(t.direction) ? "+" : "−";
            h.amount.setText(new StringBuilder(sign)
                    .append(stripTrailingZeros(t.amount).toPlainString()).append(" ")
                    .append(t.symbol));
            int color = "in".equals(t.direction) ? R.color.book_amount_positive : R.color.book_amount_negative;
            h.amount.setTextColor(getResources().getColor(color, getTheme()));

            // The subtitle joins the shortened counterparty and a relative time with a separator;
            // when there is no timestamp, a transaction with zero confirmations shows Pending
            // instead.
            StringBuilder sub = new StringBuilder();
            if (!t.counterparty.isEmpty()) sub.append(truncate(t.counterparty));
            if (!t.atIso.isEmpty()) {
                if (sub.length() > 0) sub.append(" · ");
                try {
                    Instant ts = Instant.parse(t.atIso);
                    sub.append(DateUtils.getRelativeTimeSpanString(ts.toEpochMilli()));
                } catch (Exception ex) {
                    sub.append(t.atIso);
                }
            } else if (t.confirmations == 0) {
                if (sub.length() > 0) sub.append(" · ");
                sub.append("Pending");
            }
            h.subtitle.setText(sub.toString());
            h.hash.setText(truncate(t.hash));
            // The listener is set again on every bind because row views are recycled across
            // positions.
            h.itemView.setOnClickListener(v -> handleTxClick(t));
        }

        public final class VH extends RecyclerView.ViewHolder {
            /**
             * Holds the row's three text views, looked up once per view holder so binding does not
             * search the layout again.
             */
            final TextView amount, subtitle, hash;
            public VH(@NonNull View v) {
                super(v);
                amount   = v.findViewById(R.id.tx_amount);
                subtitle = v.findViewById(R.id.tx_subtitle);
                hash     = v.findViewById(R.id.tx_hash);
            }
        }
    }
}
