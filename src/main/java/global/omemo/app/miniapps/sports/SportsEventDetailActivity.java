/*
 * Shows one game's odds from every bookmaker and lets the user share the best prices. Each onStart
 * submits a fetch of the whole sport's odds to a single background thread, and the list or the
 * exception message is posted back to the main thread. There onEventsLoaded picks the event whose
 * id came in the intent, and bind stores it in currentEvent and hands its bookmakers to
 * BooksAdapter. Each adapter bind renders one book's moneyline, spread and total rows through
 * renderMarket, which reads currentEvent to decide which prices to tint. The share action also
 * depends on currentEvent, so it does nothing until a load has succeeded.
 */
package global.omemo.app.miniapps.sports;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;

import eu.pelnemex.conversations.ui.ShareWithActivity;
import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SportsBook mini-app — single-event line shopping screen.
 *
 * <p>Reachable from {@link SportsEventsActivity} when the user taps a row. Fetches the
 * sport's odds and filters down to the selected event id.</p>
 *
 * <p>The body is built for line-shopping: one row per <em>book</em>, with that book's
 * moneyline / spread / total lines inline. Prices matching the cross-book best get
 * the {@code book_amount_positive} colour; the toolbar share action renders the best
 * price per market into a plain-text summary piped through {@code ShareWithActivity}
 * so the user can pick the recipient.</p>
 */
public class SportsEventDetailActivity extends XmppActivity {

    /**
     * Intent extra keys; both are required, since onCreate finishes the screen if either is
     * missing, and SportsEventsActivity fills them when a row is tapped.
     */
    public static final String EXTRA_SPORT_KEY = "sport_key";
    public static final String EXTRA_EVENT_ID = "event_id";

    /**
     * One worker thread, so overlapping reloads run one after another in submission order;
     * shutdownNow in onDestroy interrupts a fetch that is still running.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Posts fetch results back to the main thread, which is the only thread that touches the views
     * and currentEvent.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Null until the first successful bind, then replaced by each later successful load;
     * renderMarket reads it for highlighting and shareOdds is a no-op while it is null.
     */
    private SportsClient.SportEvent currentEvent;
    private final BooksAdapter adapter = new BooksAdapter();

    private MaterialToolbar toolbar;
    private TextView header;
    private RecyclerView booksList;
    private TextView errorBanner;

    private String sportKey;
    private String eventId;

