/*
 * Lets the user send a text from one of their own numbers that can send SMS. Each time the screen
 * resumes, it fetches the owned numbers on a single background thread. It then posts them to the
 * main thread, keeps only the sendable ones and shows them in the spinner by index. Sending checks
 * the input and runs the request on the same thread. Success opens the conversation and closes
 * this screen; failure shows a message built from the server's error code. A sender warning is
 * recomputed when the recipient is edited, when the sender selection changes and after each load.
 */
package global.omemo.app.miniapps.calls;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class SmsComposeActivity extends XmppActivity {

    private View form, noNumber;
    private Spinner fromSpinner;
    private EditText toField, bodyField;
    private TextView sendButton, status, senderWarning;

    /**
     * Positions here match spinner positions one to one, because the adapter labels are built from
     * this list in the same order; it is only read and rebuilt on the main thread.
     */
    private final List<VoipClient.OwnedNumber> sendableNumbers = new ArrayList<>();
    /**
     * A single thread runs loads and sends one after another in the order they were submitted.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background results are posted through this main-looper handler, so views and sendableNumbers
     * are touched only on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sms_compose);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }); // ends setOnClickListener

        form = findViewById(R.id.sms_compose_form);
        noNumber = findViewById(R.id.sms_compose_no_number);
        fromSpinner = (Spinner) findViewById(R.id.sms_compose_from);
        toField = (EditText) findViewById(R.id.sms_compose_to);
        bodyField = (EditText) findViewById(R.id.sms_compose_body);
        sendButton = (TextView) findViewById(R.id.sms_compose_send);
        status = (TextView) findViewById(R.id.sms_compose_status);
        senderWarning = (TextView) findViewById(R.id.sms_compose_sender_warning);

        // Runs after every edit, so the warning tracks the recipient as it is typed.
        toField.addTextChangedListener(
            new android.text.TextWatcher() {
                public void afterTextChanged(android.text.Editable s) {
                    updateSenderWarning();
                }
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                public void onTextChanged(CharSequence s, int start, int before, int count) {}
            }
        );
        fromSpinner.setOnItemSelectedListener(
            new android.widget.AdapterView.OnItemSelectedListener() {
                public void onItemSelected(android.widget.AdapterView<?> p, View v, int pos, long id) {
                    updateSenderWarning();
                }
                public void onNothingSelected(android.widget.AdapterView<?> p) {
                    updateSenderWarning();
                }
            }
        );
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });
        findViewById(R.id.sms_compose_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SmsComposeActivity.this, BuyNumberActivity.class));
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume makes a number bought in BuyNumberActivity appear when the
        // user comes back here.
        loadNumbers();
    }

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Queued loads or sends that have not started yet are dropped.
        io.shutdownNow();
    }

    private void loadNumbers() {
        // Fetch the owned numbers off the main thread, then apply them on the UI thread.
        io.execute(new Runnable() {
            @Override
            public void run() {
                List<VoipClient.OwnedNumber> nums = null;
                String err = null;
                try {
                    nums = VoipClient.listOwnedNumbers(getApplicationContext());
                } catch (Exception e) {
                    // Falls back to toString when there is no message, so err is non-null whenever
                    // the fetch threw.
                    err = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final List<VoipClient.OwnedNumber> fnums = nums;
                final String ferr = err;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        applyNumbers(fnums, ferr);
                    }
                }); // ends post
            } // ends run
        }); // ends execute
    }

    private void applyNumbers(List<VoipClient.OwnedNumber> nums, String error) {
        // Cleared first so that a reload replaces the previous list instead of adding to it.
        sendableNumbers.clear();
        if (nums != null) {
            for (VoipClient.OwnedNumber p : nums) {
                // A number qualifies only if its sms flag is true and its status equals ACTIVE in
                // any letter case; for example "active" passes, while any other status string is
                // skipped.
                if (p.sms && "ACTIVE".equalsIgnoreCase(p.status)) {
                    sendableNumbers.add(p);
                }
            }
        }
        if (sendableNumbers.isEmpty()) {
            form.setVisibility(View.GONE);
            noNumber.setVisibility(View.VISIBLE);
            // The load error is shown only when the fetch itself failed; a successful fetch with
            // no qualifying numbers shows the no-number panel without a status line.
            if (nums == null && error != null) {
                setStatus(getString(R.string.sms_threads_load_failed_fmt, error));
            }
        } else {
            form.setVisibility(View.VISIBLE);
            noNumber.setVisibility(View.GONE);
            List<String> labels = new ArrayList<>(sendableNumbers.size());
            for (VoipClient.OwnedNumber p : sendableNumbers) {
                String pretty = SmsThreadListActivity.formatPretty(p.e164);
                String lbl = p.label;
                // A missing or empty label shows just the formatted number; otherwise the label, a
                // separator and the formatted number are joined.
                labels.add(lbl == null || lbl.isEmpty() ? pretty : (lbl + "  \u00B7  " + pretty));
            }
            ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, labels);
            ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            fromSpinner.setAdapter(ad);
            // Re-evaluate the MX sender warning against the freshly-loaded sender
            // list — the from/to fields may already hold values when this runs.
            updateSenderWarning();
        }
    }

    /** E.164-shaped for sending: a leading '+' followed by digits, 9..16 characters once spaces and dashes are removed. */
    private static boolean looksLikeE164(String raw) {
        if (raw == null) return false;
        String s = raw.replace(" ", "").replace("-", "");
        // Length includes the '+', so 8 to 15 digits are allowed. For example, "+52 55 1234 5678"
        // becomes "+525512345678", which is 13 characters and passes, while "+1234567" is only 8
        // characters and fails.
        if (s.length() < 9 || s.length() > 16) return false;
        if (s.charAt(0) != '+') return false;
        for (int i = 1; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) return false;
        }
        return true;
    }

    private void onSend() {
        clearStatus();
        int selected = fromSpinner.getSelectedItemPosition();
        // getSelectedItemPosition returns -1 when the spinner has no items; the upper bound also
        // guards against a position outside the current list.
        if (selected < 0 || selected >= sendableNumbers.size()) {
            setStatus(getString(R.string.sms_send_no_number));
            return;
        }
        final VoipClient.OwnedNumber from = sendableNumbers.get(selected);
        // Only trimmed; inner spaces or dashes are kept in the value sent and in the value passed
        // to the conversation screen, even though the check strips them.
        final String to = toField.getText() == null ? "" : toField.getText().toString().trim();
        final String body = bodyField.getText() == null ? "" : bodyField.getText().toString().trim();

        if (!looksLikeE164(to)) {
            setStatus(getString(R.string.sms_compose_bad_number));
            toField.requestFocus();
            return;
        }
        if (TextUtils.isEmpty(body)) {
            setStatus(getString(R.string.sms_compose_empty_body));
            bodyField.requestFocus();
            return;
        }

        // Disabled while the request is in flight to block a second send; it is re-enabled on both
        // success and failure.
        sendButton.setEnabled(false);
        io.execute(new Runnable() {
            @Override
            public void run() {
                String err = null;
                try {
                    VoipClient.sendSms(getApplicationContext(), from.id, to, body);
                } catch (Exception e) {
                    err = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final String ferr = err;
                ui.post(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(true);
                        if (ferr != null) {
                            setStatus(describeSendError(ferr));
                        } else {
                            // Sent — open that thread.
                            Intent it = new Intent(SmsComposeActivity.this, SmsConversationActivity.class);
                            // The conversation screen receives the recipient as typed and the
                            // sender's id under these keys.
                            it.putExtra("peer_e164", to);
                            it.putExtra("owned_phone_id", from.id);
                            startActivity(it);
                            finish();
                        }
                    }
                }); // ends post
            } // ends run
        }); // ends execute
    }

    // Turn the structured error code after the first ':' into a plain message.
    private String describeSendError(String raw) {
        // A null input yields the generic failure text without any parsing.
        if (raw == null) {
            return getString(R.string.sms_send_failed_generic);
        }
        String code = "";
        int colon = raw.indexOf(':');
        // Only the text after the first colon is parsed. For example, "x:{"error":"sms_disabled"}"
        // gives the code sms_disabled. With no colon, the text is empty, parsing throws and the
        // code stays "".
        String maybeJson = colon >= 0 ? raw.substring(colon + 1) : "";
        try {
            JSONObject o = new JSONObject(maybeJson);
            code = o.optString("error", "");
        } catch (Exception ignored) {
            // Not JSON — fall through to the formatted raw message.
        }
        // An empty code, or one not listed here, reaches the default branch.
        switch (code) {
            case "insufficient_balance": return getString(R.string.sms_send_err_balance);
            case "bad_phone_number":     return getString(R.string.sms_send_err_bad_number);
            case "message_too_long":     return getString(R.string.sms_send_err_too_long);
            case "number_not_owned":     return getString(R.string.sms_send_err_not_owned);
            case "number_suspended":     return getString(R.string.sms_send_err_suspended);
            case "sms_not_supported":    return getString(R.string.sms_send_err_not_supported);
            case "sms_disabled":         return getString(R.string.sms_send_err_disabled);
            // Unknown or unparsable errors show the full raw string inside the generic format.
            default:                     return getString(R.string.sms_send_failed_fmt, raw);
        }
    }

    /**
     * Returns the warning to show when a non-+52 sender texts a +52 recipient,
     * or null when the combination is fine (not a +52 recipient, or already a
     * +52 sender).
     */
    private String senderRewriteWarning(String fromE164, String toNorm) {
        if (fromE164 == null || toNorm == null) {
            return null;
        }
        // Spaces and dashes are stripped first so that formatted input such as "+52 55 1234" still
        // matches the prefix check.
        String to = toNorm.replace(" ", "").replace("-", "");
        String from = fromE164.replace(" ", "").replace("-", "");
        // For example, from "+1 555 0100" to "+52 55 1234" gives the warning, while from "+52 33
        // 0000" to the same recipient gives null.
        if (to.startsWith("+52") && !from.startsWith("+52")) {
            return getString(R.string.sms_compose_mx_sender_warning);
        }
        return null;
    }

    /**
     * Re-evaluate the sender warning against the current from-spinner
     * selection and the current to-field text. Called from the field watchers
     * and after the sender list loads.
     */
    private void updateSenderWarning() {
        // Can be called before the views are assigned, so it returns early while senderWarning is
        // still null.
        if (senderWarning == null) {
            return; // before onCreate wires the views
        }
        int selected = fromSpinner.getSelectedItemPosition();
        String to = toField.getText() == null
            ? "" : toField.getText().toString().trim();
        String warning = null;
        // No valid sender selection, such as an empty list, means no warning, and the warning view
        // is hidden.
        if (selected >= 0 && selected < sendableNumbers.size()) {
            warning = senderRewriteWarning(sendableNumbers.get(selected).e164, to);
        }
        if (warning != null) {
            senderWarning.setText(warning);
            senderWarning.setVisibility(View.VISIBLE);
        } else {
            senderWarning.setVisibility(View.GONE);
        }
    }

    /**
     * Each call replaces the previous status text.
     */
    private void setStatus(String msg) {
        status.setText(msg);
        status.setVisibility(View.VISIBLE);
    }

    private void clearStatus() {
        // The status is hidden but its text is kept until the next setStatus call.
        status.setVisibility(View.GONE);
    }
}
