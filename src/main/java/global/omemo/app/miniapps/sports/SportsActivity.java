/*
 * Shows the sports leagues fetched from the server as a tappable list, with one filter chip per
 * league group. Each onStart hides the error banner and runs the fetch on a single background
 * thread. The result is posted back to the main thread, where inactive leagues are dropped, the
 * rest are sorted and the chips are rebuilt. Selecting a chip filters the stored leagues into the
 * adapter, and tapping a row opens the events screen for that league. On failure the chips are
 * hidden and a readable message is shown in the banner, while the previous rows stay.
 */
package global.omemo.app.miniapps.sports;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import eu.pelnemex.conversations.ui.XmppActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sportsbook Mini-App — lists all active sports/leagues sorted by group then title.
 */
public class SportsActivity extends XmppActivity {

    /**
     * A single worker thread, so overlapping reloads run one after another rather than in
     * parallel; it is shut down in onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so fetch results are applied on the UI thread, the only thread that
     * touches allLeagues and the views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private RecyclerView list;
    private TextView empty;
    private TextView errorBanner;
    private HorizontalScrollView filterScroll;
    private ChipGroup filterChipGroup;

    /**
     * Active leagues from the last successful fetch, already sorted; every filter is computed from
     * this list. Each load replaces it with a new list rather than mutating it, because the
     * adapter may be holding this same instance.
     */
    private List<SportsClient.League> allLeagues = Collections.emptyList();
    private final Adapter adapter = new Adapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sports);
        MaterialToolbar toolbar = findViewById(R.id.toolbar);
        findViewById(R.id.back_button).setOnClickListener(this::onBackClicked);
        list = findViewById(R.id.sports_list);
        empty = findViewById(R.id.empty_state);
        errorBanner = findViewById(R.id.error_banner);
        filterScroll = findViewById(R.id.filter_scroll);
        filterChipGroup = findViewById(R.id.sport_filters);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        filterChipGroup.setOnCheckedStateChangeListener(this::onFilterChecked);
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void onFilterChecked(ChipGroup group, List<Integer> checkedIds) {
        // An empty set means the chip was unchecked; the current rows are kept instead of clearing
        // the list.
        if (checkedIds.isEmpty()) {
            return;
        }
        Chip chip = group.findViewById(checkedIds.get(0));
        // The tag is the group name, or null for the All chip, which applyFilter treats as no
        // filter.
        String selectedGroup = chip == null ? null : (String) chip.getTag();
        applyFilter(selectedGroup);
    }

    private void buildFilters(List<SportsClient.League> leagues) {
        ArrayList<String> sportGroups = new ArrayList<>();
        for (SportsClient.League league : leagues) {
            // Leagues with an empty group get no chip of their own and appear only under All; the
            // contains check keeps one chip per group however many leagues share it.
            if (!league.group.isEmpty() && !sportGroups.contains(league.group)) {
                sportGroups.add(league.group);
            }
        }
        Collections.sort(sportGroups, String.CASE_INSENSITIVE_ORDER);

        filterChipGroup.removeAllViews();
        addChip("All", null);
        for (String sportGroup : sportGroups) {
            addChip(sportGroup, sportGroup);
        }

        // Index 0 is the All chip added above. Checking it routes through onFilterChecked to
        // applyFilter, which is how freshly loaded leagues reach the adapter, including the
        // empty-state case when there are none.
        Chip allChip = (Chip) filterChipGroup.getChildAt(0);
        if (allChip != null) {
            filterChipGroup.check(allChip.getId());
        }
        filterScroll.setVisibility(leagues.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void addChip(String text, String groupKey) {
        Chip chip = (Chip) LayoutInflater.from(this).inflate(R.layout.item_filter_chip, filterChipGroup, false);
        chip.setText(text);
        chip.setTag(groupKey);
        // A fresh id per chip lets ChipGroup track which chip is checked and lets onFilterChecked
        // look the chip up again.
        chip.setId(View.generateViewId());
        filterChipGroup.addView(chip);
    }

    private void applyFilter(String selectedGroup) {
        List<SportsClient.League> filtered;
        if (selectedGroup == null) {
            // Hands over the stored list itself, not a copy, so the adapter and allLeagues share
            // it until the next load.
            filtered = allLeagues;
        } else {
            filtered = new ArrayList<>();
            for (SportsClient.League league : allLeagues) {
                // Exact, case-sensitive match against the chip tag, which was copied from
                // league.group.
                if (selectedGroup.equals(league.group)) {
                    filtered.add(league);
                }
            }
        }
        adapter.replace(filtered);
        boolean isEmpty = filtered.isEmpty();
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackendConnected() {}

    @Override
    public void onStart() {
        super.onStart();
        reload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    private static int compareLeaguesByGroupAndTitle(SportsClient.League first, SportsClient.League second) {
        // Orders by group, then by title, both ignoring case; for example, two "Soccer" leagues
        // titled "mls" and "EPL" sort as EPL, then mls.
        int groupResult = first.group.compareToIgnoreCase(second.group);
        if (groupResult != 0) {
            return groupResult;
        }
        return first.title.compareToIgnoreCase(second.title);
    }

    private void reload() {
        // Hidden before each fetch so an old error does not linger once a retry succeeds.
        errorBanner.setVisibility(View.GONE);
        io.execute(this::fetchLeagues);
    }

    private void fetchLeagues() {
        List<SportsClient.League> leagues = null;
        String error = null;
        try {
            leagues = SportsClient.listLeagues(getApplicationContext());
        } catch (Exception exception) {
            // The message may be null, which friendlyError turns into the generic connection text.
            error = exception.getMessage();
        }
        final List<SportsClient.League> result = leagues;
        final String failure = error;
        // A null result, not the error string, is what tells applyLeagues the fetch failed.
        ui.post(() -> applyLeagues(result, failure));
    }

    private void applyLeagues(List<SportsClient.League> leagues, String error) {
        if (leagues != null) {
            allLeagues = new ArrayList<>();
            for (SportsClient.League league : leagues) {
                if (league.active) {
                    allLeagues.add(league);
                }
            }
            allLeagues.sort(SportsActivity::compareLeaguesByGroupAndTitle);
            buildFilters(allLeagues);
        } else {
            filterScroll.setVisibility(View.GONE);
            errorBanner.setText(SportsClient.friendlyError(error));
            errorBanner.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void refreshUiReal() {
        // Data-driven: refreshed via reload() in onStart.
    }

    public final class Adapter extends RecyclerView.Adapter<Adapter.VH> {
        private List<SportsClient.League> rows = Collections.emptyList();

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.item_sport_row, parent, false);
            return new VH(view);
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            final SportsClient.League league = rows.get(position);
            holder.title.setText(league.title);
            holder.group.setText(league.group);
            // Set on every bind so that a recycled row opens the league it currently shows.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(SportsActivity.this, SportsEventsActivity.class);
                intent.putExtra("sport_key", league.key);
                intent.putExtra("sport_title", league.title);
                startActivity(intent);
            });
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }

        public void replace(List<SportsClient.League> newRows) {
            rows = newRows;
            // Full rebind, since a filter change can alter any row.
            notifyDataSetChanged();
        }

        public final class VH extends RecyclerView.ViewHolder {
            final TextView title;
            final TextView group;

            public VH(View view) {
                super(view);
                title = view.findViewById(R.id.sport_title);
                group = view.findViewById(R.id.sport_group);
            }
        }
    }
}
