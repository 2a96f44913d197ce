/*
 * Collects a new watch entry: tapping a category button records the category, makes the form
 * visible and focuses the address field, while the chain picker starts on the first listed chain.
 * Save validates that chain and address are non-empty, disables the button, and runs
 * CryptoClient.addWatch on a single background thread. The outcome is posted back through a
 * main-looper handler, which either closes the screen on success or re-enables the button and
 * shows the error. The worker thread is stopped when the activity is destroyed.
 */
package global.omemo.app.miniapps.crypto.sentinel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.textfield.TextInputEditText;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.crypto.CryptoClient;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single-screen "Add Watch" form. User picks a category and a chain, pastes an
 * address, optionally labels it, and submits.
 */
public class AddWatchActivity extends XmppActivity {

    /**
     * Chain codes offered in the picker; index 0 is the one written into the picker on create.
     * Save reads whatever text the picker holds, upper-cased, not an index into this list.
     */
    private static final List<String> CHAINS =
            Arrays.asList("BTC", "ETH", "POLYGON", "BASE", "TRON", "SOL");

    // Background executor for the add-watch request; results are posted back to the UI thread.
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so onSaveFinished runs on the UI thread and may touch views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private View form;
    private TextView saveButton;
    private TextView statusLine;
    private AutoCompleteTextView chainPicker;
    private TextInputEditText addressField;
    private TextInputEditText labelField;

    /**
     * Category sent with the request; stays "WALLET" if save is reached without any category
     * button being tapped.
     */
    private String pickedCategory = "WALLET";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_watch);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        form = findViewById(R.id.sentinel_addwatch_form);
        chainPicker = findViewById(R.id.sentinel_addwatch_chain);
        addressField = findViewById(R.id.sentinel_addwatch_address);
        labelField = findViewById(R.id.sentinel_addwatch_label);
        saveButton = findViewById(R.id.sentinel_addwatch_save);
        statusLine = findViewById(R.id.sentinel_addwatch_status);

        chainPicker.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, CHAINS));
        // Passing false sets the text without filtering, so the dropdown does not pop open when
        // the screen loads.
        chainPicker.setText(CHAINS.get(0) /* default BTC */, false);

        findViewById(R.id.sentinel_addwatch_wallet).setOnClickListener(v -> pick("WALLET"));
        findViewById(R.id.sentinel_addwatch_exchange).setOnClickListener(v -> pick("EXCHANGE"));
        findViewById(R.id.sentinel_addwatch_token).setOnClickListener(v -> pick("TOKEN_CONTRACT"));
        findViewById(R.id.sentinel_addwatch_whale).setOnClickListener(v -> pick("WHALE_ENTITY"));
        findViewById(R.id.sentinel_addwatch_smart_money).setOnClickListener(v -> pick("SMART_MONEY"));

        saveButton.setOnClickListener(v -> save());
    }

    /**
     * Each tap overwrites the previous choice, so the last button tapped before save wins.
     */
    private void pick(String category) {
        pickedCategory = category;
        form.setVisibility(View.VISIBLE);
        addressField.requestFocus();
    }

    private void save() {
        // Null text counts as empty; the chain is upper-cased with Locale.US so a typed "eth"
        // becomes "ETH" whatever the device locale.
        String chain = chainPicker.getText() == null ? "" : chainPicker.getText().toString().trim().toUpperCase(java.util.Locale.US);
        String address = addressField.getText() == null ? "" : addressField.getText().toString().trim();
        String label = labelField.getText() == null ? "" : labelField.getText().toString().trim();
        // Only chain and address are required. The early return happens before the button is
        // disabled, so the user can correct the input and tap again.
        if (chain.isEmpty() || address.isEmpty()) {
            statusLine.setText(R.string.addwatch_pick_chain_paste_address);
            return;
        }
        // Blocks a second submission while the request runs; onSaveFinished re-enables it.
        saveButton.setEnabled(false);
        statusLine.setText(R.string.addwatch_saving);
        // Copied into a local so the task sends the category chosen when save was tapped, even if
        // pick runs again meanwhile.
        String category = pickedCategory;
        io.execute(() -> {
            String error = null;
            try {
                // The category is captured when save was tapped. An empty
                // label is sent as null.
                CryptoClient.addWatch(getApplicationContext(), chain, address,
                        label.isEmpty() ? null : label, category);
            } catch (Exception e) {
                // Falls back to toString when the exception has no message, so the status line
                // never shows a bare "null".
                error = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            String finalError = error;
            ui.post(() -> onSaveFinished(finalError));
        });
    }

    /**
     * Success closes the activity; failure leaves the form filled in and shows the error inside a
     * formatted string resource.
     */
    private void onSaveFinished(String error) {
        saveButton.setEnabled(true);
        if (error == null) {
            finish();
            return;
        }
        statusLine.setText(getString(R.string.addwatch_failed_fmt, error));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts the worker and discards queued tasks.
        io.shutdownNow();
    }

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}
}
