/*
 * Lists every event of one sport with its kickoff time and the best moneyline price for each side.
 * Each onStart runs the odds fetch for the sport key on a single background thread and posts the
 * list or the error message back to the main thread. onEventsLoaded refills eventsById, hands the
 * list to the adapter and switches between the list and the empty-state text. Tapping a row starts
 * SportsEventDetailActivity with the sport key and event id, and that screen fetches on its own.
 */
package global.omemo.app.miniapps.sports;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SportsBook mini-app — per-sport event list.
 *
 * <p>Lists each event for the sport with kickoff time and the cross-book best
 * moneyline for each side, so the user can see who's offering the best price without
 * having to open every game. Tapping a row opens {@link SportsEventDetailActivity}.</p>
 */
public class SportsEventsActivity extends XmppActivity {

    /**
     * The sport key is required; the title is optional and the toolbar falls back to the key
     * without it.
     */
    public static final String EXTRA_SPORT_KEY = "sport_key";
    public static final String EXTRA_SPORT_TITLE = "sport_title";

    /**
     * Single worker, so reloads run in submission order; onDestroy shuts it down and interrupts a
     * running fetch.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private String sportKey;
    private RecyclerView list;
    private TextView empty;
    private TextView errorBanner;
    /**
     * Rebuilt from scratch on each successful load; if two events shared an id, the later one in
     * the list would win.
     */
    private final Map<String, SportsClient.SportEvent> eventsById = new HashMap<>();
    private final Adapter adapter = new Adapter();

    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sports_events);

        this.sportKey = getIntent().getStringExtra(EXTRA_SPORT_KEY);
        String title = getIntent().getStringExtra(EXTRA_SPORT_TITLE);
        if (sportKey == null) {
            finish();
            // finish() inside onCreate sends Android straight to onDestroy without onStart, so
            // reload never runs with unassigned views.
            return;
        }

        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        toolbar.setTitle(title != null ? title : sportKey);

        list = findViewById(R.id.events_list);
        empty = findViewById(R.id.empty_state);
        errorBanner = findViewById(R.id.error_banner);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads whenever the screen becomes visible, including on return from the detail screen.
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

    private void reload() {
        errorBanner.setVisibility(View.GONE);
        io.execute(() -> {
            // rows stays null on any exception so onEventsLoaded can tell a failure apart; err
            // keeps the exception message.
            List<SportsClient.SportEvent> rows = null;
            String err = null;
            try {
                rows = SportsClient.getOdds(getApplicationContext(), sportKey);
            } catch (Exception e) {
                err = e.getMessage();
            }
            List<SportsClient.SportEvent> finalRows = rows;
            String finalErr = err;
            ui.post(() -> onEventsLoaded(finalRows, finalErr));
        });
    }

    private void onEventsLoaded(List<SportsClient.SportEvent> rows, String err) {
        // On failure only the banner changes; the list and the empty state keep whatever the last
        // success showed.
        if (rows == null) {
            errorBanner.setText(SportsClient.friendlyError(err));
            errorBanner.setVisibility(View.VISIBLE);
            return;
        }
        // Cleared first so events absent from this load don't linger.
        eventsById.clear();
        for (SportsClient.SportEvent e : rows) eventsById.put(e.id, e);
        adapter.replace(rows);
        // After a successful load exactly one of the list and the empty text is visible.
        boolean isEmpty = rows.isEmpty();
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    // ── Adapter ────────────────────────────────────────────────────────────────

    public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        private List<SportsClient.SportEvent> rows = Collections.emptyList();

        public void replace(List<SportsClient.SportEvent> next) {
            // Keeps the list reference and rebinds every row.
            this.rows = next;
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_sport_event_row, parent, false);
            return new VH(v);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            SportsClient.SportEvent e = rows.get(position);
            holder.matchup.setText(e.awayTeam + "  @  " + e.homeTeam);
            holder.kickoff.setText(formatKickoff(e.commenceTime));

            // Best moneyline per side, matched on the team names; each side shows "—" when no book
            // prices it.
            SportsClient.BestBook bestAway = SportsClient.bestBookFor(e, "h2h", e.awayTeam);
            SportsClient.BestBook bestHome = SportsClient.bestBookFor(e, "h2h", e.homeTeam);
            holder.bestAway.setText(bestAway == null
                    ? "—"
                    : SportsClient.formatPrice(bestAway.price) + "  " + bestAway.bookTitle);
            holder.bestHome.setText(bestHome == null
                    ? "—"
                    : SportsClient.formatPrice(bestHome.price) + "  " + bestHome.bookTitle);

            // Set again on every bind so a recycled row opens the event it now shows, not the one
            // it first held.
            holder.itemView.setOnClickListener(v -> onEventClicked(e, v));
        }

        /**
         * Turns an ISO-8601 instant, such as one ending in Z, into text relative to now, for
         * example a span in hours. The text is worked out at bind time and changes only when the
         * row is bound again. Null or empty gives an empty string, and anything Instant.parse
         * rejects is shown raw.
         */
        private String formatKickoff(String iso) {
            if (iso == null || iso.isEmpty()) return "";
            try {
                long ms = java.time.Instant.parse(iso).toEpochMilli();
                return android.text.format.DateUtils.getRelativeTimeSpanString(ms).toString();
            } catch (Exception ignore) {
                return iso;
            }
        }

        private void onEventClicked(SportsClient.SportEvent e, View v) {
            Intent intent = new Intent(SportsEventsActivity.this, SportsEventDetailActivity.class);
            // Only the key and id are passed; the detail screen fetches the sport's odds again and
            // picks the event by id.
            intent.putExtra(SportsEventDetailActivity.EXTRA_SPORT_KEY, sportKey);
            intent.putExtra(SportsEventDetailActivity.EXTRA_EVENT_ID, e.id);
            startActivity(intent);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        public final class VH extends RecyclerView.ViewHolder {
            final TextView matchup;
            final TextView kickoff;
            final TextView bestAway;
            final TextView bestHome;

            public VH(View v) {
                super(v);
                this.matchup = v.findViewById(R.id.event_matchup);
                this.kickoff = v.findViewById(R.id.event_kickoff);
                this.bestAway = v.findViewById(R.id.event_best_away);
                this.bestHome = v.findViewById(R.id.event_best_home);
            }
        }
    }
}
