/*
 * Loads the existing recovery phrase, or generates a new one when no vault exists, and shows it as
 * a numbered list under a tap-to-reveal cover, then quizzes the user on one randomly chosen
 * position before returning RESULT_OK. onCreate gets the words from WalletVault, draws the list
 * once and wires the cover and primary button. onPrimary uses the revealed and confirming flags to
 * step from reveal to startConfirm. startConfirm builds a shuffled option list that always
 * contains the correct word, and onOptionTapped compares the tapped text with the word at
 * challengeIndex. In reveal-only mode the cover is dropped at once and the primary button just
 * closes the screen.
 */
package global.omemo.app.miniapps.wallet;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.XmppActivity;

import global.omemo.app.brand.BrandPalette;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Create wallet: generate a new mnemonic (or load the existing one), show it
 * behind a tap-to-reveal cover with screenshots blocked (FLAG_SECURE), then
 * confirm one random word to prove the user recorded it.
 *
 * {@link #EXTRA_REVEAL_ONLY} shows the stored phrase uncovered, with a single
 * "done" button and no confirmation step.
 */
public class WalletCreateActivity extends XmppActivity {

    /**
     * Read in onCreate; when true, the revealOnly check short-circuits before WalletVault.exists,
     * so this mode never reaches createNew.
     */
    public static final String EXTRA_REVEAL_ONLY = "reveal_only";

    private boolean revealOnly;
    private List<String> words;

    private View revealSection;
    private LinearLayout phraseGrid;
    private View phraseCover;
    private TextView primaryBtn;
    private View confirmSection;
    private TextView confirmPrompt;
    private LinearLayout confirmOptions;
    private TextView confirmError;

    /**
     * revealed is set by reveal() or by reveal-only mode; confirming stops startConfirm from
     * running twice; challengeIndex is the zero-based position of the quizzed word.
     */
    private boolean revealed;
    private boolean confirming;
    private int challengeIndex;

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the layout is inflated so the window is protected from its first frame,
        // keeping the phrase out of screenshots and the recent-apps preview.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_wallet_create);

        revealOnly = getIntent().getBooleanExtra(EXTRA_REVEAL_ONLY, false);
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        revealSection = findViewById(R.id.wallet_reveal_section);
        confirmSection = findViewById(R.id.wallet_confirm_section);
        phraseCover = findViewById(R.id.wallet_phrase_cover);
        phraseGrid = findViewById(R.id.wallet_phrase_grid);
        confirmOptions = findViewById(R.id.wallet_confirm_options);
        confirmPrompt = findViewById(R.id.wallet_confirm_prompt);
        confirmError = findViewById(R.id.wallet_confirm_error);
        primaryBtn = findViewById(R.id.wallet_primary_btn);

        try {
            // An existing vault is loaded rather than overwritten, so reopening this screen shows
            // the same phrase instead of replacing it.
            if (revealOnly || WalletVault.exists(this)) {
                words = WalletVault.revealMnemonic(this);
            } else {
                words = WalletVault.createNew(this);
            }
        } catch (Exception e) {
            Toast.makeText(this, R.string.wallet_error_generic, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // renderPhrase appends rows without clearing the grid, so it must run only once per
        // activity instance.
        renderPhrase();
        phraseCover.setOnClickListener(v -> reveal());
        findViewById(R.id.wallet_copy_btn).setOnClickListener(v -> copyPhrase());

        if (revealOnly) {
            revealed = true;
            phraseCover.setVisibility(View.GONE);
            primaryBtn.setText(R.string.wallet_done);
            primaryBtn.setOnClickListener(v -> finish());
        } else {
            primaryBtn.setText(R.string.wallet_create_continue);
            primaryBtn.setOnClickListener(v -> onPrimary());
        }
    }

    /**
     * Adds one row per word, numbered from 1; the first row has no top margin and each later row
     * gets 8dp, so 12 words give 11 gaps.
     */
    private void renderPhrase() {
        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < words.size(); i++) {
            View cell = inflater.inflate(R.layout.item_wallet_word, phraseGrid, false);
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) cell.getLayoutParams();
            if (i > 0) lp.topMargin = dp(8);
            ((TextView) cell.findViewById(R.id.wallet_word_num)).setText(String.valueOf(i + 1));
            ((TextView) cell.findViewById(R.id.wallet_word_text)).setText(words.get(i));
            phraseGrid.addView(cell);
        }
    }

    private void reveal() {
        revealed = true;
        phraseCover.setVisibility(View.GONE);
    }

    /**
     * The first press only uncovers the phrase, the same as tapping the cover; the next press
     * starts the quiz, which also hides this button.
     */
    private void onPrimary() {
        if (!revealed) {
            reveal();
            return;
        }
        if (!confirming) {
            startConfirm();
        }
    }

    private void startConfirm() {
        confirming = true;
        SecureRandom rng = new SecureRandom();
        // nextInt gives 0 to size-1 and the prompt adds 1, so index 0 asks the user for word 1.
        challengeIndex = rng.nextInt(words.size());

        revealSection.setVisibility(View.GONE);
        primaryBtn.setVisibility(View.GONE);
        confirmSection.setVisibility(View.VISIBLE);
        confirmPrompt.setText(getString(R.string.wallet_confirm_prompt_fmt, challengeIndex + 1));

        List<String> options = new ArrayList<>();
        options.add(words.get(challengeIndex));
        // Draws random positions and skips words already listed until there are min(6, size)
        // distinct words; for a 12-word phrase that means the correct word plus 5 others.
        while (options.size() < Math.min(6, words.size())) {
            String candidate = words.get(rng.nextInt(words.size()));
            if (!options.contains(candidate)) options.add(candidate);
        }
        // The correct word was added first, so shuffling with the same generator keeps it from
        // always appearing at the top.
        Collections.shuffle(options, rng);
        renderOptions(options);
    }

    /**
     * Clears any earlier buttons, then builds each one in code; every click listener captures its
     * own option string.
     */
    private void renderOptions(List<String> options) {
        confirmOptions.removeAllViews();
        for (String opt : options) {
            TextView btn = new TextView(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
            lp.topMargin = dp(8);
            btn.setLayoutParams(lp);
            btn.setGravity(android.view.Gravity.CENTER);
            btn.setText(opt);
            btn.setTextColor(BrandPalette.textPrimary());
            btn.setTextSize(15f);
            btn.setBackgroundResource(R.drawable.bg_wallet_secondary_button);
            btn.setClickable(true);
            btn.setFocusable(true);
            btn.setOnClickListener(v -> onOptionTapped(opt));
            confirmOptions.addView(btn);
        }
    }

    private void onOptionTapped(String opt) {
        // Matching is by text against the challenged word; a wrong tap only shows the error and
        // leaves the options in place, so the user can try again.
        boolean correct = opt.equals(words.get(challengeIndex));
        if (correct) {
            Toast.makeText(this, R.string.wallet_confirm_done, Toast.LENGTH_SHORT).show();
            // Only a correct answer sets RESULT_OK; leaving any other way keeps the default
            // RESULT_CANCELED.
            setResult(RESULT_OK);
            finish();
        } else {
            confirmError.setVisibility(View.VISIBLE);
        }
    }

    private void copyPhrase() {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The clip holds the words joined by single spaces, in phrase order.
            ClipData clip = ClipData.newPlainText("recovery-phrase", join(words));
            if (Build.VERSION.SDK_INT >= 33) {
                // API 33: mark this copy sensitive so it's kept off
                // clipboard-preview UI. Earlier APIs have no such hint, so a
                // plain clip is all we can offer.
                PersistableBundle extras = new PersistableBundle();
                extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                clip.getDescription().setExtras(extras);
            }
            cm.setPrimaryClip(clip);
            Toast.makeText(this, R.string.wallet_create_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Joins with one space between entries and none at either end, for example [abandon, ability,
     * able] gives "abandon ability able".
     */
    private static String join(List<String> w) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < w.size(); i++) {
            if (i > 0) sb.append(' ');
            sb.append(w.get(i));
        }
        return sb.toString();
    }

    /**
     * Converts dp to pixels at the screen density with rounding, for example 8dp at density 1.5
     * gives 12 pixels.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
