/*
 * Drives a search-then-buy screen for phone numbers. A single background executor runs the backend
 * calls, and a main-thread Handler posts their results back to the views. doSearch validates the
 * form and hands off to searchInBackground, which feeds bindResults; bindResults renders the
 * prices, a regulatory-bundle prompt and one clickable row per number. A row click opens a
 * confirmation, whose confirm button calls doPurchase, which buys off the main thread and reports
 * through onPurchaseResult. The flag pendingRegulatoryBundleRequired is set by the latest search
 * and decides whether a purchase may go ahead with an empty bundle field.
 */
package global.omemo.app.miniapps.calls;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * VoIP buy-number screen. Looking for an available number in a given
 * country + type, then purchasing it via the backend.
 *
 * Flow:
 *   1. User picks country ISO-3166 alpha-2 + number type + optional filter.
 *   2. Tap Search -> backend returns matching available numbers.
 *      Renders a row per number.
 *   3. Tap a row -> confirmation dialog -> tap Confirm -> backend buys
 *      the number.
 *   4. Success -> a dialog confirms the purchase and closes the screen.
 *
 * A single column scroll, results below the search form.
 */
public class BuyNumberActivity extends XmppActivity {

    // Picker dropdown presents the localized user-facing labels; these are
    // the matching wire values we send to the backend.
    private static final String[] NUMBER_TYPE_WIRE = {
            "Local", "Mobile", "TollFree", "National"
    };

    /**
     * Returns the localized labels in the same order as NUMBER_TYPE_WIRE, so an index into one
     * array selects the matching entry in the other; doSearch relies on this alignment to turn the
     * chosen label into a wire value.
     */
    private static String[] buildDisplayTypes(final Context context) {
        return new String[]{
                context.getString(R.string.buy_number_type_local),
                context.getString(R.string.buy_number_type_mobile),
                context.getString(R.string.buy_number_type_tollfree),
                context.getString(R.string.buy_number_type_national)
        };
    }

