/*
 * Shows one alert built entirely from string extras, parsing the amount change and new balance as
 * BigDecimal and using SentinelAlertsFragment helpers for the kind label, severity styling, native
 * symbol and address truncation. Subtitle and insight text are chosen by the alert kind, with the
 * counterparty name worked in where one is given. One button opens CryptoAddressDetailActivity for
 * the alert's address. The share button packs the fields into JSON plus a plain-text line, encodes
 * them with MiniAppCard and sends the result to ShareWithActivity. Missing or unparsable extras
 * fall back to defaults such as "+0", "—" or an empty time instead of failing.
 */
package global.omemo.app.miniapps.crypto.sentinel;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.crypto.CryptoAddressDetailActivity;

import java.time.Instant;

import java.math.BigDecimal;

/**
 * Full-detail view of a single Sentinel alert, rendered from intent extras.
 */
public class AlertDetailActivity extends XmppActivity {

    /**
     * Every field is read with getStringExtra, so callers must pass delta and new balance as
     * decimal strings. The alert id is read only when sharing.
     */
    public static final String EXTRA_ALERT_ID = "alert_id";
    public static final String EXTRA_KIND = "kind";
    public static final String EXTRA_SEVERITY = "severity";
    public static final String EXTRA_CHAIN = "chain";
    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_LABEL = "label";
    public static final String EXTRA_DELTA = "delta";
    public static final String EXTRA_NEW_BALANCE = "new_balance";
    public static final String EXTRA_COUNTERPARTY = "counterparty";
    public static final String EXTRA_CREATED_ISO = "created_iso";

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert_detail);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        Intent intent = getIntent();
        String kind = intent.getStringExtra(EXTRA_KIND);
        String severity = intent.getStringExtra(EXTRA_SEVERITY);
        String chain = intent.getStringExtra(EXTRA_CHAIN);
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        String label = intent.getStringExtra(EXTRA_LABEL);
        String deltaStr = intent.getStringExtra(EXTRA_DELTA);
        String newStr = intent.getStringExtra(EXTRA_NEW_BALANCE);
        String counterparty = intent.getStringExtra(EXTRA_COUNTERPARTY);
        String createdIso = intent.getStringExtra(EXTRA_CREATED_ISO);

        // Both are null when the extra is missing, empty or malformed; a null delta is then shown
        // as "+0" and a null balance as "—".
        BigDecimal delta = parse(deltaStr);
        BigDecimal newBalance = parse(newStr);

        TextView kindView = findViewById(R.id.alertdetail_kind);
        kindView.setText(SentinelAlertsFragment.humanKindLabel(kind));

        TextView sevView = findViewById(R.id.alertdetail_severity);
        SentinelAlertsFragment.applySeverity(sevView, severity);

        String natSym = SentinelAlertsFragment.nativeSymbol(chain);
        // The sign is chosen separately and only the absolute value is formatted, so exactly one
        // sign appears: delta "-1234.56789" becomes "-" + "1,234.5679", and a zero or missing
        // delta becomes "+0".
        String signPrefix = (delta != null && delta.signum() < 0) ? "-" : "+";
        String amountStr = signPrefix + formatAmount(delta == null ? BigDecimal.ZERO : delta.abs());
        ((TextView) findViewById(R.id.alertdetail_amount))
                .setText(amountStr + " " + natSym);

        // The exchange subtitles need a counterparty; with none, an EXCHANGE_FLOW_IN or
        // EXCHANGE_FLOW_OUT alert matches no later test and falls through to "Threshold crossed",
        // as does any unknown or null kind.
        String subtitle = "EXCHANGE_FLOW_IN".equals(kind) && counterparty != null
                ? "Moved to " + counterparty
                : "EXCHANGE_FLOW_OUT".equals(kind) && counterparty != null
                ? "Withdrawn from " + counterparty
                : "LARGE_TRANSFER".equals(kind) ? "Large transfer"
                : "DORMANT_REACTIVATED".equals(kind) ? "Wallet reactivated after dormancy"
                : "TOKEN_ACTIVITY".equals(kind) ? "Token transfer detected"
                : "DRAIN".equals(kind) ? "Outflow detected" : "Threshold crossed";
        ((TextView) findViewById(R.id.alertdetail_subtitle)).setText(subtitle);

        ((TextView) findViewById(R.id.alertdetail_from))
                .setText(SentinelAlertsFragment.truncate(address));
        ((TextView) findViewById(R.id.alertdetail_to))
                .setText(counterparty != null ? counterparty : (delta != null && delta.signum() > 0 ? "Inflow" : "Outflow"));
        ((TextView) findViewById(R.id.alertdetail_time)).setText(formatTime(createdIso));
        ((TextView) findViewById(R.id.alertdetail_new_balance))
                .setText(newBalance == null ? "—" : formatAmount(newBalance) + " " + natSym);

        ((TextView) findViewById(R.id.alertdetail_insight))
                .setText(insightFor(kind, counterparty));

        // Forwards the raw chain, address and label under literal keys; any of them may be null.
        findViewById(R.id.alertdetail_view_address).setOnClickListener(v -> {
            Intent a = new Intent(this, CryptoAddressDetailActivity.class);
            a.putExtra("chain", chain);
            a.putExtra("address", address);
            a.putExtra("label", label);
            startActivity(a);
        });

        MaterialButton share = findViewById(R.id.alertdetail_share);
        share.setOnClickListener(v -> {
            // The plain-text line reuses the same signed amount and symbol shown on screen.
            String text = "⚡ Sentinel alert: " + amountStr + " " + natSym
                    + (counterparty != null ? " · " + counterparty : "")
                    + "\nAddress: " + address;
            // kind, severity, chain and address are always written, defaulting to "THRESHOLD",
            // "MEDIUM", "" and ""; the other fields are added only when present. Amounts go in as
            // the original strings rather than the parsed values.
            org.json.JSONObject data = new org.json.JSONObject();
            try {
                String _aid = getIntent().getStringExtra(EXTRA_ALERT_ID);
                if (_aid != null) data.put("alertId", _aid);
                data.put("kind", kind == null ? "THRESHOLD" : kind);
                data.put("severity", severity == null ? "MEDIUM" : severity);
                data.put("chain", chain == null ? "" : chain);
                data.put("address", address == null ? "" : address);
                if (label != null) data.put("label", label);
                if (deltaStr != null) data.put("delta", deltaStr);
                if (newStr != null) data.put("newBalance", newStr);
                if (counterparty != null) data.put("counterparty", counterparty);
                if (createdIso != null) data.put("createdAt", createdIso);
            } catch (org.json.JSONException ignored) {}
            // The encoded card string, not the plain text alone, becomes the shared EXTRA_TEXT.
            String formatted = eu.pelnemex.conversations.utils.MiniAppCard.encode(
                    eu.pelnemex.conversations.utils.MiniAppCard.Kind.MARKET_ALERT_CRYPTO, data, text);
            // Targets the in-app ShareWithActivity explicitly; ACTION_SEND with text/plain gives
            // it the same shape as a standard text share.
            Intent shareIntent = new Intent(AlertDetailActivity.this,
                    eu.pelnemex.conversations.ui.ShareWithActivity.class);
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, formatted);
            startActivity(shareIntent);
        });
    }

    /**
     * Any parse failure, for example on "abc", yields null just like an absent value, so callers
     * handle a single missing case.
     */
    private static BigDecimal parse(String s) {
        if (s == null || s.isEmpty()) return null;
        try {
            return new BigDecimal(s);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * US grouping with up to four fraction digits: 1234567 becomes "1,234,567" and 0.5 stays
     * "0.5". The value is formatted from its double form.
     */
    private static String formatAmount(BigDecimal v) {
        java.text.NumberFormat f = java.text.NumberFormat.getNumberInstance(java.util.Locale.US);
        f.setMaximumFractionDigits(4);
        return f.format(v.doubleValue());
    }

    /**
     * Instant.parse accepts an ISO-8601 instant such as "2020-01-01T00:00:00Z"; a string it
     * rejects is shown unchanged, and null or empty gives an empty label.
     */
    private String formatTime(String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            Instant i = Instant.parse(iso);
            // Rendered in the device's locale and time zone with date, time and an abbreviated
            // month.
            return DateUtils.formatDateTime(this, i.toEpochMilli(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME
                            | DateUtils.FORMAT_ABBREV_MONTH);
        } catch (Exception e) {
            return iso;
        }
    }

    /**
     * Checks kinds in the same order as the subtitle; the exchange kinds name the counterparty
     * when one is present.
     */
    private static String insightFor(String kind, String counterparty) {
        if ("LARGE_TRANSFER".equals(kind)) {
            return "Large transfers from this wallet often precede notable price moves or coordinated activity. Worth checking on-chain context before acting.";
        }
        if ("EXCHANGE_FLOW_IN".equals(kind)) {
            return counterparty != null
                    ? "Funds moved into " + counterparty + ". Inflows to centralized exchanges often signal sell intent."
                    : "Funds moved into a centralized exchange. Often signals sell intent.";
        }
        if ("EXCHANGE_FLOW_OUT".equals(kind)) {
            return counterparty != null
                    ? "Funds withdrawn from " + counterparty + ". Outflows often signal accumulation or self-custody."
                    : "Funds withdrawn from a centralized exchange. Often signals accumulation.";
        }
        if ("DORMANT_REACTIVATED".equals(kind)) {
            return "A long-dormant wallet just moved. Old whales waking up frequently precede meaningful market events.";
        }
        if ("TOKEN_ACTIVITY".equals(kind)) {
            return "Token transfer activity detected on this address.";
        }
        if ("DRAIN".equals(kind)) {
            return "Funds flowing out of this address. Compare against your expected outflow pattern.";
        }
        // Reached for THRESHOLD, any unknown kind, and a null kind.
        return "This balance change crossed your alert threshold.";
    }
}
