/*
 * Hosts a four-tab markets screen (market dashboard, crypto, watchlists, portfolio) whose bottom
 * navigation switches which pane is visible and relabels one floating button that opens that tab's
 * add or customize flow. Network calls go through StocksClient on a three-thread executor, and
 * their results are posted back to the main-thread handler, where adapters are replaced wholesale.
 * Dashboard and crypto loads carry a request counter so that only the newest response is shown.
 * Watchlists and portfolio load together in reload(), which also refreshes the cache that the
 * add-to-watchlist picker reads. onStart fires every load plus a fetch of fired price alerts,
 * which rotate through a banner and are acknowledged after a delay or on tap; chart style and card
 * layout come from preference helpers and are applied to both market adapters at once.
 */
package global.omemo.app.miniapps.stocks;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stocks home - native markets dashboard plus the user's watchlists / portfolio
 * behind a bottom nav. Talks to the backend via {@link StocksClient}.
 */
public class StocksActivity extends XmppActivity {

    // ── Markets dashboard ──
    private View dashboardPane;
    private RecyclerView dashboardList;
    private TextView dashboardStatus;
    private MaterialButtonToggleGroup chartStyleToggle;
    // ── Crypto ──
    private View cryptoPane;
    private RecyclerView cryptoList;
    private TextView cryptoStatus;
    private MaterialButtonToggleGroup cryptoChartStyleToggle;
    // ── Panes ──
    private View watchlistsPane;
    private View portfolioPane;
    // ── Lists ──
    private RecyclerView watchlistsList;
    private TextView watchlistsEmpty;
    private RecyclerView positionsList;
    private TextView positionsEmpty;
    private TextView totalsMarketValue;
    private TextView totalsUnrealized;
    private TextView totalsRealized;
    private TextView errorBanner;
    private TextView stocksAlertBanner;
    /** Pill FAB that swaps label based on the active tab. */
    private TextView fab;

    // Tab ids
    private static final int TAB_MARKETS    = 0;
    private static final int TAB_CRYPTO     = 1;
    private static final int TAB_WATCHLISTS = 2;
    private static final int TAB_PORTFOLIO  = 3;

    /**
     * Bundle key under which the selected tab survives recreation; read back in onCreate before
     * the bottom nav selection is set.
     */
    private static final String STATE_TAB = "markets_tab";
    /**
     * With two or more alerts, the banner advances to the next alert this many milliseconds after
     * each render.
     */
    private static final long ALERT_CAROUSEL_INTERVAL_MS = 4000L;
    /**
     * Fired alerts shown in the banner are sent as acknowledged this long after a batch is seeded,
     * unless a tap acknowledges them first.
     */
    private static final long ALERT_AUTO_ACK_DELAY_MS = 5000L;

    /**
     * Background pool for every StocksClient call; shutdownNow in onDestroy ends it, and
     * isShutdown() is the guard that later UI callbacks check.
     */
    private final ExecutorService io = Executors.newFixedThreadPool(3);
    /**
     * Main-thread handler that background tasks post their results to, because views may only be
     * touched on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The batch currently shown in the banner; alertCarouselIndex points into it and wraps modulo
     * its size.
     */
    private final List<StocksClient.Alert> activeAlerts = new ArrayList<>();
    private int alertCarouselIndex = 0;
    /**
     * Separate main-thread handler for the carousel and auto-ack runnables, so removeCallbacks on
     * it cancels only the alert timers.
     */
    private final Handler alertCarouselHandler = new Handler(Looper.getMainLooper());
    private final Runnable alertCarouselTick = this::cycleAlertBanner;
    /**
     * Ids of the shown alerts not yet sent for acknowledgement; emptied as soon as a send starts,
     * so the timer and a tap never send the same batch twice.
     */
    private final List<String> pendingAlertAckIds = new ArrayList<>();
    private final Runnable autoAckTask = this::autoAckPendingAlerts;

    /**
     * The adapters live for the whole activity and only have their row lists swapped, so state
     * such as candlestick or compact mode persists across reloads.
     */
    private final WatchlistAdapter watchlistAdapter = new WatchlistAdapter();
    private final PositionAdapter positionAdapter = new PositionAdapter();
    private final DashboardAdapter dashboardAdapter = new DashboardAdapter(false);
    private final DashboardAdapter cryptoAdapter = new DashboardAdapter(true);
    /**
     * Incremented on each dashboard load; a response is applied only if its captured id still
     * equals this value, which drops stale results.
     */
    private int dashboardRequestId;
    private int cryptoRequestId;
    /** Cache of loaded watchlists, used by the "Add to watchlist" picker. */
    private List<StocksClient.Watchlist> loadedWatchlists = Collections.emptyList();

    /** Currently displayed bottom-nav tab - see TAB_* constants. */
    private int activeTab = TAB_MARKETS;

