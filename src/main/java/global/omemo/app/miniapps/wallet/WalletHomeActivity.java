/*
 * Switches between an empty state and a funded state on each resume, depending on whether a vault
 * exists. In the funded state it first draws the configured asset rows with placeholder dashes. A
 * single background thread then derives addresses, fetches balances and, on mainnet only, prices,
 * and posts the result back to the main thread to redraw the rows. Failures in either fetch are
 * caught and become null, which populateAssets shows as a dash or a blank fiat line. The executor
 * is shut down in onDestroy, and results that arrive after the activity starts finishing are
 * dropped.
 */
package global.omemo.app.miniapps.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.miniapps.crypto.CryptoClient;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wallet home: empty state when no vault exists, otherwise a funded state
 * with the configured assets and balances fetched off the main thread.
 * Per-asset USD prices come from CryptoClient (best-effort, only on mainnet);
 * a failed price fetch just omits the fiat line.
 */
public class WalletHomeActivity extends XmppActivity {

    /**
     * A single worker means fetches started by repeated resumes queue up one after another instead
     * of running at the same time.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so that fetch results update views on the UI thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private View emptyState;
    private View fundedState;
    private TextView testnetBanner;
    private TextView totalValue;
    private LinearLayout assetList;

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_home);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        emptyState = findViewById(R.id.wallet_empty_state);
        fundedState = findViewById(R.id.wallet_funded_state);
        testnetBanner = findViewById(R.id.wallet_testnet_banner);
        totalValue = findViewById(R.id.wallet_total_value);
        assetList = findViewById(R.id.wallet_asset_list);

        findViewById(R.id.wallet_empty_create).setOnClickListener(v ->
                startActivity(new Intent(this, WalletCreateActivity.class)));
        findViewById(R.id.wallet_empty_restore).setOnClickListener(v ->
                startActivity(new Intent(this, WalletRestoreActivity.class)));

        findViewById(R.id.wallet_btn_receive).setOnClickListener(v ->
                startActivity(new Intent(this, WalletReceiveActivity.class)));
        findViewById(R.id.wallet_btn_send).setOnClickListener(v ->
                startActivity(new Intent(this, WalletSendActivity.class)));
        // Backup reopens the create screen in reveal-only mode, so it shows the stored phrase
        // instead of generating a new one.
        findViewById(R.id.wallet_btn_backup).setOnClickListener(v -> {
            Intent i = new Intent(this, WalletCreateActivity.class);
            i.putExtra(WalletCreateActivity.EXTRA_REVEAL_ONLY, true);
            startActivity(i);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so returning from create or restore switches to the funded state
        // and refreshes balances.
        render();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a running fetch and discards queued ones once the screen is gone.
        io.shutdownNow();
    }

    private void render() {
        boolean exists = WalletVault.exists(this);
        testnetBanner.setVisibility(WalletConfig.isMainnet(this) ? View.GONE : View.VISIBLE);
        emptyState.setVisibility(exists ? View.GONE : View.VISIBLE);
        fundedState.setVisibility(exists ? View.VISIBLE : View.GONE);
        if (!exists) return;

        // Draws a placeholder pass first: null balances make every row show a dash until the
        // background fetch finishes.
        populateAssets(null, null);
        loadBalances();
    }

    private void loadBalances() {
        io.execute(() -> {
            WalletClient.Balances balances = null;
            try {
                // Address derivation sits in the same try block, so a failure to read the vault
                // also leaves balances null.
                WalletKeys.Addresses a = WalletKeys.deriveAddresses(this);
                balances = WalletClient.getBalances(getApplicationContext(),
                        a.btc, a.evm, WalletConfig.networkParam(this));
            } catch (Exception ignored) {
            }

            Map<String, Double> prices = null;
            // On testnet prices stays null, so no row shows a USD value and the total stays a
            // dash.
            if (WalletConfig.isMainnet(this)) {
                try {
                    List<String> ids = new ArrayList<>();
                    for (WalletConfig.Asset asset : WalletConfig.assets(this)) {
                        // Assets that share a price id are requested only once.
                        if (!ids.contains(asset.coingeckoId)) ids.add(asset.coingeckoId);
                    }
                    prices = CryptoClient.getPrices(getApplicationContext(), ids);
                } catch (Exception ignored) {
                }
            }

            // Copied into effectively final locals so the posted lambda can capture them.
            WalletClient.Balances finalBalances = balances;
            Map<String, Double> finalPrices = prices;
            ui.post(() -> {
                // Skips touching the views once the user has left the screen.
                if (isFinishing()) return;
                populateAssets(finalBalances, finalPrices);
            });
        });
    }

    private void populateAssets(WalletClient.Balances balances, Map<String, Double> prices) {
        assetList.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Stays null until at least one row has a price, so the total shows a dash instead of
        // $0.00 when no price is known.
        BigDecimal grandTotalUsd = null;

        for (WalletConfig.Asset asset : WalletConfig.assets(this)) {
            View row = inflater.inflate(R.layout.item_wallet_asset, assetList, false);
            ((TextView) row.findViewById(R.id.wallet_asset_glyph))
                    .setText(glyphFor(asset.symbol));
            ((TextView) row.findViewById(R.id.wallet_asset_name)).setText(asset.displayName);
            ((TextView) row.findViewById(R.id.wallet_asset_symbol)).setText(asset.symbol);

            BigDecimal balance = balanceFor(asset, balances);
            TextView balanceView = row.findViewById(R.id.wallet_asset_balance);
            TextView usdView = row.findViewById(R.id.wallet_asset_usd);

            if (balance == null) {
                balanceView.setText("—");
                usdView.setText("");
            } else {
                // Zero is shown as BigDecimal.ZERO so it prints as 0; other values lose trailing
                // zeros, for example 1.50000000 shows as 1.5, and toPlainString turns 1E+1 back
                // into 10.
                balanceView.setText((balance.signum() == 0 ? BigDecimal.ZERO : balance
                        .stripTrailingZeros()).toPlainString());
                Double price = prices == null ? null : prices.get(asset.coingeckoId);
                if (price == null) {
                    usdView.setText("");
                } else {
                    // Each row is rounded half-up to cents, for example 0.015 at a price of
                    // 64000.0 gives 960.00; the total adds these already rounded values.
                    BigDecimal usd = balance.multiply(BigDecimal.valueOf(price))
                            .setScale(2, RoundingMode.HALF_UP);
                    usdView.setText("$" + usd.toPlainString());
                    grandTotalUsd = grandTotalUsd == null
                            ? usd
                            : grandTotalUsd.add(usd);
                }
            }
            assetList.addView(row);
        }

        totalValue.setText(grandTotalUsd != null
                ? "$" + grandTotalUsd.setScale(2, RoundingMode.HALF_UP).toPlainString()
                : "—");
    }

    /** null when the network query failed (distinct from a real zero). */
    private static BigDecimal balanceFor(WalletConfig.Asset asset, WalletClient.Balances balances) {
        // A null Balances means the whole query failed, so every row shows a dash rather than
        // zero.
        if (balances == null) return null;
        switch (asset.kind) {
            case NATIVE_BTC:
                return balances.btc;
            case NATIVE_EVM:
                return balances.eth;
            // A token missing from the returned list counts as a real zero balance, not a failure.
            case ERC20:
                for (WalletClient.Token token : balances.tokens) {
                    if (token.symbol.equals(asset.symbol)) return token.amount;
                }
                return BigDecimal.ZERO;
        }
        // Any kind not handled above falls through to null and is shown as a dash.
        return null;
    }

    /**
     * Known symbols map to fixed glyphs; any other symbol uses its first character, and an empty
     * symbol gives "?".
     */
    private static String glyphFor(String symbol) {
        switch (symbol) {
            case "BTC":
                return "₿";
            case "ETH":
                return "Ξ";
            case "USDT":
                return "₮";
            case "USDC":
                return "$";
            default:
                return symbol.isEmpty() ? "?" : symbol.substring(0, 1);
        }
    }
}
