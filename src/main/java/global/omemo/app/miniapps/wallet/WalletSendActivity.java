/*
 * Runs a three-step wallet send screen: a form, a confirm view showing the fee, and a result view
 * with the transaction id. Address and amount checks run on the UI thread. Key derivation, network
 * calls and transaction building go to one background executor, and their results come back
 * through a main-looper handler. The raw transaction built during review is held in pendingRawHex,
 * and confirm broadcasts exactly that. Returning to the form discards it. While busy is set, back,
 * cancel and the primary button do nothing, and the asset chips are disabled.
 */
package global.omemo.app.miniapps.wallet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.brand.BrandPalette;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bitcoinj.core.Address;
import org.web3j.crypto.Keys;

public class WalletSendActivity extends XmppActivity {

    /**
     * One worker thread, so the balance fetch, the review build and the broadcast run in the order
     * they are submitted. onDestroy stops it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Background tasks post their results here because views may only be touched on the main
     * thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * The current step decides which section is visible, what the primary button says and what it
     * does.
     */
    public enum Step {FORM, CONFIRM, DONE}

    private Step step = Step.FORM;
    private List<WalletConfig.Asset> assets;
    private WalletConfig.Asset selected;
    /**
     * Stays null until the balance fetch succeeds, and for good if it fails. While null, every
     * check against a balance is skipped.
     */
    private WalletClient.Balances balances;

    private LinearLayout assetRow;
    private EditText addressInput, amountInput;
    private TextView amountUnit, available, error, primary;
    private View formSection, confirmSection, resultSection;
    private TextView confirmAmount, confirmTo, confirmFee, confirmNetwork, resultTxid;

    // Built in step 1, held for the explicit confirm.
    private String pendingRawHex;
    /**
     * The asset the pending transaction was built for. broadcast uses its kind, not selected, to
     * pick the BTC or EVM endpoint.
     */
    private WalletConfig.Asset pendingAsset;
    private boolean busy;

