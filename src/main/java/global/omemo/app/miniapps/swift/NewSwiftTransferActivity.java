/*
 * Collects a transfer form, checks it on the main thread and hands the cleaned values to
 * SwiftClient.createTransfer on a single background thread. doSubmit reads each field through
 * textOf and rejects bad input by setting an error on the matching layout. It then sets submitting
 * and queues submitTransfer on io. submitTransfer posts its result back through the main-looper
 * Handler to onTransferSubmitted, which opens SwiftTransferDetailActivity and finishes on success,
 * or clears submitting and shows the error banner on failure. valueDateIso is set only by the date
 * picker callback.
 */
package global.omemo.app.miniapps.swift;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.books.SimpleTextWatcher;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Minimal "submit a SWIFT transfer" form. UETR + parties + amount.
 */
public class NewSwiftTransferActivity extends XmppActivity {

    private TextInputLayout uetrLayout;
    private TextInputEditText uetrField;
    private TextInputLayout senderLayout;
    private TextInputEditText senderField;
    private TextInputLayout beneficiaryLayout;
    private TextInputEditText beneficiaryField;
    private TextInputLayout amountLayout;
    private TextInputEditText amountField;
    private TextInputLayout currencyLayout;
    private TextInputEditText currencyField;
    private TextInputEditText feeField;
    private TextInputEditText referenceField;
    private View errorBanner;

    // Value date collected via MaterialDatePicker and stored as ISO
    // yyyy-MM-dd. Null until the user picks a date.
    private TextInputLayout valueDateLayout;
    private TextInputEditText valueDateField;
    private String valueDateIso;

