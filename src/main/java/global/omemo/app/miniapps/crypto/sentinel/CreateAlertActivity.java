/*
 * Builds one Sentinel alert condition for a watched address from five selectable kind tiles and
 * saves it off the main thread. onCreate wires each tile to select, which records selectedKind and
 * shows only the input row that kind needs. save checks that input on the UI thread, copies the
 * kind and threshold into pendingKind and pendingThreshold, and hands the spec to a single-thread
 * executor. performSave calls updateWatch for THRESHOLD or updateSentinelAlerts otherwise, then
 * posts any error text to the main looper, where showSaveResult re-enables the button and either
 * finishes or shows the failure.
 */
package global.omemo.app.miniapps.crypto.sentinel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.textfield.TextInputEditText;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.crypto.CryptoClient;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Lets the user pick one Sentinel alert condition for a watched address and
 * save it.
 */
public class CreateAlertActivity extends XmppActivity {

    /**
     * Intent extra carrying the watch id; onCreate finishes at once when it is absent, so later
     * methods can rely on watchId being non-null.
     */
    public static final String EXTRA_WATCH_ID = "watch_id";

    /**
     * Options for the EXCHANGE_FLOW direction picker; the first entry, IN, is preselected, and the
     * picker's text is what save stores.
     */
    private static final List<String> DIRECTIONS = Arrays.asList("IN", "OUT", "BOTH");

    private String watchId;

    private LinearLayout largeTransferTile, exchangeFlowTile, thresholdTile, dormantTile, tokenTile;
    private View largeTransferCheck, exchangeFlowCheck, thresholdCheck, dormantCheck, tokenCheck;
    private LinearLayout thresholdRow, directionRow, dormancyRow;
    private TextView noConditionsHint;
    private TextInputEditText thresholdValue;
    private AutoCompleteTextView directionPicker;
    private TextInputEditText dormancyValue;
    private TextView saveButton, statusLine;