    /**
     * Converts dp to pixels using the display density, e.g. at density 2.0, dp(40) gives 80 px.
     */
    private int dp(int v) {
        return Math.round(v * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_wallet_send);

        findViewById(R.id.back_button).setOnClickListener(v -> onBack());
        // The testnet banner is shown only when the configured network is not mainnet.
        findViewById(R.id.wallet_send_testnet)
                .setVisibility(WalletConfig.isMainnet(this) ? View.GONE : View.VISIBLE);

        assetRow = findViewById(R.id.wallet_send_asset_row);
        addressInput = findViewById(R.id.wallet_send_address);
        amountInput = findViewById(R.id.wallet_send_amount);
        amountUnit = findViewById(R.id.wallet_send_amount_unit);
        available = findViewById(R.id.wallet_send_available);
        error = findViewById(R.id.wallet_send_error);
        primary = findViewById(R.id.wallet_send_primary);
        formSection = findViewById(R.id.wallet_send_form);
        confirmSection = findViewById(R.id.wallet_send_confirm);
        resultSection = findViewById(R.id.wallet_send_result);
        confirmAmount = findViewById(R.id.wallet_confirm_amount);
        confirmTo = findViewById(R.id.wallet_confirm_to);
        confirmFee = findViewById(R.id.wallet_confirm_fee);
        confirmNetwork = findViewById(R.id.wallet_confirm_network);
        resultTxid = findViewById(R.id.wallet_result_txid);
        findViewById(R.id.wallet_confirm_back).setOnClickListener(v -> onCancelClicked(v));

        // With no vault there are no keys to sign with, so the screen closes before any assets or
        // balances are loaded.
        if (!WalletVault.exists(this)) {
            finish();
            return;
        }

        assets = WalletConfig.assets(this);
        // Assumes the configured asset list is not empty; the first asset starts selected.
        selected = assets.get(0);
        renderAssetChips();
        onAssetSelected();

        primary.setOnClickListener(v -> onPrimaryClicked(v));
        // Runs asynchronously, so the Available line stays blank until balances arrive.
        loadBalances();
    }

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts any running task. Callbacks that were already posted return early because
        // isFinishing is then true.
        io.shutdownNow();
    }

    /**
     * From CONFIRM, back returns to the form, which also drops the built transaction. From FORM or
     * DONE it closes the screen.
     */
    private void onBack() {
        if (busy) return;
        if (step == Step.CONFIRM) toStep(Step.FORM);
        else finish();
    }

    private void onCancelClicked(View v) {
        if (!busy) toStep(Step.FORM);
    }

    private void onPrimaryClicked(View v) {
        onPrimary();
    }

    /**
     * The same button reviews in FORM, broadcasts in CONFIRM and closes the screen in DONE.
     */
    private void onPrimary() {
        if (busy) return;
        if (step == Step.FORM) review();
        else if (step == Step.CONFIRM) broadcast();
        else finish();
    }

    private void renderAssetChips() {
        assetRow.removeAllViews();
        for (final WalletConfig.Asset a : assets) {
            TextView chip = new TextView(this);
            // Zero width with weight 1 makes the chips share the row equally. Only chips after the
            // first get a start margin.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1f);
            if (assetRow.getChildCount() > 0) lp.setMarginStart(dp(8));
            chip.setLayoutParams(lp);
            chip.setGravity(Gravity.CENTER);
            chip.setText(a.symbol);
            chip.setTextSize(13);
            chip.setTypeface(null, android.graphics.Typeface.BOLD);
            chip.setClickable(true);
            chip.setFocusable(true);
            styleChip(chip, a == selected);
            chip.setOnClickListener(v -> onAssetChipClicked(a, v));
            assetRow.addView(chip);
        }
    }

    private void onAssetChipClicked(WalletConfig.Asset a, View v) {
        selected = a;
        // Child index i matches assets index i because renderAssetChips adds one chip per asset in
        // list order.
        for (int i = 0; i < assetRow.getChildCount(); i++)
            styleChip((TextView) assetRow.getChildAt(i),
                    assets.get(i) == selected);
        onAssetSelected();
    }

    private void onAssetSelected() {
        amountUnit.setText(selected.symbol);
        renderAvailable();
        error.setVisibility(View.GONE);
    }

    /**
     * Shows nothing when the balance for the selected asset is unknown.
     */
    private void renderAvailable() {
        BigDecimal bal = balanceFor(selected);
        available.setText(bal == null ? "" :
                getString(R.string.wallet_send_available_fmt,
                        bal.toPlainString(), selected.symbol));
    }

    /**
     * Returns null while balances are unloaded. An ERC-20 token is matched by symbol, and a token
     * missing from the list counts as zero, so any positive amount of it fails the funds check.
     */
    private BigDecimal balanceFor(WalletConfig.Asset a) {
        if (balances == null) return null;
        switch (a.kind) {
            case NATIVE_BTC:
                return balances.btc;
            case NATIVE_EVM:
                return balances.eth;
            case ERC20: {
                for (WalletClient.Token t : balances.tokens)
                    if (t.symbol.equals(a.symbol)) return t.amount;
                return BigDecimal.ZERO;
            }
        }
        return null;
    }

    private void loadBalances() {
        io.execute(() -> fetchBalances());
    }

    /**
     * Runs on the io thread. A failure leaves balances null.
     */
    private void fetchBalances() {
        try {
            WalletKeys.Addresses addrs = WalletKeys.deriveAddresses(this);
            WalletClient.Balances bal = WalletClient.getBalances(getApplicationContext(),
                    addrs.btc, addrs.evm, WalletConfig.networkParam(this));
            ui.post(() -> onBalancesLoaded(bal));
        } catch (Exception e) {
            // Balances are advisory; leave the "Available" line blank.
        }
    }

    private void onBalancesLoaded(WalletClient.Balances bal) {
        balances = bal;
        renderAvailable();
    }

    private void review() {
        error.setVisibility(View.GONE);
        final WalletConfig.Asset a = selected;
        String to = addressInput.getText().toString().trim();

        // For BTC the address must parse under the configured network parameters; any exception is
        // reported as a bad address.
        if (a.kind == WalletConfig.Kind.NATIVE_BTC) {
            try {
                Address.fromString(WalletConfig.btcParams(this), to);
            } catch (Exception e) {
                showError(R.string.wallet_send_err_address);
                return;
            }
        } else {
            // For EVM the address must be 0x followed by exactly 40 hex digits.
            if (!to.matches("0x[0-9a-fA-F]{40}")) {
                showError(R.string.wallet_send_err_address);
                return;
            }
            Locale rt = Locale.ROOT;
            // The address passes if it equals its own lowercase or uppercase form, or exactly
            // equals Keys.toChecksumAddress of itself. Any other mixed case is rejected as a bad
            // checksum.
            if (!to.equals(to.toLowerCase(rt)) && !to.equals(to.toUpperCase(rt))
                    && !to.equals(Keys.toChecksumAddress(to))) {
                showError(R.string.wallet_send_err_address);
                return;
            }
            // Normalise so display and every comparison use one canonical form.
            to = Keys.toChecksumAddress(to);
        }

        // A comma is accepted as the decimal separator, so "0,5" becomes "0.5". The pattern allows
        // 1 to 20 integer digits and an optional fraction of 1 to 18 digits, so ".5" and "5." are
        // rejected.
        String amtStr = amountInput.getText().toString().trim().replace(',', '.');
        if (!amtStr.matches("\\d{1,20}(\\.\\d{1,18})?") || amtStr.equals(".")) {
            showError(R.string.wallet_send_err_amount);
            return;
        }
        final BigDecimal amount = new BigDecimal(amtStr);
        // Rejects zero, e.g. "0.00", and fractions finer than the asset allows. With 8 decimals,
        // 0.123456789 has scale 9 and fails.
        if (amount.signum() <= 0 || amount.scale() > a.decimals) {
            showError(R.string.wallet_send_err_amount);
            return;
        }

        BigDecimal bal = balanceFor(a);
        // Checked only when a balance is known. The background build repeats the funds check
        // against the fee.
        if (bal != null && amount.compareTo(bal) > 0) {
            showError(R.string.wallet_send_err_insufficient);
            return;
        }

        // Derive the key + build the tx off the UI thread (key work + network).
        setBusy(true, R.string.wallet_loading);
        // The network and address are captured on the UI thread as finals for the background task.
        final String net = WalletConfig.networkParam(this);
        final String toAddr = to;
        io.execute(() -> reviewInBackground(a, amount, net, toAddr));
    }

    private void reviewInBackground(WalletConfig.Asset a, BigDecimal amount,
                                    String net, String to) {
        try {
            String feeLine;
            if (a.kind == WalletConfig.Kind.NATIVE_BTC) {
                // Converts BTC to satoshis, e.g. 0.0015 becomes 150000. longValueExact throws if a
                // fraction remains, which ends in the network-error branch.
                long sat = amount.movePointRight(8).longValueExact();
                WalletKeys.Addresses addrs =
                        WalletKeys.deriveAddresses(this);
                WalletClient.UtxoSet us = WalletClient.getBtcUtxos(
                        getApplicationContext(), addrs.btc, net);
                WalletTx.BtcSpend spend = WalletTx.buildBtcSpend(this,
                        us.utxos, to, sat, us.feeRate);
                pendingRawHex = spend.rawHex;
                feeLine = getString(R.string.wallet_send_fee_fmt,
                        BigDecimal.valueOf(spend.feeSat).movePointLeft(8).toPlainString(),
                        "BTC");
            } else {
                long chainId = WalletConfig.evmChainId(this);
                WalletKeys.Addresses addrs =
                        WalletKeys.deriveAddresses(this);
                WalletClient.EvmParams p = WalletClient.getEvmParams(getApplicationContext(),
                        addrs.evm, net);
                // The node's chain id must match the configured one. A mismatch ends as a network
                // error, so nothing is signed for the wrong chain.
                if (p.chainId != chainId) throw new IllegalStateException("chain_id_mismatch");
                BigInteger gp = WalletTx.clampGasPrice(p.gasPriceWei.toBigInteger());
                // The gas limit is 21000 for a plain transfer and 100000 for a token call. The fee
                // is price times limit, e.g. 20 gwei × 21000 = 0.00042 ETH.
                BigInteger gas = a.kind == WalletConfig.Kind.NATIVE_EVM
                        ? BigInteger.valueOf(21_000) : BigInteger.valueOf(100_000);
                BigInteger fee = gp.multiply(gas);
                // Fail fast off the cached balance to avoid a doomed sign.
                WalletClient.Balances cached = balances;
                BigDecimal ethBal = cached == null ? null : cached.eth;
                BigInteger ethWei = ethBal == null ? null
                        : ethBal.movePointRight(18).toBigInteger();
                if (a.kind == WalletConfig.Kind.NATIVE_EVM) {
                    // Native ETH needs the amount plus the fee, both in wei, to fit within the
                    // cached ETH balance.
                    BigInteger wei = amount.movePointRight(18).toBigIntegerExact();
                    if (ethWei != null && ethWei.compareTo(wei.add(fee)) < 0)
                        throw new WalletTx.InsufficientFundsException();
                    pendingRawHex = WalletTx.buildEthTransfer(this, p.nonce, gp,
                            to, wei, chainId);
                } else {
                    // ERC-20: gated on both the token amount (advisory) and a
                    // cached ETH >= gas cost for the broadcasting fee.
                    if (ethWei != null && ethWei.compareTo(fee) < 0)
                        throw new WalletTx.InsufficientFundsException();
                    // Scales to the token's base units, e.g. 1.5 with 6 decimals becomes 1500000.
                    BigInteger base = amount.movePointRight(a.decimals)
                            .toBigIntegerExact();
                    pendingRawHex = WalletTx.buildErc20Transfer(this, p.nonce, gp,
                            a.contract, to, base, chainId);
                }
                feeLine = getString(R.string.wallet_send_fee_fmt,
                        new BigDecimal(fee).movePointLeft(18).toPlainString(), "ETH");
            }
            final String amtLine = amount.toPlainString() + " " + a.symbol;
            ui.post(() -> onReviewSuccess(a, amtLine, to, feeLine));
        } catch (WalletTx.InsufficientFundsException e) {
            ui.post(() -> onReviewInsufficient());
        } catch (WalletTx.DustAmountException e) {
            ui.post(() -> onReviewBadAmount());
        } catch (Exception e) {
            ui.post(() -> onReviewNetworkError());
        }
    }

    private void onReviewSuccess(final WalletConfig.Asset a, String amtLine,
                                 String to, String feeLine) {
        // The screen may have closed while the build ran.
        if (isFinishing()) return;
        // Label 0 keeps the current text, since toStep sets the confirm label next.
        setBusy(false, 0);
        pendingAsset = a;
        confirmAmount.setText(amtLine);
        confirmTo.setText("\u2192 " + to);
        confirmFee.setText(feeLine);
        confirmNetwork.setText(getString(R.string.wallet_send_network_fmt,
                WalletConfig.networkLabel(this)));
        toStep(Step.CONFIRM);
    }

    private void onReviewInsufficient() {
        if (isFinishing()) return;
        setBusy(false, R.string.wallet_send_review);
        showError(R.string.wallet_send_err_insufficient);
    }

    private void onReviewBadAmount() {
        if (isFinishing()) return;
        setBusy(false, R.string.wallet_send_review);
        showError(R.string.wallet_send_err_amount);
    }

    private void onReviewNetworkError() {
        if (isFinishing()) return;
        setBusy(false, R.string.wallet_send_review);
        showError(R.string.wallet_send_err_network);
    }

    private void broadcast() {
        // Without a built transaction there is nothing to send, so the flow restarts at the form.
        if (pendingRawHex == null || pendingAsset == null) {
            toStep(Step.FORM);
            return;
        }
        setBusy(true, R.string.wallet_send_sending);
        final String raw = pendingRawHex;
        final boolean btc = pendingAsset.kind == WalletConfig.Kind.NATIVE_BTC;
        final String net = WalletConfig.networkParam(this);
        io.execute(() -> broadcastInBackground(btc, raw, net));
    }

    private void broadcastInBackground(boolean btc, String raw, String net) {
        try {
            String txid = btc ? WalletClient.broadcastBtc(getApplicationContext(), raw, net)
                    : WalletClient.broadcastEvm(getApplicationContext(), raw, net);
            ui.post(() -> onBroadcastSuccess(txid));
        } catch (Exception e) {
            ui.post(() -> onBroadcastFailed());
        }
    }

    private void onBroadcastSuccess(String txid) {
        if (isFinishing()) return;
        setBusy(false, 0);
        // Cleared so the same signed transaction cannot be sent again. In DONE the primary button
        // only closes the screen.
        pendingRawHex = null;
        resultTxid.setText("txid: " + txid);
        toStep(Step.DONE);
    }

    private void onBroadcastFailed() {
        if (isFinishing()) return;
        // The step stays CONFIRM and pendingRawHex is kept, so pressing confirm resends the same
        // signed transaction.
        setBusy(false, R.string.wallet_send_confirm_button);
        Toast.makeText(this, R.string.wallet_send_err_broadcast, Toast.LENGTH_LONG).show();
    }

    private void toStep(Step s) {
        step = s;
        formSection.setVisibility(s == Step.FORM ? View.VISIBLE : View.GONE);
        confirmSection.setVisibility(s == Step.CONFIRM ? View.VISIBLE : View.GONE);
        resultSection.setVisibility(s == Step.DONE ? View.VISIBLE : View.GONE);
        if (s == Step.FORM) {
            // Every entry to the form discards the built transaction. broadcast refuses to run
            // without it.
            pendingRawHex = null;
            primary.setText(R.string.wallet_send_review);
        } else if (s == Step.CONFIRM) {
            primary.setText(R.string.wallet_send_confirm_button);
        } else {
            primary.setText(R.string.wallet_done);
        }
    }

    /**
     * Disables the primary button and the asset chips and dims the button while work runs. A label
     * of 0 leaves the button text unchanged.
     */
    private void setBusy(boolean on, int labelRes) {
        busy = on;
        primary.setEnabled(!on);
        primary.setAlpha(on ? 0.5f : 1f);
        for (int i = 0; i < assetRow.getChildCount(); i++)
            assetRow.getChildAt(i).setEnabled(!on);
        if (labelRes != 0) primary.setText(labelRes);
    }

    private void showError(int res) {
        error.setText(res);
        error.setVisibility(View.VISIBLE);
    }

    private void styleChip(TextView tv, boolean active) {
        // The selected chip gets the gradient background with white text; the others get the
        // secondary background with the palette's primary text color.
        tv.setBackgroundResource(active ? R.drawable.bg_omemo_button_gradient
                : R.drawable.bg_wallet_secondary_button);
        tv.setTextColor(active ? android.graphics.Color.WHITE : BrandPalette.textPrimary());
    }
}
