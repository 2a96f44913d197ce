package global.omemo.app.miniapps.stocks;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButtonToggleGroup;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Records a portfolio transaction (buy or sell, shares, price per share, optional fee and note)
 * for a symbol, dated now. Opened from the Portfolio tab, a crypto card or a stock's page
 * (extra {@code prefillSymbol}); closes once the backend has stored it.
 */
public class AddTransactionActivity extends XmppActivity {

    public static final String EXTRA_PREFILL_SYMBOL = "prefillSymbol";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText symbolInput;
    private EditText sharesInput;
    private EditText priceInput;
    private EditText feeInput;
    private EditText noteInput;
    private MaterialButtonToggleGroup kindToggle;
    private View save;
    private TextView status;

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_transaction);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        symbolInput = findViewById(R.id.add_tx_symbol);
        sharesInput = findViewById(R.id.add_tx_shares);
        priceInput = findViewById(R.id.add_tx_price);
        feeInput = findViewById(R.id.add_tx_fee);
        noteInput = findViewById(R.id.add_tx_note);
        kindToggle = findViewById(R.id.add_tx_kind_toggle);
        status = findViewById(R.id.add_tx_status);
        save = findViewById(R.id.add_tx_save);
        String prefill = getIntent().getStringExtra(EXTRA_PREFILL_SYMBOL);
        if (prefill != null) symbolInput.setText(prefill);
        kindToggle.check(R.id.add_tx_kind_buy);
        save.setOnClickListener(v -> onSave());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    private void onSave() {
        String symbol = symbolInput.getText().toString().trim().toUpperCase(Locale.US);
        BigDecimal shares = parseAmount(sharesInput.getText().toString());
        BigDecimal price = parseAmount(priceInput.getText().toString());
        String feeText = feeInput.getText().toString().trim();
        BigDecimal fee = feeText.isEmpty() ? null : parseAmount(feeText);
        if (symbol.isEmpty()) {
            showError(getString(R.string.stocks_tx_symbol_required));
        } else if (shares == null || shares.signum() <= 0) {
            showError(getString(R.string.stocks_tx_shares_invalid));
        } else if (price == null) {
            showError(getString(R.string.stocks_tx_price_invalid));
        } else if (!feeText.isEmpty() && fee == null) {
            showError(getString(R.string.stocks_tx_fee_invalid));
        } else {
            String kind = kindToggle.getCheckedButtonId() == R.id.add_tx_kind_sell ? "SELL" : "BUY";
            String note = noteInput.getText().toString().trim();
            save.setEnabled(false);
            status.setVisibility(View.GONE);
            io.execute(() -> saveTransaction(this, symbol, shares, price, fee, kind, note));
        }
    }

    /** Runs on the worker: stores the transaction, then closes the screen or shows the error. */
    public static void saveTransaction(AddTransactionActivity a, String symbol, BigDecimal shares,
            BigDecimal price, BigDecimal fee, String kind, String note) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            StocksClient.addTransaction(a.getApplicationContext(), symbol, kind, shares, price, fee,
                    iso.format(new Date()), note);
            a.ui.post(a::finish);
        } catch (Exception e) {
            String message = e.getMessage();
            a.ui.post(() -> {
                a.save.setEnabled(true);
                a.showError(a.getString(R.string.stocks_save_failed, message == null ? "?" : message));
            });
        }
    }

    /** A non-negative decimal, or null when blank, not a number or negative. */
    static BigDecimal parseAmount(String raw) {
        try {
            BigDecimal value = new BigDecimal(raw.trim());
            return value.signum() < 0 ? null : value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void showError(String message) {
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }
}