    private String selectedKind = "LARGE_TRANSFER";
    /**
     * Snapshot of the kind and threshold taken in save before the background task starts, so
     * performSave reads the values present at the moment of the tap.
     */
    private String pendingKind;
    private BigDecimal pendingThreshold;
    /**
     * One thread, so saves run one at a time in the order submitted; onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so the worker can post results to code that touches views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_alert);

        watchId = getIntent().getStringExtra(EXTRA_WATCH_ID);
        // Without a watch id there is nothing to attach an alert to, so the screen closes before
        // any view is looked up or any listener is set.
        if (watchId == null) {
            finish();
            return;
        }

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        largeTransferTile = findViewById(R.id.sentinel_alert_kind_large_transfer);
        exchangeFlowTile = findViewById(R.id.sentinel_alert_kind_exchange_flow);
        thresholdTile = findViewById(R.id.sentinel_alert_kind_threshold);
        dormantTile = findViewById(R.id.sentinel_alert_kind_dormant);
        tokenTile = findViewById(R.id.sentinel_alert_kind_token);
        largeTransferCheck = findViewById(R.id.sentinel_alert_kind_large_transfer_check);
        exchangeFlowCheck = findViewById(R.id.sentinel_alert_kind_exchange_flow_check);
        thresholdCheck = findViewById(R.id.sentinel_alert_kind_threshold_check);
        dormantCheck = findViewById(R.id.sentinel_alert_kind_dormant_check);
        tokenCheck = findViewById(R.id.sentinel_alert_kind_token_check);
        thresholdRow = findViewById(R.id.sentinel_alert_threshold_row);
        directionRow = findViewById(R.id.sentinel_alert_direction_row);
        dormancyRow = findViewById(R.id.sentinel_alert_dormancy_row);
        noConditionsHint = findViewById(R.id.sentinel_alert_no_conditions);
        thresholdValue = findViewById(R.id.sentinel_alert_threshold_value);
        dormancyValue = findViewById(R.id.sentinel_alert_dormancy_value);

        directionPicker = findViewById(R.id.sentinel_alert_direction_picker);
        directionPicker.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, DIRECTIONS));
        // Passing false skips filtering, so the dropdown still lists all three directions
        // afterwards.
        directionPicker.setText(DIRECTIONS.get(0), false);

        saveButton = findViewById(R.id.sentinel_alert_save);
        statusLine = findViewById(R.id.sentinel_alert_status);

        largeTransferTile.setOnClickListener(v -> select("LARGE_TRANSFER"));
        exchangeFlowTile.setOnClickListener(v -> select("EXCHANGE_FLOW"));
        thresholdTile.setOnClickListener(v -> select("THRESHOLD"));
        dormantTile.setOnClickListener(v -> select("DORMANT"));
        tokenTile.setOnClickListener(v -> select("TOKEN"));
        saveButton.setOnClickListener(v -> save());

        // Applies the check marks and row visibility for the default kind; without this call every
        // check and row would keep its layout state.
        select("LARGE_TRANSFER");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow drops queued saves and interrupts one that is running.
        io.shutdownNow();
    }

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    /**
     * Shows only the check mark matching kind, plus the input that save will read: the amount row
     * for LARGE_TRANSFER and THRESHOLD, the direction row for EXCHANGE_FLOW, the days row for
     * DORMANT, and for TOKEN a hint that no input is needed. An unrecognised kind hides every
     * check and row.
     */
    private void select(String kind) {
        this.selectedKind = kind;
        largeTransferCheck.setVisibility("LARGE_TRANSFER".equals(kind) ? View.VISIBLE : View.GONE);
        exchangeFlowCheck.setVisibility("EXCHANGE_FLOW".equals(kind) ? View.VISIBLE : View.GONE);
        thresholdCheck.setVisibility("THRESHOLD".equals(kind) ? View.VISIBLE : View.GONE);
        dormantCheck.setVisibility("DORMANT".equals(kind) ? View.VISIBLE : View.GONE);
        tokenCheck.setVisibility("TOKEN".equals(kind) ? View.VISIBLE : View.GONE);

        thresholdRow.setVisibility(
                "LARGE_TRANSFER".equals(kind) || "THRESHOLD".equals(kind) ? View.VISIBLE : View.GONE);
        directionRow.setVisibility("EXCHANGE_FLOW".equals(kind) ? View.VISIBLE : View.GONE);
        dormancyRow.setVisibility("DORMANT".equals(kind) ? View.VISIBLE : View.GONE);
        noConditionsHint.setVisibility("TOKEN".equals(kind) ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs on the UI thread and returns early with a status message when the chosen kind's input
     * is missing or not a number, leaving the button enabled. The button is disabled only after
     * the checks pass, so another tap cannot queue a second save until showSaveResult re-enables
     * it.
     */
    private void save() {
        CryptoClient.SentinelAlertSpec spec = new CryptoClient.SentinelAlertSpec();

        // Each kind fills in one field of the spec; THRESHOLD leaves the spec
        // empty and is handled in performSave.
        try {
            String kind = selectedKind;
            switch (kind) {
                case "LARGE_TRANSFER":
                    spec.largeTransfer = readDecimal(thresholdValue);
                    if (spec.largeTransfer == null) {
                        statusLine.setText(R.string.create_alert_amount_required);
                        return;
                    }
                    break;
                case "EXCHANGE_FLOW":
                    // Stores the picker text as shown, for example OUT, trimmed of spaces.
                    spec.exchangeFlow = directionPicker.getText().toString().trim();
                    break;
                case "THRESHOLD":
                    break;
                case "DORMANT": {
                    String days = dormancyValue.getText() == null
                            ? "" : dormancyValue.getText().toString().trim();
                    if (days.isEmpty()) {
                        statusLine.setText(R.string.create_alert_dormancy_required);
                        return;
                    }
                    // parseInt turns 30 into 30 days, but throws on text such as 3.5, 1e2 or a
                    // value past the int range; the catch below reports these as numbers-only.
                    spec.dormancyDays = Integer.parseInt(days);
                    break;
                }
                case "TOKEN":
                    spec.tokenActivity = Boolean.TRUE;
                    break;
            }
        } catch (NumberFormatException e) {
            statusLine.setText(R.string.create_alert_numbers_only);
            return;
        }

        saveButton.setEnabled(false);
        statusLine.setText(R.string.create_alert_saving);
        final CryptoClient.SentinelAlertSpec finalSpec = spec;
        pendingKind = selectedKind;
        // Read for every kind, though only the THRESHOLD branch of performSave uses it; for
        // LARGE_TRANSFER it repeats the value already in the spec.
        pendingThreshold = readDecimal(thresholdValue);
        io.execute(() -> performSave(this, finalSpec));
    }

    /**
     * Runs on the io thread and takes the activity as an argument. Any exception from the amount
     * check or from CryptoClient becomes the error text, using its message or, when that is null,
     * its toString. A result is posted to the UI thread in every case, with null meaning success.
     */
    private static void performSave(CreateAlertActivity activity, CryptoClient.SentinelAlertSpec spec) {
        String error = null;
        try {
            // THRESHOLD checks its amount here rather than in save, so a missing amount surfaces as
            // a save failure carrying the required-amount text.
            if ("THRESHOLD".equals(activity.pendingKind)) {
                // The threshold goes through updateWatch rather than the alert spec.
                BigDecimal threshold = activity.pendingThreshold;
                if (threshold == null) {
                    throw new IllegalArgumentException(
                            activity.getString(R.string.create_alert_amount_required));
                }
                // Only the threshold and the flag after it carry values here; the other positional
                // arguments are left null or false.
                CryptoClient.updateWatch(activity.getApplicationContext(),
                        activity.watchId,
                        null,
                        false,
                        threshold,
                        true,
                        false,
                        false);
            } else {
                CryptoClient.updateSentinelAlerts(activity.getApplicationContext(), activity.watchId, spec);
            }
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        final String finalError = error;
        activity.ui.post(() -> activity.showSaveResult(finalError));
    }

    /**
     * Returns null for a missing field, missing text, blank text or text BigDecimal rejects, so
     * callers treat bad input and empty input alike. For example, " 12.50 " yields 12.50 and
     * "12,5" yields null.
     */
    private static BigDecimal readDecimal(TextInputEditText field) {
        if (field == null || field.getText() == null) {
            return null;
        }
        String raw = field.getText().toString().trim();
        if (raw.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(raw);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs on the main thread via ui. On success it shows the saved text and closes the screen. On
     * failure it keeps the screen open with the error inserted into the failure format. The button
     * is enabled again in either case, so the user can retry after a failure.
     */
    private void showSaveResult(String error) {
        saveButton.setEnabled(true);
        if (error == null) {
            statusLine.setText(R.string.create_alert_saved);
            finish();
        } else {
            statusLine.setText(getString(R.string.create_alert_save_failed_fmt, error));
        }
    }
}