    /**
     * Both hooks are left empty: nothing on this screen is driven by these callbacks, only by the
     * odds fetch.
     */
    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sports_event_detail);

        this.sportKey = getIntent().getStringExtra(EXTRA_SPORT_KEY);
        this.eventId = getIntent().getStringExtra(EXTRA_EVENT_ID);
        if (sportKey == null || eventId == null) {
            // Defensive: without enough context to look the event up, bail out cleanly.
            finish();
            // Calling finish() inside onCreate makes Android go straight to onDestroy without
            // onStart, so reload never runs against the unassigned views.
            return;
        }

        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        // The menu is inflated straight into the toolbar, so its clicks arrive through
        // onMenuItemClicked rather than onOptionsItemSelected.
        toolbar.inflateMenu(R.menu.sports_event_detail);
        toolbar.setOnMenuItemClickListener(this::onMenuItemClicked);

        header = findViewById(R.id.event_header);
        errorBanner = findViewById(R.id.error_banner);
        booksList = findViewById(R.id.books_list);
        booksList.setLayoutManager(new LinearLayoutManager(this));
        booksList.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refetches every time the screen becomes visible again, for example on return from the
        // share screen, so prices are fresh after each return.
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    private void onNavigationClicked(View view) {
        finish();
    }

    private boolean onMenuItemClicked(MenuItem item) {
        if (item.getItemId() == R.id.action_share_odds) {
            shareOdds();
            return true;
        }
        // Unhandled items return false so they are not consumed.
        return false;
    }

    private void reload() {
        // Hides any earlier error before the new attempt; a success leaves it hidden and a failure
        // shows it again.
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> {
            // rows stays null on any exception, which is how onEventsLoaded tells a failure apart;
            // err then holds the exception message.
            List<SportsClient.SportEvent> rows = null;
            String err = null;
            try {
                rows = SportsClient.getOdds(getApplicationContext(), sportKey);
            } catch (Exception e) {
                err = e.getMessage();
            }
            // Copied into effectively final locals so the posted lambda can capture them.
            List<SportsClient.SportEvent> finalRows = rows;
            String finalErr = err;
            ui.post(() -> onEventsLoaded(finalRows, finalErr));
        });
    }

    private void onEventsLoaded(List<SportsClient.SportEvent> rows, String err) {
        // A null list means failure; if getOdds returned null without throwing, err is null as
        // well and friendlyError receives that null as is.
        if (rows == null) {
            errorBanner.setText(SportsClient.friendlyError(err));
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        SportsClient.SportEvent event = null;
        // Linear scan for the first event with the intent's id; equals is called on eventId, which
        // onCreate already checked is non-null.
        for (SportsClient.SportEvent e : rows) {
            if (eventId.equals(e.id)) {
                event = e;
                break;
            }
        }
        // The event can drop out of the sport's list between screens or between reloads; nothing
        // is cleared here, so a previously bound event stays on screen under the banner.
        if (event == null) {
            errorBanner.setText("This game is no longer available.");
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        bind(event);
    }

    private void bind(SportsClient.SportEvent event) {
        // Set before the adapter is refreshed so renderMarket, run during the rebind, highlights
        // against this event.
        this.currentEvent = event;
        // The toolbar uses single spaces around the @ and the body header double spaces; the away
        // team is named first in both.
        toolbar.setTitle(event.awayTeam + " @ " + event.homeTeam);
        toolbar.setSubtitle(event.sportTitle);
        header.setText(event.awayTeam + "  @  " + event.homeTeam);
        adapter.replace(event.bookmakers);
    }

    // ── Per-book row rendering ─────────────────────────────────────────────────

    /**
     * Render one bookmaker's ML/spread/total into the row's {@code book_lines} container,
     * tinting cells whose price matches the cross-book best (so the line-shopping
     * "win" reads at a glance).
     */
    private void renderMarket(
            SportsClient.Bookmaker bookmaker, String marketKey, String label,
            LinearLayout container, LayoutInflater inflater) {
        // Takes the first market with the key; a book without it adds no rows for that label, so
        // book rows can differ in length.
        SportsClient.Market market = null;
        for (SportsClient.Market m : bookmaker.markets) {
            if (marketKey.equals(m.key)) {
                market = m;
                break;
            }
        }
        if (market == null) return;
        for (SportsClient.Outcome o : market.outcomes) {
            // Inflated with attachToRoot false and added explicitly below, giving one line row per
            // outcome in the market's own order.
            View row = inflater.inflate(R.layout.item_sport_line_row, container, false);
            TextView lbl = row.findViewById(R.id.line_label);
            TextView outcomeTv = row.findViewById(R.id.line_outcome);
            TextView priceTv = row.findViewById(R.id.line_price);

            lbl.setText(label);
            outcomeTv.setText(formatOutcome(o, marketKey));
            priceTv.setText(SportsClient.formatPrice(o.price));

            // Highlight winning prices (exact-price match against the cross-book best).
            SportsClient.BestBook best = currentEvent == null
                    ? null
                    : SportsClient.bestBookFor(currentEvent, marketKey, o.name);
            // Both the book and the price must match. Example: if the best Over price is -105 at
            // book A and book B also offers -105, only A's cell is tinted, because bestBookFor
            // returns a single book.
            boolean isBest = best != null
                    && best.bookKey.equals(bookmaker.key)
                    && best.price == o.price;
            if (isBest) {
                priceTv.setTextColor(getResources().getColor(
                        R.color.book_amount_positive, getTheme()));
            } else {
                priceTv.setTextColor(getResources().getColor(
                        android.R.color.tab_indicator_text, getTheme()));
            }
            container.addView(row);
        }
    }

    /**
     * Adds the line to the outcome name. For totals the point is appended as is, so Over with 45.5
     * reads "Over 45.5". For spreads a non-negative point gets an explicit "+" and a negative one
     * keeps its own minus sign. Moneyline, or any outcome without a point, shows the name alone.
     */
    private static String formatOutcome(SportsClient.Outcome o, String marketKey) {
        if ("totals".equals(marketKey) && o.point != null) {
            return o.name + " " + o.point;
        }
        if ("spreads".equals(marketKey) && o.point != null) {
            String sign = o.point >= 0 ? "+" : "";
            return o.name + " " + sign + o.point;
        }
        return o.name;
    }

    // ── Share the current odds to a chat ──────────────────────────────────────

    private void shareOdds() {
        // Before the first successful load there is nothing to share, so the tap is ignored.
        if (currentEvent == null) return;
        String body = buildShareText(currentEvent);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, body);
        // setClass makes the intent explicit, so it opens the app's own ShareWithActivity to pick
        // a recipient instead of the system chooser.
        send.setClass(this, ShareWithActivity.class);
        startActivity(send);
    }

    private static String buildShareText(SportsClient.SportEvent event) {
        StringBuilder sb = new StringBuilder();
        sb.append(event.awayTeam).append(" @ ").append(event.homeTeam);
        // The sport title is added only when it is non-empty; the heading line always ends with a
        // newline.
        if (!event.sportTitle.isEmpty()) sb.append("  ·  ").append(event.sportTitle);
        sb.append("\n");

        // Moneyline and spread sides are looked up by team name and totals by the literal names
        // Over and Under, so these strings must match the outcome names in the data.
        appendBestOdds(sb, event, "h2h", "Moneyline", event.awayTeam, event.homeTeam);
        appendBestOdds(sb, event, "spreads", "Spread", event.awayTeam, event.homeTeam);
        appendBestOdds(sb, event, "totals", "Total", "Over", "Under");
        sb.append("\nShared from Silento SportsBook");
        return sb.toString();
    }

    /**
     * Writes one market block: a blank line, the label, then one indented line per side that has a
     * best price, shaped as outcome, optional signed point, formatted price and book title in
     * parentheses. Each side is looked up on its own, so a block may hold only one line, and with
     * neither side found the market is left out entirely.
     */
    private static void appendBestOdds(
            StringBuilder sb, SportsClient.SportEvent event, String marketKey, String label,
            String outcomeA, String outcomeB) {
        SportsClient.BestBook bestA = SportsClient.bestBookFor(event, marketKey, outcomeA);
        SportsClient.BestBook bestB = SportsClient.bestBookFor(event, marketKey, outcomeB);
        if (bestA == null && bestB == null) return;
        sb.append("\n").append(label).append(":\n");
        if (bestA != null) {
            sb.append("  ").append(outcomeA);
            if (bestA.point != null) sb.append(" ").append(bestA.point >= 0 ? "+" : "").append(bestA.point);
            sb.append(": ").append(SportsClient.formatPrice(bestA.price))
                    .append("  (").append(bestA.bookTitle).append(")\n");
        }
        if (bestB != null) {
            sb.append("  ").append(outcomeB);
            if (bestB.point != null) sb.append(" ").append(bestB.point >= 0 ? "+" : "").append(bestB.point);
            sb.append(": ").append(SportsClient.formatPrice(bestB.price))
                    .append("  (").append(bestB.bookTitle).append(")\n");
        }
    }

    // ── Adapter ────────────────────────────────────────────────────────────────

    public final class BooksAdapter extends RecyclerView.Adapter<BooksAdapter.VH> {
        /**
         * Starts empty so getItemCount is 0 before the first load.
         */
        private List<SportsClient.Bookmaker> rows = Collections.emptyList();

        public void replace(List<SportsClient.Bookmaker> next) {
            // Keeps the given list reference and rebinds every row, with no diffing.
            this.rows = next;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sport_book_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            SportsClient.Bookmaker b = rows.get(position);
            holder.bookTitle.setText(b.title);
            // Holders are recycled, so the previous book's lines must be cleared before rendering
            // or rows would pile up on each rebind.
            holder.linesContainer.removeAllViews();
            LayoutInflater li = LayoutInflater.from(holder.itemView.getContext());
            // Fixed order within each book row: moneyline, then spread, then total.
            renderMarket(b, "h2h", "Moneyline", holder.linesContainer, li);
            renderMarket(b, "spreads", "Spread", holder.linesContainer, li);
            renderMarket(b, "totals", "Total", holder.linesContainer, li);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        public final class VH extends RecyclerView.ViewHolder {
            final TextView bookTitle;
            final LinearLayout linesContainer;

            public VH(View v) {
                super(v);
                bookTitle = v.findViewById(R.id.book_title);
                linesContainer = v.findViewById(R.id.book_lines);
            }
        }
    }
}
