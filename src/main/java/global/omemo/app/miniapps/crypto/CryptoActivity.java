/*
 * Shows the user's watched crypto addresses with their balances and USD values, plus a rotating
 * banner of balance alerts. onStart calls reload, which runs loadDataInBackground on the single io
 * thread. That method fetches watches, prices and unacknowledged alerts, then posts
 * applyReloadResult to the main thread, which fills the adapter and rebuilds the banner. Each row
 * fetches its missing balance on io, caches it in balanceCache and runs the alert detector, and
 * the detector can add more banner entries. New addresses come from a dialog whose address field a
 * QR scan can fill; the watch is sent on io, and a successful result triggers another reload.
 */
package global.omemo.app.miniapps.crypto;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.QrCodeScanningActivity;

import global.omemo.app.brand.BrandPalette;
import global.omemo.app.miniapps.books.SimpleTextWatcher;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Crypto mini-app: list of watched addresses with balances, USD values and
 * balance-change alerts.
 */
public class CryptoActivity extends QrCodeScanningActivity {

  /**
   * One worker thread: watch-list loads, balance fetches, adds and acknowledgements run one at a
   * time in the order they were submitted, so a reload queued behind slow balance fetches waits
   * for them. onDestroy shuts it down, and after that reload and seedAlertsFromServer return
   * early.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  /**
   * Main-thread handler that delivers background results back to the views.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final Adapter adapter = new Adapter();

  private RecyclerView list;
  private TextView empty;
  private TextView errorBanner;
  private TextView headerSubtitle;
  private TextView alertCountBadge;
  private View thresholdBanner;
  private TextView thresholdSummary;

  /**
   * Entries shown in the top banner, rebuilt on each successful reload; alertCarouselIndex points
   * at the entry currently on screen.
   */
  private final List<TopAlert> activeAlerts = new ArrayList<>();
  private int alertCarouselIndex = 0;
  /**
   * Queues both the carousel tick and the auto-ack task, so each removeCallbacks call names the
   * specific runnable it cancels.
   */
  private final Handler alertCarouselHandler = new Handler(Looper.getMainLooper());
  /**
   * Held as one instance so that removeCallbacks can match and cancel the same runnable
   * postDelayed queued; a fresh method reference would be a different object and would not match.
   */
  private final Runnable alertCarouselTick = this::cycleAlertBanner;
  /**
   * Each alert stays in the banner for 4 seconds before the carousel moves on.
   */
  private static final long ALERT_CAROUSEL_INTERVAL_MS = 4000L;

  /**
   * Alert ids shown in activeAlerts that are still waiting to be acknowledged
   * by {@link #autoAckPendingAlerts()} after the delay.
   */
  private final List<String> pendingAckIds = new ArrayList<>();
  /**
   * Kept as a single instance for the same removeCallbacks matching as alertCarouselTick.
   */
  private final Runnable autoAckTask = this::autoAckPendingAlerts;
  /**
   * Pending ids are acknowledged 5 seconds after the banner is seeded, unless onPause or a new
   * reload cancels the task first.
   */
  private static final long ALERT_AUTO_ACK_DELAY_MS = 5000L;

  /**
   * Price per price id, replaced as a whole on the main thread after each load; formatUsdLine
   * reads it whenever a row is bound.
   */
  private final Map<String, Double> prices = new HashMap<>();
  /** Balances by watch id; cleared on every reload. */
  private final Map<String, java.math.BigDecimal> balanceCache = new ConcurrentHashMap<>();
  /**
   * Last known balance per watch, passed to CryptoAlertDetector; it is assigned in onCreate, and
   * applyAlertState skips detection while it is null.
   */
  private CryptoAlertCache alertCache;

  /* ----- Add-watch dialog state ----- */
  /** Chains offered by the picker. */
  private final List<String> activeChains =
      new ArrayList<>(java.util.Arrays.asList("BTC", "ETH", "POLYGON", "BASE", "TRON", "SOL"));

