/*
 * Runs a currency converter screen that converts a typed amount from one currency into a chosen
 * target and into a quick list of the other supported currencies. onCreate binds views and
 * listeners, seeds the amount, then calls loadRates, which fetches a rate table for fromCode on
 * the single io thread and posts the result back to the main looper. onRatesResult stores the
 * table and drives recompute, refreshQuickList and refreshQuickSectionTitle, the same trio that
 * input edits, row taps and the "to" picker call. Changing fromCode needs a new fetch, while
 * changing toCode only recomputes against the loaded table. Fields and views are read and written
 * on the main thread; the io task touches only the captured base and the application context.
 */
package global.omemo.app.miniapps.currency;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Currency converter — a single screen with the two currency cards,
 * the quick-conversion list, the MORE/LESS toggle and the SEND button.
 *
 * <p>Rates are loaded from {@link FxClient} for the current "from"
 * currency (USD by default). The input amount is converted into the
 * other supported currencies, using a cross rate when the loaded
 * table has a different base.
 *
 * <p>The currency picker dialogs use
 * {@link com.google.android.material.dialog.MaterialAlertDialogBuilder}.
 */
public class CurrencyConverterActivity extends XmppActivity {

    /** Supported currency codes. */
    private static final String[] CURRENCIES = {
            "USD", "EUR", "GBP", "JPY", "CHF", "CAD", "AUD", "NZD",
            "CNY", "HKD", "SGD", "INR", "KRW", "TWD", "THB",
            "MXN", "BRL", "ARS", "COP", "CLP",
            "ZAR", "TRY", "AED", "SAR",
            "SEK", "NOK", "DKK", "PLN", "CZK", "HUF",
    };

    /** ISO-4217 → currency symbol. */
    private static final Map<String,String> SYMBOLS = new HashMap<>();
    static {
        // Several codes share a symbol ("$", "¥", "kr"), so the symbol alone does not identify the
        // currency. formatMoneyWithSymbol falls back to the code plus a space for any code missing
        // here.
        SYMBOLS.put("USD", "$");        SYMBOLS.put("EUR", "€");
        SYMBOLS.put("GBP", "£");        SYMBOLS.put("JPY", "¥");
        SYMBOLS.put("CHF", "₣");        SYMBOLS.put("CAD", "C$");
        SYMBOLS.put("AUD", "A$");       SYMBOLS.put("NZD", "NZ$");
        SYMBOLS.put("CNY", "¥");        SYMBOLS.put("HKD", "HK$");
        SYMBOLS.put("SGD", "S$");       SYMBOLS.put("INR", "₹");
        SYMBOLS.put("KRW", "₩");        SYMBOLS.put("TWD", "NT$");
        SYMBOLS.put("THB", "฿");        SYMBOLS.put("MXN", "MX$");
        SYMBOLS.put("BRL", "R$");       SYMBOLS.put("ARS", "$");
        SYMBOLS.put("COP", "$");        SYMBOLS.put("CLP", "$");
        SYMBOLS.put("ZAR", "R");        SYMBOLS.put("TRY", "₺");
        SYMBOLS.put("AED", "د.إ");      SYMBOLS.put("SAR", "﷼");
        SYMBOLS.put("SEK", "kr");       SYMBOLS.put("NOK", "kr");
        SYMBOLS.put("DKK", "kr");       SYMBOLS.put("PLN", "zł");
        SYMBOLS.put("CZK", "Kč");       SYMBOLS.put("HUF", "Ft");
    }

