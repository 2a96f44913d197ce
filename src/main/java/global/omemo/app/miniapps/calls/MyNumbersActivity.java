/*
 * Shows the user's rented phone numbers and caller-ID verifications in one list, and runs the
 * release, remove and verify actions on them. Every server call runs on a single background
 * executor, and its result is posted back to the main thread. Each time the activity resumes,
 * load() fetches both lists and bind() fills the summary and the adapter. The adapter puts
 * owned-number rows first and caller-ID rows after them. A release, removal or verification start
 * that completes calls load() again, so the list shows the server's current state.
 */
package global.omemo.app.miniapps.calls;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.brand.BrandPalette;

import java.text.NumberFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * "My numbers" miniapp: lists the user's owned numbers and caller-ID
 * verifications, with release / remove actions, a "Buy another number"
 * CTA that hands off to {@link BuyNumberActivity}, and verification of a
 * number the user already owns.
 */
public class MyNumbersActivity extends XmppActivity {

    /**
     * Runs server calls one at a time, in the order they were submitted, off the main thread.
     * onDestroy shuts it down, and after that no new work is accepted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts background results back to the main thread, because views and dialogs may only be
     * touched there.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Kept for the activity's whole lifetime; each load calls replace() on it rather than building
     * a new adapter.
     */
    private final NumberAdapter adapter = new NumberAdapter();
    /**
     * Shows either the active/suspended counts or the load-failure message.
     */
    private TextView summary;
    private RecyclerView list;
    private TextView empty;

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_numbers);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        summary = findViewById(R.id.my_numbers_summary);
        list = findViewById(R.id.my_numbers_list);
        empty = findViewById(R.id.my_numbers_empty);

        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        // Buying happens in another activity. onResume reloads the list when the user comes back,
        // so a newly bought number appears.
        findViewById(R.id.my_numbers_buy).setOnClickListener(v -> startActivity(new Intent(this, BuyNumberActivity.class)));

        // Voicemail inbox entry; the button may be absent from the layout.
        MaterialButton viewVoicemail = (MaterialButton) findViewById(R.id.my_numbers_voicemail);
        if (viewVoicemail != null) {
            viewVoicemail.setOnClickListener(v -> startActivity(new Intent(this, VoicemailListActivity.class)));
        }

        // "Use your own number" entry point: verifies a number the user
        // already owns instead of buying one.
        MaterialButton verifyOwn = (MaterialButton) findViewById(R.id.my_numbers_use_own);
        if (verifyOwn != null) {
            verifyOwn.setOnClickListener(v -> showVerifyOwnNumberDialog());
        }

        // Checking savedInstanceState opens the verify dialog only on first creation, not again
        // when the activity is recreated after a configuration change.
        if (savedInstanceState == null && getIntent() != null && getIntent().getBooleanExtra(EXTRA_START_VERIFY, false)) {
            showVerifyOwnNumberDialog();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, not once in onCreate, so the list reflects changes made
        // elsewhere while the activity was hidden.
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a running call and drops queued ones; a result that still comes back shows no
        // dialog once the activity is gone.
        io.shutdownNow();
    }

    @Override
    public void onBackendConnected() {
    }

    private void load() {
        // Once shutdownNow() has run, execute() would throw RejectedExecutionException, so a late
        // call here returns early instead.
        if (io.isShutdown()) return;
        io.execute(() -> {
            List<VoipClient.OwnedNumber> numbers = null;
            String numbersErr = null;
            try {
                numbers = VoipClient.listOwnedNumbers(getApplicationContext());
            } catch (Exception ex) {
                // The message may be null; bind() then shows the failure text with an empty
                // detail.
                numbersErr = ex.getMessage();
            }
            List<CallsClient.VerifiedCallerId> callerIds = null;
            try {
                // A failure here is swallowed, leaving callerIds null. bind() treats that as an
                // empty list, so owned numbers still show without caller-ID rows.
                callerIds = CallsClient.listCallerIdVerifications(getApplicationContext());
            } catch (Exception ignored) {
            }
            final List<VoipClient.OwnedNumber> ownedFinal = numbers;
            final List<CallsClient.VerifiedCallerId> callerIdsFinal = callerIds;
            final String errFinal = numbersErr;
            ui.post(() -> bind(ownedFinal, callerIdsFinal, errFinal));
        });
    }

    private void bind(List<VoipClient.OwnedNumber> numbers, List<CallsClient.VerifiedCallerId> callerIds,
                      String err) {
        // A null list means the owned-number call failed. Only the summary changes, and the list
        // and empty views keep whatever the last successful load showed.
        if (numbers == null) {
            summary.setText(getString(R.string.my_numbers_load_failed_fmt, err == null ? "" : err));
            return;
        }
        adapter.replace(numbers, callerIds == null ? new ArrayList<>() : callerIds);
        // The empty view is shown only when both lists are empty, with a null caller-ID list
        // counting as empty.
        if (numbers.isEmpty() && (callerIds == null || callerIds.isEmpty())) {
            list.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            summary.setText(R.string.my_numbers_summary_zero);
        } else {
            list.setVisibility(View.VISIBLE);
            empty.setVisibility(View.GONE);
            int active = 0;
            int suspended = 0;
            // Counts only ACTIVE and SUSPENDED rows; other statuses such as RELEASED are in
            // neither count. For ACTIVE, ACTIVE, SUSPENDED and RELEASED the counts are 2 and 1, so
            // the active-and-suspended format is used.
            for (VoipClient.OwnedNumber n : numbers) {
                if ("ACTIVE".equals(n.status)) active++;
                else if ("SUSPENDED".equals(n.status)) suspended++;
            }
            if (suspended > 0) {
                summary.setText(getString(R.string.my_numbers_summary_active_suspended_fmt, active, suspended));
            } else {
                summary.setText(getString(R.string.my_numbers_summary_active_fmt, active));
            }
        }
    }

    /**
     * Shows the next renewal date in the confirmation message, then calls doRelease only when the
     * positive button is pressed.
     */
    private void confirmRelease(final VoipClient.OwnedNumber n) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.my_numbers_release_title_fmt, n.e164))
                .setMessage(getString(R.string.my_numbers_release_message_fmt, humanRenewal(n.nextRenewalAtIso)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.my_numbers_release_button, (dd, which) -> doRelease(n))
                .show();
    }

    private void doRelease(final VoipClient.OwnedNumber n) {
        io.execute(() -> {
            String error = null;
            try {
                VoipClient.releaseNumber(getApplicationContext(), n.id);
            } catch (Exception ex) {
                // Falls back to toString() when the exception has no message, so the failure
                // dialog never gets a null message.
                error = ex.getMessage() != null ? ex.getMessage() : ex.toString();
            }
            final String finalError = error;
            ui.post(() -> onReleaseResult(finalError));
        });
    }

    private void onReleaseResult(@Nullable String error) {
        // The result can arrive after the activity is finishing or destroyed. Opening a dialog
        // then has no window to attach to, so the result is dropped.
        if (isFinishing() || isDestroyed()) return;
        if (error != null) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.my_numbers_release_failed_title)
                    .setMessage(error)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // Reloads only after a successful release, so the row shows its new status from the
        // server.
        load();
    }

    /**
     * Maps a number's status to its chip background: ACTIVE and SUSPENDED get their own drawables,
     * and every other status gets the plain chip.
     */
    public static int statusBg(String status) {
        return switch (status) {
            case "ACTIVE" -> R.drawable.bg_world_phone_chip_active;
            case "SUSPENDED" -> R.drawable.bg_world_phone_status;
            default -> R.drawable.bg_world_phone_chip;
        };
    }

    /**
     * Show call-forwarding instructions for an active number. Called when
     * the user taps an ACTIVE number row.
     */
    private void showForwardingInstructions(final VoipClient.OwnedNumber n) {
        // Opened only from taps on ACTIVE rows in bindNumber.
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(this);
        dialog.setTitle(R.string.forwarding_title);
        // The same number is passed as each of the format's three arguments.
        dialog.setMessage(getString(R.string.forwarding_message_fmt,
                n.e164, n.e164, n.e164));
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.show();
    }

    public static String formatMoney(int cents) {
        // Converts whole cents to dollars and formats them with the US locale, so 1299 becomes
        // "$12.99" whatever the device locale is.
        return NumberFormat.getCurrencyInstance(Locale.US).format(cents / 100.0);
    }

    public static String humanRenewal(String isoTimestamp) {
        // Null or empty input shows a dash, so the billing line never shows a blank date.
        if (isoTimestamp == null || isoTimestamp.isEmpty()) return "—";
        try {
            // Instant.parse needs an ISO-8601 instant with a zone, such as a trailing Z. Any other
            // text reaches the catch and is shown unchanged.
            long ms = Instant.parse(isoTimestamp).toEpochMilli();
            return DateUtils.formatDateTime(null, ms, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
        } catch (Exception ignored) {
            return isoTimestamp;
        }
    }

    public static String humanType(Context ctx, String numberType) {
        // LOCAL and every unrecognised type fall through to the local label.
        return switch (numberType) {
            case "TOLL_FREE" -> ctx.getString(R.string.buy_number_type_tollfree);
            case "MOBILE" -> ctx.getString(R.string.buy_number_type_mobile);
            case "NATIONAL" -> ctx.getString(R.string.buy_number_type_national);
            default -> ctx.getString(R.string.buy_number_type_local);
        };
    }

    /**
     * Each row from replace() sets exactly one of the two fields, and the other is null;
     * onBindViewHolder picks the layout by checking callerId.
     */
    public static final class Row {
        final VoipClient.OwnedNumber number;
        final CallsClient.VerifiedCallerId callerId;

        public Row(VoipClient.OwnedNumber number, CallsClient.VerifiedCallerId callerId) {
            this.number = number;
            this.callerId = callerId;
        }
    }

    public final class NumberAdapter extends RecyclerView.Adapter<NumberAdapter.VH> {
        private final List<Row> rows = new ArrayList<>();

        /**
         * Clears and refills all rows, owned numbers first and then caller IDs, and redraws the
         * whole list; no per-item change animations are sent.
         */
        public void replace(List<VoipClient.OwnedNumber> numbers, List<CallsClient.VerifiedCallerId> callerIds) {
            rows.clear();
            for (VoipClient.OwnedNumber n : numbers) {
                rows.add(new Row(n, null));
            }
            for (CallsClient.VerifiedCallerId c : callerIds) {
                rows.add(new Row(null, c));
            }
            notifyDataSetChanged();
        }

        @Override public int getItemCount() { return rows.size(); }

        @NonNull
        @Override
        public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_my_number_row, parent, false);
            return new VH(row);
        }

        @Override
        public void onBindViewHolder(@NonNull VH vh, int position) {
            final Row row = rows.get(position);
            // A row with a caller ID is drawn as a verification; any other row is drawn as an
            // owned number.
            if (row.callerId != null) {
                bindCallerId(vh, row.callerId);
            } else {
                vh.bindNumber(row.number);
            }
        }

        private void bindCallerId(@NonNull VH vh, final CallsClient.VerifiedCallerId c) {
            vh.e164.setText(c.e164);
            // The raw lowercase status is upper-cased only for display; every comparison below
            // uses the lowercase value.
            vh.status.setText(c.status.toUpperCase(Locale.US));
            // Only "verified" gets the active chip. "failed" and any other status, treated as
            // pending, share the plain chip.
            vh.status.setBackgroundResource("verified".equals(c.status)
                    ? R.drawable.bg_world_phone_chip_active
                    : R.drawable.bg_world_phone_chip);
            vh.label.setText((c.label != null) ? getString(R.string.caller_id_row_label_named_fmt, c.label) : getString(R.string.caller_id_row_label));
            vh.billing.setText("verified".equals(c.status)
                    ? getString(R.string.caller_id_row_hint_verified)
                    : ("failed".equals(c.status)
                            ? getString(R.string.caller_id_row_hint_failed)
                            : getString(R.string.caller_id_row_hint_pending)));
            // Listeners are set again on every bind because recycled holders still carry the
            // listeners of the row they showed before.
            vh.itemView.setOnClickListener(unused -> onCallerIdRowTapped(c));
            vh.itemView.setOnLongClickListener((View.OnLongClickListener) (unused -> {
                confirmRemoveCallerId(c);
                // Returning true consumes the long press, so the tap listener does not fire as
                // well.
                return true;
            }));
        }

        /**
         * Verified rows offer only removal. Failed or pending rows also offer a retry, which sends
         * the stored number and label back through startVerification, with an empty label when
         * none was stored.
         */
        private void onCallerIdRowTapped(final CallsClient.VerifiedCallerId c) {
            if ("verified".equals(c.status)) {
                new MaterialAlertDialogBuilder(MyNumbersActivity.this)
                        .setTitle(c.e164)
                        .setMessage(R.string.caller_id_row_hint_verified)
                        .setNegativeButton(R.string.caller_id_remove_button,
                                (d, i) -> confirmRemoveCallerId(c))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            } else {
                new MaterialAlertDialogBuilder(MyNumbersActivity.this)
                        .setTitle(c.e164)
                        .setMessage("failed".equals(c.status)
                                ? R.string.caller_id_row_hint_failed
                                : R.string.caller_id_row_hint_pending)
                        .setNegativeButton(R.string.caller_id_remove_button,
                                (d, i) -> confirmRemoveCallerId(c))
                        .setPositiveButton(R.string.caller_id_retry_button,
                                (d, i) -> startVerification(c.e164,
                                        (c.label != null) ? c.label : ""))
                        .show();
            }
        }

        private void confirmRemoveCallerId(final CallsClient.VerifiedCallerId c) {
            new MaterialAlertDialogBuilder(MyNumbersActivity.this)
                    .setTitle(getString(R.string.caller_id_remove_title_fmt, c.e164))
                    .setMessage(R.string.caller_id_remove_message)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.caller_id_remove_button, (d, i) -> io.execute(() -> removeCallerId(c)))
                    .show();
        }

        private void removeCallerId(final CallsClient.VerifiedCallerId c) {
            try {
                // Errors are ignored here. The reload that follows shows whether the row really
                // went away.
                CallsClient.deleteCallerIdVerification(getApplicationContext(), c.id);
            } catch (Exception ignored) {
            }
            // Always reloads, on the main thread, whether or not the delete succeeded.
            ui.post(MyNumbersActivity.this::load);
        }

        /**
         * Holds the four text views looked up once per inflated row, so binding does no view
         * lookups.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView e164;
            final TextView status;
            final TextView label;
            final TextView billing;

            public VH(@NonNull View itemView) {
                super(itemView);
                e164 = itemView.findViewById(R.id.number_row_e164);
                status = itemView.findViewById(R.id.number_row_status);
                label = itemView.findViewById(R.id.number_row_label);
                billing = itemView.findViewById(R.id.number_row_billing);
            }

            void bindNumber(final VoipClient.OwnedNumber n) {
                e164.setText(n.e164);
                // Shows the raw server status; only the chip background is derived from it.
                status.setText(n.status);
                status.setBackgroundResource(statusBg(n.status));
                label.setText(getString(R.string.my_numbers_label_fmt,
                        (n.label != null) ? n.label : getString(R.string.my_numbers_label_untitled),
                        n.country, humanType(MyNumbersActivity.this, n.numberType)));
                billing.setText(getString(R.string.my_numbers_billing_fmt,
                        formatMoney(n.monthlyRentalCents), humanRenewal(n.nextRenewalAtIso)));
                // Tapping an ACTIVE number shows forwarding instructions;
                // long-press offers release unless already released.
                itemView.setOnClickListener(unused -> {
                    if ("ACTIVE".equals(n.status)) {
                        showForwardingInstructions(n);
                    }
                });
                // Returning false for RELEASED rows leaves the long press unconsumed, so no
                // release dialog opens for a number that has already been released.
                itemView.setOnLongClickListener((View.OnLongClickListener) (unused -> {
                    if ("RELEASED".equals(n.status)) {
                        return false;
                    }
                    confirmRelease(n);
                    return true;
                }));
            }
        }
    }

    /**
     * A boolean intent extra; when it is true, onCreate opens the verify-own-number dialog on
     * first creation.
     */
    public static final String EXTRA_START_VERIFY = "start_verify";

    private void showVerifyOwnNumberDialog() {
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels. At density 2.0 that gives 40px on the sides and 20px on top.
        int pad = (int) (20 * getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
        final EditText phone = new EditText(this);
        phone.setHint(R.string.caller_id_phone_hint);
        phone.setInputType(InputType.TYPE_CLASS_PHONE);
        content.addView(phone);
        final EditText label = new EditText(this);
        label.setHint(R.string.caller_id_label_hint);
        label.setInputType(InputType.TYPE_CLASS_TEXT);
        content.addView(label);

        // Both fields are trimmed before validation. An empty label reaches the server as an empty
        // string, not null.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.caller_id_verify_title)
                .setMessage(R.string.caller_id_verify_message)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.caller_id_start_button, (dd, which) -> startVerification(
                        phone.getText().toString().trim(),
                        label.getText().toString().trim()))
                .show();
    }

    private void startVerification(String rawPhone, final String label) {
        // Removes whitespace, parentheses and hyphens, so "+1 (555) 010-0000" becomes
        // "+15550100000".
        final String phone = rawPhone.replaceAll("[\\s()-]", "");
        // Requires a plus sign, a first digit from 1 to 9, then 6 to 14 more digits: 7 to 15
        // digits in all. The example above has 11 digits and passes.
        if (!phone.matches("^\\+[1-9]\\d{6,14}$")) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.caller_id_verify_title)
                    .setMessage(R.string.caller_id_invalid_number)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // The cleaned number is captured for the request and passed on again, so the code dialog
        // shows the same form that was sent.
        io.execute(() -> {
            CallsClient.VerificationStart start = null;
            String error = null;
            try {
                start = CallsClient.startCallerIdVerification(getApplicationContext(), phone, label);
            } catch (Exception ex) {
                error = ex.getMessage();
            }
            final CallsClient.VerificationStart startFinal = start;
            final String errorFinal = error;
            ui.post(() -> onVerificationStarted(startFinal, errorFinal, phone));
        });
    }

    private void onVerificationStarted(@Nullable CallsClient.VerificationStart start,
                                       @Nullable String error, final String phone) {
        // Dialogs need a live window, so a result that arrives after the activity is finishing or
        // destroyed is ignored.
        if (isFinishing() || isDestroyed()) return;
        // A null start means the request threw. Its message is turned into user text by
        // humanVerifyError.
        if (start == null) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.caller_id_verify_title)
                    .setMessage(getString(R.string.caller_id_error_fmt,
                            humanVerifyError(error)))
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        // A successful start without a validation code is shown as already verified, and no code
        // dialog opens.
        if (start.validationCode == null) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.caller_id_verify_title)
                    .setMessage(R.string.caller_id_already_verified)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        } else {
            showValidationCode(phone, start.validationCode);
        }
        // Reloads in both cases, so the new pending or verified row appears behind the dialog.
        load();
    }

    /**
     * The code is shown large, selectable and centred. The dialog cannot be dismissed with back or
     * an outside tap; only Done closes it, and Done reloads the list.
     */
    private void showValidationCode(String phone, String code) {
        TextView codeView = new TextView(this);
        codeView.setText(code);
        // The float overload sets the size in scaled pixels, so 42 follows the user's font scale.
        codeView.setTextSize(42);
        codeView.setLetterSpacing(0.28f);
        codeView.setGravity(Gravity.CENTER);
        codeView.setTextIsSelectable(true);
        codeView.setTextColor(BrandPalette.accent());
        int pad = (int) (18 * getResources().getDisplayMetrics().density);
        codeView.setPadding(pad, pad, pad, pad);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.caller_id_code_title)
                .setMessage(getString(R.string.caller_id_code_message_fmt, phone))
                .setView(codeView)
                .setPositiveButton(R.string.caller_id_code_done, (dd, which) -> load())
                .setCancelable(false)
                .show();
    }

    /**
     * Turns known server error codes into localized text. Unknown codes are shown as they are, and
     * null gives an empty string. Three outbound or provider codes share one message.
     */
    private String humanVerifyError(@Nullable String error) {
        if (error == null) return "";
        return switch (error) {
            case "verified_by_other_account" -> getString(R.string.caller_id_error_other_account);
            case "number_hosted_here" -> getString(R.string.caller_id_error_hosted_here);
            case "already_your_number" -> getString(R.string.caller_id_error_already_yours);
            case "already_verified" -> getString(R.string.caller_id_error_already_verified);
            case "too_many_pending" -> getString(R.string.caller_id_error_too_many_pending);
            case "geo_not_permitted" -> getString(R.string.caller_id_error_geo);
            case "invalid_number" -> getString(R.string.caller_id_error_invalid);
            case "outbound_disabled", "config_invalid", "wrong_provider" ->
                    getString(R.string.caller_id_error_outbound_disabled);
            default -> error;
        };
    }
}
