/*
 * Runs a dashboard screen for outbound calling and SMS that fills itself from client calls on a
 * background executor rather than from the XMPP backend. Each resume reconnects the in-app billing
 * helper and starts three loads (balance, owned numbers, recent SMS threads), which run in turn on
 * the single io thread and post their results to the main-thread handler. The apply methods treat
 * a null list as a failed load and an empty list as no data. Adding credit tries the billing
 * helper's product dialog first and falls back to a browser top-up page; onPause closes the helper
 * so the next resume builds a new one.
 */
package global.omemo.app.miniapps.calls;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;

import global.omemo.app.billing.CreditPurchase;
import global.omemo.app.calls.CallHistoryActivity;
import global.omemo.app.miniapps.AppsActivity;
import global.omemo.app.policy.PolicyManager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Outbound calls dashboard. Shows the user's own number, remaining credit,
 * recent SMS threads, quick actions (Place Call / SMS / Buy Number /
 * Verify Own Number / Add Credit), and the bottom navigation bar.
 *
 * {@link DialerActivity} handles actual call placement — the
 * "Place Call" button jumps there.
 */
public class OutboundCallsActivity extends XmppActivity {

    /**
     * Bound to the main looper, so anything posted here may touch views; every background task
     * hands its result back through it.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so tasks run one at a time in the order they are submitted; a slow balance
     * call delays the number and thread loads queued behind it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    TextView balancePill;

    private TextView statusBanner;
    private View placeCallButton;
    /**
     * Non-null only between connectBilling and onPause; showTopUpChooser reads null as "billing
     * not connected" and goes straight to the web top-up.
     */
    private CreditPurchase credit;

    // The user's own caller-ID number ("Your number" headline).
    // Populated by loadOwnedNumbers().
    private TextView primaryNumberLabel;

    // Recent activity preview — up to the first three SMS threads.
    private View[] recentRows;
    /**
     * These three arrays are index-aligned with recentRows, so slot i of each belongs to the same
     * preview row.
     */
    private TextView[] recentTitles;
    private TextView[] recentSubtitles;
    private TextView[] recentChips;
    private TextView recentEmpty;

    @Override
    public void refreshUiReal() {
        // No XMPP service events to react to — this screen owns its own state.
    }

    @Override
    public void onBackendConnected() {
        // NO-OP — dashboard doesn't depend on the XMPP backend.
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_outbound_calls);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        findViewById(R.id.calls_add_credit).setOnClickListener(v -> showTopUpChooser());

        // Every view lookup that is null-checked below is treated as optional in the layout, while
        // balancePill and placeCallButton are used without a check.
        balancePill = findViewById(R.id.calls_balance_pill);
        primaryNumberLabel = findViewById(R.id.calls_primary_number);
        statusBanner = findViewById(R.id.calls_status);

        placeCallButton = findViewById(R.id.calls_place_call);
        recentRows = new View[] {
                findViewById(R.id.world_phone_activity_row_1),
                findViewById(R.id.world_phone_activity_row_2),
                findViewById(R.id.world_phone_activity_row_3),
        };
        recentTitles = new TextView[] {
                findViewById(R.id.world_phone_activity_title_1),
                findViewById(R.id.world_phone_activity_title_2),
                findViewById(R.id.world_phone_activity_title_3),
        };
        recentSubtitles = new TextView[] {
                findViewById(R.id.world_phone_activity_subtitle_1),
                findViewById(R.id.world_phone_activity_subtitle_2),
                findViewById(R.id.world_phone_activity_subtitle_3),
        };
        recentChips = new TextView[] {
                findViewById(R.id.world_phone_activity_chip_1),
                findViewById(R.id.world_phone_activity_chip_2),
                findViewById(R.id.world_phone_activity_chip_3),
        };
        recentEmpty = findViewById(R.id.world_phone_recent_empty);

