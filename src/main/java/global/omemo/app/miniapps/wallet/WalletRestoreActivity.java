/*
 * Lets the user type an existing mnemonic, then hands the normalised word list to
 * WalletVault.restore on a background thread. attemptRestore rejects empty input, sets busy and
 * disables the button. onRestoreFinished clears both on the UI thread, then closes the screen on
 * success or shows the error view on any failure.
 */
package global.omemo.app.miniapps.wallet;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Imports an existing mnemonic in place of generating a fresh one.
 */
public class WalletRestoreActivity extends XmppActivity {

    private EditText input;
    private TextView error;
    private TextView button;
    private boolean busy;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Mnemonics are secrets — keep them out of screenshots and the recents thumbnail.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_wallet_restore);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        input = (EditText) findViewById(R.id.wallet_restore_input);
        error = (TextView) findViewById(R.id.wallet_restore_error);
        button = (TextView) findViewById(R.id.wallet_restore_button);
        button.setOnClickListener(v -> attemptRestore());
    }

    private void attemptRestore() {
        // busy stops a second restore from starting while one is still running.
        if (busy) return;
        error.setVisibility(View.GONE);

        List<String> words = normalise(input.getText().toString());
        if (words.isEmpty()) {
            error.setVisibility(View.VISIBLE);
            return;
        }

        busy = true;
        button.setEnabled(false);

        new Thread(() -> {
            boolean ok = false;
            try {
                // Any exception from restore, whatever its cause, ends up as the same error view.
                WalletVault.restore(this, words);
                ok = true;
            } catch (Exception ignored) {
            }
            // Copied into an effectively final variable so the UI-thread lambda can capture it.
            boolean restored = ok;
            runOnUiThread(() -> onRestoreFinished(restored));
        }, "wallet-restore").start();
    }

    private void onRestoreFinished(boolean ok) {
        busy = false;
        button.setEnabled(true);
        if (ok) {
            finish();
        } else {
            error.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Trims, lowercases with the root locale and splits on runs of whitespace. So "  Abandon", a
     * newline and "ABILITY " become [abandon, ability], and input that is only whitespace gives an
     * empty list.
     */
    private static List<String> normalise(String raw) {
        ArrayList<String> out = new ArrayList<>();
        for (String w : raw.trim().toLowerCase(Locale.ROOT).split("\\s+")) {
            // Splitting an empty string yields one empty element, which this check drops.
            if (!w.isEmpty()) out.add(w);
        }
        return out;
    }

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }
}
