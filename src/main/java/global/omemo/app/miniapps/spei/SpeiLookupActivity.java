/*
 * Collects an SPEI lookup request from a form, validates it on the main thread, and sends it
 * through SpeiClient on a background thread. One worker thread runs the bank-list fetch and the
 * lookup submission in the order they are queued. A main-looper Handler carries each result back,
 * so views are touched only on the UI thread. A successful submission opens
 * SpeiLookupDetailActivity with the new lookup's id and closes this form. A failure leaves the
 * form open with the message in the status line.
 */
package global.omemo.app.miniapps.spei;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.textfield.TextInputEditText;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native form for submitting an SPEI (CEP) lookup. On success it opens
 * {@link SpeiLookupDetailActivity} for the created lookup.
 */
public class SpeiLookupActivity extends XmppActivity {

    /**
     * A single worker thread, so the bank fetch queued in onCreate starts before any submission
     * queued later; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextInputEditText claveField;
    private TextInputEditText amountField;
    private TextInputEditText dateField;
    private TextInputEditText senderClabeField;
    private TextInputEditText receiverClabeField;
    private TextInputEditText labelField;
    private AutoCompleteTextView bankPicker;
    private TextView submitButton;
    private TextView statusLine;
    /**
     * Filled from the fetched bank list on the UI thread, in the same order as the picker labels.
     */
    private final List<SpeiClient.Bank> banks = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spei_lookup);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        claveField = findViewById(R.id.spei_form_clave);
        amountField = findViewById(R.id.spei_form_amount);
        dateField = findViewById(R.id.spei_form_date);
        senderClabeField = findViewById(R.id.spei_form_sender_clabe);
        receiverClabeField = findViewById(R.id.spei_form_receiver_clabe);
        labelField = findViewById(R.id.spei_form_label);
        bankPicker = findViewById(R.id.spei_form_bank);
        submitButton = findViewById(R.id.spei_form_submit);
        statusLine = findViewById(R.id.spei_form_status);

        submitButton.setOnClickListener(v -> submit());

        // Fetches the bank list off the main thread; the form can be filled in before the list
        // arrives.
        io.execute(this::loadBanks);
    }

    @Override
    public void refreshUiReal() {
        // no per-message list to refresh on this activity
    }

    @Override
    public void onBackendConnected() {
        // not needed for the SPEI mini-app
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Attempts to interrupt the running task and discards any queued ones.
        io.shutdownNow();
    }

    private void loadBanks() {
        List<SpeiClient.Bank> loaded = null;
        try {
            loaded = SpeiClient.listBanks(getApplicationContext());
        } catch (Exception ignored) {
            // If the bank list can't be fetched the picker stays empty;
            // the user can still type a 5-digit code.
        }
        final List<SpeiClient.Bank> result = loaded;
        // Adapter changes must happen on the main thread. Each label is the bank code, a dash and
        // the name, which is the format submit cuts apart when it reads the picker text.
        ui.post(() -> {
            if (result == null) return;
            banks.clear();
            banks.addAll(result);
            final ArrayList<String> labels = new ArrayList<>();
            for (SpeiClient.Bank b : result) {
                labels.add(b.code + " — " + b.name);
            }
            bankPicker.setAdapter(new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, labels
            ));
        });
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure with one message. Only a
     * form that passes every check disables the button and queues the lookup.
     */
    private void submit() {
        final String clave = text(claveField);
        final String amount = text(amountField);
        final String date = text(dateField);
        final String sender = text(senderClabeField);
        final String receiver = text(receiverClabeField);
        final String bankRaw = text(bankPicker);
        final String label = text(labelField);

        if (TextUtils.isEmpty(clave)) { setError("Clave de rastreo is required."); return; }
        if (TextUtils.isEmpty(amount)) { setError("Amount is required."); return; }
        // Requires four digits, a dash, two digits, a dash and two digits; the string is passed on
        // unchanged.
        if (!date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            setError("Date must be YYYY-MM-DD.");
            return;
        }
        // Both CLABEs must be exactly 18 characters after trimming.
        if (sender.length() != 18 || receiver.length() != 18) {
            setError("CLABE must be 18 digits.");
            return;
        }
        // bankRaw is "NNNNN — name" so it may have prefix; pull out NNNNN
        final String code = bankRaw.length() >= 5 ? bankRaw.substring(0, 5) : bankRaw;
        if (!code.matches("\\d{5}")) {
            setError("Pick a sender bank from the list.");
            return;
        }
        final long amountCents;
        try {
            final BigDecimal parsed = new BigDecimal(amount);
            // Converts pesos to whole cents: "12.5" gives 1250 and "100" gives 10000. "1.234"
            // still has a fraction after the shift, so longValueExact throws. Non-numeric text
            // throws from the BigDecimal constructor, and both cases land in the catch.
            amountCents = parsed.movePointRight(2).longValueExact();
            if (amountCents <= 0) throw new ArithmeticException("non-positive");
        } catch (Exception ex) {
            setError("Amount must be a positive number with up to 2 decimals.");
            return;
        }

        // Stays disabled until onSubmitResult runs, so a second tap cannot queue a duplicate
        // lookup.
        submitButton.setEnabled(false);
        statusLine.setText("Looking up CEP at Banxico…");
        io.execute(() -> {
            SpeiClient.Lookup row;
            String err = null;
            try {
                // An empty label is sent as null. Any exception becomes a null row plus its
                // message, which onSubmitResult shows.
                row = SpeiClient.createLookup(
                    getApplicationContext(),
                    clave, amountCents, date,
                    sender, receiver, code,
                    label.isEmpty() ? null : label
                );
            } catch (Exception ex) {
                row = null;
                err = ex.getMessage();
            }
            final SpeiClient.Lookup finalRow = row;
            final String finalErr = err;
            // Views may only be updated on the main thread, so the outcome is posted back.
            ui.post(() -> onSubmitResult(finalRow, finalErr));
        });
    }

    /**
     * Re-enables the button for both outcomes. On success it passes the created lookup's id to the
     * detail screen, and finish removes this form from the back stack.
     */
    private void onSubmitResult(SpeiClient.Lookup row, String err) {
        submitButton.setEnabled(true);
        if (row == null) {
            statusLine.setText("Couldn't submit: " + (err == null ? "" : err));
            return;
        }
        final Intent i = new Intent(this, SpeiLookupDetailActivity.class);
        i.putExtra(SpeiLookupDetailActivity.EXTRA_LOOKUP_ID, row.id);
        startActivity(i);
        finish();
    }

    private void setError(String msg) {
        statusLine.setText(msg);
    }

    /**
     * Returns trimmed text, or an empty string when the view holds no text, so the validation
     * checks never receive null.
     */
    private static String text(TextView tv) {
        if (tv.getText() == null) return "";
        return tv.getText().toString().trim();
    }
}