        // Initial "loading" state — replaced as soon as the balance call resolves.
        balancePill.setText(R.string.calls_balance_loading);
        if (primaryNumberLabel != null) {
            primaryNumberLabel.setText(R.string.world_phone_no_number_assigned);
        }
        showRecentEmpty(R.string.world_phone_no_recent_activity);

        placeCallButton.setOnClickListener(v ->
                startActivity(new Intent(this, DialerActivity.class)));

        View myNumbersButton = findViewById(R.id.calls_open_my_numbers);
        if (myNumbersButton != null) {
            myNumbersButton.setOnClickListener(v ->
                    startActivity(new Intent(this, MyNumbersActivity.class)));
        }

        // "Messages" Quick Action tile → the SMS thread list.
        View messagesButton = findViewById(R.id.calls_open_messages);
        if (messagesButton != null) {
            messagesButton.setOnClickListener(v ->
                    startActivity(new Intent(this, SmsThreadListActivity.class)));
        }

        // Segmented "Messages" tab in the header — same destination as the
        // Quick Action tile.
        View smsSegment = findViewById(R.id.calls_segment_sms);
        if (smsSegment != null) {
            smsSegment.setOnClickListener(v ->
                    startActivity(new Intent(this, SmsThreadListActivity.class)));
        }

        // "Buy number" Quick Action tile → buy-a-number flow.
        View buyNumberButton = findViewById(R.id.calls_buy_number);
        if (buyNumberButton != null) {
            buyNumberButton.setOnClickListener(v ->
                    startActivity(new Intent(this, BuyNumberActivity.class)));
        }

        // "Verify Own Number" Quick Action tile → jump straight into the
        // verification flow on MyNumbersActivity via an intent extra. Both
        // the Quick Action tile and the "Your number" card route to the
        // same place.
        android.view.View.OnClickListener verifyClick = v ->
                startActivity(new Intent(this, MyNumbersActivity.class)
                        .putExtra("start_verify", true));
        View verifyButton = findViewById(R.id.calls_verify_own_number);
        if (verifyButton != null) verifyButton.setOnClickListener(verifyClick);
        View ownNumberCard = findViewById(R.id.world_phone_own_number_card);
        if (ownNumberCard != null) ownNumberCard.setOnClickListener(verifyClick);