    /**
     * Has one thread, so the country load, searches and purchases run one after another in
     * submission order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts background results onto the main thread, where the views may be changed.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private AutoCompleteTextView countryPicker;
    private AutoCompleteTextView typePicker;
    private TextInputEditText filterField;
    private TextInputEditText regulatoryBundleField;
    private TextView searchBtn;
    private TextView priceLine;
    private TextView regulatoryWarning;
    private TextInputLayout regulatoryBundleLayout;
    private LinearLayout resultsContainer;
    private TextView statusLine;

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_number);

        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });
        // All views are looked up once here, and every later method assumes onCreate has already
        // run.
        countryPicker = findViewById(R.id.buy_number_country);
        typePicker = findViewById(R.id.buy_number_type);
        filterField = findViewById(R.id.buy_number_filter);
        searchBtn = findViewById(R.id.buy_number_search);
        priceLine = findViewById(R.id.buy_number_price_line);
        regulatoryWarning = findViewById(R.id.buy_number_regulatory_warning);
        regulatoryBundleLayout = findViewById(R.id.buy_number_regulatory_bundle_layout);
        regulatoryBundleField = findViewById(R.id.buy_number_regulatory_bundle);
        resultsContainer = findViewById(R.id.buy_number_results);
        statusLine = findViewById(R.id.buy_number_status);

        // Static country picker.
        // The picker shows friendly names but submits the ISO-alpha-2.
        final List<VoipClient.Country> countries = Arrays.asList(
                new VoipClient.Country("US", "United States"),
                new VoipClient.Country("CA", "Canada"),
                new VoipClient.Country("GB", "United Kingdom"),
                new VoipClient.Country("DE", "Germany"),
                new VoipClient.Country("FR", "France"),
                new VoipClient.Country("CH", "Switzerland"),
                new VoipClient.Country("AU", "Australia"),
                new VoipClient.Country("NL", "Netherlands"),
                new VoipClient.Country("SE", "Sweden"),
                new VoipClient.Country("IE", "Ireland")
        );
        // Seeds the picker with a fixed list so it works before, or without, the backend list from
        // loadCountries; the adapter shows each Country through its toString.
        countryPicker.setAdapter(new ArrayAdapter<VoipClient.Country>(this,
                android.R.layout.simple_list_item_1, countries));
        // Passing false sets the text without filtering, so the dropdown does not open on start;
        // this default must equal a Country name for pickerCountryCode to resolve it to US.
        countryPicker.setText("United States", false);

        final String[] displayTypes = buildDisplayTypes(this);
        typePicker.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, displayTypes));
        // Defaults to the first label, which maps to the Local wire value.
        typePicker.setText(displayTypes[0], false);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { doSearch(); }
        });

        // Load the supported countries from the backend in the background.
        io.execute(this::loadCountries);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a running backend call and drops queued tasks, and any later
        // execute on io is rejected.
        io.shutdownNow();
    }

    /**
     * Resolves the picker text to an ISO code. Two letters are upper-cased as typed, so "gb"
     * becomes "GB". Any other text is compared, ignoring case, with each Country name in the
     * current adapter. Returns an empty string when nothing matches, which doSearch treats as
     * invalid.
     */
    private String pickerCountryCode() {
        final String raw = countryPicker.getText().toString().trim();
        // Accept either a 2-letter ISO code typed directly, or a friendly
        // name from the dropdown ("United States" -> "US"). The autocomplete
        // populates with full names, so we map back.
        if (raw.length() == 2 && raw.matches("[A-Za-z]{2}")) return raw.toUpperCase(Locale.US);
        // Reads whichever adapter is installed at call time, so once loadCountries has replaced
        // it, the backend list is searched instead of the built-in ten.
        final Adapter adapter = countryPicker.getAdapter();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                final Object o = adapter.getItem(i);
                // Items that are not Country instances are skipped rather than failing.
                if (o instanceof VoipClient.Country) {
                    final VoipClient.Country c = (VoipClient.Country) o;
                    if (c.name.equalsIgnoreCase(raw)) return c.code;
                }
            }
        }
        return "";
    }

    /**
     * Runs on the io thread, and the adapter swap is posted to ui because views may only change on
     * the main thread. The current text is left as it is, so unless it is a two-letter code it
     * must also match a name in the new list to resolve.
     */
    private void loadCountries() {
        // Populate the picker with the list of supported countries.
        try {
            final List<VoipClient.Country> countries =
                    VoipClient.listCountries(getApplicationContext());
            ui.post(() -> {
                final ArrayAdapter<VoipClient.Country> adapter = new ArrayAdapter<>(BuyNumberActivity.this,
                        android.R.layout.simple_list_item_1, countries);
                countryPicker.setAdapter(adapter);
            });
        } catch (Exception e) {
            // Picker keeps the built-in country list.
        }
    }

    /**
     * Runs on the main thread from the Search button. Before submitting it resets the price strip,
     * the regulatory prompt, the flag and the old rows. It also disables the button until
     * bindResults re-enables it, so the button cannot start a second search while one is pending.
     */
    private void doSearch() {
        final String country = pickerCountryCode();
        // Rejects the empty result of an unmatched name, and any adapter code that is not two
        // characters long, before any backend call.
        if (country.length() != 2) {
            statusLine.setText(R.string.buy_number_invalid_country);
            return;
        }
        final String displayType = typePicker.getText().toString().trim();
        final String[] displayTypes = buildDisplayTypes(this);
        // Falls back to index 0 (Local) when the text matches no label exactly, for example if the
        // user typed over the picker; the comparison is case-sensitive after trimming.
        int typeIdx = 0;
        for (int i = 0; i < displayTypes.length; i++) {
            if (displayTypes[i].equals(displayType)) { typeIdx = i; break; }
        }
        // Example: picking the third label gives index 2, so the backend receives "TollFree" while
        // the status line shows the localized label.
        final String typeWire = NUMBER_TYPE_WIRE[typeIdx];
        // Capture the localized label for the status string too.
        final String wireDisplayType = displayTypes[typeIdx];
        // When the field has no text, an empty filter is passed on.
        final String filter = filterField.getText() == null
                ? "" : filterField.getText().toString().trim();

        searchBtn.setEnabled(false);
        statusLine.setText(getString(R.string.buy_number_searching_fmt, country, wireDisplayType));
        priceLine.setVisibility(View.GONE);
        regulatoryWarning.setVisibility(View.GONE);
        regulatoryBundleLayout.setVisibility(View.GONE);
        // Cleared together with the other search state, so the flag describes the search now
        // running and not the previous one.
        pendingRegulatoryBundleRequired = false;
        resultsContainer.removeAllViews();

        io.execute(() -> searchInBackground(country, typeWire, filter, wireDisplayType));
    }

    // True iff the most recent search reported the destination country
    // requires a regulatory bundle SID for purchase.
    private boolean pendingRegulatoryBundleRequired;

    /**
     * Runs on the io thread and asks for at most 20 numbers. Both outcomes are posted to
     * bindResults: on success the returned result goes with a null error, and on any exception a
     * null result goes with the exception message, which may itself be null.
     */
    private void searchInBackground(final String country, final String typeWire,
                                     final String filter, final String wireDisplayType) {
        try {
            final VoipClient.SearchResult result = VoipClient.searchNumbers(
                    getApplicationContext(), country, typeWire, filter, null, 20);
            ui.post(() -> bindResults(result, null, country, typeWire, wireDisplayType));
        } catch (Exception e) {
            ui.post(() -> bindResults(null, e.getMessage(), country, typeWire, wireDisplayType));
        }
    }

    /**
     * Re-enables Search first, so both success and failure leave the form usable. A null result
     * counts as failure: a recognized error code becomes a localized message; otherwise the raw
     * message is shown, or an empty string when the exception had none.
     */
    private void bindResults(final VoipClient.SearchResult result, final String errorMsg,
                             final String country, final String typeWire,
                             final String wireDisplayType) {
        searchBtn.setEnabled(true);
        if (result == null) {
            final String friendly = friendlyError(errorMsg);
            if (friendly != null) {
                statusLine.setText(friendly);
            } else {
                statusLine.setText(getString(R.string.buy_number_search_failed_fmt,
                        errorMsg == null ? "" : errorMsg));
            }
            return;
        }
        // The warning, the bundle field and the later check in doPurchase all follow this one
        // flag.
        pendingRegulatoryBundleRequired = result.regulatoryBundleRequired;
        regulatoryWarning.setVisibility(
                pendingRegulatoryBundleRequired ? View.VISIBLE : View.GONE);
        regulatoryBundleLayout.setVisibility(
                pendingRegulatoryBundleRequired ? View.VISIBLE : View.GONE);

        // Show the rate strip: monthly rental and inbound per-minute price.
        final int rentalCents = result.rentalCents;
        final int inboundCents = result.inboundCentsPerMin;
        priceLine.setText(getString(R.string.buy_number_price_strip_fmt,
                formatMoney(rentalCents), formatMoney(inboundCents)));
        priceLine.setVisibility(View.VISIBLE);

        // The price strip stays visible even when nothing matched.
        if (result.numbers.isEmpty()) {
            statusLine.setText(R.string.buy_number_no_match);
            return;
        }
        // The count both selects the plural form and fills its placeholder.
        statusLine.setText(getResources()
                .getQuantityString(R.plurals.buy_number_match_count,
                        result.numbers.size(), result.numbers.size()));

        final LayoutInflater inflater = LayoutInflater.from(this);
        // Each row captures its own number and the whole result, so a later click confirms with
        // the prices from the search that produced that row.
        for (final VoipClient.AvailableNumber n : result.numbers) {
            final View row = inflater.inflate(R.layout.item_available_number_row,
                    resultsContainer, false);
            ((TextView) row.findViewById(R.id.avail_number_e164)).setText(formatPretty(n.e164));
            // With no locality, the region is shown, or the country code when region is null as
            // well. With both present, for example locality Austin and region TX, the row reads
            // "Austin, TX".
            String locality = n.locality;
            if (locality == null || locality.isEmpty()) {
                locality = n.region != null ? n.region : country;
            } else if (n.region != null && !n.region.isEmpty()) {
                locality = locality + ", " + n.region;
            }
            ((TextView) row.findViewById(R.id.avail_number_locality)).setText(locality);
            // Voice is always listed, and SMS and MMS are added only when the number reports them,
            // for example giving the phone symbol followed by " SMS".
            final StringBuilder caps = new StringBuilder("📞");
            if (n.sms) caps.append(" SMS");
            if (n.mms) caps.append(" MMS");
            ((TextView) row.findViewById(R.id.avail_number_capabilities))
                    .setText(caps.toString());
            row.setOnClickListener(v -> onResultRowClicked(
                    n, country, typeWire, wireDisplayType, result));
            resultsContainer.addView(row);
        }
    }

    /**
     * Only unpacks the prices from the captured search result and hands off to the confirmation
     * dialog.
     */
    public void onResultRowClicked(final VoipClient.AvailableNumber n,
                                    final String country, final String typeWire,
                                    final String wireDisplayType,
                                    final VoipClient.SearchResult context) {
        confirmPurchase(n, country, typeWire, wireDisplayType,
                context.rentalCents, context.inboundCentsPerMin);
    }

    /**
     * Nothing is bought here: cancel dismisses with no callback, and only the confirm button calls
     * doPurchase. The message repeats the rental and per-minute prices shown in the price strip.
     */
    private void confirmPurchase(final VoipClient.AvailableNumber n,
                                 final String country, final String typeWire,
                                 final String wireDisplayType,
                                 final int rentalCents, final int inboundCentsPerMin) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.buy_number_confirm_title_fmt, formatPretty(n.e164)))
                .setMessage(getString(R.string.buy_number_confirm_message_fmt,
                        formatMoney(rentalCents),
                        formatMoney(inboundCentsPerMin)))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.buy_number_confirm_button, (d, w) ->
                        doPurchase(n, country, typeWire, wireDisplayType))
                .show();
    }

    private void doPurchase(final VoipClient.AvailableNumber n,
                             final String country, final String typeWire,
                             final String wireDisplayType) {
        // The bundle field is read at confirm time rather than search time, so edits made after
        // searching are used.
        final String bundle = regulatoryBundleField.getText() == null
                ? "" : regulatoryBundleField.getText().toString().trim();
        // Checked on the main thread before any backend call. With the flag set and an empty
        // field, the purchase is refused and focus moves to the field, so the user can fill it in
        // and tap the row again.
        if (pendingRegulatoryBundleRequired && bundle.isEmpty()) {
            statusLine.setText(R.string.buy_number_bundle_required_inline);
            regulatoryBundleField.requestFocus();
            return;
        }
        statusLine.setText(getString(R.string.buy_number_purchasing_fmt, n.e164));
        // Disables Search while the purchase runs, and onPurchaseResult re-enables it on either
        // outcome.
        searchBtn.setEnabled(false);
        // Turns the search wire value into the form given to purchaseNumber, for example TollFree
        // becomes TOLL_FREE.
        final String numberType = mapWireToDbType(typeWire);
        io.execute(() -> purchaseInBackground(n, numberType, country, bundle));
    }

    /**
     * Runs on the io thread after any earlier queued work, and sends an empty bundle as null. As
     * in the search, the exception message is posted when the call throws.
     */
    private void purchaseInBackground(final VoipClient.AvailableNumber n,
                                       final String numberType,
                                       final String country,
                                       final String bundle) {
        try {
            final VoipClient.OwnedNumber owned = VoipClient.purchaseNumber(
                    getApplicationContext(),
                    n.e164,
                    numberType,
                    country,
                    null,
                    bundle.isEmpty() ? null : bundle);
            ui.post(() -> onPurchaseResult(owned, null));
        } catch (Exception e) {
            ui.post(() -> onPurchaseResult(null, e.getMessage()));
        }
    }

    /**
     * Package-private, and BuyNumberActivity$$ExternalSyntheticLambda3 calls it for id 0. On
     * success, a dialog's Done button closes the screen. On failure, the message appears both in
     * the status line and in a dialog whose button only dismisses it.
     */
    void onPurchaseResult(final VoipClient.OwnedNumber owned,
                                   final String errorMsg) {
        searchBtn.setEnabled(true);
        if (owned != null) {
            statusLine.setText(getString(R.string.buy_number_purchased_fmt, owned.e164));
            // Confirming the dialog closes this screen.
            new MaterialAlertDialogBuilder(this)
                    .setTitle(getString(R.string.buy_number_owned_title_fmt, formatPretty(owned.e164)))
                    .setMessage(R.string.buy_number_owned_message)
                    .setPositiveButton(R.string.buy_number_done, this::onPurchaseDoneClick)
                    .show();
        } else {
            final String friendly = friendlyError(errorMsg);
            final String message = friendly != null
                    ? friendly
                    : getString(R.string.buy_number_purchase_failed_fmt,
                        errorMsg == null ? "" : errorMsg);
            statusLine.setText(message);
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.buy_number_failed_title)
                    .setMessage(message)
                    .setPositiveButton(R.string.buy_number_done, null)
                    .show();
        }
    }

    /**
     * Ignores both the dialog and the button that was pressed, and finishes the activity on every
     * call.
     */
    void onPurchaseDoneClick(final DialogInterface dialog, final int which) {
        finish();
    }

    /**
     * Any value other than the three listed, including Local or an unexpected string, becomes
     * LOCAL.
     */
    private static String mapWireToDbType(final String wire) {
        return switch (wire) {
            case "Mobile" -> "MOBILE";
            case "TollFree" -> "TOLL_FREE";
            case "National" -> "NATIONAL";
            default -> "LOCAL";
        };
    }

    /**
     * Example: 50 cents gives "$0.5000" and 1999 gives "$19.99". Negative amounts are also below
     * 100, so they take the four-decimal branch; -250 gives "$-2.5000".
     */
    private static String formatMoney(final int cents) {
        // Sub-dollar amounts (anything below $1) get 4-decimal precision.
        // Dollar-and-up amounts keep the standard 2-decimal currency formatting.
        if (cents < 100) {
            return "$" + String.format(Locale.US, "%.4f", cents / 100.0);
        }
        // Locale.US fixes the dollar sign and the grouping whatever the device locale, so 123456
        // cents shows as $1,234.56.
        return NumberFormat.getCurrencyInstance(Locale.US).format(cents / 100.0);
    }

    /**
     * Map known error codes in the backend's error message to a friendly
     * user-facing message. Returns null when no code is recognised — callers
     * fall back to the raw backend message in that case.
     */
    private String friendlyError(final String errorMsg) {
        // Codes are matched as quoted substrings and the first check that hits wins, so an error
        // text that names several codes gets the message of the earliest check.
        if (errorMsg == null) return null;
        if (errorMsg.contains("\"country_type_unavailable\""))
            return getString(R.string.buy_number_country_unavailable);
        if (errorMsg.contains("\"outbound_disabled\""))
            return getString(R.string.buy_number_outbound_disabled);
        if (errorMsg.contains("\"wrong_provider\""))
            return getString(R.string.buy_number_wrong_provider);
        if (errorMsg.contains("\"config_invalid\""))
            return getString(R.string.buy_number_config_invalid);
        if (errorMsg.contains("\"provider_failed\""))
            return getString(R.string.buy_number_provider_failed);
        // When both amounts parse, for example requiredCents 500 and balanceCents 80, the message
        // shows $5.00 and $0.8000 through formatMoney; if either amount is missing, the generic
        // message is used.
        if (errorMsg.contains("\"insufficient_balance\"")) {
            // Pull required / balance cents out of the structured error body
            // when present so the user sees the actual numbers instead of a
            // generic top-up prompt.
            final Long required = extractLongField(errorMsg, "requiredCents");
            final Long balance = extractLongField(errorMsg, "balanceCents");
            if (required != null && balance != null) {
                return getString(R.string.buy_number_insufficient_balance_fmt,
                        formatMoney(required.intValue()),
                        formatMoney(balance.intValue()));
            }
            return getString(R.string.buy_number_insufficient_balance);
        }
        // Two codes share one message.
        if (errorMsg.contains("\"billing_failed\"")
                || errorMsg.contains("\"balance_drained_during_purchase\""))
            return getString(R.string.buy_number_billing_failed);
        if (errorMsg.contains("\"already_owned\""))
            return getString(R.string.buy_number_already_owned);
        if (errorMsg.contains("\"regulatory_bundle_required\""))
            return getString(R.string.buy_number_regulatory_required);
        if (errorMsg.contains("\"twilio_trial_limit\""))
            return getString(R.string.buy_number_twilio_trial_limit);
        return null;
    }

    /**
     * Pull a numeric JSON field out of the error message by
     * regex-extracting the field name we want.
     */
    private static Long extractLongField(final String errorMsg, final String fieldName) {
        // The field name is quoted literally into a pattern that needs the quoted key, a colon and
        // an integer. A decimal such as 12.5 yields 12, because matching stops at the dot, and a
        // quoted number does not match at all. Only the first occurrence is used.
        if (errorMsg == null) return null;
        final Matcher m = Pattern
                .compile("\"" + Pattern.quote(fieldName)
                        + "\"\\s*:\\s*(-?\\d+)")
                .matcher(errorMsg);
        if (!m.find()) return null;
        try {
            // Digits too long for a long throw NumberFormatException, which is reported as null.
            return Long.parseLong(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Groups +1 numbers as "+1 XXX XXX XXXX"; others are shown unchanged.
    private static String formatPretty(final String e164) {
        // A null number is shown as empty text.
        if (e164 == null) return "";
        // Needs exactly +1 followed by ten digits: +14155550123 becomes "+1 415 555 0123", and any
        // other length, even with +1, is returned unchanged.
        if (e164.startsWith("+1") && e164.length() == 12) {
            return "+1 " + e164.substring(2, 5) + " "
                    + e164.substring(5, 8) + " " + e164.substring(8);
        }
        return e164;
    }
}