    /**
     * A single thread, so submissions run one at a time in the order queued; onDestroy shuts it
     * down with shutdownNow.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Brings results back to the main thread, where views and the submitting flag are touched.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    // True while a submission is in flight; only touched on the main thread.
    private boolean submitting;

    @Override
    public void refreshUiReal() {
        // no-op
    }

    @Override
    public void onBackendConnected() {
        // no-op
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_swift_transfer);

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());

        uetrLayout = findViewById(R.id.swift_uetr_layout);
        uetrField = findViewById(R.id.swift_uetr_input);

        senderLayout = findViewById(R.id.swift_sender_layout);
        senderField = findViewById(R.id.swift_sender_input);

        beneficiaryLayout = findViewById(R.id.swift_beneficiary_layout);
        beneficiaryField = findViewById(R.id.swift_beneficiary_input);

        amountLayout = findViewById(R.id.swift_amount_layout);
        amountField = findViewById(R.id.swift_amount_input);

        currencyLayout = findViewById(R.id.swift_currency_layout);
        currencyField = findViewById(R.id.swift_currency_input);
        // Prefilled so an untouched form passes the three-letter currency check in doSubmit.
        currencyField.setText("USD");

        feeField = findViewById(R.id.swift_fee_input);
        referenceField = findViewById(R.id.swift_reference_input);
        valueDateLayout = findViewById(R.id.swift_valuedate_layout);
        valueDateField = findViewById(R.id.swift_valuedate_input);
        // Tapping the field opens the date picker.
        valueDateField.setOnClickListener(v -> showValueDatePicker());
        errorBanner = findViewById(R.id.error_banner);

        MaterialButton generate = findViewById(R.id.swift_uetr_generate);
        // A random UUID string has 36 characters with four hyphens, so it always passes the
        // 32-hex-digit check in doSubmit.
        generate.setOnClickListener(v -> uetrField.setText(UUID.randomUUID().toString()));

        TextView submit = findViewById(R.id.swift_submit);
        submit.setOnClickListener(v -> doSubmit());

        // Clear field errors as the user types.
        senderField.addTextChangedListener(new SimpleTextWatcher(
                () -> senderLayout.setError(null)));
        beneficiaryField.addTextChangedListener(new SimpleTextWatcher(
                () -> beneficiaryLayout.setError(null)));
        amountField.addTextChangedListener(new SimpleTextWatcher(
                () -> amountLayout.setError(null)));
        currencyField.addTextChangedListener(new SimpleTextWatcher(
                () -> currencyLayout.setError(null)));
        uetrField.addTextChangedListener(new SimpleTextWatcher(
                () -> uetrLayout.setError(null)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the worker so it does not outlive the activity; a running task is sent an
        // interrupt and queued ones are dropped.
        io.shutdownNow();
    }

    private void doSubmit() {
        // Guards against double taps while a request runs; the flag is cleared only on failure,
        // since success finishes the activity.
        if (submitting) return;
        String uetr = textOf(uetrField);
        if (uetr.isEmpty()) {
            uetrLayout.setError("UETR is required.");
            return;
        }
        // Hyphens are stripped and case is folded only for this check, so 32 hex digits with or
        // without dashes, upper or lower case, pass; the string sent on is the trimmed input as
        // typed.
        if (!uetr.replace("-", "").toLowerCase().matches("[0-9a-f]{32}")) {
            uetrLayout.setError("UETR should be a UUID (e.g. 11111111-2222-…).");
            return;
        }

        // Once a value date is picked, amount and currency are required too.
        String jpmValueDate = valueDateIso;
        String jpmCurrency = textOf(currencyField).toUpperCase(Locale.US);
        String jpmAmountStr = textOf(amountField);
        if (jpmValueDate != null) {
            if (jpmAmountStr.isEmpty()) {
                amountLayout.setError(getString(R.string.swift_jpm_needs_amount));
                return;
            }
            if (!jpmCurrency.matches("[A-Z]{3}")) {
                currencyLayout.setError(getString(R.string.swift_jpm_needs_currency));
                return;
            }
        }

        BigDecimal amount;
        String amountStr = jpmAmountStr;
        // A non-empty amount must parse as a BigDecimal and be strictly positive, so "0", "-5" and
        // "1,000" all fail with the same message.
        if (!amountStr.isEmpty()) {
            try {
                amount = new BigDecimal(amountStr);
            } catch (NumberFormatException e) {
                amountLayout.setError(getString(R.string.swift_jpm_needs_amount));
                return;
            }
            if (amount.signum() <= 0) {
                amountLayout.setError(getString(R.string.swift_jpm_needs_amount));
                return;
            }
        } else {
            // With no value date and an empty amount, the transfer is sent for 0.01.
            amount = new BigDecimal("0.01");
        }
        // Empty currency defaults to USD.
        String currency = jpmCurrency;
        if (currency.isEmpty()) currency = "USD";
        // Covers the path with no value date: "usd" was already upper-cased to USD and passes, but
        // "US" or "EURO" is rejected here.
        if (!currency.matches("[A-Z]{3}")) {
            currencyLayout.setError(getString(R.string.swift_jpm_needs_currency));
            return;
        }

        // Final copies for the lambda below, because amount and currency are reassigned above.
        final BigDecimal fAmount = amount;
        final String fCurrency = currency;
        final String fJpmValueDate = jpmValueDate;
        final String sender = textOf(senderField), beneficiary = textOf(beneficiaryField);
        final String fee = textOf(feeField), reference = textOf(referenceField);
        // The work runs off the main thread. Further taps are ignored until this submission
        // completes.
        submitting = true;
        io.execute(() -> submitTransfer(uetr, sender, beneficiary, fAmount, fCurrency, fee, reference, fJpmValueDate));
    }

    private void submitTransfer(String uetr, String sender, String beneficiary, BigDecimal amount, String currency,
                                String fee, String reference, String jpmValueDate) {
        // Runs on io, so nothing here may touch views; results leave only through ui.post.
        String error = null;
        SwiftClient.Transfer t = null;
        // Blank sender or beneficiary is replaced with a dash, an empty fee becomes null and
        // reference is passed as is, even when empty. A fee that is not a number throws inside
        // this try and ends up as error text.
        try {
            // jpmValueDate is null when no value date was picked.
            t = SwiftClient.createTransfer(
                    getApplicationContext(),
                    uetr,
                    sender.isEmpty() ? "—" : sender,
                    beneficiary.isEmpty() ? "—" : beneficiary,
                    amount,
                    currency,
                    fee.isEmpty() ? null : new BigDecimal(fee),
                    reference,
                    jpmValueDate);
        } catch (Exception e) {
            // getMessage can be null; onTransferSubmitted then shows the failure text with an
            // empty tail.
            error = e.getMessage();
        }
        final SwiftClient.Transfer fT = t;
        final String fError = error;
        // On success t is non-null and error stays null; on any exception t stays null.
        ui.post(() -> onTransferSubmitted(fT, fError));
    }

    private void onTransferSubmitted(SwiftClient.Transfer t, String error) {
        if (t != null) {
            Intent intent = new Intent(this, SwiftTransferDetailActivity.class);
            // The detail screen receives only the id from the client's result under the
            // "transfer_id" key.
            intent.putExtra("transfer_id", t.id);
            startActivity(intent);
            // Finishing drops the form from the back stack; submitting stays true because the
            // activity is going away.
            finish();
        } else {
            submitting = false;
            // The format string carries a single %s for the error message.
            String tail = error == null ? "" : error;
            // The banner text is set only when the view is a TextView; otherwise it is just made
            // visible with its layout content.
            if (errorBanner instanceof TextView)
                ((TextView) errorBanner)
                        .setText(getString(R.string.swift_new_create_failed_fmt, tail));
            errorBanner.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called from the MaterialDatePicker positive-button listener when the user picks a
     * date. {@code selection} is UTC midnight ms; it is formatted in UTC so the picked
     * day is kept.
     */
    private void onValueDatePicked(Long selection) {
        SimpleDateFormat isoFmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // For example, selection 0 formats as 1970-01-01 here, while formatting in a UTC-5 default
        // zone would give 1969-12-31.
        isoFmt.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        // Picking again overwrites the earlier value; nothing in this class sets it back to null,
        // so the amount and currency rules stay on after the first pick.
        valueDateIso = isoFmt.format(new Date(selection));
        valueDateField.setText(valueDateIso);
        valueDateLayout.setError(null);
    }

    private void showValueDatePicker() {
        MaterialDatePicker.Builder<Long> builder =
                MaterialDatePicker.Builder.datePicker();
        builder.setTitleText(getString(R.string.swift_valuedate_picker_title));
        // A new picker is built on each tap, with no preselected date and no range limits.
        MaterialDatePicker<Long> picker = builder.build();
        picker.addOnPositiveButtonClickListener(this::onValueDatePicked);
        picker.show(getSupportFragmentManager(), "swift_valuedate");
    }

    private static String textOf(TextInputEditText v) {
        // A null view or null text becomes an empty string and whitespace is trimmed, so input of
        // only spaces counts as empty in every check.
        return v == null || v.getText() == null ? "" : v.getText().toString().trim();
    }
}