        // Wired last, once the content view is set, since the lookup depends on the inflated
        // layout.
        wireBottomNav(findViewById(R.id.bottom_nav));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Billing connects before the loads are queued; the null guard in connectBilling keeps
        // repeated resumes from opening a second connection.
        connectBilling();
        loadBalance();
        loadOwnedNumbers();
        loadRecentSmsThreads();
    }

    /**
     * Fetch the user's owned numbers and surface the first ACTIVE one
     * as "Your number". Runs on the io executor (VoipClient hits the network).
     */
    private void loadOwnedNumbers() {
        // Any exception leaves numbers null, which applyOwnedNumbers renders the same as having no
        // number.
        io.execute(() -> {
            List<VoipClient.OwnedNumber> numbers = null;
            try {
                numbers = VoipClient.listOwnedNumbers(getApplicationContext());
            } catch (Exception e) {
                // Ignored; the empty-state text is shown instead.
            }
            // Copied to an effectively final local so the posted lambda can capture it.
            final List<VoipClient.OwnedNumber> snapshot = numbers;
            ui.post(() -> applyOwnedNumbers(snapshot));
        });
    }

    private void applyOwnedNumbers(@Nullable List<VoipClient.OwnedNumber> numbers) {
        if (numbers == null) {
            if (primaryNumberLabel != null) {
                primaryNumberLabel.setText(R.string.world_phone_no_number_assigned);
            }
            return;
        }
        // Picks the first entry in list order whose status is ACTIVE in any letter case and that
        // has a non-empty E.164 value; e.g. for [PENDING +1…, active +44…] the second one is
        // shown. An empty list, or one with no match, falls through to the no-number text.
        VoipClient.OwnedNumber active = null;
        for (VoipClient.OwnedNumber n : numbers) {
            if ("ACTIVE".equalsIgnoreCase(n.status) && !TextUtils.isEmpty(n.e164)) {
                active = n;
                break;
            }
        }
        if (primaryNumberLabel != null) {
            if (active != null) {
                primaryNumberLabel.setText(SmsThreadListActivity.formatPretty(active.e164));
            } else {
                primaryNumberLabel.setText(R.string.world_phone_no_number_assigned);
            }
        }
    }

    /** Fetch a small preview of recent SMS threads so the dashboard has something to show. */
    private void loadRecentSmsThreads() {
        io.execute(() -> {
            List<VoipClient.SmsThread> threads = null;
            String error = null;
            try {
                // Requests at most three threads, matching the three preview rows; the null
                // arguments are passed through as the client expects.
                threads = VoipClient.listSmsThreads(getApplicationContext(), null, 3, null);
            } catch (Exception e) {
                // Only the message is kept; a null message still yields the "unavailable" empty
                // state but no status banner.
                error = e.getMessage();
            }
            final List<VoipClient.SmsThread> snapshot = threads;
            final String err = error;
            ui.post(() -> applyRecentSmsThreads(snapshot, err));
        });
    }

    private void applyRecentSmsThreads(@Nullable List<VoipClient.SmsThread> threads,
                                       @Nullable String error) {
        // Rows are hidden first so rows filled on an earlier resume do not linger; e.g. three rows
        // shown before and two threads now leaves row three hidden.
        hideRecentRows();
        if (threads == null) {
            showRecentEmpty(R.string.world_phone_recent_unavailable);
            if (!TextUtils.isEmpty(error)) {
                setStatus(getString(R.string.sms_threads_load_failed_fmt, error));
            }
            return;
        }
        // A successful load clears any earlier failure banner.
        setStatus("");
        if (threads.isEmpty()) {
            showRecentEmpty(R.string.world_phone_no_recent_activity);
            return;
        }
        if (recentEmpty != null) recentEmpty.setVisibility(View.GONE);
        // Caps at the row count even if the server returns more; with two threads, shown is 2 and
        // only rows 0 and 1 are bound.
        int shown = Math.min(threads.size(), recentRows.length);
        for (int i = 0; i < shown; i++) {
            bindRecentThread(i, threads.get(i));
        }
    }

    private void bindRecentThread(int idx, VoipClient.SmsThread t) {
        View row = recentRows[idx];
        // A missing row view is skipped before its title, subtitle and chip views are touched.
        if (row == null) return;
        // Both title and subtitle fall back to the formatted peer number, so a thread with neither
        // label nor preview shows that number on both lines.
        String title = !TextUtils.isEmpty(t.label)
                ? t.label
                : SmsThreadListActivity.formatPretty(t.peerE164);
        recentTitles[idx].setText(title);
        String subtitle = !TextUtils.isEmpty(t.preview)
                ? t.preview
                : SmsThreadListActivity.formatPretty(t.peerE164);
        recentSubtitles[idx].setText(subtitle);
        recentChips[idx].setText(R.string.world_phone_sms);
        // The listener captures this thread object, so tapping a row opens the thread that was
        // bound in the latest load.
        row.setOnClickListener(v -> openSmsThread(t));
        row.setVisibility(View.VISIBLE);
    }

    private void hideRecentRows() {
        // Guards against running before onCreate has built the arrays.
        if (recentRows == null) return;
        for (View r : recentRows) if (r != null) r.setVisibility(View.GONE);
    }

    /**
     * Hides all rows before showing the message, so the empty text and the rows are never visible
     * together.
     */
    private void showRecentEmpty(int messageRes) {
        hideRecentRows();
        if (recentEmpty == null) return;
        recentEmpty.setText(messageRes);
        recentEmpty.setVisibility(View.VISIBLE);
    }

    /** Open the thread for replies. */
    private void openSmsThread(VoipClient.SmsThread thread) {
        Intent intent = new Intent(this, SmsConversationActivity.class);
        intent.putExtra("thread_id", thread.id);
        intent.putExtra("peer_e164", thread.peerE164);
        intent.putExtra("owned_phone_id", thread.ownedPhoneNumberId);
        // The label extra is added only when present, so the receiver can tell "no label" from an
        // empty one by its absence.
        if (thread.label != null) {
            intent.putExtra("label", thread.label);
        }
        startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing and nulling here pairs with connectBilling in onResume, giving one billing
        // connection per visible period.
        if (credit != null) {
            credit.close();
            credit = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Interrupts a running load and drops queued ones; the executor cannot accept tasks after
        // this.
        io.shutdownNow();
    }

    // ------------------------------------------------------------------
    // Balance
    // ------------------------------------------------------------------

    private void loadBalance() {
        // Success and failure both post to ui, so balancePill is only touched on the main thread.
        io.execute(() -> {
            try {
                CallsClient.Balance b = CallsClient.getBalance(this);
                ui.post(() -> showBalance(b));
            } catch (Exception e) {
                // A dash replaces the loading text so a failed fetch is not shown as still
                // loading.
                ui.post(() -> balancePill.setText("—"));
            }
        });
    }

    private void showBalance(CallsClient.Balance b) {
        balancePill.setText(formatMoney(b.balanceCents, b.currency));
    }

    // ------------------------------------------------------------------
    // Add Credit — in-app purchase first, web fallback
    // ------------------------------------------------------------------

    private void connectBilling() {
        if (credit != null) return;
        PolicyManager pm = new PolicyManager(this);
        credit = new CreditPurchase(
                this,
                pm.getBaseUrl(),
                pm.getDeviceToken(),
                new CreditPurchase.Listener() {
                    @Override
                    public void onUnavailable(String detail) {
                        // Nothing to do; showTopUpChooser falls back to the web top-up.
                    }

                    @Override
                    public void onCredited(long newBalanceCents, String currency) {
                        // Shows the balance returned with the purchase directly instead of queuing
                        // another loadBalance call.
                        ui.post(() -> {
                            balancePill.setText(formatMoney(newBalanceCents, currency));
                            Toast.makeText(OutboundCallsActivity.this,
                                    R.string.world_phone_credit_added, Toast.LENGTH_LONG).show();
                        });
                    }

                    @Override
                    public void onError(String detail) {
                        // The detail text is dropped; the user sees only the generic failure
                        // toast.
                        ui.post(OutboundCallsActivity.this::showCreditFailed);
                    }
                });
        credit.connect();
    }

    private void showCreditFailed() {
        Toast.makeText(this, R.string.world_phone_credit_failed, Toast.LENGTH_LONG).show();
    }

    private void showTopUpChooser() {
        // The web page is used when billing is not connected or the static availability check
        // fails.
        if (credit == null || !CreditPurchase.isAvailable()) {
            openWebTopUp();
            return;
        }
        String[] products = CreditPurchase.PRODUCT_IDS;
        String[] labels = new String[products.length];
        boolean any = false;
        for (int i = 0; i < products.length; i++) {
            String price = credit.priceOf(products[i]);
            if (price != null) any = true;
            // When the store has no price for a product, the label falls back to "$" plus the text
            // after the last underscore in its id; e.g. an id ending in "_10" yields "$10".
            String tier = products[i].substring(products[i].lastIndexOf('_') + 1);
            labels[i] = price != null ? price : ("$" + tier);
        }
        // If no product has a store price, the dialog would show only fallback labels, so the web
        // top-up is used instead.
        if (!any) {
            openWebTopUp();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.world_phone_add_credit)
                .setItems(labels, (dialog, which) -> credit.purchase(products[which]))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void openWebTopUp() {
        // The token is fetched on the io thread; if it throws, the page opens without the token
        // parameter rather than not at all.
        io.execute(() -> {
            String url;
            try {
                url = "https://app.example/billing?t=" +
                        Uri.encode(CallsClient.topUpToken(this));
            } catch (Exception e) {
                url = "https://app.example/billing";
            }
            final String finalUrl = url;
            ui.post(() -> {
                try {
                    // Opening the page needs an app that handles ACTION_VIEW for the URL; when
                    // none exists, the credit-failed toast is shown.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(finalUrl)));
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(OutboundCallsActivity.this,
                            R.string.world_phone_credit_failed, Toast.LENGTH_LONG).show();
                }
            });
        });
    }

    // ------------------------------------------------------------------
    // Bottom Navigation Bar
    //
    // The Apps tab is shown as selected; every tab navigates away from
    // this screen. Ids are looked up by name.
    // ------------------------------------------------------------------

    private void wireBottomNav(BottomNavigationView nav) {
        if (nav == null) return;
        // getIdentifier returns 0 when a name is not found; the Apps tab is only preselected when
        // its id exists.
        int appsId = getResources().getIdentifier("nav_apps", "id", getPackageName());
        if (appsId != 0) nav.setSelectedItemId(appsId);
        int chatsId = getResources().getIdentifier("nav_chats", "id", getPackageName());
        int callsId = getResources().getIdentifier("nav_calls", "id", getPackageName());
        int contactsId = getResources().getIdentifier("nav_contacts", "id", getPackageName());
        int settingsId = getResources().getIdentifier("nav_settings", "id", getPackageName());
        // Each branch returns false so the tapped tab is not marked selected here; the Apps tab
        // stays highlighted while the user moves to another screen.
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == appsId) {
                startActivity(new Intent(this, AppsActivity.class));
                return false;
            } else if (id == chatsId) {
                // Only the Chats branch also finishes this screen, bringing an existing
                // ConversationsActivity to the front; the other tabs leave this screen on the back
                // stack.
                startActivity(new Intent(this, ConversationsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                return false;
            } else if (id == callsId) {
                startActivity(new Intent(this, CallHistoryActivity.class));
                return false;
            } else if (id == contactsId) {
                startActivity(new Intent(this, StartConversationActivity.class));
                return false;
            } else if (id == settingsId) {
                startActivity(new Intent(this, SettingsActivity.class));
                return false;
            }
            return false;
        });
    }

    // ------------------------------------------------------------------
    // Status banner
    // ------------------------------------------------------------------

    private void setStatus(String msg) {
        // Posting makes the method callable from any thread; an empty message hides the banner
        // instead of showing an empty bar.
        if (statusBanner == null) return;
        ui.post(() -> {
            statusBanner.setText(msg);
            statusBanner.setVisibility(TextUtils.isEmpty(msg) ? View.GONE : View.VISIBLE);
        });
    }

    // ------------------------------------------------------------------
    // Formatters
    // ------------------------------------------------------------------

    static String formatMoney(long cents, String currency) {
        // The sign is taken off before dividing so the remainder is never negative; e.g. -1234
        // with USD gives whole 12, frac 34 and "-$12.34", and 5 with EUR gives "€0.05".
        String sign = cents < 0 ? "-" : "";
        cents = Math.abs(cents);
        long whole = cents / 100;
        long frac = cents % 100;
        // Locale.US keeps ASCII digits and a dot separator whatever the device locale.
        return sign + currencySymbol(currency) + String.format(Locale.US, "%d.%02d", whole, frac);
    }

    private static String currencySymbol(String currency) {
        if ("USD".equalsIgnoreCase(currency)) return "$";
        if ("EUR".equalsIgnoreCase(currency)) return "€";
        if ("GBP".equalsIgnoreCase(currency)) return "£";
        // Codes other than USD, EUR and GBP are prefixed as the code plus a space; e.g. 150 with
        // CHF gives "CHF 1.50".
        return currency + " ";
    }
}