    /** Flag emojis — falls back to "" if missing. */
    private static final Map<String,String> FLAGS = new HashMap<>();
    static {
        // Lookups go through flagFor or getOrDefault, so a code with no entry renders an empty
        // flag rather than "null".
        FLAGS.put("USD", "🇺🇸");        FLAGS.put("EUR", "🇪🇺");
        FLAGS.put("GBP", "🇬🇧");        FLAGS.put("JPY", "🇯🇵");
        FLAGS.put("CHF", "🇨🇭");        FLAGS.put("CAD", "🇨🇦");
        FLAGS.put("AUD", "🇦🇺");        FLAGS.put("NZD", "🇳🇿");
        FLAGS.put("CNY", "🇨🇳");        FLAGS.put("HKD", "🇭🇰");
        FLAGS.put("SGD", "🇸🇬");        FLAGS.put("INR", "🇮🇳");
        FLAGS.put("KRW", "🇰🇷");        FLAGS.put("TWD", "🇹🇼");
        FLAGS.put("THB", "🇹🇭");        FLAGS.put("MXN", "🇲🇽");
        FLAGS.put("BRL", "🇧🇷");        FLAGS.put("ARS", "🇦🇷");
        FLAGS.put("COP", "🇨🇴");        FLAGS.put("CLP", "🇨🇱");
        FLAGS.put("ZAR", "🇿🇦");        FLAGS.put("TRY", "🇹🇷");
        FLAGS.put("AED", "🇦🇪");        FLAGS.put("SAR", "🇸🇦");
        FLAGS.put("SEK", "🇸🇪");        FLAGS.put("NOK", "🇳🇴");
        FLAGS.put("DKK", "🇩🇰");        FLAGS.put("PLN", "🇵🇱");
        FLAGS.put("CZK", "🇨🇿");        FLAGS.put("HUF", "🇭🇺");
    }

    /**
     * How many quick-conversion rows show by default. Anything past
     * this is wrapped under a MORE/LESS toggle.
     */
    private static final int QUICK_COLLAPSED_COUNT = 5;

    /**
     * A single thread means at most one rate fetch runs at a time. onDestroy shuts it down, and
     * loadRates checks isShutdown before submitting a follow-up fetch.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText amountInput;
    private TextView fromFlag;
    private TextView fromLabel;
    private TextView toFlag;
    private TextView convertedAmount;
    private TextView rateLine;
    private TextView statusLine;
    private TextView quickSectionTitle;
    private LinearLayout quickList;
    private TextView quickMoreToggle;
    private View sendButton;

    /**
     * fromCode is the base requested from FxClient, so changing it calls loadRates. toCode is only
     * applied through rateBetween against whatever table is loaded.
     */
    private String fromCode = "USD";
    private String toCode = "EUR";
    /**
     * Null before the first successful fetch and after a failed one. recompute returns early and
     * refreshQuickList leaves the list empty while it is null.
     */
    private FxClient.Rates loadedRates;
    /**
     * Set in loadRates and cleared in onRatesResult, so a second request made while one is in
     * flight is dropped instead of queued.
     */
    private boolean loading = false;

