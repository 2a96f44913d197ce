/*
 * Shows one SPEI lookup, fetched by id, and lets the user open its receipt PDF or share it into a
 * chat. The id arrives as an intent extra. A single background thread fetches the row through
 * SpeiClient, and a main-looper Handler hands it to bind, which fills the views and stores it in
 * current. Both buttons read current, so they do nothing until a load succeeds. Sharing builds a
 * plain-text summary and a JSON payload, wraps them with MiniAppCard and sends the result to
 * ShareWithActivity.
 */
package global.omemo.app.miniapps.spei;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.ui.ShareWithActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.utils.MiniAppCard;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipt view for a single SPEI lookup. Shows status, all the input
 * fields, and (when present) a "View PDF" button that opens the cepUrl
 * via an implicit VIEW intent.
 *
 * <p>The "Share receipt" button encodes the lookup as a
 * {@link MiniAppCard} so the user can drop it into any chat.
 */
public class SpeiLookupDetailActivity extends XmppActivity {

    /**
     * Intent extra key carrying the lookup id; SpeiLookupActivity sets it after a successful
     * submission.
     */
    public static final String EXTRA_LOOKUP_ID = "lookup_id";

    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Null until bind runs on the main thread; the button handlers ignore clicks while it is null.
     */
    private SpeiClient.Lookup current;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spei_lookup_detail);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        final String id = getIntent().getStringExtra(EXTRA_LOOKUP_ID);
        // Without an id there is nothing to fetch, so the screen closes at once.
        if (id == null || id.isEmpty()) { finish(); return; }

        findViewById(R.id.spei_detail_view_pdf).setOnClickListener(v -> {
            if (current == null || current.cepUrl == null) return;
            if (!current.cepUrl.regionMatches(true, 0, "https://", 0, 8)) return;
            final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(current.cepUrl));
            // Lets the viewing app start in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        });
        ((MaterialButton) findViewById(R.id.spei_detail_share)).setOnClickListener(v -> {
            if (current == null) return;
            shareReceipt(current);
        });

        load(id);
    }

    @Override
    public void refreshUiReal() {
        // no per-message list
    }

    @Override
    public void onBackendConnected() {
        // not needed for the SPEI mini-app
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Attempts to interrupt a fetch that is still running and discards queued work.
        io.shutdownNow();
    }

    private void load(String id) {
        io.execute(() -> {
            SpeiClient.Lookup row;
            String err = null;
            try {
                // Runs on the worker thread; any exception becomes a null row plus its message for
                // onLoadResult.
                row = SpeiClient.getLookup(getApplicationContext(), id);
            } catch (Exception ex) {
                row = null;
                err = ex.getMessage();
            }
            final SpeiClient.Lookup r = row;
            final String e = err;
            ui.post(() -> onLoadResult(r, e));
        });
    }

    private void onLoadResult(SpeiClient.Lookup row, String err) {
        // The failure text goes into the amount field, and current stays null, so both buttons
        // keep doing nothing.
        if (row == null) {
            ((TextView) findViewById(R.id.spei_detail_amount))
                .setText("Couldn't load: " + (err == null ? "" : err));
            return;
        }
        bind(row);
    }

    private void bind(SpeiClient.Lookup row) {
        // Set first so the buttons act on this row from now on.
        current = row;

        final TextView status = findViewById(R.id.spei_detail_status);
        status.setText("◆ " + row.status);
        // The background resource is chosen by SpeiActivity.statusBg from the status string.
        status.setBackgroundResource(SpeiActivity.statusBg(row.status));

        ((TextView) findViewById(R.id.spei_detail_amount))
            .setText("MXN " + SpeiActivity.formatPesos(row.amountPesos));
        ((TextView) findViewById(R.id.spei_detail_label))
            .setText(row.label == null || row.label.isEmpty() ? "(no label)" : row.label);
        ((TextView) findViewById(R.id.spei_detail_clave)).setText(row.claveRastreo);
        ((TextView) findViewById(R.id.spei_detail_date))
            .setText(SpeiActivity.humanDate(row.operationDate));
        ((TextView) findViewById(R.id.spei_detail_sender)).setText(formatClabe(row.senderClabe));
        ((TextView) findViewById(R.id.spei_detail_receiver)).setText(formatClabe(row.receiverClabe));
        ((TextView) findViewById(R.id.spei_detail_bank)).setText(row.senderBankCode);
        ((TextView) findViewById(R.id.spei_detail_folio))
            .setText(row.cepReceiptId == null ? "—" : row.cepReceiptId);

        // View PDF is enabled only for a non-empty cepUrl; its click handler also requires the
        // https prefix.
        findViewById(R.id.spei_detail_view_pdf).setEnabled(
            row.cepUrl != null && !row.cepUrl.isEmpty()
        );
    }

    /** Group 18-digit CLABE into 4-digit chunks for legibility. */
    private static String formatClabe(String clabe) {
        // Any length other than 18 is shown unchanged, and null shows as empty. For example,
        // "123456789012345678" becomes "1234 5678 9012 3456 78".
        if (clabe == null || clabe.length() != 18) return clabe == null ? "" : clabe;
        final StringBuilder sb = new StringBuilder();
        sb.append(clabe, 0, 4).append(' ');
        sb.append(clabe, 4, 8).append(' ');
        sb.append(clabe, 8, 12).append(' ');
        sb.append(clabe, 12, 16).append(' ');
        sb.append(clabe.substring(16));
        return sb.toString();
    }

    private void shareReceipt(SpeiClient.Lookup row) {
        // Plain-text body carried alongside the card payload.
        final StringBuilder body = new StringBuilder();
        // The label and cepUrl lines appear in the text only when those values are present.
        body.append("📄 SPEI Receipt — MXN ").append(SpeiActivity.formatPesos(row.amountPesos)).append('\n');
        if (row.label != null && !row.label.isEmpty()) {
            body.append(row.label).append('\n');
        }
        body.append("Tracking key: ").append(row.claveRastreo).append('\n');
        body.append("Date: ").append(row.operationDate).append('\n');
        body.append("Status: ").append(row.status);
        if (row.cepUrl != null) body.append('\n').append(row.cepUrl);

        // Optional fields are left out rather than written as null, so a receiver sees only keys
        // that have values.
        final JSONObject payload = new JSONObject();
        try {
            payload.put("id", row.id);
            payload.put("status", row.status);
            payload.put("claveRastreo", row.claveRastreo);
            // toPlainString keeps the amount in plain decimal form, never in exponent notation
            // such as 1E+3.
            payload.put("amountPesos", row.amountPesos.toPlainString());
            payload.put("operationDate", row.operationDate);
            payload.put("senderClabe", row.senderClabe);
            payload.put("receiverClabe", row.receiverClabe);
            payload.put("senderBankCode", row.senderBankCode);
            if (row.label != null) payload.put("label", row.label);
            if (row.cepUrl != null) payload.put("cepUrl", row.cepUrl);
            if (row.cepReceiptId != null) payload.put("cepReceiptId", row.cepReceiptId);
        } catch (JSONException ignored) {
            // shouldn't happen for these fixed keys
        }

        // Combines the kind tag, the structured payload and the text body into the single string
        // that is shared.
        final String card = MiniAppCard.encode(MiniAppCard.Kind.SPEI_RECEIPT, payload, body.toString());

        // Hand the card off to ShareWithActivity so the user picks the conversation.
        final Intent share = new Intent(this, ShareWithActivity.class);
        // The explicit target sends this standard SEND text intent to ShareWithActivity, so the
        // user picks a conversation there rather than in the system share sheet.
        share.setAction(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, card);
        startActivity(share);
    }
}
