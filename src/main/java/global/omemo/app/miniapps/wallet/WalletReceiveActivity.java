/*
 * Shows the wallet's BTC and EVM receive addresses with QR codes and copy buttons. onCreate fills
 * both fields with a loading text and closes the screen if no vault exists. Otherwise deriveAsync
 * derives the addresses and renders both QR bitmaps on a background thread, then hands them to
 * bind on the UI thread. A derivation failure shows a generic error toast and closes the screen. A
 * failed QR render only leaves that image empty.
 */
package global.omemo.app.miniapps.wallet;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.silento.chat.R;

import eu.pelnemex.conversations.services.BarcodeProvider;
import eu.pelnemex.conversations.ui.XmppActivity;

/**
 * Shows BTC + EVM addresses with QR codes. Addresses are derived in the background.
 */
public class WalletReceiveActivity extends XmppActivity {

    /**
     * Side length in pixels requested for each square QR bitmap.
     */
    private static final int QR_PX = 480;

    private TextView btcAddress;
    private TextView evmAddress;
    private ImageView btcQr;
    private ImageView evmQr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_receive);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        // The testnet notice is visible whenever WalletConfig does not report mainnet.
        findViewById(R.id.wallet_receive_testnet).setVisibility(
                WalletConfig.isMainnet(this) ? View.GONE : View.VISIBLE);

        btcAddress = (TextView) findViewById(R.id.wallet_btc_address);
        evmAddress = (TextView) findViewById(R.id.wallet_evm_address);
        btcQr = (ImageView) findViewById(R.id.wallet_btc_qr);
        evmQr = (ImageView) findViewById(R.id.wallet_evm_qr);
        btcAddress.setText(R.string.wallet_loading);
        evmAddress.setText(R.string.wallet_loading);

        // Without a vault there is nothing to derive, so the screen closes before any thread
        // starts.
        if (!WalletVault.exists(this)) {
            finish();
            return;
        }
        deriveAsync();
    }

    /** Address derivation and QR rendering run off the main thread. */
    private void deriveAsync() {
        new Thread(() -> {
            try {
                WalletKeys.Addresses addrs = WalletKeys.deriveAddresses(this);
                Bitmap btcQrBitmap = qr(addrs.btc);
                Bitmap evmQrBitmap = qr(addrs.evm);
                // Views may only be touched on the UI thread, so the results are posted back
                // instead of bound here.
                runOnUiThread(() -> onQrReady(addrs, btcQrBitmap, evmQrBitmap));
            } catch (Exception e) {
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.wallet_error_generic, Toast.LENGTH_LONG).show();
                    finish();
                });
            }
        }, "wallet-derive").start();
    }

    private void onQrReady(WalletKeys.Addresses addrs, Bitmap btcQrBitmap, Bitmap evmQrBitmap) {
        bind(addrs, btcQrBitmap, evmQrBitmap);
    }

    private static Bitmap qr(String content) {
        try {
            return BarcodeProvider.create2dBarcodeBitmap(content, QR_PX, Color.BLACK, Color.WHITE);
        } catch (Exception e) {
            // bind tolerates a null result and leaves that ImageView unchanged.
            return null;
        }
    }

    private void bind(WalletKeys.Addresses a, Bitmap btcQrBitmap, Bitmap evmQrBitmap) {
        btcAddress.setText(a.btc);
        evmAddress.setText(a.evm);
        if (btcQrBitmap != null) btcQr.setImageBitmap(btcQrBitmap);
        if (evmQrBitmap != null) evmQr.setImageBitmap(evmQrBitmap);

        // Copy listeners are attached only once the addresses exist, so taps made before
        // derivation finishes do nothing.
        findViewById(R.id.wallet_btc_copy).setOnClickListener(v -> copy(a.btc));
        findViewById(R.id.wallet_evm_copy).setOnClickListener(v -> copy(a.evm));
    }

    private void copy(String address) {
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        // With no clipboard service the copy is skipped silently, without the toast.
        if (cm == null) return;
        cm.setPrimaryClip(ClipData.newPlainText("wallet-address", address));
        Toast.makeText(this, R.string.wallet_receive_copied, Toast.LENGTH_SHORT).show();
    }

    /**
     * Left empty: this screen's content comes from derivation, not from backend state.
     */
    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }
}