    /**
     * MORE/LESS expand state for the quick-conversion list. Starts
     * collapsed; the toggle flips it.
     */
    private boolean quickExpanded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_converter);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        amountInput = findViewById(R.id.amount_input);
        fromFlag = findViewById(R.id.from_flag);
        fromLabel = findViewById(R.id.from_label);
        toFlag = findViewById(R.id.to_flag);
        convertedAmount = findViewById(R.id.converted_amount);
        rateLine = findViewById(R.id.rate_line);
        statusLine = findViewById(R.id.status_line);
        quickSectionTitle = findViewById(R.id.quick_section_title);
        quickList = findViewById(R.id.quick_list);
        quickMoreToggle = findViewById(R.id.quick_more_toggle);
        sendButton = findViewById(R.id.send_button);
        // Flipping the flag only changes row visibility; rows are not rebuilt, so the choice
        // survives later rebuilds.
        quickMoreToggle.setOnClickListener(v -> {
            quickExpanded = !quickExpanded;
            applyQuickListVisibility();
        });

        View swapButton = findViewById(R.id.swap_button);

        // Tapping a card opens the currency picker; the swap button
        // exchanges "from" and "to".
        findViewById(R.id.from_card).setOnClickListener(v -> showCurrencyPicker(true));
        fromFlag.setOnClickListener(v -> showCurrencyPicker(true));
        fromLabel.setOnClickListener(v -> showCurrencyPicker(true));
        findViewById(R.id.to_card).setOnClickListener(v -> showCurrencyPicker(false));
        toFlag.setOnClickListener(v -> showCurrencyPicker(false));
        // The rate line sits on the "to" card, so tapping it also opens the "to" picker.
        rateLine.setOnClickListener(v -> showCurrencyPicker(false));
        swapButton.setOnClickListener(v -> swapCurrencies());

        // Wire amount input — re-render conversions as the user types.
        amountInput.addTextChangedListener(new TextWatcher() {
            // Runs on every edit. Before any rates load, recompute and the quick list return
            // early, but the section title still tracks the amount.
            @Override public void afterTextChanged(Editable s) {
                recompute();
                refreshQuickList();
                refreshQuickSectionTitle();
            }
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int c) {}
        });

        sendButton.setOnClickListener(v -> sendToContact());

        // Setting text fires the watcher once with 1000 before rates exist, so the title shows
        // "QUICK · $1,000.00" at once, and conversions appear after loadRates returns.
        amountInput.setText("1000");
        renderCurrencyLabels();
        loadRates();
    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a fetch in progress and rejects new tasks.
        io.shutdownNow();
    }

    /**
     * Apply the MORE/LESS visibility state to the rendered quick
     * rows. With few rows, all are shown and the toggle is hidden.
     */
    private void applyQuickListVisibility() {
        // Guards calls made before onCreate has bound the views.
        if (quickList == null || quickMoreToggle == null) return;
        int total = quickList.getChildCount();
        // With few rows there is nothing to hide. With all 28 rows present (30 codes minus "from"
        // and "to"), the collapsed list shows rows 0–4 and the toggle reads "MORE  ▾  (23)".
        if (total <= QUICK_COLLAPSED_COUNT) {
            for (int i = 0; i < total; i++) {
                quickList.getChildAt(i).setVisibility(View.VISIBLE);
            }
            quickMoreToggle.setVisibility(View.GONE);
            return;
        }
        for (int i = 0; i < total; i++) {
            boolean visible = quickExpanded || i < QUICK_COLLAPSED_COUNT;
            quickList.getChildAt(i).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        quickMoreToggle.setVisibility(View.VISIBLE);
        quickMoreToggle.setText(quickExpanded
                ? "LESS  ▴"
                : "MORE  ▾  (" + (total - QUICK_COLLAPSED_COUNT) + ")");
    }

    private static String currencyName(String code) {
        try {
            // Currency.getInstance throws IllegalArgumentException for a code it does not know, in
            // which case the raw code is shown. Locale.US keeps names in English, such as "US
            // Dollar", whatever the device language.
            return Currency.getInstance(code).getDisplayName(Locale.US);
        } catch (IllegalArgumentException ignore) {
            return code;
        }
    }

    private static String flagFor(String code) {
        String f = FLAGS.get(code);
        return f == null ? "" : f;
    }

    private static String formatMoney(double value, String currencyCode) {
        // JPY, KRW and CLP are shown without decimals and every other code with exactly two. For
        // example 1234.6 JPY gives "1,235" and 920.456 EUR gives "920.46". Locale.US fixes comma
        // grouping and a dot decimal separator.
        int decimals = isZeroDecimalCurrency(currencyCode) ? 0 : 2;
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(decimals);
        nf.setMaximumFractionDigits(decimals);
        nf.setGroupingUsed(true);
        return nf.format(value);
    }

    private static String formatMoneyWithSymbol(double value, String currencyCode) {
        String sym = SYMBOLS.get(currencyCode);
        if (sym == null) sym = currencyCode + " ";
        return sym + formatMoney(value, currencyCode);
    }

    private static String formatRate(double rate) {
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        // Rates below 1 keep up to six decimals so small rates are not rounded away. For example
        // 0.0067123 gives "0.006712", while 149.5 gives "149.50" because at least two digits are
        // always shown.
        nf.setMaximumFractionDigits(rate < 1 ? 6 : 4);
        return nf.format(rate);
    }

    private static boolean isZeroDecimalCurrency(String code) {
        return "JPY".equals(code) || "KRW".equals(code) || "CLP".equals(code);
    }

    private void renderCurrencyLabels() {
        fromFlag.setText(FLAGS.getOrDefault(fromCode, ""));
        fromLabel.setText(fromCode + " · " + currencyName(fromCode));
        toFlag.setText(FLAGS.getOrDefault(toCode, ""));
    }

    private void loadRates() {
        // Only one fetch is in flight at a time. A "from" change made during a load is not lost,
        // because the posted callback compares the captured base with the current fromCode and
        // fetches again.
        if (loading) return;
        loading = true;
        // Send stays disabled until recompute succeeds with a positive amount.
        sendButton.setEnabled(false);
        statusLine.setText(R.string.cc_rate_loading);
        // Captured so the result callback can tell whether the user changed "from" while the fetch
        // ran.
        final String base = fromCode;
        io.execute(() -> {
            FxClient.Rates r;
            String err = null;
            try {
                r = FxClient.getRates(getApplicationContext(), base);
            } catch (Exception e) {
                r = null;
                // The exception message is passed through MiniAppErrors.friendly, and the returned
                // text is shown in the rate line by onRatesResult.
                err = global.omemo.app.miniapps.MiniAppErrors.friendly(e.getMessage());
            }
            final FxClient.Rates finalRates = r;
            final String finalErr = err;
            // Results are applied on the main looper because they update views and fields that the
            // UI listeners also use.
            ui.post(() -> {
                onRatesResult(finalRates, finalErr);
                // onRatesResult has already cleared loading, so this follow-up loadRates is not
                // dropped by the guard.
                if (!base.equals(fromCode) && !io.isShutdown()) loadRates();
            });
        });
    }

    private void onRatesResult(FxClient.Rates rates, String error) {
        loading = false;
        // On failure the table is discarded, the card shows a dash, the quick list is emptied, and
        // applyQuickListVisibility hides the toggle because it now has zero rows.
        if (rates == null) {
            loadedRates = null;
            statusLine.setText(R.string.cc_rate_unavailable);
            convertedAmount.setText("—");
            rateLine.setText(error == null ? "" : error);
            sendButton.setEnabled(false);
            quickList.removeAllViews();
            applyQuickListVisibility();
            return;
        }
        loadedRates = rates;
        recompute();
        refreshQuickList();
        refreshQuickSectionTitle();
    }

    /**
     * Rate for converting {@code from} into {@code to}, read directly
     * when {@code from} is the table's base, otherwise derived as a
     * cross rate. Returns null when either leg is missing.
     */
    private static Double rateBetween(FxClient.Rates r, String from, String to) {
        if (r == null || r.rates == null) return null;
        // The direct path is used when the table's base matches "from", compared
        // case-insensitively, with the target code upper-cased for the lookup.
        if (r.base.equalsIgnoreCase(from)) {
            return r.rates.get(to.toUpperCase(Locale.US));
        }
        // Cross rate through the table's base currency.
        Double fromRate = r.rates.get(from.toUpperCase(Locale.US));
        // Cross rate example: with a EUR-based table holding USD 1.10 and GBP 0.85, USD→GBP is
        // 0.85 / 1.10 ≈ 0.7727.
        Double toRate = r.rates.get(to.toUpperCase(Locale.US));
        if (fromRate == null || toRate == null) return null;
        // A zero leg would make the division infinite, so it is treated as missing.
        if (fromRate == 0) return null;
        return toRate / fromRate;
    }

    private static double parseAmount(CharSequence s) {
        if (s == null) return 0;
        // A comma is read as a decimal point, so "12,5" parses as 12.5.
        String raw = s.toString().trim().replace(",", ".");
        if (raw.isEmpty()) return 0;
        // Empty or unparseable input becomes 0, which callers treat as no amount: the send button
        // is disabled and no quick rows are built.
        try { return Double.parseDouble(raw); } catch (NumberFormatException e) { return 0; }
    }

    private void recompute() {
        if (loadedRates == null) return;
        double amount = parseAmount(amountInput == null ? null : amountInput.getText());
        Double rate = rateBetween(loadedRates, fromCode, toCode);
        if (rate == null) {
            convertedAmount.setText("—");
            rateLine.setText("");
            sendButton.setEnabled(false);
            return;
        }
        // For example, 1000 USD at 0.92 shows "€920.00" and a rate line reading "EUR · 1 USD =
        // 0.92 EUR".
        double converted = amount * rate;
        convertedAmount.setText(formatMoneyWithSymbol(converted, toCode));
        rateLine.setText(toCode + " · 1 " + fromCode + " = " +
                formatRate(rate) + " " + toCode);
        // When the table is not stale, the status shows its age from fetchedAtMs with one-second
        // resolution, such as "Rate refreshed 5 minutes ago".
        boolean isStale = loadedRates.stale;
        if (isStale) {
            statusLine.setText(R.string.cc_rate_stale);
        } else {
            statusLine.setText("Rate refreshed " +
                    DateUtils.getRelativeTimeSpanString(loadedRates.fetchedAtMs,
                            System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS));
        }
        // Send needs both a known rate and a positive amount.
        sendButton.setEnabled(amount > 0);
    }

    private void refreshQuickList() {
        if (quickList == null) return;
        // Rows are rebuilt from scratch on every call. The list is cleared before the null and
        // amount checks, so with no table or no amount it stays empty.
        quickList.removeAllViews();
        if (loadedRates == null) return;
        double amount = parseAmount(amountInput == null ? null : amountInput.getText());
        if (amount <= 0) return;

        LayoutInflater inflater = LayoutInflater.from(this);
        for (String code : CURRENCIES) {
            // "from" and "to" never appear as rows, and codes with no rate are skipped, so the row
            // count varies.
            if (code.equals(fromCode) || code.equals(toCode)) continue;
            Double rate = rateBetween(loadedRates, fromCode, code);
            if (rate == null) continue;
            double converted = amount * rate;

            View row = inflater.inflate(R.layout.item_currency_quick_row, quickList, false);
            ((TextView) row.findViewById(R.id.quick_flag)).setText(flagFor(code));
            ((TextView) row.findViewById(R.id.quick_code)).setText(code);
            ((TextView) row.findViewById(R.id.quick_amount)).setText(formatMoneyWithSymbol(converted, code));
            // The delta badge is not shown.
            row.findViewById(R.id.quick_delta).setVisibility(View.GONE);
            // Each listener captures its own code, so a tap always selects the currency the row
            // shows.
            row.setOnClickListener(v -> onQuickRowClicked(code, row));
            quickList.addView(row);
        }
        // The rebuild may have changed the row count, so re-apply
        // MORE/LESS visibility.
        applyQuickListVisibility();
    }

    private void refreshQuickSectionTitle() {
        if (quickSectionTitle == null) return;
        double amount = parseAmount(amountInput == null ? null : amountInput.getText());
        if (amount <= 0) {
            quickSectionTitle.setText("QUICK");
        } else {
            // The title shows the source amount with the "from" symbol, so it changes when "from"
            // changes even before new rates arrive.
            quickSectionTitle.setText("QUICK · " + formatMoneyWithSymbol(amount, fromCode));
        }
    }

    private void onQuickRowClicked(String code, @SuppressWarnings("unused") View row) {
        // Tap to set "to" and refresh the main conversion.
        toCode = code;
        renderCurrencyLabels();
        recompute();
        refreshQuickList();
        refreshQuickSectionTitle();
    }

    private void showCurrencyPicker(final boolean isFromSelection) {
        String current = isFromSelection ? fromCode : toCode;
        String[] entries = new String[CURRENCIES.length];
        // Stays at index 0 (USD) if the current code is somehow not in CURRENCIES.
        int preselect = 0;
        for (int i = 0; i < CURRENCIES.length; i++) {
            String code = CURRENCIES[i];
            entries[i] = flagFor(code) + "  " + code + "  " + currencyName(code);
            if (code.equals(current)) preselect = i;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle(isFromSelection ? "From" : "To")
                .setSingleChoiceItems(entries, preselect, (dialog, which) -> {
                    // which indexes entries, which are built in CURRENCIES order, so the same
                    // index gives the code.
                    String picked = CURRENCIES[which];
                    if (isFromSelection) {
                        fromCode = picked;
                        renderCurrencyLabels();
                        // Even re-picking the current "from" fetches again, unless a load is
                        // already running, in which case the base-compare follow-up handles it.
                        loadRates();
                    } else {
                        toCode = picked;
                        renderCurrencyLabels();
                        recompute();
                        refreshQuickList();
                        refreshQuickSectionTitle();
                    }
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void swapCurrencies() {
        String tmp = fromCode;
        // After the swap, the loaded table still has the old base until the fetch returns.
        fromCode = toCode;
        toCode = tmp;
        // Re-render labels.
        renderCurrencyLabels();
        // FROM-base changes after swap — fetch the new base.
        loadRates();
        // Updated now because it depends only on the amount and the new fromCode; the conversion
        // and the quick list wait for the fetch.
        refreshQuickSectionTitle();
        // The quick list is rebuilt on the loadRates success path.
    }

    /**
     * "Send to a contact" hook — formats a short plain-text summary
     * of the conversion and hands it to ShareWithActivity as a
     * SEND intent so it can be shared into a chat.
     */
    private void sendToContact() {
        // Re-derives the numbers from current state instead of reading the displayed text, and
        // quietly does nothing without a rate or a positive amount.
        if (loadedRates == null) return;
        double amount = parseAmount(amountInput.getText());
        Double rate = rateBetween(loadedRates, fromCode, toCode);
        if (rate == null || amount <= 0) return;
        double converted = amount * rate;
        // Build the message via a localised template. Placeholders:
        //   %1$s amount-from (formatted)
        //   %2$s currency-from code
        //   %3$s amount-to (formatted)
        //   %4$s currency-to code
        //   %5$s rate string ("1 USD = X EUR")
        //   %6$s as-of date
        String amountFrom = formatMoney(amount, fromCode);
        // Amounts are formatted without symbols because the template receives the currency codes
        // separately.
        String amountTo = formatMoney(converted, toCode);
        // Same wording as the on-screen rate line, minus its leading target code.
        String rateStr = "1 " + fromCode + " = " + formatRate(rate) + " " + toCode;
        // Formats the fetch time as a date with an abbreviated month in the device's locale,
        // without the time of day.
        String ts = android.text.format.DateUtils.formatDateTime(this,
                loadedRates.fetchedAtMs,
                android.text.format.DateUtils.FORMAT_SHOW_DATE
                        | android.text.format.DateUtils.FORMAT_ABBREV_MONTH);
        String payload = getString(R.string.cc_send_message_format,
                amountFrom, fromCode, amountTo, toCode, rateStr, ts);
        // The explicit intent targets ShareWithActivity but uses the standard ACTION_SEND,
        // text/plain and EXTRA_TEXT shape, so the payload arrives as ordinary shared text.
        android.content.Intent i = new android.content.Intent(this,
                eu.pelnemex.conversations.ui.ShareWithActivity.class);
        i.setAction(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_TEXT, payload);
        startActivity(i);
    }
}
