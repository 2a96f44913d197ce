/*
 * Shows fetched alerts as rows filtered by the selected tab. Each resume loads alerts on a
 * background thread, stores them in latest on the main thread and renders the subset for
 * selectedTab. Rows are built with the static helpers and row layout of SentinelAlertsFragment.
 * Unlike the alerts screen, there is no hero card, and rows get no click handler.
 */
package global.omemo.app.miniapps.crypto.sentinel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import co.silento.chat.R;

import com.google.android.material.tabs.TabLayout;

import global.omemo.app.miniapps.crypto.CryptoClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * SentinelFeedFragment — alert feed with category tabs.
 *
 * Each tab maps to one or more alert kinds. Filtering is client-side on
 * the fetched list, so switching tabs needs no new request.
 */
public class SentinelFeedFragment extends Fragment {

    /**
     * A single worker thread, so fetches from quick successive resumes run one after another;
     * onDestroy shuts it down.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TabLayout tabs;
    private LinearLayout listContainer;
    private TextView empty;

    /**
     * Starts as an empty list, never null, so a tab selected before the first load renders the
     * empty state instead of failing. load replaces it with each result.
     */
    private List<CryptoClient.Alert> latest = new ArrayList<>();
    /**
     * The last chosen tab position, kept across reloads, so a refresh re-renders the same
     * category.
     */
    private int selectedTab = 0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_sentinel_feed, container, false);
        tabs = root.findViewById(R.id.sentinel_feed_tabs);
        listContainer = root.findViewById(R.id.sentinel_feed_list_container);
        empty = root.findViewById(R.id.sentinel_feed_empty);

        // Only onTabSelected matters; reselecting the current tab does nothing because its rows
        // are already showing.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override public void onTabSelected(TabLayout.Tab tab) {
                selectedTab = tab.getPosition();
                render();
            }
            @Override public void onTabUnselected(TabLayout.Tab tab) {}
            @Override public void onTabReselected(TabLayout.Tab tab) {}
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        io.shutdownNow();
    }

    private void load() {
        io.execute(() -> {
            List<CryptoClient.Alert> alerts = null;
            try {
                // The last argument is 100 here, against 30 on the alerts screen. requireContext
                // throws once the fragment is detached, and that failure, like any other, is
                // swallowed into a null list.
                alerts = CryptoClient.listAlerts(requireContext().getApplicationContext(),
                        null, false, 100);
            } catch (Exception ignored) {}
            final List<CryptoClient.Alert> finalAlerts = alerts;
            ui.post(() -> {
                // A fragment left before the result arrives drops it: render needs its context.
                if (!isAdded()) return;
                // A failed fetch becomes an empty list, so latest stays non-null and the empty
                // text is shown.
                latest = finalAlerts == null ? new ArrayList<>() : finalAlerts;
                render();
            });
        });
    }

    private void render() {
        // Cleared on every render, so switching tabs replaces the rows instead of appending to
        // them.
        listContainer.removeAllViews();
        List<CryptoClient.Alert> filtered = filter(latest, selectedTab);
        // The empty text shows whenever the current tab's filter matches nothing, even when other
        // tabs have alerts.
        if (filtered.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
            return;
        }
        empty.setVisibility(View.GONE);
        // Reuse the alerts-screen row layout.
        LayoutInflater inflater = LayoutInflater.from(requireContext());
        for (CryptoClient.Alert a : filtered) {
            View row = inflater.inflate(R.layout.item_sentinel_alert_row, listContainer, false);
            ((TextView) row.findViewById(R.id.sentinel_alert_row_glyph))
                    .setText(SentinelAlertsFragment.chainGlyph(a.chain));
            ((TextView) row.findViewById(R.id.sentinel_alert_row_title))
                    .setText(SentinelAlertsFragment.formatAmount(a) + " " + SentinelAlertsFragment.nativeSymbol(a.chain));
            ((TextView) row.findViewById(R.id.sentinel_alert_row_subtitle))
                    .setText(SentinelAlertsFragment.humanKind(a));
            ((TextView) row.findViewById(R.id.sentinel_alert_row_age))
                    .setText(SentinelAlertsFragment.humanAge(a.createdAtIso));
            TextView sev = row.findViewById(R.id.sentinel_alert_row_severity);
            SentinelAlertsFragment.applySeverity(sev, a.severity);
            listContainer.addView(row);
        }
    }

    /**
     * Builds a new list and leaves latest unchanged, keeping the fetched order. LARGE_TRANSFER
     * matches both tab 1 and tab 3. A tab index outside 0 to 4 matches nothing and gives the empty
     * state.
     */
    private static List<CryptoClient.Alert> filter(List<CryptoClient.Alert> all, int tab) {
        ArrayList<CryptoClient.Alert> out = new ArrayList<>();
        for (CryptoClient.Alert a : all) {
            switch (tab) {
                case 0: out.add(a); break;                                // all alerts
                case 1:
                    if ("THRESHOLD".equals(a.kind) || "DRAIN".equals(a.kind)
                            || "LARGE_TRANSFER".equals(a.kind)) out.add(a);
                    break;
                case 2:
                    if ("EXCHANGE_FLOW_IN".equals(a.kind) || "EXCHANGE_FLOW_OUT".equals(a.kind))
                        out.add(a);
                    break;
                case 3:
                    if ("DORMANT_REACTIVATED".equals(a.kind) || "LARGE_TRANSFER".equals(a.kind))
                        out.add(a);
                    break;
                case 4:
                    if ("TOKEN_ACTIVITY".equals(a.kind)) out.add(a);
                    break;
            }
        }
        return out;
    }
}