    /**
     * True between onStart and onStop; lets the tab listener fetch crypto only while the screen is
     * started, leaving the first crypto load to onStart.
     */
    private boolean started;

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.activity_stocks);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        dashboardPane = findViewById(R.id.dashboard_pane);
        dashboardList = findViewById(R.id.dashboard_list);
        dashboardStatus = findViewById(R.id.dashboard_status);
        chartStyleToggle = findViewById(R.id.market_chart_style_toggle);
        cryptoPane = findViewById(R.id.crypto_pane);
        cryptoList = findViewById(R.id.crypto_list);
        cryptoStatus = findViewById(R.id.crypto_status);
        cryptoChartStyleToggle = findViewById(R.id.crypto_chart_style_toggle);
        watchlistsPane = findViewById(R.id.watchlists_pane);
        portfolioPane = findViewById(R.id.portfolio_pane);
        watchlistsList = findViewById(R.id.watchlists_list);
        watchlistsEmpty = findViewById(R.id.watchlists_empty);
        positionsList = findViewById(R.id.positions_list);
        positionsEmpty = findViewById(R.id.positions_empty);
        totalsMarketValue = findViewById(R.id.totals_market_value);
        totalsUnrealized = findViewById(R.id.totals_unrealized);
        totalsRealized = findViewById(R.id.totals_realized);
        errorBanner = findViewById(R.id.error_banner);
        stocksAlertBanner = findViewById(R.id.stocks_alert_banner);
        // Tap to acknowledge the pending alerts.
        stocksAlertBanner.setOnClickListener(v -> autoAckPendingAlerts());
        fab = findViewById(R.id.fab_primary);

        // Both market lists must use a GridLayoutManager, because applyDashboardLayoutPreference
        // casts the layout manager to change the span count.
        dashboardList.setLayoutManager(new GridLayoutManager(this, 1));
        dashboardList.setAdapter(dashboardAdapter);
        cryptoList.setLayoutManager(new GridLayoutManager(this, 1));
        cryptoList.setAdapter(cryptoAdapter);
        // Sets the span count and card density from saved preferences before the first rows
        // arrive.
        applyDashboardLayoutPreference();

        chartStyleToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            // Unchecked events for the previously selected button are ignored, so only the newly
            // selected button sets the style.
            if (!isChecked) {
                return;
            }
            // Any checked id other than the candles button means line charts; both toggles feed
            // the same shared preference.
            boolean candlesticks = checkedId == R.id.market_chart_style_candles;
            setChartStyle(candlesticks);
        });
        cryptoChartStyleToggle.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (!isChecked) {
                return;
            }
            boolean candlesticks = checkedId == R.id.crypto_chart_style_candles;
            setChartStyle(candlesticks);
        });
        // Checks the toggle button that matches the stored style; the guards inside stop this from
        // re-entering setChartStyle in a loop.
        applyChartStylePreference();

        watchlistsList.setLayoutManager(new LinearLayoutManager(this));
        watchlistsList.setAdapter(watchlistAdapter);

        positionsList.setLayoutManager(new LinearLayoutManager(this));
        positionsList.setAdapter(positionAdapter);

        BottomNavigationView bottomNav = findViewById(R.id.markets_bottom_nav);
        // Maps the menu item to a TAB_* value, updates activeTab and re-applies pane visibility;
        // unknown ids return false, so the selection is rejected.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            int tab;
            if (id == R.id.markets_tab_markets) {
                tab = TAB_MARKETS;
            } else if (id == R.id.markets_tab_crypto) {
                tab = TAB_CRYPTO;
            } else if (id == R.id.markets_tab_watchlists) {
                tab = TAB_WATCHLISTS;
            } else if (id == R.id.markets_tab_portfolio) {
                tab = TAB_PORTFOLIO;
            } else {
                return false;
            }
            activeTab = tab;
            applyTab();
            // Crypto is fetched lazily the first time its tab opens while started; an already
            // populated list is not refetched on every tab switch.
            if (started && activeTab == TAB_CRYPTO && cryptoAdapter.getItemCount() == 0) {
                reloadCrypto();
            }
            return true;
        });
        // A restored tab replaces the default before the nav selection below, so recreation lands
        // on the tab the user left.
        if (savedInstanceState != null) {
            activeTab = savedInstanceState.getInt(STATE_TAB, TAB_MARKETS);
        }
        // Selecting the item drives the listener above, which sets activeTab and pane visibility
        // for the restored tab.
        bottomNav.setSelectedItemId(navIdForTab(activeTab));

        // One button with four meanings, chosen by activeTab at click time: customize dashboard,
        // add crypto, create watchlist or add a transaction.
        fab.setOnClickListener(v -> {
            if (activeTab == TAB_MARKETS) {
                promptCustomizeDashboard();
            } else if (activeTab == TAB_CRYPTO) {
                promptAddCrypto();
            } else if (activeTab == TAB_WATCHLISTS) {
                promptCreateWatchlist();
            } else if (activeTab == TAB_PORTFOLIO) {
                startActivity(new Intent(this, AddTransactionActivity.class));
            }
        });

        // Applied once more so the panes match activeTab even if the nav selection above triggered
        // no listener call.
        applyTab();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_TAB, activeTab);
        super.onSaveInstanceState(outState);
    }

    /** Show only the active tab's pane and swap the FAB label. */
    private void applyTab() {
        // Exactly one pane is VISIBLE, because activeTab holds one TAB_* value and each pane
        // compares against a different constant.
        dashboardPane.setVisibility(activeTab == TAB_MARKETS ? View.VISIBLE : View.GONE);
        cryptoPane.setVisibility(activeTab == TAB_CRYPTO ? View.VISIBLE : View.GONE);
        watchlistsPane.setVisibility(activeTab == TAB_WATCHLISTS ? View.VISIBLE : View.GONE);
        portfolioPane.setVisibility(activeTab == TAB_PORTFOLIO ? View.VISIBLE : View.GONE);
        if (activeTab == TAB_MARKETS) {
            fab.setVisibility(View.VISIBLE);
            fab.setText(R.string.stocks_customize_dashboard);
        } else if (activeTab == TAB_CRYPTO) {
            fab.setVisibility(View.VISIBLE);
            fab.setText(R.string.stocks_add_crypto);
        } else if (activeTab == TAB_WATCHLISTS) {
            fab.setVisibility(View.VISIBLE);
            fab.setText(R.string.stocks_create_watchlist);
        } else { // TAB_PORTFOLIO
            fab.setVisibility(View.VISIBLE);
            fab.setText(R.string.stocks_add_transaction);
        }
    }

    /**
     * Inverse of the nav listener's mapping; any value that is not a known tab falls back to the
     * markets item.
     */
    private static int navIdForTab(int tab) {
        if (tab == TAB_CRYPTO) {
            return R.id.markets_tab_crypto;
        }
        if (tab == TAB_WATCHLISTS) {
            return R.id.markets_tab_watchlists;
        }
        if (tab == TAB_PORTFOLIO) {
            return R.id.markets_tab_portfolio;
        }
        return R.id.markets_tab_markets;
    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before the loads below so that tab switches during this start may fetch crypto.
        started = true;
        // Preferences are re-read on each start so changes made in other screens, such as the
        // stock detail page, show up when returning here.
        applyChartStylePreference();
        applyDashboardLayoutPreference();
        // The dashboard refreshes on every start; crypto only when its tab is active and still
        // empty.
        reloadDashboard();
        // Only fetch crypto when its tab is active.
        if (activeTab == TAB_CRYPTO && cryptoAdapter.getItemCount() == 0) {
            reloadCrypto();
        }
        // Refreshes watchlists and portfolio, for example after AddTransactionActivity or
        // WatchlistDetailActivity return.
        reload();
        reloadStockAlerts();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending auto-ack while the screen is not in the foreground.
        alertCarouselHandler.removeCallbacks(autoAckTask);
    }

    @Override
    public void onStop() {
        // Cleared before super so the tab listener stops fetching crypto once the screen is no
        // longer started.
        started = false;
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts running fetches; later seedAlertBanner and reload calls see isShutdown() and
        // return early.
        io.shutdownNow();
        alertCarouselHandler.removeCallbacks(alertCarouselTick);
        alertCarouselHandler.removeCallbacks(autoAckTask);
    }

    /** Fetch fired alerts and show them in the banner. */
    private void reloadStockAlerts() {
        // The fetch runs on the pool; a failure becomes null, which seedAlertBanner treats like no
        // alerts and hides the banner.
        io.execute(() -> {
            List<StocksClient.Alert> rows;
            try {
                rows = StocksClient.listAlerts(getApplicationContext(), null, true, 50);
            } catch (Exception e) {
                rows = null;
            }
            List<StocksClient.Alert> finalRows = rows;
            ui.post(() -> seedAlertBanner(finalRows));
        });
    }

    /** Switch the banner to a new batch + start the carousel + auto-ack timer. */
    private void seedAlertBanner(List<StocksClient.Alert> fired) {
        // Results that arrive after onDestroy are dropped, since the executor is shut down by
        // then.
        if (io.isShutdown()) return;
        // A new batch fully replaces the old one: list, pending acks, index and both timers are
        // reset before anything is shown.
        activeAlerts.clear();
        pendingAlertAckIds.clear();
        alertCarouselIndex = 0;
        alertCarouselHandler.removeCallbacks(alertCarouselTick);
        alertCarouselHandler.removeCallbacks(autoAckTask);
        // Null (fetch failed) and empty both hide the banner and start no timers.
        if (fired == null || fired.isEmpty()) {
            stocksAlertBanner.setVisibility(View.GONE);
            return;
        }
        // Every shown alert is also queued for acknowledgement, so the ack list always matches the
        // batch.
        for (StocksClient.Alert a : fired) {
            activeAlerts.add(a);
            pendingAlertAckIds.add(a.id);
        }
        renderAlertBanner();
        // The carousel only runs with two or more alerts; a single alert stays static.
        if (activeAlerts.size() >= 2) {
            alertCarouselHandler.postDelayed(alertCarouselTick, ALERT_CAROUSEL_INTERVAL_MS);
        }
        // Auto-ack fires once per batch, 5 s after it is painted, whatever the carousel is doing.
        alertCarouselHandler.postDelayed(autoAckTask, ALERT_AUTO_ACK_DELAY_MS);
    }

    private void cycleAlertBanner() {
        // Guard for a timer that fires after the batch has shrunk to fewer than two alerts.
        if (activeAlerts.size() < 2) return;
        // Wraps around: with 3 alerts the index goes 0→1→2→0, one step every 4 s, because each
        // tick reschedules itself.
        alertCarouselIndex = (alertCarouselIndex + 1) % activeAlerts.size();
        renderAlertBanner();
        alertCarouselHandler.postDelayed(alertCarouselTick, ALERT_CAROUSEL_INTERVAL_MS);
    }

    /** Paint activeAlerts[alertCarouselIndex] into the banner. */
    private void renderAlertBanner() {
        if (activeAlerts.isEmpty()) {
            stocksAlertBanner.setVisibility(View.GONE);
            return;
        }
        // Clamped so an index left over from a larger batch can never read past the end of the
        // list.
        int idx = Math.min(alertCarouselIndex, activeAlerts.size() - 1);
        StocksClient.Alert a = activeAlerts.get(idx);
        // Any direction other than "ABOVE" shows a down arrow.
        String arrow = "ABOVE".equals(a.direction) ? "↑" : "↓";
        // Counter prefix only for multiple alerts, for example "⚡ 2/3  " for the second of three;
        // a single alert gets just "⚡ ".
        String prefix = activeAlerts.size() > 1
                ? "⚡ " + (alertCarouselIndex + 1) + "/" + activeAlerts.size() + "  "
                : "⚡ ";
        stocksAlertBanner.setText(prefix + a.symbol + " " + arrow + " "
                + a.price + "  (line " + a.threshold + ")");
        stocksAlertBanner.setVisibility(View.VISIBLE);
    }

    /** Send the pending alert ids to the backend as acknowledged.
     *
     *  <p>Triggered by the auto-ack timer after the banner is painted, or
     *  by the user tapping the banner. */
    private void autoAckPendingAlerts() {
        // Nothing to send if the batch was already acknowledged by the timer or an earlier tap.
        if (pendingAlertAckIds.isEmpty()) return;
        // Copies the ids before clearing, so the background send works on its own list while new
        // batches refill the shared one.
        final java.util.ArrayList<String> ids =
                new java.util.ArrayList<>(pendingAlertAckIds);
        // Cleared right away on the UI thread, so a second trigger finds the list empty even if
        // the send has not finished.
        pendingAlertAckIds.clear();
        io.execute(() -> {
            try {
                StocksClient.acknowledgeStockAlerts(getApplicationContext(), ids);
            } catch (Exception ignored) {
                // best effort
            }
        });
    }

    private void reloadDashboard() {
        // Pre-increment: the first load gets id 1, and any later load makes earlier responses
        // stale.
        final int requestId = ++dashboardRequestId;
        final List<String> symbols = MarketDashboardPreferences.load(this);
        // The loading message only replaces an empty list; a refresh of an existing list keeps the
        // old rows visible until new ones arrive.
        if (dashboardAdapter.getItemCount() == 0) {
            dashboardList.setVisibility(View.GONE);
            dashboardStatus.setText(R.string.stocks_dashboard_loading);
            dashboardStatus.setVisibility(View.VISIBLE);
        }
        io.execute(() -> {
            // A failed fetch leaves this empty list, so errors look like "no markets" and show the
            // empty status, not the error banner.
            List<StocksClient.DashboardMarket> rows = Collections.emptyList();
            try {
                rows = StocksClient.getDashboardMarkets(getApplicationContext(), symbols, "1d");
            } catch (Exception ignored) {
            }
            final List<StocksClient.DashboardMarket> loaded = rows;
            ui.post(() -> {
                // Example: loads with ids 1 and 2 are in flight; when id 1 returns, the counter is
                // 2, so its rows are discarded.
                if (requestId != dashboardRequestId) {
                    return;
                }
                dashboardAdapter.replace(loaded);
                dashboardList.setVisibility(loaded.isEmpty() ? View.GONE : View.VISIBLE);
                // The text is always set to the empty message, but it only shows when no rows came
                // back.
                dashboardStatus.setText(R.string.stocks_dashboard_empty);
                dashboardStatus.setVisibility(loaded.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    private void reloadCrypto() {
        // Same stale-response rule as the dashboard, with its own counter so the two lists never
        // cancel each other.
        final int requestId = ++cryptoRequestId;
        if (cryptoAdapter.getItemCount() == 0) {
            cryptoList.setVisibility(View.GONE);
            cryptoStatus.setText(R.string.stocks_crypto_loading);
            cryptoStatus.setVisibility(View.VISIBLE);
        }
        io.execute(() -> {
            List<StocksClient.DashboardMarket> loaded = Collections.emptyList();
            try {
                loaded = StocksClient.getCryptoMarkets(getApplicationContext(), "1d");
            } catch (Exception ignored) {
            }
            final List<StocksClient.DashboardMarket> finalLoaded = loaded;
            ui.post(() -> {
                if (requestId != cryptoRequestId) {
                    return;
                }
                cryptoAdapter.replace(finalLoaded);
                cryptoList.setVisibility(finalLoaded.isEmpty() ? View.GONE : View.VISIBLE);
                cryptoStatus.setText(R.string.stocks_crypto_empty);
                cryptoStatus.setVisibility(finalLoaded.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * Prompt the user for a symbol, normalize to backend storage
     * (bare ticker → "<SYMBOL>-USD"), then route: + Watchlist (pick a
     * watchlist) or + Portfolio (open Add Transaction prefilled).
     */
    private void promptAddCrypto() {
        final EditText input = new EditText(this);
        input.setHint(R.string.stocks_crypto_symbol_hint);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(R.string.stocks_add_crypto);
        builder.setView(wrapInPadding(input));
        // Null click listeners here; the real handlers are attached in the show listener below.
        builder.setPositiveButton(R.string.stocks_add_to_watchlist, null);
        builder.setNeutralButton(R.string.stocks_add_to_portfolio, null);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        // Override both saves so validation keeps the dialog open on bad input.
        dialog.setOnShowListener(d -> {
            Button watchlistBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            watchlistBtn.setOnClickListener(v -> {
                String symbol = normalizeCryptoSymbol(input.getText().toString());
                if (symbol == null) {
                    input.setError(getString(R.string.stocks_crypto_symbol_required));
                    return;
                }
                dialog.dismiss();
                promptAddToWatchlist(symbol);
            });
            Button portfolioBtn = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            portfolioBtn.setOnClickListener(v -> {
                String symbol = normalizeCryptoSymbol(input.getText().toString());
                if (symbol == null) {
                    input.setError(getString(R.string.stocks_crypto_symbol_required));
                    return;
                }
                dialog.dismiss();
                Intent intent = new Intent(this, AddTransactionActivity.class);
                intent.putExtra("prefillSymbol", symbol);
                startActivity(intent);
            });
        });
        dialog.show();
    }

    /** Primary crypto quote symbol: "BTC" → "BTC-USD"; null if invalid. */
    public static String normalizeCryptoSymbol(String raw) {
        // Null input is treated as invalid, the same as text that matches neither pattern.
        if (raw == null) {
            return null;
        }
        // Trimmed and uppercased with Locale.US, so " btc " becomes "BTC" whatever the device
        // locale.
        String s = raw.trim().toUpperCase(Locale.US);
        // A bare ticker of 1 to 11 letters or digits gets the quote suffix: "BTC" → "BTC-USD",
        // "eth" → "ETH-USD".
        if (s.matches("[A-Z0-9]{1,11}")) {
            return s + "-USD";
        }
        // An already suffixed symbol passes through unchanged if it is 15 characters or fewer and
        // starts with a letter or digit: "ETH-USD" stays "ETH-USD".
        if (s.length() <= 15 && s.matches("[A-Z0-9][A-Z0-9.-]*-USD")) {
            return s;
        }
        // Everything else is rejected, for example an empty string, "BRK.B" (dot without the
        // suffix) or a 12-character bare ticker.
        return null;
    }

    private void promptAddToWatchlist(final String symbol) {
        // Only watchlists where the role is "OWNER" are offered; grantee lists are left out of the
        // picker.
        final List<StocksClient.Watchlist> owned = new ArrayList<>();
        for (StocksClient.Watchlist wl : loadedWatchlists) {
            if ("OWNER".equals(wl.role)) {
                owned.add(wl);
            }
        }
        // Reads the cached loadedWatchlists, so before the first reload finishes, or with no owned
        // lists, the user goes straight to creating one.
        if (owned.isEmpty()) {
            promptCreateWatchlistForSymbol(symbol);
            return;
        }
        CharSequence[] names = new CharSequence[owned.size()];
        for (int i = 0; i < owned.size(); i++) {
            names[i] = owned.get(i).name;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(this);
        builder.setTitle(getString(R.string.stocks_choose_watchlist, symbol));
        // The item index maps back to the owned list built above, because names[] was filled in
        // the same order.
        builder.setItems(names, (d, which) -> addSymbolToWatchlist(symbol, owned.get(which)));
        // Lets the user start a new watchlist for this symbol even when owned ones exist.
        builder.setPositiveButton(R.string.stocks_new_watchlist, (d, which) ->
                promptCreateWatchlistForSymbol(symbol));
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    private void addSymbolToWatchlist(final String symbol, final StocksClient.Watchlist watchlist) {
        io.execute(() -> {
            try {
                // Runs on the pool; a failure posts the message to the error banner and skips the
                // toast and reload.
                StocksClient.addStock(getApplicationContext(), watchlist.id, symbol, null);
            } catch (Exception e) {
                postError(e.getMessage());
                return;
            }
            // On success the toast names the symbol and target list, and reload() refreshes the
            // stock counts shown in the watchlist rows.
            ui.post(() -> {
                Toast.makeText(this, getString(R.string.stocks_added_to_watchlist, symbol, watchlist.name), Toast.LENGTH_SHORT).show();
                reload();
            });
        });
    }

    private void reload() {
        // Calls that come after onDestroy are ignored, because execute on a shut-down pool would
        // throw.
        if (io.isShutdown()) {
            return;
        }
        // A previous error is hidden for the duration of the new load.
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> {
            List<StocksClient.Watchlist> watchlists = null;
            StocksClient.Portfolio portfolio = null;
            String err = null;
            try {
                // Watchlists and portfolio are fetched independently, so a failure in one still
                // lets the other render.
                watchlists = StocksClient.listWatchlists(getApplicationContext());
            } catch (Exception e) {
                err = e.getMessage();
            }
            try {
                portfolio = StocksClient.getPortfolio(getApplicationContext());
            } catch (Exception e) {
                // Only the first error message is kept; the portfolio error is used when the
                // watchlist fetch succeeded.
                if (err == null) err = e.getMessage();
            }
            final List<StocksClient.Watchlist> finalWatchlists = watchlists;
            final StocksClient.Portfolio finalPortfolio = portfolio;
            final String finalErr = err;
            ui.post(() -> {
                // A null result leaves that tab's previous content on screen.
                if (finalWatchlists != null) {
                    renderWatchlists(finalWatchlists);
                }
                if (finalPortfolio != null) {
                    renderPortfolio(finalPortfolio);
                }
                // The banner appears only when both fetches failed, showing the first message, or
                // "?" when it was null.
                if (finalWatchlists == null && finalPortfolio == null) {
                    errorBanner.setText(getString(R.string.stocks_load_failed, finalErr == null ? "?" : finalErr));
                    errorBanner.setVisibility(View.VISIBLE);
                }
            });
        });
    }

    private void renderWatchlists(List<StocksClient.Watchlist> watchlists) {
        // An unmodifiable copy is cached for the add-to-watchlist picker, so later changes to the
        // passed list don't alter the cache.
        loadedWatchlists = Collections.unmodifiableList(new ArrayList<>(watchlists));
        watchlistAdapter.replace(watchlists);
        watchlistsList.setVisibility(watchlists.isEmpty() ? View.GONE : View.VISIBLE);
        watchlistsEmpty.setVisibility(watchlists.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void renderPortfolio(StocksClient.Portfolio portfolio) {
        // Market value always shows; formatMoney gives "—" for null.
        totalsMarketValue.setText(formatMoney(portfolio.totalMarketValue));
        // Unrealized P/L can be missing; its text is then cleared, not shown as a dash.
        if (portfolio.totalUnrealized != null) {
            totalsUnrealized.setText(getString(R.string.stocks_unrealized_label) + " " +
                    formatSigned(portfolio.totalUnrealized));
            totalsUnrealized.setTextColor(colorForDelta(portfolio.totalUnrealized));
        } else {
            totalsUnrealized.setText("");
        }
        totalsRealized.setText(getString(R.string.stocks_realized_label) + " " +
                formatSigned(portfolio.totalRealized));
        positionAdapter.replace(portfolio.positions);
        positionsList.setVisibility(portfolio.positions.isEmpty() ? View.GONE : View.VISIBLE);
        positionsEmpty.setVisibility(portfolio.positions.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void promptCreateWatchlist() {
        final EditText input = new EditText(this);
        input.setHint(R.string.miniapp_stocks_label);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.stocks_create_watchlist)
                .setView(wrapInPadding(input))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String name = input.getText().toString().trim();
                    // Blank names are ignored silently and the dialog still closes, since this is
                    // a plain positive-button callback.
                    if (name.isEmpty()) return;
                    io.execute(() -> {
                        try {
                            StocksClient.createWatchlist(getApplicationContext(), name);
                        } catch (Exception e) {
                            postError(e.getMessage());
                            return;
                        }
                        // Reload goes through the UI handler, because reload() touches the error
                        // banner and must run on the main thread.
                        ui.post(this::reload);
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /** Create a new watchlist seeded with {@code symbol} as its first row.
     *  Shown from the watchlist picker, or when the user owns no
     *  watchlist yet. */
    private void promptCreateWatchlistForSymbol(final String symbol) {
        final EditText input = new EditText(this);
        input.setHint(R.string.stocks_create_watchlist);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        new MaterialAlertDialogBuilder(this)
                .setTitle(getString(R.string.stocks_create_watchlist_for_symbol, symbol))
                .setView(wrapInPadding(input))
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    String name = input.getText().toString().trim();
                    // Empty names are dropped, as in promptCreateWatchlist.
                    if (name.isEmpty()) return;
                    io.execute(() -> {
                        try {
                            StocksClient.Watchlist created =
                                    StocksClient.createWatchlist(getApplicationContext(), name);
                            // The symbol is added to the id the create call returned, so the new
                            // list always holds the symbol as its first row.
                            StocksClient.addStock(getApplicationContext(), created.id, symbol, null);
                            ui.post(() -> Toast.makeText(this,
                                    getString(R.string.stocks_added_to_watchlist, symbol, name),
                                    Toast.LENGTH_SHORT).show());
                        } catch (Exception e) {
                            // A failure in either call posts the error and skips the reload; the
                            // toast is only posted after both succeed.
                            postError(e.getMessage());
                            return;
                        }
                        ui.post(this::reload);
                    });
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Safe to call from pool threads: the banner update is posted to the main thread, and a null
     * message shows as "?".
     */
    private void postError(final String msg) {
        ui.post(() -> {
            errorBanner.setText(getString(R.string.stocks_save_failed, msg == null ? "?" : msg));
            errorBanner.setVisibility(View.VISIBLE);
        });
    }

    // ────────────────────────────────────────────────────────────────────
    // Adapters
    // ────────────────────────────────────────────────────────────────────

    public final class DashboardAdapter extends RecyclerView.Adapter<DashboardAdapter.VH> {
        /**
         * View types 0 and 1 choose the comfortable or compact card layout; every row in the list
         * shares one type at a time.
         */
        private static final int VIEW_COMFORTABLE = 0;
        private static final int VIEW_COMPACT = 1;

        private List<StocksClient.DashboardMarket> rows = Collections.emptyList();
        /**
         * Fixed at construction: true for the crypto list, which formats prices with "$" and shows
         * the add-to-watchlist and add-to-portfolio actions.
         */
        private final boolean crypto;
        private boolean candlestick;
        private boolean compact;

        public DashboardAdapter(boolean crypto) {
            this.crypto = crypto;
        }

        public void replace(List<StocksClient.DashboardMarket> rows) {
            // Null becomes an empty list so getItemCount and reload checks never hit null.
            this.rows = rows == null ? Collections.emptyList() : rows;
            notifyDataSetChanged();
        }

        public void setCandlestick(boolean candlestick) {
            // An unchanged value returns early, so re-applying preferences on every onStart does
            // not redraw the whole list.
            if (this.candlestick == candlestick) {
                return;
            }
            this.candlestick = candlestick;
            notifyDataSetChanged();
        }

        public void setCompact(boolean compact) {
            if (this.compact == compact) {
                return;
            }
            this.compact = compact;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // Returning one type for all rows makes RecyclerView inflate the other layout after
            // setCompact's full refresh.
            return compact ? VIEW_COMPACT : VIEW_COMFORTABLE;
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            int layoutRes = viewType == VIEW_COMPACT
                    ? R.layout.item_market_dashboard_compact
                    : R.layout.item_market_dashboard;
            View v = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            StocksClient.DashboardMarket row = rows.get(position);
            holder.name.setText(row.name);
            String kindLabel;
            if ("CRYPTO".equals(row.kind)) {
                kindLabel = getString(R.string.stocks_market_crypto);
            } else if ("FUTURE".equals(row.kind)) {
                kindLabel = getString(R.string.stocks_market_future);
            } else {
                kindLabel = getString(R.string.stocks_market_index);
            }
            StringBuilder meta = new StringBuilder();
            meta.append(row.region).append(" · ").append(kindLabel).append(" · ").append(row.symbol);
            holder.meta.setText(meta.toString());
            boolean trendingUp;
            // Without a quote, the price shows a dash and a muted "unavailable" label, shorter in
            // compact mode.
            if (row.quote == null) {
                holder.price.setText("—");
                holder.change.setText(compact
                        ? R.string.stocks_quote_unavailable_short
                        : R.string.stocks_quote_unavailable);
                holder.change.setTextColor(mutedColor(holder.change));
                // Trend then comes from the candles: closes of 100 then 98 give false (down); with
                // fewer than 2 candles it counts as up.
                trendingUp = row.candles.size() < 2
                        || row.candles.get(row.candles.size() - 1).c >= row.candles.get(0).c;
            } else {
                holder.price.setText(formatMarketPrice(row.quote.current, crypto));
                // Explicit "+" only for zero or positive changes; negatives get "-" from the
                // format itself, so 1.234 → "+1.23%" and -0.5 → "-0.50%".
                holder.change.setText(String.format(Locale.US, "%s%.2f%%",
                        row.quote.changePct >= 0 ? "+" : "", row.quote.changePct));
                // Color follows the absolute change, with zero counted as positive.
                holder.change.setTextColor(colorForDelta(row.quote.change));
                trendingUp = row.quote.change >= 0;
            }
            // Style is set before data so the chart draws the new candles in the current mode.
            holder.chart.setCandlestick(candlestick);
            holder.chart.setMarket(row.candles, trendingUp);
            // The count of candles is passed into the one-day label; an empty candle list shows
            // the unavailable text.
            holder.chartStatus.setText(row.candles.isEmpty()
                    ? getString(R.string.stocks_chart_unavailable)
                    : getString(R.string.stocks_market_one_day, row.candles.size()));
            // The description is built from the text just set, so screen readers hear the same
            // price and change as the card shows.
            holder.itemView.setContentDescription(row.name + ", "
                    + holder.price.getText() + ", "
                    + holder.change.getText());
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(StocksActivity.this, StockDetailActivity.class);
                intent.putExtra("symbol", row.symbol);
                startActivity(intent);
            });
            // Listeners are set or cleared on every bind because view holders are recycled between
            // rows.
            holder.actions.setVisibility(crypto ? View.VISIBLE : View.GONE);
            if (crypto) {
                holder.addWatchlist.setOnClickListener(v -> promptAddToWatchlist(row.symbol));
                holder.addPortfolio.setOnClickListener(v -> {
                    Intent intent = new Intent(StocksActivity.this, AddTransactionActivity.class);
                    intent.putExtra("prefillSymbol", row.symbol);
                    startActivity(intent);
                });
            } else {
                holder.addWatchlist.setOnClickListener(null);
                holder.addPortfolio.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        /**
         * Plain markets show grouped numbers without a currency sign, so 1234.5 → "1,234.50".
         */
        private String formatMarketPrice(double amount, boolean cryptoPrice) {
            if (!cryptoPrice) {
                return String.format(Locale.US, "%,.2f", amount);
            }
            // Crypto context: keep money-style dollar prefix, with extra precision tiers.
            if (Math.abs(amount) < 0.01) {
                return String.format(Locale.US, "$%.8f", amount);
            }
            if (Math.abs(amount) < 1.0) {
                return String.format(Locale.US, "$%.4f", amount);
            }
            return String.format(Locale.US, "$%,.2f", amount);
        }

        /**
         * Holds the views of one market card; both layouts must contain these ids, including the
         * action views that only crypto rows show.
         */
        public final class VH extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView meta;
            final TextView price;
            final TextView change;
            final MarketSparklineView chart;
            final TextView chartStatus;
            final View actions;
            final View addWatchlist;
            final View addPortfolio;

            public VH(View v) {
                super(v);
                name = v.findViewById(R.id.market_name);
                meta = v.findViewById(R.id.market_meta);
                price = v.findViewById(R.id.market_price);
                change = v.findViewById(R.id.market_change);
                chart = v.findViewById(R.id.market_chart);
                chartStatus = v.findViewById(R.id.market_chart_status);
                actions = v.findViewById(R.id.market_actions);
                addWatchlist = v.findViewById(R.id.market_add_watchlist);
                addPortfolio = v.findViewById(R.id.market_add_portfolio);
            }
        }
    }

    /**
     * Persists the choice first, then updates both adapters and syncs both toggles, so the two
     * tabs always show the same chart style.
     */
    private void setChartStyle(boolean candlesticks) {
        StockChartPreferences.setUseCandlesticks(this, candlesticks);
        dashboardAdapter.setCandlestick(candlesticks);
        cryptoAdapter.setCandlestick(candlesticks);
        applyChartStylePreference();
    }

    private void applyChartStylePreference() {
        boolean candlesticks = StockChartPreferences.useCandlesticks(this);
        int market = candlesticks ? R.id.market_chart_style_candles : R.id.market_chart_style_line;
        // Checks only when different; this guard stops the toggle listener from calling
        // setChartStyle again in an endless loop.
        if (chartStyleToggle.getCheckedButtonId() != market) {
            chartStyleToggle.check(market);
        }
        int crypto = candlesticks ? R.id.crypto_chart_style_candles : R.id.crypto_chart_style_line;
        if (cryptoChartStyleToggle.getCheckedButtonId() != crypto) {
            cryptoChartStyleToggle.check(crypto);
        }
        // No-ops when the adapters already have this style.
        dashboardAdapter.setCandlestick(candlesticks);
        cryptoAdapter.setCandlestick(candlesticks);
    }

    private void applyDashboardLayoutPreference() {
        boolean compact = MarketDashboardPreferences.useCompactCards(this);
        // Comfortable cards use two columns on screens at least 700 dp wide: 411 dp → 1 column,
        // 800 dp → 2.
        int portraitSpan = getResources().getConfiguration().screenWidthDp >= 700 ? 2 : 1;
        // Compact cards always use two columns, whatever the width.
        int span = compact ? 2 : portraitSpan;
        ((GridLayoutManager) dashboardList.getLayoutManager()).setSpanCount(span);
        ((GridLayoutManager) cryptoList.getLayoutManager()).setSpanCount(span);
        dashboardAdapter.setCompact(compact);
        cryptoAdapter.setCompact(compact);
    }

    private void promptCustomizeDashboard() {
        boolean compact = MarketDashboardPreferences.useCompactCards(this);
        String layoutLabel = getString(compact
                ? R.string.stocks_layout_compact
                : R.string.stocks_layout_comfortable);
        // The layout item's label includes the current mode, so the menu shows which density is
        // active.
        CharSequence[] items = {
                getString(R.string.stocks_customize_markets),
                getString(R.string.stocks_customize_layout, layoutLabel)
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.stocks_customize_dashboard)
                .setItems(items, (d, which) -> {
                    // Index 0 is the market picker; the only other item opens the layout chooser.
                    if (which == 0) {
                        promptCustomizeMarketSelection();
                    } else {
                        promptDashboardLayout();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void promptCustomizeMarketSelection() {
        List<MarketDashboardPreferences.Choice> choices = MarketDashboardPreferences.CHOICES;
        List<String> selected = MarketDashboardPreferences.load(this);
        // LinkedHashSet keeps the saved order and appends newly checked markets at the end, so
        // that order is what gets saved.
        Set<String> selectedSet = new LinkedHashSet<>(selected);
        CharSequence[] labels = new CharSequence[choices.size()];
        boolean[] checked = new boolean[choices.size()];
        for (int i = 0; i < choices.size(); i++) {
            labels[i] = choices.get(i).displayLabel();
            checked[i] = selectedSet.contains(choices.get(i).id);
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.stocks_customize_title)
                .setMultiChoiceItems(labels, checked, (d, which, isChecked) -> {
                    String id = choices.get(which).id;
                    if (isChecked) {
                        selectedSet.add(id);
                    } else {
                        selectedSet.remove(id);
                    }
                })
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // The OK button is re-wired after show so an empty selection can keep the dialog open.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // At least one market must stay selected; otherwise a help toast appears and
                    // nothing is saved.
                    if (selectedSet.isEmpty()) {
                        Toast.makeText(this, R.string.stocks_customize_help, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    MarketDashboardPreferences.save(this, new ArrayList<>(selectedSet));
                    // Emptying the adapter first makes reloadDashboard see zero items and show the
                    // loading status while the new markets load.
                    dashboardAdapter.replace(Collections.emptyList());
                    dialog.dismiss();
                    reloadDashboard();
                }));
        dialog.show();
    }

    private void promptDashboardLayout() {
        CharSequence[] labels = {
                getString(R.string.stocks_layout_comfortable),
                getString(R.string.stocks_layout_compact)
        };
        // A one-element array holds the pending choice, because the lambda can only capture
        // effectively final variables.
        int[] checked = { MarketDashboardPreferences.useCompactCards(this) ? 1 : 0 };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.stocks_layout_title)
                .setSingleChoiceItems(labels, checked[0], (d, which) -> checked[0] = which)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // The choice is only stored and applied on OK; cancelling keeps the current
                    // layout.
                    MarketDashboardPreferences.setUseCompactCards(this, checked[0] == 1);
                    applyDashboardLayoutPreference();
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Lists the user's watchlists; replace() takes the list as given, and reload only passes
     * non-null lists.
     */
    public final class WatchlistAdapter extends RecyclerView.Adapter<WatchlistAdapter.VH> {
        private List<StocksClient.Watchlist> rows = Collections.emptyList();

        public void replace(List<StocksClient.Watchlist> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_watchlist_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            StocksClient.Watchlist wl = rows.get(position);
            holder.name.setText(wl.name);
            int count = wl.stockCount;
            // Three strings cover 0, 1 and n, with the count passed only to the plural form.
            holder.subtitle.setText(count == 0
                    ? getString(R.string.stocks_count_zero)
                    : count == 1
                            ? getString(R.string.stocks_count_one)
                            : getString(R.string.stocks_count_n, count));
            // A "GRANTEE" role gets a visible chip; every other role hides it, which recycled rows
            // rely on.
            if ("GRANTEE".equals(wl.role)) {
                holder.roleChip.setVisibility(View.VISIBLE);
                holder.roleChip.setText(R.string.stocks_role_grantee);
            } else {
                holder.roleChip.setVisibility(View.GONE);
            }
            // Id, name and role are passed to the detail screen, which receives the role for this
            // watchlist.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(StocksActivity.this, WatchlistDetailActivity.class);
                intent.putExtra("watchlistId", wl.id);
                intent.putExtra("watchlistName", wl.name);
                intent.putExtra("watchlistRole", wl.role);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        public final class VH extends RecyclerView.ViewHolder {
            final TextView name;
            final TextView subtitle;
            final TextView roleChip;

            public VH(View v) {
                super(v);
                name = v.findViewById(R.id.watchlist_name);
                subtitle = v.findViewById(R.id.watchlist_subtitle);
                roleChip = v.findViewById(R.id.watchlist_role_chip);
            }
        }
    }

    /**
     * Rows for portfolio positions; tapping one opens its stock page.
     */
    public final class PositionAdapter extends RecyclerView.Adapter<PositionAdapter.VH> {
        private List<StocksClient.Position> rows = Collections.emptyList();

        public void replace(List<StocksClient.Position> rows) {
            this.rows = rows;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_position_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            StocksClient.Position p = rows.get(position);
            holder.symbol.setText(p.symbol);
            holder.marketValue.setText(formatMoney(p.marketValue));
            // Shares are trimmed and printed in plain form: 10.500 → "10.5", and 100 stays "100"
            // instead of "1E+2".
            holder.shares.setText(getString(R.string.stocks_shares_at_avg,
                    p.shares.stripTrailingZeros().toPlainString(),
                    formatMoney(Double.valueOf(p.avgCost.doubleValue()))));
            // Without an unrealized value, the row shows the unavailable text in a fixed grey.
            if (p.unrealized != null) {
                holder.unrealized.setText(formatSigned(p.unrealized));
                holder.unrealized.setTextColor(colorForDelta(p.unrealized));
            } else {
                holder.unrealized.setText(R.string.stocks_quote_unavailable);
                holder.unrealized.setTextColor(
                        getResources().getColor(android.R.color.darker_gray, getTheme()));
            }
            // Tap a position row to open the stock page.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(StocksActivity.this, StockDetailActivity.class);
                intent.putExtra("symbol", p.symbol);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        public final class VH extends RecyclerView.ViewHolder {
            final TextView symbol;
            final TextView marketValue;
            final TextView shares;
            final TextView unrealized;

            public VH(View v) {
                super(v);
                symbol = v.findViewById(R.id.position_symbol);
                marketValue = v.findViewById(R.id.position_market_value);
                shares = v.findViewById(R.id.position_shares);
                unrealized = v.findViewById(R.id.position_unrealized);
            }
        }
    }

    /**
     * Zero counts as a gain, so 0.0 gets the positive color.
     */
    private int colorForDelta(double v) {
        return getResources().getColor(
                v >= 0 ? R.color.book_amount_positive : R.color.book_amount_negative,
                getTheme());
    }

    /**
     * Uses the theme's on-surface-variant color, with the fixed grey as fallback when the
     * attribute can't be resolved.
     */
    private int mutedColor(View anchor) {
        return MaterialColors.getColor(anchor, R.attr.colorOnSurfaceVariant, 0xFF9CA3AF);
    }

    /**
     * Null-safe wrapper: null shows a dash, otherwise it delegates to the primitive version.
     */
    public static String formatSigned(Double v) {
        if (v == null) return "—";
        return formatSigned(v.doubleValue());
    }

    public static String formatSigned(double v) {
        // Formats the absolute value and replaces the leading "$" with a signed prefix: -12.5 →
        // "$12.50" → "-$12.50"; zero gets "+".
        String m = formatMoney(Math.abs(v));
        return v >= 0 ? "+$" + m.substring(1) : "-$" + m.substring(1);
    }

    /**
     * Precision grows for small amounts: 0.004 → "$0.00400000", 0.5 → "$0.5000", 1234.5 →
     * "$1,234.50"; the result always starts with "$", which formatSigned relies on.
     */
    public static String formatMoney(Double v) {
        if (v == null) return "—";
        if (Math.abs(v) < 0.01) {
            return String.format(Locale.US, "$%.8f", v);
        }
        if (Math.abs(v) < 1.0) {
            return String.format(Locale.US, "$%.4f", v);
        }
        return String.format(Locale.US, "$%,.2f", v);
    }

    /**
     * Wraps dialog inputs in 16 dp side padding and half that on top; at density 2.0 that is 32 px
     * sides and 16 px top.
     */
    private View wrapInPadding(View v) {
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        FrameLayout frame = new FrameLayout(this);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        frame.setPadding(pad, pad / 2, pad, 0);
        frame.addView(v, lp);
        return frame;
    }
}