  /** Address field filled in by the QR scan callback. */
  private TextInputEditText pendingAddrField;
  /**
   * Chain picker of the open add dialog, set together with pendingAddrField and cleared on
   * dismiss; onQrCodeScanned changes it when the scan names a chain the picker offers.
   */
  private MaterialAutoCompleteTextView pendingChainPicker;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_crypto);

    // Uses the same handler that the click listeners dispatch to for the back action.
    findViewById(R.id.back_button).setOnClickListener(this::onBackClicked);

    list = findViewById(R.id.crypto_list);
    empty = findViewById(R.id.empty_state);
    errorBanner = findViewById(R.id.error_banner);
    headerSubtitle = findViewById(R.id.crypto_header_subtitle);
    alertCountBadge = findViewById(R.id.crypto_alert_count);
    thresholdBanner = findViewById(R.id.crypto_threshold_banner);
    thresholdSummary = findViewById(R.id.crypto_threshold_summary);
    // The adapter is attached once here; later loads swap its rows through Adapter.replace.
    list.setLayoutManager(new LinearLayoutManager(this));
    list.setAdapter(adapter);

    findViewById(R.id.fab_add_address).setOnClickListener(this::onAddClicked);

    // Created after the views exist; applyAlertState returns early until this is set.
    alertCache = new CryptoAlertCache(this);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Reloading on every start refreshes the list and balances whenever the screen becomes visible
    // again, for example after the detail screen closes.
    reload();
  }

  @Override
  public void refreshUiReal() {
    // No-op — data is refreshed in reload().
  }

  @Override
  public void onBackendConnected() {
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // shutdownNow interrupts a running task and discards queued ones; a result already posted
    // through ui can still run afterwards.
    io.shutdownNow();
    // Removing both callbacks stops the carousel and the auto-ack from acting after the activity
    // is destroyed.
    alertCarouselHandler.removeCallbacks(alertCarouselTick);
    alertCarouselHandler.removeCallbacks(autoAckTask);
  }

  /**
   * Cancels the delayed auto-ack if the activity is paused before it fires.
   */
  @Override
  public void onPause() {
    super.onPause();
    // Only the auto-ack is cancelled here; the carousel tick stays queued and keeps rotating while
    // the activity is paused.
    alertCarouselHandler.removeCallbacks(autoAckTask);
  }

  /* ============================================================
     Loading
     ============================================================ */

  private void reload() {
    // Returns once onDestroy has shut io down, so a late add-watch result does not submit work to
    // a stopped executor.
    if (io.isShutdown()) return;
    // The old error text is hidden before loading, so only a failure from this load is shown.
    errorBanner.setVisibility(View.GONE);
    // Clearing the cache makes every row bound after this point fetch its balance again.
    balanceCache.clear();
    io.execute(this::loadDataInBackground);
  }

  /**
   * Runs on io. If the watch-list fetch fails, fetchedList stays null and the exception message is
   * kept in errMsg, which applyReloadResult shows in the error banner.
   */
  void loadDataInBackground() {
    List<CryptoClient.Watch> fetchedList = null;
    String errMsg = null;
    try {
      fetchedList = CryptoClient.listWatches(getApplicationContext());
    } catch (Exception e) {
      errMsg = e.getMessage();
    }

    // Prices are requested only when watches exist, and the set removes duplicates; for example,
    // three ETH watches add a single id.
    Map<String, Double> nextPrices = new HashMap<>();
    if (fetchedList != null && !fetchedList.isEmpty()) {
      java.util.Set<String> geckoIds = new java.util.HashSet<>();
      for (CryptoClient.Watch w : fetchedList) {
        String id = CryptoClient.coingeckoIdForChain(w.chain);
        // Chains without a price id are skipped; formatUsdLine then returns an empty USD line for
        // their rows.
        if (id != null) {
          geckoIds.add(id);
        }
      }
      try {
        Map<String, Double> priced = CryptoClient.getPrices(getApplicationContext(), new ArrayList<>(geckoIds));
        nextPrices.putAll(priced);
      } catch (Exception ignored) {
        // Cards keep rendering without the USD line.
      }
    }

    /* Pending alerts from the backend; they feed the top banner and
       are acknowledged in the background later. */
    List<CryptoClient.Alert> fetchedAlerts = null;
    // If the alert fetch fails, fetchedAlerts stays null, and seedAlertsFromServer treats that as
    // no alerts.
    try {
      fetchedAlerts = CryptoClient.listAlerts(getApplicationContext(), null, true, 50);
    } catch (Exception ignored) {
    }

    // Copied into final locals because the posted lambda can only capture effectively final
    // values, and fetchedList and errMsg are reassigned above.
    final List<CryptoClient.Watch> finalList = fetchedList;
    final String finalErrMsg = errMsg;
    final List<CryptoClient.Alert> finalAlerts = fetchedAlerts;
    // Every view change for this load happens inside applyReloadResult on the main thread.
    ui.post(() -> applyReloadResult(nextPrices, finalList, finalAlerts, finalErrMsg));
  }

  private void applyReloadResult(Map<String, Double> nextPrices, List<CryptoClient.Watch> fetchedList,
                                 List<CryptoClient.Alert> fetchedAlerts, String errMsg) {
    // Prices are replaced even when the list fetch failed; in that case nextPrices is empty, so
    // the map ends up empty.
    prices.clear();
    prices.putAll(nextPrices);

    // A null list means the fetch failed: the rows already on screen stay, and only the error
    // banner changes.
    if (fetchedList != null) {
      adapter.replace(fetchedList);
      // A successful but empty list hides the RecyclerView and shows the empty-state view.
      if (fetchedList.isEmpty()) {
        list.setVisibility(View.GONE);
        empty.setVisibility(View.VISIBLE);
      } else {
        list.setVisibility(View.VISIBLE);
        empty.setVisibility(View.GONE);
      }
      // For example, three watches pass 3 into the subtitle format string.
      headerSubtitle.setText(getString(R.string.crypto_header_subtitle_fmt, fetchedList.size()));
      /* Reset alert state; it is rebuilt from the fetched alerts. */
      activeAlerts.clear();
      alertCarouselIndex = 0;
      pendingAckIds.clear();
      // Both timers are cancelled before reseeding so that no stale carousel tick or auto-ack runs
      // against the rebuilt lists.
      alertCarouselHandler.removeCallbacks(alertCarouselTick);
      alertCarouselHandler.removeCallbacks(autoAckTask);
      alertCountBadge.setVisibility(View.GONE);
      thresholdBanner.setVisibility(View.GONE);

      // Runs after the reset so the banner starts with only this load's alerts; rows bound later
      // may add detector alerts on top.
      seedAlertsFromServer(fetchedAlerts);
    } else {
      // A null message is formatted as an empty string.
      errorBanner.setText(getString(R.string.crypto_list_load_failed_fmt, errMsg == null ? "" : errMsg));
      errorBanner.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Builds activeAlerts from the backend alerts and starts the carousel
   * and the auto-ack timer. Runs on the UI thread. Does nothing for an
   * empty list.
   */
  private void seedAlertsFromServer(List<CryptoClient.Alert> alerts) {
    // The shutdown check keeps timers from being posted after onDestroy.
    if (alerts == null || alerts.isEmpty() || io.isShutdown()) return;
    for (CryptoClient.Alert a : alerts) {
      // Zero and negative deltas are both worded as drained; for example, an ETH alert with delta
      // -0.50 gives abs 0.5 and the summary "drained 0.5 ETH".
      boolean isIn = a.delta.signum() > 0;
      BigDecimal abs = a.delta.abs();
      String summary = (isIn ? "received " : "drained ")
          + (abs.signum() == 0 ? BigDecimal.ZERO : abs.stripTrailingZeros()).toPlainString()
          + " " + chainTicker(a.chain);
      activeAlerts.add(new TopAlert(a.watchedAddressId, truncate(a.address), summary));
      // Each seeded alert's id is queued for the batch acknowledgement.
      pendingAckIds.add(a.id);
    }
    renderActiveAlertBanner();
    // The carousel starts only with two or more entries; a single alert stays on screen.
    if (activeAlerts.size() >= 2) {
      alertCarouselHandler.postDelayed(alertCarouselTick, ALERT_CAROUSEL_INTERVAL_MS);
    }
    // The auto-ack is posted even for a single alert, so the seeded alerts are acknowledged about
    // 5 seconds later unless onPause or a reload cancels it.
    alertCarouselHandler.postDelayed(autoAckTask, ALERT_AUTO_ACK_DELAY_MS);
  }

  /* ============================================================
     Header actions
     ============================================================ */

  void onBackClicked(View v) {
    finish();
  }

  void onAddClicked(View v) {
    showAddDialog();
  }

  /* ============================================================
     Add-address dialog
     ============================================================ */

  private void showAddDialog() {
    // Inflated without a parent because the dialog provides the container through setView.
    View body = LayoutInflater.from(this).inflate(R.layout.dialog_add_watch, null, false);

    TextInputLayout addrLayout = body.findViewById(R.id.watch_address_layout);
    TextInputEditText addrInput = body.findViewById(R.id.watch_address_input);
    TextInputEditText labelInput = body.findViewById(R.id.watch_label_input);
    MaterialAutoCompleteTextView chainPicker = body.findViewById(R.id.watch_chain_picker);
    MaterialButton scanBtn = body.findViewById(R.id.watch_scan_button);

    // Offers the codes in activeChains, and the first code, BTC, is preselected.
    ArrayAdapter<String> chainAdapter = new ArrayAdapter<>(
        this, android.R.layout.simple_list_item_1, activeChains);
    chainPicker.setAdapter(chainAdapter);
    // Passing false turns off filtering, so the dropdown still lists every chain after the text is
    // set.
    chainPicker.setText(activeChains.isEmpty() ? "BTC" : activeChains.get(0), false);

    // Any edit to the address clears the error that onAddConfirmed set.
    addrInput.addTextChangedListener(new SimpleTextWatcher(() -> clearFieldError(addrLayout)));

    // Stored so that onQrCodeScanned can fill this dialog's fields; onAddDialogDismissed clears
    // both references.
    pendingAddrField = addrInput;
    pendingChainPicker = chainPicker;
    if (scanBtn != null) {
      scanBtn.setOnClickListener(v -> onScanClicked(v));
    }

    MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
    b.setTitle(R.string.crypto_list_watch_new_title);
    b.setView(body);
    b.setNegativeButton(R.string.cancel, null);
    // Given a null listener here and a real one in the show listener, because a listener set
    // through the builder closes the dialog on every click, even when validation fails.
    b.setPositiveButton(R.string.add, null);
    AlertDialog dialog = b.create();
    dialog.setOnDismissListener(this::onAddDialogDismissed);
    // getButton returns the button only once the dialog is shown, so the click handler is attached
    // in onShow.
    dialog.setOnShowListener(d -> {
      Button okBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
      okBtn.setOnClickListener(v -> onAddConfirmed(
          chainPicker, addrInput, labelInput, addrLayout, dialog, v));
    });
    dialog.show();
  }

  /**
   * Clearing the references makes onQrCodeScanned ignore a scan that returns after the dialog has
   * closed.
   */
  void onAddDialogDismissed(DialogInterface d) {
    pendingAddrField = null;
    pendingChainPicker = null;
  }

  void onScanClicked(View v) {
    // The scanned text comes back through onQrCodeScanned.
    this.requestPermissionAndScanQrCode();
  }

  /**
   * Validates the dialog fields and dismisses only on success, so the user can correct the address
   * in place.
   */
  public void onAddConfirmed(
      MaterialAutoCompleteTextView chainPicker,
      TextInputEditText addrInput,
      TextInputEditText labelInput,
      TextInputLayout addrLayout,
      AlertDialog dialog,
      View dialogOkButton) {
    String chain;
    // The chain text is trimmed and upper-cased; for example, " eth" typed into the picker becomes
    // "ETH".
    Editable chainEdit = chainPicker.getText();
    if (chainEdit == null) {
      chain = "";
    } else {
      chain = chainPicker.getText().toString().trim().toUpperCase(Locale.US);
    }

    String addr;
    Editable addrEdit = addrInput.getText();
    if (addrEdit == null) {
      addr = "";
    } else {
      addr = addrInput.getText().toString().trim();
    }

    String label;
    // A null label stays null and a blank label becomes an empty string; both are sent as null at
    // the end.
    Editable labelEdit = labelInput.getText();
    if (labelEdit == null) {
      label = null;
    } else {
      label = labelInput.getText().toString().trim();
    }

    // An empty chain returns without showing any error.
    if (chain.isEmpty()) {
      return;
    }
    if (addr.isEmpty()) {
      addrLayout.setError("Enter the address.");
      addrInput.requestFocus();
      return;
    }
    // For example, chain ETH with a T-prefixed TRON address fails ETH_ADDR, and the
    // invalid-address error appears.
    if (!matchesChain(chain, addr)) {
      addrLayout.setError("Invalid address, please check your address and try again.");
      addrInput.requestFocus();
      return;
    }

    // An upper-case bech32 address is watched in its lower-case form.
    if (chain.equals("BTC") && addr.startsWith("BC1")) {
      addr = addr.toLowerCase(Locale.US);
    }
    // Dismissed before the request is sent; a failure shows up later in the error banner through
    // onAddWatchResult.
    dialog.dismiss();
    addWatch(chain, addr, (label == null || label.isEmpty()) ? null : label);
  }

  @Override
  public void onQrCodeScanned(String qrCode) {
    // Ignores scans when no add dialog is open, and ignores empty results.
    if (pendingAddrField == null || qrCode == null || qrCode.isEmpty()) {
      return;
    }
    ParsedAddress parsed = parseScannedQr(qrCode);
    if (parsed == null) {
      Toast.makeText(this, "QR code didn't look like a wallet address", Toast.LENGTH_LONG).show();
      return;
    }
    pendingAddrField.setText(parsed.address);
    // The picker changes only when the parsed chain is one it offers; otherwise the user's choice
    // stays.
    if (parsed.chain != null && pendingChainPicker != null && activeChains.contains(parsed.chain)) {
      pendingChainPicker.setText(parsed.chain, false);
    }
  }

  /** Result of parsing a scanned QR string */
  public static final class ParsedAddress {
    final String chain;
    final String address;
    public ParsedAddress(String chain, String address) {
      this.chain = chain;
      this.address = address;
    }
  }

  /**
   * Strip URI scheme + query suffix, then auto-detect chain when scheme
   * missing.
   */
  public static ParsedAddress parseScannedQr(String raw) {
    // For example, "bitcoin:bc1q…?amount=1" loses "?amount=1", then the scheme, and is left with
    // the bech32 address and chain BTC.
    String trimmed = raw.trim();
    int q = trimmed.indexOf('?');
    if (q >= 0) {
      trimmed = trimmed.substring(0, q);
    }
    // Everything from the first '@' onward is also dropped, before any scheme is checked.
    int at = trimmed.indexOf('@');
    if (at >= 0) {
      trimmed = trimmed.substring(0, at);
    }
    String chain = null;
    String bare = trimmed;
    java.util.Locale lower = java.util.Locale.US;
    // Schemes are matched without regard to case, but the prefix is cut by length, so the address
    // keeps its original case.
    if (trimmed.toLowerCase(lower).startsWith("bitcoin:")) {
      chain = "BTC";
      bare = trimmed.substring("bitcoin:".length());
    } else if (trimmed.toLowerCase(lower).startsWith("ethereum:")) {
      chain = "ETH";
      bare = trimmed.substring("ethereum:".length());
      // "ethereum:pay-0x…" also loses the "pay-" prefix.
      if (bare.toLowerCase(lower).startsWith("pay-")) {
        bare = bare.substring("pay-".length());
      }
    } else if (trimmed.toLowerCase(lower).startsWith("polygon:")) {
      chain = "POLYGON";
      bare = trimmed.substring("polygon:".length());
    } else if (trimmed.toLowerCase(lower).startsWith("base:")) {
      chain = "BASE";
      bare = trimmed.substring("base:".length());
    } else if (trimmed.toLowerCase(lower).startsWith("tron:")
        || trimmed.toLowerCase(lower).startsWith("trx:")) {
      chain = "TRON";
      // The regex removes either "tron:" or "trx:" in any letter case.
      bare = trimmed.replaceFirst("^[Tt][Rr][OoXx][NnXx]?:", "");
    } else if (trimmed.toLowerCase(lower).startsWith("solana:")) {
      chain = "SOL";
      bare = trimmed.substring("solana:".length());
    }
    // Any path after the address, such as "/transfer", is dropped.
    int slash = bare.indexOf('/');
    if (slash >= 0) {
      bare = bare.substring(0, slash);
    }
    // A bare scheme such as "bitcoin:" leaves nothing and returns null.
    if (bare.isEmpty()) {
      return null;
    }
    // The chain from the scheme is kept only if the address matches its pattern; otherwise the
    // code falls through to detection.
    if (chain != null && matchesChain(chain, bare)) {
      return new ParsedAddress(chain, bare);
    }
    // Detection takes the first chain that matches. POLYGON and BASE are not tried, so a 0x
    // address without a scheme is reported as ETH, and a T address of 34 characters is reported as
    // TRON before SOL_ADDR is tried.
    for (String c : new String[]{"BTC", "ETH", "TRON", "SOL"}) {
      if (matchesChain(c, bare)) {
        return new ParsedAddress(c, bare);
      }
    }
    return null;
  }

  private void addWatch(String chain, String address, String label) {
    io.execute(() -> addWatchInBackground(chain, address, label));
  }

  /**
   * Runs on io; an exception without a message falls back to its toString text.
   */
  private void addWatchInBackground(String chain, String address, String label) {
    String errMsg = null;
    try {
      CryptoClient.addWatch(getApplicationContext(), chain, address, label);
    } catch (Exception e) {
      errMsg = e.getMessage() != null ? e.getMessage() : e.toString();
    }
    final String finalErr = errMsg;
    ui.post(() -> onAddWatchResult(finalErr));
  }

  /**
   * A null message means success, and the reload picks up the new watch.
   */
  void onAddWatchResult(String errMsg) {
    if (errMsg == null) {
      reload();
    } else {
      errorBanner.setText(friendlyAddError(errMsg));
      errorBanner.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Maps error codes found anywhere in the message to user text, checked in this order; for
   * example, a message containing both "invalid_address" and "already_watched" gets the
   * invalid-address text. Unmatched messages are shown raw after a prefix.
   */
  private static String friendlyAddError(String raw) {
    if (raw == null) {
      return "Couldn't add the address. Please try again.";
    }
    if (raw.contains("invalid_address")) {
      return "Invalid address, please check your address and try again.";
    }
    if (raw.contains("already_watched")) {
      return "You're already watching this address.";
    }
    if (raw.contains("chain_not_active")) {
      return "This chain isn't currently supported. Try another.";
    }
    if (raw.contains("not_activated")) {
      return "Sign in to Silento before adding an address.";
    }
    return "Couldn't add the address: " + raw;
  }

  /* ============================================================
     Shared renderers
     ============================================================ */

  public static final class ChainSkin {
    final String displayName;
    final int accentColor;
    final String symbol;

    public ChainSkin(String displayName, int accentColor, String symbol) {
      this.displayName = displayName;
      this.accentColor = accentColor;
      this.symbol = symbol;
    }
  }

  private static ChainSkin skinFor(String chain) {
    // A null chain gets a grey skin with "?"; an unknown code is also grey and uses the code
    // itself as its display name.
    if (chain == null) {
      return new ChainSkin("Unknown", 0xFF6B7280, "?");
    }
    switch (chain) {
      case "BTC":
        return new ChainSkin("Bitcoin", 0xFFF7931A, "₿");
      case "POLYGON":
        return new ChainSkin("Polygon", BrandPalette.accent(), "⬢");
      case "ETH":
        return new ChainSkin("Ethereum", BrandPalette.accent(), "Ξ");
      case "TRON":
        return new ChainSkin("TRON", 0xFFEF4444, "T");
      case "SOL":
        return new ChainSkin("Solana", BrandPalette.accent(), "◎");
      case "BASE":
        return new ChainSkin("Base", BrandPalette.accent(), "B");
      default:
        return new ChainSkin(chain, 0xFF6B7280, "?");
    }
  }

  /**
   * Maps a chain code to the ticker of its native asset. BASE uses ETH,
   * POLYGON uses MATIC.
   */
  private static String chainTicker(String chain) {
    // A null chain gives an empty ticker; an unknown code falls through to the code itself.
    if (chain == null) return "";
    switch (chain) {
      case "BTC":
        return "BTC";
      case "ETH":
        return "ETH";
      case "SOL":
        return "SOL";
      case "BASE":
        return "ETH";
      case "TRON":
        return "TRX";
      case "POLYGON":
        return "MATIC";
      default:
        return chain;
    }
  }

  /**
   * Builds the balance line: plain amount without trailing zeros followed
   * by the ticker.
   */
  private static String formatAmountLine(java.math.BigDecimal amount, String chain) {
    // For example, 1.2300 on BTC becomes "1.23  BTC" with two spaces; toPlainString prints 1000 as
    // "1000" instead of the "1E+3" that stripTrailingZeros would otherwise produce.
    String ticker = chainTicker(chain);
    java.math.BigDecimal trimmed = amount.signum() == 0 ? java.math.BigDecimal.ZERO : amount.stripTrailingZeros();
    return trimmed.toPlainString() + "  " + ticker;
  }

  /**
   * Returns an empty string when the chain has no price id or no price was loaded; for example,
   * 0.5 at a rate of 60000.0 formats as "$30,000.00" in US currency style.
   */
  private String formatUsdLine(java.math.BigDecimal amount, String chain) {
    String geckoId = CryptoClient.coingeckoIdForChain(chain);
    Double rate = geckoId == null ? null : prices.get(geckoId);
    if (rate == null) {
      return "";
    }
    NumberFormat fmt = NumberFormat.getCurrencyInstance(Locale.US);
    return fmt.format(amount.doubleValue() * rate);
  }

  /* ============================================================
     Top alert banner
     ============================================================ */

  public static final class TopAlert {
    final String watchId;
    final String addressTrunc;
    final String summary;
    public TopAlert(String watchId, String addressTrunc, String summary) {
      this.watchId = watchId;
      this.addressTrunc = addressTrunc;
      this.summary = summary;
    }
  }

  private void renderActiveAlertBanner() {
    // Each banner view is null-checked, so a missing view does not stop the others from updating.
    if (activeAlerts.isEmpty()) {
      if (thresholdBanner != null) {
        thresholdBanner.setVisibility(View.GONE);
      }
      if (alertCountBadge != null) {
        alertCountBadge.setVisibility(View.GONE);
      }
      return;
    }
    // Clamps the index in case the list shrank; for example, index 3 with 2 alerts shows entry 1.
    int safeIdx = Math.min(alertCarouselIndex, activeAlerts.size() - 1);
    TopAlert alert = activeAlerts.get(safeIdx);
    if (thresholdSummary != null) {
      thresholdSummary.setText(alert.addressTrunc + " " + alert.summary);
    }
    if (thresholdBanner != null) {
      thresholdBanner.setVisibility(View.VISIBLE);
    }
    if (alertCountBadge != null) {
      alertCountBadge.setText(getString(R.string.crypto_alert_count_fmt, activeAlerts.size()));
      alertCountBadge.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Reposts itself, so one tick starts a chain that runs until removeCallbacks stops it or fewer
   * than two alerts remain; with 3 alerts the index goes 0, 1, 2, 0.
   */
  void cycleAlertBanner() {
    if (activeAlerts.size() < 2) {
      return;
    }
    alertCarouselIndex = (alertCarouselIndex + 1) % activeAlerts.size();
    renderActiveAlertBanner();
    alertCarouselHandler.postDelayed(alertCarouselTick, ALERT_CAROUSEL_INTERVAL_MS);
  }

  /**
   * Acknowledges all pending alert ids in one batch. Runs on the UI
   * thread; does nothing if there are no pending ids.
   */
  void autoAckPendingAlerts() {
    if (pendingAckIds.isEmpty()) {
      return;
    }
    // The ids are copied and the list cleared on the main thread before submitting, so the io task
    // works only on its own copy.
    final List<String> ids = new ArrayList<>(pendingAckIds);
    pendingAckIds.clear();
    io.execute(() -> acknowledgeAlertsInBackground(ids));
  }

  /**
   * Failures are dropped, and the ids are not queued again.
   */
  void acknowledgeAlertsInBackground(List<String> ids) {
    try {
      CryptoClient.acknowledgeAlerts(getApplicationContext(), ids);
    } catch (Exception ignored) {
      // Best-effort.
    }
  }

  /* ============================================================
     Adapter
     ============================================================ */

  public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
    /**
     * Starts empty and is set to the list from each successful reload; replace keeps that same
     * list object.
     */
    private List<CryptoClient.Watch> rows = Collections.emptyList();

    public void replace(List<CryptoClient.Watch> source) {
      rows = source;
      // Every row is rebound, and because reload cleared balanceCache, each row fetches its
      // balance again.
      notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_crypto_row, parent, false);
      return new VH(view);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
      CryptoClient.Watch w = rows.get(position);
      ChainSkin skin = skinFor(w.chain);
      // The label falls back to the truncated address when none is set.
      holder.label.setText(w.label != null && !w.label.isEmpty() ? w.label : truncate(w.address));
      holder.chainName.setText(skin.displayName);
      holder.avatarBg.setBackgroundTintList(
          android.content.res.ColorStateList.valueOf(skin.accentColor));
      holder.avatarSymbol.setText(skin.symbol);

      /* Reset alert state — rows are recycled between watches. */
      holder.alertPill.setVisibility(View.GONE);
      holder.cardRoot.setBackgroundResource(R.drawable.bg_crypto_card);
      holder.trail.setText("↳ tap to see history");
      holder.trail.setTextColor(0xFF6B7280);

      /* Balance from the cache by watch.id; on a miss show a placeholder
         and fetch it in the background. */
      final CryptoClient.Watch watch = w;
      final int pos = position;
      // The cache is keyed by watch id, so a rebind after the fetch shows the balance without
      // another request.
      java.math.BigDecimal cached = balanceCache.get(w.id);
      if (cached != null) {
        holder.balance.setText(formatAmountLine(cached, w.chain));
        holder.usd.setText(formatUsdLine(cached, w.chain));
        // Cache hits also run alert detection, so a row that scrolls back into view is checked
        // again against the last balance stored in alertCache.
        applyAlertState(holder, watch, cached);
      } else {
        holder.balance.setText("…");
        holder.usd.setText("");
        // The fetch runs on io and posts its outcome back through ui.
        io.execute(() -> {
          java.math.BigDecimal fresh = null;
          try {
            // Only a non-null balance is cached; after a failure the row stays uncached, so the
            // next bind tries again.
            fresh = CryptoClient.getDetail(getApplicationContext(), watch.chain, watch.address).balanceAmount;
            if (fresh != null) {
              balanceCache.put(watch.id, fresh);
            }
          } catch (Exception ignored) {
            // Rendered as "?".
          }
          final java.math.BigDecimal finalFresh = fresh;
          ui.post(() -> {
            // A screen left before the balance arrives drops it: its alert neither reaches the
            // closed screen's banner and carousel nor the cache, so the next visit still shows it.
            if (isFinishing() || isDestroyed()) {
              return;
            }
            // A recycled holder now showing another position drops the result; for example, pos 2
            // was captured but the holder is now bound at 7. The cache was already updated, so
            // position 2 shows the balance on its next bind.
            if (holder.getBindingAdapterPosition() != pos) {
              return;
            }
            if (finalFresh != null) {
              holder.balance.setText(formatAmountLine(finalFresh, watch.chain));
              holder.usd.setText(formatUsdLine(finalFresh, watch.chain));
              applyAlertState(holder, watch, finalFresh);
            } else {
              holder.balance.setText("?");
              holder.usd.setText("");
            }
          });
        });
      }

      // A click opens the detail screen for the watch captured in this bind.
      holder.itemView.setOnClickListener(v -> openDetail(watch, v));
    }

    /**
     * Passes the watch fields as intent extras; the threshold is sent as plain text without
     * trailing zeros (for example, 0.0500 becomes "0.05") and is left out when there is none.
     */
    void openDetail(CryptoClient.Watch watch, View v) {
      android.content.Intent intent = new android.content.Intent(
          CryptoActivity.this, CryptoAddressDetailActivity.class);
      intent.putExtra("watch_id", watch.id);
      intent.putExtra("chain", watch.chain);
      intent.putExtra("address", watch.address);
      intent.putExtra("label", watch.label);
      if (watch.alertThreshold != null) {
        intent.putExtra("alert_threshold",
            (watch.alertThreshold.signum() == 0 ? BigDecimal.ZERO
                : watch.alertThreshold.stripTrailingZeros()).toPlainString());
      }
      intent.putExtra("alert_on_drain", watch.alertOnDrain);
      startActivity(intent);
    }

    @Override
    public int getItemCount() {
      return rows.size();
    }

    /**
     * Looks up the row's views once per inflated layout so that binding does not search for them
     * again.
     */
    public final class VH extends RecyclerView.ViewHolder {
      final View cardRoot;
      final View avatarBg;
      final TextView avatarSymbol;
      final TextView label;
      final TextView chainName;
      final TextView balance;
      final TextView usd;
      final TextView trail;
      final TextView alertPill;

      public VH(View v) {
        super(v);
        cardRoot = v.findViewById(R.id.crypto_card_root);
        avatarBg = v.findViewById(R.id.crypto_avatar_bg);
        avatarSymbol = v.findViewById(R.id.crypto_avatar_symbol);
        label = v.findViewById(R.id.crypto_label);
        chainName = v.findViewById(R.id.crypto_chain_name);
        balance = v.findViewById(R.id.crypto_balance);
        usd = v.findViewById(R.id.crypto_usd);
        trail = v.findViewById(R.id.crypto_trail);
        alertPill = v.findViewById(R.id.crypto_alert_pill);
      }
    }

    /**
     * lastKnown is read before put replaces it, so the detector compares the new balance with the
     * previous one, and the next comparison starts from this balance.
     */
    private void applyAlertState(VH holder, CryptoClient.Watch watch, java.math.BigDecimal balance) {
      if (alertCache == null) {
        return;
      }
      CryptoAlertCache.Entry lastKnown = alertCache.get(watch.id);
      CryptoAlertDetector.Result result = CryptoAlertDetector.detect(
          balance, lastKnown, chainTicker(watch.chain),
          watch.alertThreshold, watch.alertOnDrain);
      alertCache.put(watch.id, balance);

      holder.trail.setText(result.trail);
      // ALERT rows get the pill, the alert card background and an amber trail; any other severity
      // restores the normal look.
      if (result.severity == CryptoAlertDetector.Severity.ALERT) {
        holder.alertPill.setVisibility(View.VISIBLE);
        holder.cardRoot.setBackgroundResource(R.drawable.bg_crypto_card_alert);
        holder.trail.setTextColor(0xFFF59E0B);
        // Also feeds the top banner, which skips watches already listed there.
        recordTopAlertCandidate(watch, result);
      } else {
        holder.alertPill.setVisibility(View.GONE);
        holder.cardRoot.setBackgroundResource(R.drawable.bg_crypto_card);
        holder.trail.setTextColor(0xFF6B7280);
      }
    }
  }

  /**
   * Adds the watch to the top banner. A watch already in the banner is
   * not added again.
   */
  private void recordTopAlertCandidate(CryptoClient.Watch watch, CryptoAlertDetector.Result result) {
    // Linear scan by watchId that also covers server-seeded entries, so a watch that already has a
    // seeded alert is not added again.
    for (TopAlert existing : activeAlerts) {
      if (existing.watchId.equals(watch.id)) {
        return;
      }
    }
    String addrTrunc = truncate(watch.address);
    boolean isIn = result.delta.signum() > 0;
    BigDecimal abs = result.delta.abs();
    String summary = (isIn ? "received " : "drained ")
        + (abs.signum() == 0 ? BigDecimal.ZERO : abs.stripTrailingZeros()).toPlainString()
        + " " + chainTicker(watch.chain);
    activeAlerts.add(new TopAlert(watch.id, addrTrunc, summary));
    renderActiveAlertBanner();
    // The carousel starts when the second entry arrives, and the tick is removed first so only one
    // runs. Entries added after that are reached by the running chain through the modulo.
    if (activeAlerts.size() == 2) {
      alertCarouselHandler.removeCallbacks(alertCarouselTick);
      alertCarouselHandler.postDelayed(alertCarouselTick, ALERT_CAROUSEL_INTERVAL_MS);
    }
  }

  /* ============================================================
     Helpers
     ============================================================ */

  private static String truncate(String address) {
    // Addresses of up to 14 characters stay whole; longer ones keep the first 8 and last 6 around
    // an ellipsis, so a 42-character address becomes 8 + 1 + 6 = 15 characters.
    if (address.length() <= 14) {
      return address;
    }
    return address.substring(0, 8) + "…" + address.substring(address.length() - 6);
  }

  /* ============================================================
     Address format validation
     ============================================================ */

  /**
   * All lower case, or all upper case as QR codes carry it; never mixed.
   */
  private static final java.util.regex.Pattern BTC_BECH32 =
      java.util.regex.Pattern.compile("bc1[a-z0-9]{25,90}|BC1[A-Z0-9]{25,90}");
  private static final java.util.regex.Pattern BTC_LEGACY =
      java.util.regex.Pattern.compile("[13][a-km-zA-HJ-NP-Z1-9]{25,34}");
  /**
   * 0x followed by 40 hex digits, with letters in any case.
   */
  private static final java.util.regex.Pattern ETH_ADDR =
      java.util.regex.Pattern.compile("0x[a-fA-F0-9]{40}");
  /**
   * T followed by 33 Base58 characters, 34 in total.
   */
  private static final java.util.regex.Pattern TRX_ADDR =
      java.util.regex.Pattern.compile("T[1-9A-HJ-NP-Za-km-z]{33}");

  /**
   * matches() requires the whole string to fit, so callers pass trimmed text; an unknown chain
   * code returns false.
   */
  private static boolean matchesChain(String chain, String address) {
    switch (chain) {
      case "BTC":
        return BTC_BECH32.matcher(address).matches() || BTC_LEGACY.matcher(address).matches();
      case "ETH":
      case "POLYGON":
      case "BASE":
        return ETH_ADDR.matcher(address).matches();
      case "TRON":
        return TRX_ADDR.matcher(address).matches();
      case "SOL":
        return SOL_ADDR.matcher(address).matches();
      default:
        return false;
    }
  }

  /**
   * 32 to 44 Base58 characters, so TRON addresses and some BTC legacy addresses also fit;
   * parseScannedQr therefore tries SOL last.
   */
  private static final java.util.regex.Pattern SOL_ADDR =
      java.util.regex.Pattern.compile("[1-9A-HJ-NP-Za-km-z]{32,44}");

  static void clearFieldError(TextInputLayout layout) {
    layout.setError(null);
  }

}
