/*
 * Shows a screen of recent Sentinel alerts. Each resume fetches a list through CryptoClient on one
 * background thread and posts it to the main thread, where bind fills the layout. The first alert
 * fills a larger hero card with view and share actions. Each later alert becomes a compact row
 * that opens AlertDetailActivity with the alert's fields as extras. The public static helpers turn
 * chain codes, amounts, kinds, timestamps, addresses and severities into display text, and
 * SentinelFeedFragment reuses them for its own rows.
 */
package global.omemo.app.miniapps.crypto.sentinel;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.ui.ShareWithActivity;
import eu.pelnemex.conversations.utils.MiniAppCard;

import global.omemo.app.miniapps.crypto.CryptoClient;

import java.text.NumberFormat;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class SentinelAlertsFragment extends Fragment {

    /**
     * One worker thread runs fetches in the order they are submitted, so a resume that comes while
     * an earlier fetch is still running waits behind it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * These view references are set once in onCreateView; bind and bindHero read them later, on
     * the main thread only.
     */
    private View heroCard;
    private TextView heroKind;
    private TextView heroAge;
    private TextView heroAddress;
    private TextView heroSummary;
    private TextView heroUsd;
    private TextView heroView;
    private MaterialButton heroShare;
    private LinearLayout listContainer;
    private TextView empty;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sentinel_alerts, container, false);
        heroCard = root.findViewById(R.id.sentinel_alerts_hero_card);
        heroKind = root.findViewById(R.id.sentinel_alerts_hero_kind);
        heroAge = root.findViewById(R.id.sentinel_alerts_hero_age);
        heroAddress = root.findViewById(R.id.sentinel_alerts_hero_address);
        heroSummary = root.findViewById(R.id.sentinel_alerts_hero_summary);
        heroUsd = root.findViewById(R.id.sentinel_alerts_hero_usd);
        heroView = root.findViewById(R.id.sentinel_alerts_hero_view);
        heroShare = root.findViewById(R.id.sentinel_alerts_hero_share);
        listContainer = root.findViewById(R.id.sentinel_alerts_list_container);
        empty = root.findViewById(R.id.sentinel_alerts_empty);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the list each time the screen comes back to the
        // foreground, not only when it is first shown.
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow tries to interrupt a fetch that is still running; a result it posts
        // afterwards is dropped by the isAdded check in load.
        io.shutdownNow();
    }

    private void load() {
        io.execute(() -> {
            List<CryptoClient.Alert> alerts = null;
            try {
                // requireContext throws once the fragment is detached, and the catch below turns
                // that, like any fetch error, into a null list. The arguments null, false and 30
                // are passed as they stand; the feed screen passes 100 in the last place.
                alerts = CryptoClient.listAlerts(requireContext().getApplicationContext(),
                        null, false, 30);
            } catch (Exception ignored) {
                // On failure the list stays null and bind shows the empty state.
            }
            final List<CryptoClient.Alert> finalAlerts = alerts;
            // Results are posted back to the main thread because only that thread may touch the
            // views. A fragment left before they arrive drops them: bind needs its context.
            ui.post(() -> {
                if (!isAdded()) return;
                bind(finalAlerts);
            });
        });
    }

    private void bind(@Nullable List<CryptoClient.Alert> alerts) {
        // Clearing first keeps repeated resumes from stacking new rows on top of rows from earlier
        // loads.
        listContainer.removeAllViews();
        // A failed fetch (null) and an empty result are handled alike: the hero is hidden and the
        // empty text is shown.
        if (alerts == null || alerts.isEmpty()) {
            heroCard.setVisibility(View.GONE);
            empty.setVisibility(View.VISIBLE);
            return;
        }
        empty.setVisibility(View.GONE);

        // Hero card = first alert.
        CryptoClient.Alert newest = alerts.get(0);
        bindHero(newest);

        // Remaining alerts render as compact rows.
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        // The loop starts at 1 because index 0 went to the hero. A one-alert list therefore leaves
        // the container empty and shows only the hero.
        for (int i = 1; i < alerts.size(); i++) {
            // This is final so the click listener captures this row's alert. Row titles use the
            // unsigned amount from formatAmount; only the hero summary and the share text carry a
            // sign.
            final CryptoClient.Alert a = alerts.get(i);
            // The container is passed for layout params but not attached, so the addView call
            // below adds each row exactly once.
            View row = inflater.inflate(R.layout.item_sentinel_alert_row, listContainer, false);
            ((TextView) row.findViewById(R.id.sentinel_alert_row_glyph))
                    .setText(chainGlyph(a.chain));
            ((TextView) row.findViewById(R.id.sentinel_alert_row_title))
                    .setText(formatAmount(a) + " " + nativeSymbol(a.chain));
            ((TextView) row.findViewById(R.id.sentinel_alert_row_subtitle))
                    .setText(humanKind(a));
            ((TextView) row.findViewById(R.id.sentinel_alert_row_age))
                    .setText(humanAge(a.createdAtIso));
            TextView sev = row.findViewById(R.id.sentinel_alert_row_severity);
            applySeverity(sev, a.severity);
            row.setOnClickListener(v -> openDetail(a));
            listContainer.addView(row);
        }
    }

    /**
     * Rebinds both hero buttons on each call, so after every load they act on the first alert of
     * that load.
     */
    private void bindHero(@NonNull CryptoClient.Alert a) {
        heroCard.setVisibility(View.VISIBLE);
        heroKind.setText(humanKindLabel(a.kind));
        heroAge.setText(humanAge(a.createdAtIso));
        heroAddress.setText(truncate(a.address));
        StringBuilder summary = new StringBuilder();
        // For example, a delta of -2.5 on ETH with counterparty "Exchange A" gives "-2.5 ETH →
        // Exchange A". The arrow part is left out when there is no counterparty label.
        summary.append(formatSignedAmount(a)).append(" ").append(nativeSymbol(a.chain));
        if (a.counterpartyLabel != null) {
            summary.append(" → ").append(a.counterpartyLabel);
        }
        heroSummary.setText(summary.toString());
        // The USD line is cleared and hidden on every bind; nothing in this file fills it.
        heroUsd.setText("");
        heroUsd.setVisibility(View.GONE);

        heroView.setOnClickListener(v -> openDetail(a));
        heroShare.setOnClickListener(v -> shareAlert(a));
    }

    private void shareAlert(@NonNull CryptoClient.Alert a) {
        // Zero and positive deltas both get "+", matching formatSignedAmount; for example, a delta
        // of 0 on BTC gives "+0 BTC".
        String signedAmount = (a.delta.signum() < 0 ? "-" : "+") + formatAmount(a) + " " + nativeSymbol(a.chain);
        String plain = "⚡ Sentinel alert: " + signedAmount
                + (a.counterpartyLabel != null ? " · " + a.counterpartyLabel : "")
                + "\nAddress: " + a.address;
        // Label and counterparty are added only when non-null. Amounts go in as plain strings, so
        // no exponent form reaches the receiver; for example, a BigDecimal of 1E+3 becomes "1000".
        JSONObject payload = new JSONObject();
        // A JSONException leaves the payload with whatever keys were already put, and the share
        // still goes ahead.
        try {
            payload.put("alertId", a.id);
            payload.put("kind", a.kind);
            payload.put("severity", a.severity);
            payload.put("chain", a.chain);
            payload.put("address", a.address);
            if (a.label != null) payload.put("label", a.label);
            payload.put("delta", a.delta.toPlainString());
            payload.put("newBalance", a.newBalance.toPlainString());
            if (a.counterpartyLabel != null) payload.put("counterparty", a.counterpartyLabel);
            payload.put("createdAt", a.createdAtIso);
        } catch (JSONException ignored) {}
        String body = MiniAppCard.encode(MiniAppCard.Kind.MARKET_ALERT_CRYPTO, payload, plain);
        // Targets the app's own share screen directly rather than a system chooser, with the
        // encoded body as the text extra.
        Intent i = new Intent(requireContext(), ShareWithActivity.class);
        i.setAction(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, body);
        startActivity(i);
    }

    /**
     * Passes each alert field as a separate extra rather than the Alert object. A null label or
     * counterparty goes through as a null extra, and the BigDecimals travel as plain strings.
     */
    private void openDetail(@NonNull CryptoClient.Alert a) {
        Intent i = new Intent(requireContext(), AlertDetailActivity.class);
        i.putExtra("alert_id", a.id);
        i.putExtra("kind", a.kind);
        i.putExtra("severity", a.severity);
        i.putExtra("chain", a.chain);
        i.putExtra("address", a.address);
        i.putExtra("label", a.label);
        i.putExtra("delta", a.delta.toPlainString());
        i.putExtra("new_balance", a.newBalance.toPlainString());
        i.putExtra("counterparty", a.counterpartyLabel);
        i.putExtra("created_iso", a.createdAtIso);
        startActivity(i);
    }

    // ---- Formatting / mapping helpers ----

    public static String chainGlyph(@Nullable String chain) {
        // Known chains match regardless of case. Any other non-empty code falls back to its first
        // character as given, so "polygon" gives "p"; an empty code gives "?".
        if (chain == null) return "?";
        switch (chain.toUpperCase()) {
            case "BTC":  return "₿";
            case "ETH":  return "Ξ";
            case "SOL":  return "◎";
            case "TRON": return "T";
            case "BNB":  return "B";
            default:     return chain.length() > 0 ? chain.substring(0, 1) : "?";
        }
    }

    /**
     * Only TRON differs from its own code (TRX). Known codes come back upper-case, so "eth" gives
     * "ETH"; unknown codes are returned unchanged.
     */
    public static String nativeSymbol(@Nullable String chain) {
        if (chain == null) return "";
        switch (chain.toUpperCase()) {
            case "BTC":  return "BTC";
            case "ETH":  return "ETH";
            case "SOL":  return "SOL";
            case "TRON": return "TRX";
            case "BNB":  return "BNB";
            default:     return chain;
        }
    }

    /**
     * Drops the sign with abs, then formats through double in US style with at most four decimals
     * and no trailing zeros. For example, 1234.56789 gives "1,234.5679" and 2.5 gives "2.5".
     */
    public static String formatAmount(@NonNull CryptoClient.Alert a) {
        NumberFormat fmt = NumberFormat.getNumberInstance(Locale.US);
        fmt.setMaximumFractionDigits(4);
        return fmt.format(a.delta.abs().doubleValue());
    }

    /**
     * Zero counts as non-negative here, so 0 gives "+0" while -0.1 gives "-0.1".
     */
    public static String formatSignedAmount(@NonNull CryptoClient.Alert a) {
        String sign = a.delta.signum() >= 0 ? "+" : "-";
        return sign + formatAmount(a);
    }

    /**
     * Upper-case headline for the hero card; a null kind and an unknown kind both read "ALERT".
     */
    public static String humanKindLabel(@Nullable String kind) {
        if (kind == null) return "ALERT";
        switch (kind) {
            case "LARGE_TRANSFER":      return "LARGE TRANSFER DETECTED";
            case "EXCHANGE_FLOW_IN":    return "EXCHANGE INFLOW";
            case "EXCHANGE_FLOW_OUT":   return "EXCHANGE OUTFLOW";
            case "TOKEN_ACTIVITY":      return "TOKEN ACTIVITY";
            case "DORMANT_REACTIVATED": return "DORMANT WALLET ACTIVITY";
            case "DRAIN":               return "OUTFLOW ALERT";
            case "THRESHOLD":           return "THRESHOLD CROSSED";
            default:                    return "ALERT";
        }
    }

    /**
     * Shorter subtitle for rows. The exchange-flow wording is used only when a counterparty is
     * set. Anything not matched above reaches the last line, including a null kind and exchange
     * flows without a counterparty.
     */
    public static String humanKind(@NonNull CryptoClient.Alert a) {
        if ("EXCHANGE_FLOW_IN".equals(a.kind) && a.counterpartyLabel != null) {
            return "Moved to " + a.counterpartyLabel;
        }
        if ("EXCHANGE_FLOW_OUT".equals(a.kind) && a.counterpartyLabel != null) {
            return "Withdrawn from " + a.counterpartyLabel;
        }
        if ("LARGE_TRANSFER".equals(a.kind)) return "Large transfer";
        if ("DORMANT_REACTIVATED".equals(a.kind)) return "Dormant wallet reactivated";
        if ("TOKEN_ACTIVITY".equals(a.kind)) return "Token activity";
        if ("DRAIN".equals(a.kind)) return "Outflow detected";
        return "Threshold crossed";
    }

    /**
     * Instant.parse expects an ISO-8601 instant in UTC, ending in Z. Blank input and parse
     * failures give an empty label instead of an error.
     */
    public static String humanAge(@Nullable String iso) {
        if (iso == null || iso.isEmpty()) return "";
        try {
            Instant then = Instant.parse(iso);
            long sec = ChronoUnit.SECONDS.between(then, Instant.now());
            if (sec < 60) return sec + "s ago";
            // Integer division truncates at each step. For example, 7199 s gives 119 m and so "1h
            // ago", and 100000 s gives 27 h and so "1d ago".
            long min = sec / 60;
            if (min < 60) return min + "m ago";
            long hr = min / 60;
            if (hr < 24) return hr + "h ago";
            long days = hr / 24;
            return days + "d ago";
        } catch (Exception e) {
            return "";
        }
    }

    public static String truncate(@Nullable String s) {
        if (s == null) return "";
        // Strings under 10 characters come back whole. Longer ones keep the first 6 and last 4
        // characters around "...", so "abcdefghijkl" gives "abcdef...ijkl".
        if (s.length() < 10) return s;
        return s.substring(0, 6) + "..." + s.substring(s.length() - 4);
    }

    /**
     * A null chip is a no-op. Any severity other than HIGH or LOW, null included, is shown as MED.
     */
    public static void applySeverity(@Nullable TextView chip, @Nullable String severity) {
        if (chip == null) return;
        if ("HIGH".equals(severity)) {
            chip.setText("◆ HIGH");
            chip.setBackgroundResource(R.drawable.bg_sentinel_severity_high);
        } else if ("LOW".equals(severity)) {
            chip.setText("◆ LOW");
            chip.setBackgroundResource(R.drawable.bg_sentinel_severity_low);
        } else {
            chip.setText("◆ MED");
            chip.setBackgroundResource(R.drawable.bg_sentinel_severity_medium);
        }
    }
}
