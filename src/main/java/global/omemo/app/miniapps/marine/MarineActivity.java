package global.omemo.app.miniapps.marine;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;
import eu.pelnemex.conversations.utils.MiniAppCard;

import global.omemo.app.brand.BrandPalette;
import global.omemo.app.calls.CallHistoryActivity;
import global.omemo.app.miniapps.AppsActivity;
import global.omemo.app.miniapps.shared.OperationalHistoryClient;
import global.omemo.app.miniapps.shared.OperationalMapController;
import global.omemo.app.miniapps.shared.WeatherRadarOverlay;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/**
 * Marine traffic mini-app: a map of AIS vessel positions fetched from the cache for the
 * visible area, with a Live / Watch / Alerts tab strip, a watch list and deviation alerts.
 *
 * <p>The flow is: viewport &rarr; {@link #pollVisibleArea()} &rarr; {@link MarineCacheClient}
 * &rarr; {@link #applyFeedResult} &rarr; vessel index + live map.
 */
public class MarineActivity extends XmppActivity {
    // How often the visible area is re-polled while the screen is open.
    private static final long LIVE_POLL_INTERVAL_MS = 15_000L;

    // Camera-idle can fire many times in a single pinch / fling, each carrying a new bbox.
    // Coalescing to one fetch per BBOX_DEBOUNCE_MS avoids a poll per event.
    private static final long BBOX_DEBOUNCE_MS = 600L;

    // Keeps phones reasonably smooth on the global view — vessels beyond this are
    // dropped in favour of the ones closest to the centre.
    private static final int MAX_RENDERED_VESSELS = 2_000;

    // Sanity cap on the in-memory vessel index; without a cap RAM grows unbounded over
    // a long-running session.
    private static final int MAX_TRACKED_VESSELS = 8_000;

    // A vessel whose reported position is older than this is drawn as stale.
    private static final long STALE_THRESHOLD_MS = 5L * 60_000L;
    // Default camera when no focus coordinate is passed in.
    private static final double DEFAULT_LAT = 36.0;
    private static final double DEFAULT_LON = -25.0;
    private static final double DEFAULT_ZOOM = 4.0;
    private static final int COLOR_UNDERWAY = 0xFF2DD4BF;  // moving
    private static final int COLOR_STOPPED = 0xFFE53935;   // stopped or slow
    private static final int COLOR_STALE = 0xFF888888;     // position too old

    private OperationalMapController map;

    private TextView statusBanner;
    private TextView tabLive, tabWatch, tabAlerts;
    private View paneLive, paneWatch;
    private RecyclerView watchList;
    private View watchEmpty;
    private View watchAdd;
    private TextView watchSummary;
    private TextView statusPill;
    private MarineWatchAdapter watchAdapter;
    private EditText searchInput;
    // Alert pill + card. Hidden when there is no visible alert, shown otherwise.
    // Tapping either opens MarineAlertsListSheet.
    private View alertPill;
    private TextView alertPillText;
    private View alertCard;
    private TextView alertCardTitle;
    private TextView alertCardSummary;
    private MarineAlertPreferences alertPreferences;

    private NominatimGeocoder geocoder;
    private MarineVesselSheet vesselSheet;
    private WeatherRadarOverlay radarOverlay;

    // Live MMSI → most-recent-frame snapshot. Cleared when a search moves the map elsewhere.
    private final Map<Long, VesselUpdate> vesselIndex = new HashMap<>();
    /**
     * Keeps its own vessel state. A search clears vesselIndex but not this.
     */
    private final VesselDeviationDetector deviationDetector = new VesselDeviationDetector();

    private int activeTab = 0;
    private long lastVesselUpdateAt = 0L;
    // Preference-filtered alerts on display, and the last deviation scan they were filtered from.
    private java.util.List<VesselDeviationDetector.Alert> currentAlerts =
        java.util.Collections.<VesselDeviationDetector.Alert>emptyList();
    /**
     * Unfiltered output of the last evaluate(). Dismissals re-filter it without rerunning the
     * detector.
     */
    private java.util.List<VesselDeviationDetector.Alert> detectedAlerts = currentAlerts;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable resubscribeRunnable = this::resubscribeToVisibleArea;
    /**
     * Reposts itself after each run. It stops only when removeCallbacks runs in onPause, onDestroy
     * or resubscribeToVisibleArea.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            pollVisibleArea();
            ui.postDelayed(this, LIVE_POLL_INTERVAL_MS);
        }
    };
    // Guards against submitting overlapping cache fetches if a request ever runs long.
    private final AtomicBoolean pollInFlight = new AtomicBoolean(false);

    private OperationalMapController.Trail activeTrail;
    /**
     * Generation counter for trail loads. Every new load or clear bumps it, and a finished fetch
     * applies only if its id still matches.
     */
    private long trailRequestId;
    private boolean vesselRenderCapped;

    @Override
    public void refreshUiReal() {
    }

    @Override
    public void onBackendConnected() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marine);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());
        statusBanner = findViewById(R.id.marine_status);
        searchInput = findViewById(R.id.marine_search);
        alertPill = findViewById(R.id.marine_alert_pill);
        alertPillText = findViewById(R.id.marine_alert_pill_text);
        alertCard = findViewById(R.id.marine_alert_card);
        alertCardTitle = findViewById(R.id.marine_alert_card_title);
        alertCardSummary = findViewById(R.id.marine_alert_card_summary);
        alertPreferences = new MarineAlertPreferences(this);
        findViewById(R.id.marine_settings_button).setOnClickListener(v ->
            startActivity(new Intent(this, MarineSettingsActivity.class)));
        View.OnClickListener openAlertsList = v -> showAlertsList();
        alertPill.setOnClickListener(openAlertsList);
        alertCard.setOnClickListener(openAlertsList);

        // A caller can pass a focus coordinate; when set, the map opens zoomed in on it
        // instead of the default view.
        double focusLat = Double.NaN;
        double focusLon = Double.NaN;
        // Both extras must be present. If either is missing it stays NaN, and the map opens on the
        // default centre at zoom 4.
        if (getIntent() != null) {
            focusLat = getIntent().getDoubleExtra("focus_lat", Double.NaN);
        }
        if (getIntent() != null) {
            focusLon = getIntent().getDoubleExtra("focus_lon", Double.NaN);
        }
        final boolean hasFocus = !Double.isNaN(focusLat) && !Double.isNaN(focusLon);
        final double initialLat = hasFocus ? focusLat : DEFAULT_LAT;
        final double initialLon = hasFocus ? focusLon : DEFAULT_LON;
        // A focused open starts at zoom 13.
        final double initialZoom = hasFocus ? 13.0 : DEFAULT_ZOOM;

        map = new OperationalMapController(this, findViewById(R.id.marine_map),
            savedInstanceState, initialLat, initialLon, initialZoom,
            new OperationalMapController.Listener() {
            @Override public void onMapReady() {
                setStatus("Loading vessels…");
                if (radarOverlay != null) radarOverlay.reapply(map.getStyle());
                // Posted so the first poll runs after this callback returns, not from inside it.
                ui.post(MarineActivity.this::resubscribeToVisibleArea);
            }

            @Override public void onMapUnavailable() {
                setStatus("Map unavailable · check connection");
            }
        });
        map.bindStyleToggle(findViewById(R.id.operational_map_style), COLOR_UNDERWAY);
        map.bindModeToggle(findViewById(R.id.operational_map_mode), COLOR_UNDERWAY);
        radarOverlay = new WeatherRadarOverlay(this);
        TextView radarToggle = findViewById(R.id.operational_map_radar);
        // Before the map is ready the overlay is handed a null style.
        radarToggle.setOnClickListener(v -> radarOverlay.toggle(map.isReady() ? map.getStyle() : null,
            (enabled, message) -> {
                radarToggle.setTextColor(enabled ? COLOR_UNDERWAY : BrandPalette.textSecondary());
                if (message != null) {
                    setStatus(message);
                }
            }));

        map.setCameraIdleListener(new OperationalMapController.CameraIdleListener() {
            @Override public void onCameraIdle() {
                scheduleResubscribe();
            }
        });

        map.setPointClickListener(new OperationalMapController.PointClickListener() {
            @Override public void onPointClick(String id) {
                try {
                    // Point ids are parsed as MMSIs. Non-numeric ids, and MMSIs no longer in the
                    // index, open nothing.
                    long mmsi = Long.parseLong(id);
                    VesselUpdate v = vesselIndex.get(mmsi);
                    if (v != null) vesselSheet.show(v);
                } catch (NumberFormatException ignored) {
                    // not a vessel id — ignore
                }
            }
        });

        searchInput.setOnEditorActionListener((v, actionId, ev) -> {
            // The key event is null for IME actions. The check also covers a hardware Enter key.
            boolean enterPressed = ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (actionId == EditorInfo.IME_ACTION_SEARCH || enterPressed) {
                runSearch(v.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });

        vesselSheet = new MarineVesselSheet(this, findViewById(R.id.marine_sheet), new MarineVesselSheet.Callbacks() {
            @Override public void onShowTrail(VesselUpdate vessel) {
                chooseVesselTrail(vessel);
            }

            @Override public void onWatchListChanged() {
                refreshWatchTab();
            }
        });
        wireWatchTab();
        wireTabs();
        MarineNotifier.ensureChannel(this);

        BottomNavigationView bottomNav = findViewById(R.id.bottom_nav);
        wireBottomNav(bottomNav);
        geocoder = new NominatimGeocoder();
    }

    @Override
    public void onStart() {
        super.onStart();
        map.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
        // Poll immediately on resume, then restart both timers. Each is removed first so repeated
        // resumes never stack two chains.
        ui.post(this::resubscribeToVisibleArea);
        scanAlerts();
        ui.removeCallbacks(alertScanRunnable);
        ui.postDelayed(alertScanRunnable, ALERT_SCAN_INTERVAL_MS);
        refreshWatchTab();
        MarineWatchWorker.syncSchedule(this);
        // Re-pull the visible bbox on a fixed cadence even when the camera isn't moving.
        ui.removeCallbacks(pollRunnable);
        ui.postDelayed(pollRunnable, LIVE_POLL_INTERVAL_MS);
    }

    @Override
    public void onPause() {
        map.onPause();
        ui.removeCallbacks(alertScanRunnable);
        ui.removeCallbacks(pollRunnable);
        ui.removeCallbacks(resubscribeRunnable);
        super.onPause();
    }

    @Override
    public void onStop() {
        map.onStop();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        map.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map.onLowMemory();
    }

    @Override
    public void onDestroy() {
        ui.removeCallbacks(pollRunnable);
        ui.removeCallbacks(resubscribeRunnable);
        if (map != null) {
            map.onDestroy();
        }
        super.onDestroy();
    }

    private final Runnable alertScanRunnable = new Runnable() {
        @Override public void run() {
            scanAlerts();
            ui.postDelayed(this, ALERT_SCAN_INTERVAL_MS);
        }
    };
    private static final long ALERT_SCAN_INTERVAL_MS = 30_000L;

    private void scanAlerts() {
        // Kept unfiltered so a dismissal can re-filter it later.
        detectedAlerts = deviationDetector.evaluate();
        renderAlerts(alertPreferences.visibleAlerts(detectedAlerts));
        // Refresh the status banner so the "muted" / alert-count copy reflects
        // the latest preferences without waiting for the next vessel-feed poll.
        updateLiveStatus();
    }

    /**
     * Renders the pill + card from the given alerts. Both are hidden when the list
     * is empty; otherwise the card shows the first alert's text plus a count badge
     * ("(N active)") when more than one is in flight.
     */
    private void renderAlerts(java.util.List<VesselDeviationDetector.Alert> alerts) {
        // Cache the preference-filtered list so the alerts sheet shows the exact set
        // the pill is currently advertising (and so dismissed alerts drop out cleanly).
        currentAlerts = alerts;
        if (alerts.isEmpty()) {
            alertPill.setVisibility(View.GONE);
            alertCard.setVisibility(View.GONE);
            return;
        }
        // The first entry of the filtered list is the one shown in full.
        VesselDeviationDetector.Alert newest = alerts.get(0);
        String label = alertKindLabel(newest.kind);
        String name = newest.name != null ? newest.name : ("MMSI " + newest.mmsi);
        // For example, three alerts give "  +2" on the pill and "  (3 active)" on the card. A
        // single alert gets neither suffix.
        String more = alerts.size() > 1 ? "  +" + (alerts.size() - 1) : "";
        alertPillText.setText("● " + name + " · " + label + more);
        alertCardTitle.setText(name + " · " + label
            + (alerts.size() > 1 ? "  (" + alerts.size() + " active)" : ""));
        alertCardSummary.setText(newest.summary);
        alertPill.setVisibility(View.VISIBLE);
        alertCard.setVisibility(View.VISIBLE);
    }

    private void showAlertsList() {
        // With nothing visible the sheet is not opened at all.
        if (currentAlerts.isEmpty()) {
            return;
        }
        MarineAlertsListSheet.show(this, currentAlerts,
            new MarineAlertsListSheet.OnAlertSelected() {
                @Override public void onAlert(VesselDeviationDetector.Alert alert) {
                    vesselSheet.show(alert.snapshot);
                }
            },
            new MarineAlertsListSheet.OnAlertDismissed() {
                @Override public void onAlertDismissed(VesselDeviationDetector.Alert alert) {
                    alertPreferences.dismiss(alert);
                    // Re-filter the cached evaluate() result (no need to rerun the detector
                    // — preferences only control what's visible, not what's tracked).
                    renderAlerts(alertPreferences.visibleAlerts(detectedAlerts));
                    updateLiveStatus();
                }
            });
    }

    private static String alertKindLabel(VesselDeviationDetector.Kind kind) {
        switch (kind) {
            case AIS_OFF_UNDERWAY: return "AIS OFF UNDERWAY";
            case LOSS_OF_SIGNAL:   return "LOSS OF SIGNAL";
            case SPEED_ANOMALY:    return "SPEED ANOMALY";
            default:               return "DEVIATION";
        }
    }

    /** Geocodes the query and moves the map to the result's bounds. */
    private void runSearch(String query) {
        if (query == null || query.trim().isEmpty()) {
            return;
        }
        setStatus("Searching " + query.trim() + "…");
        geocoder.search(query, new NominatimGeocoder.Callback() {
            @Override public void onResult(NominatimGeocoder.GeocodeResult result) {
                map.fitBounds(result.northLat, result.eastLon, result.southLat, result.westLon);
                // New area, new vessels — drop the old set so old pins never linger.
                vesselIndex.clear();
                renderVessels();
                setStatus(result.displayName);
            }
            @Override public void onError(String reason) {
                setStatus("Search: " + reason);
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && searchInput != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Debounces camera-idle events: each waits {@link #BBOX_DEBOUNCE_MS} before its poll
     * fires, so a burst of idles during a pinch collapses to one poll at the end.
     */
    private void scheduleResubscribe() {
        // Each idle cancels the pending poll, so only the last idle of a burst fetches.
        ui.removeCallbacks(resubscribeRunnable);
        ui.postDelayed(resubscribeRunnable, BBOX_DEBOUNCE_MS);
    }

    final void resubscribeToVisibleArea() {
        pollVisibleArea();
        // Slide the periodic poll forward so it doesn't fire immediately after we polled.
        ui.removeCallbacks(pollRunnable);
        ui.postDelayed(pollRunnable, LIVE_POLL_INTERVAL_MS);
    }

    /** Pull the current visible bbox from the map and fetch that box from the cache. */
    private void pollVisibleArea() {
        if (map == null || !map.isReady()) return;
        LatLngBounds bounds = map.getVisibleBounds();
        if (bounds == null) return;
        fetchVesselsAsync(new MarineCacheClient.Bbox(
            bounds.getLatSouth(), bounds.getLonWest(),
            bounds.getLatNorth(), bounds.getLonEast()));
    }

    /** Fetch the viewport's vessels from the cache off the main thread; apply on the UI thread. */
    private void fetchVesselsAsync(MarineCacheClient.Bbox bbox) {
        // A poll requested while another is in flight is dropped, not queued. The next periodic or
        // camera-idle poll picks up whatever bbox is visible then.
        if (!pollInFlight.compareAndSet(false, true)) {
            return;
        }
        new Thread(() -> {
            MarineCacheClient.Result result;
            // The guard is released in finally, so a fetch that throws still lets later polls run.
            // In that case the exception leaves the thread before ui.post, and nothing is applied.
            try {
                result = MarineCacheClient.fetch(getApplicationContext(), bbox, FEED_MAX_AGE_MINUTES);
            } finally {
                pollInFlight.set(false);
            }
            ui.post(() -> {
                // The fetch can outlive the screen, so its result is discarded once the activity
                // is finishing or destroyed.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                applyFeedResult(result);
            });
        }, "marine-feed-poll").start();
    }

    /**
     * Fold one cache feed response into the vessel index + live map + alerts: detector
     * upsert → index upsert → bottom-sheet refresh → render → deviation scan → status pill.
     * Staleness is driven by each vessel's reported timestamp at render time, so nothing
     * is dropped here.
     */
    private void applyFeedResult(MarineCacheClient.Result result) {
        // On error the index, map and lastVesselUpdateAt stay as they were, so the status pill's
        // age keeps growing.
        if (result.isError()) {
            setStatus("Vessel feed unavailable · " + result.error);
            return;
        }
        // Checked once per batch. A sheet opened mid-loop is not refreshed until the next feed.
        boolean sheetVisible = vesselSheet != null && vesselSheet.isVisible();
        for (VesselUpdate v : result.vessels) {
            deviationDetector.upsert(v);
            upsertVessel(v);
            if (sheetVisible) {
                // Refresh from the index entry, not from v, so the sheet gets the merged name from
                // upsertVessel.
                vesselSheet.refresh(vesselIndex.get(v.mmsi));
            }
        }
        // Set only on a successful feed. An empty but successful result still counts as fresh.
        lastVesselUpdateAt = System.currentTimeMillis();
        renderVessels();
        scanAlerts();
        refreshStatusPill();
    }

    /** Encodes a vessel's position as a marine-position mini-app card; null if the JSON fails. */
    private static String buildMarinePositionCard(VesselUpdate v, String title,
                                                  String footer) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("name", title);
            // The MMSI is written as a string.
            payload.put("mmsi", String.valueOf(v.mmsi));
            payload.put("lat", v.lat);
            payload.put("lon", v.lon);
            // Speed and course are left out of the card when unknown, not written as null.
            if (v.sog != null) {
                payload.put("sog", v.sog);
            }
            if (v.cog != null) {
                payload.put("cog", v.cog);
            }
            payload.put("ts", v.timestampMillis);
        } catch (JSONException ignored) {
            return null;
        }
        return MiniAppCard.encode(MiniAppCard.Kind.MARINE_POSITION, payload, footer);
    }

    private static final int FEED_MAX_AGE_MINUTES = 30;

    /**
     * Add or refresh a vessel in the local index. When the index grows past
     * {@link #MAX_TRACKED_VESSELS}, {@link #pruneOldestVessels} drops the oldest tenth by
     * timestamp so a single new vessel doesn't trigger a sweep on every update.
     */
    private void upsertVessel(VesselUpdate v) {
        // Pruning runs only when the index already holds more than 8,000 entries and the update is
        // for a new MMSI. It runs before the put, so the index peaks at 8,001. Updates to known
        // vessels never trigger it.
        if (vesselIndex.size() > MAX_TRACKED_VESSELS && !vesselIndex.containsKey(v.mmsi)) {
            pruneOldestVessels();
        }
        // A position-only update may arrive without a name. Fall back to the name we last
        // resolved for this MMSI so the sheet header doesn't flicker between a real name and
        // the "MMSI …" placeholder.
        VesselUpdate existing = vesselIndex.get(v.mmsi);
        String name = v.name;
        if (name == null && existing != null) {
            name = existing.name;
        }
        // Stored as a new object so the index keeps the merged name rather than the incoming
        // update's null.
        vesselIndex.put(v.mmsi, new VesselUpdate(
            v.mmsi, v.lat, v.lon, v.cog, v.sog, name, v.timestampMillis));
    }

    private void pruneOldestVessels() {
        java.util.ArrayList<VesselUpdate> all = new java.util.ArrayList<>(vesselIndex.values());
        // Ascending by reported timestamp, so the oldest positions are removed first.
        Collections.sort(all, (a, b) -> Long.compare(a.timestampMillis, b.timestampMillis));
        // At least one entry is dropped. For example, 8,001 entries give 8,001 / 10 = 800 removed,
        // leaving 7,201.
        int dropCount = Math.max(1, all.size() / 10);
        for (int i = 0; i < dropCount; i++) {
            vesselIndex.remove(all.get(i).mmsi);
        }
    }

    private void chooseVesselTrail(VesselUpdate vessel) {
        String[] labels = getResources().getStringArray(R.array.track_trail_options);
        // Indexed in step with the trail_options labels. Every label except the last must have an
        // entry here: 1 h, 6 h, 24 h, 168 h (7 days), 720 h (30 days).
        int[] hours = {1, 6, 24, 7 * 24, 30 * 24};
        View content = getLayoutInflater().inflate(R.layout.dialog_marine_trail, null);
        ((TextView) content.findViewById(R.id.marine_trail_title)).setText(R.string.marine_trail_title);
        TextView subtitle = content.findViewById(R.id.marine_trail_subtitle);
        subtitle.setText(vessel.name != null && !vessel.name.trim().isEmpty()
            ? vessel.name.trim()
            : getString(R.string.marine_sheet_mmsi_fmt, String.valueOf(vessel.mmsi)));
        MaterialAlertDialogBuilder builder =
            new MaterialAlertDialogBuilder(this, R.style.MarineDialog);
        builder.setView(content);
        AlertDialog dialog = builder.create();
        ViewGroup options = content.findViewById(R.id.marine_trail_options);
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            // The last option clears the trail instead of loading one.
            final boolean cancel = i == labels.length - 1;
            TextView row = new TextView(this);
            row.setText(labels[i]);
            row.setTextSize(15);
            row.setTextColor(cancel ? 0xFF8FA6C4 : 0xFFE8EDFB);
            row.setPadding(dpPx(16), dpPx(14), dpPx(16), dpPx(14));
            row.setBackgroundResource(R.drawable.abc_list_selector_holo_dark);
            row.setOnClickListener(v -> {
                dialog.dismiss();
                if (cancel) {
                    // Bumping the counter makes any trail still loading discard its result.
                    trailRequestId++;
                    activeTrail = null;
                    renderVessels();
                } else {
                    loadVesselTrail(vessel, hours[index], labels[index]);
                }
            });
            options.addView(row, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        content.findViewById(R.id.marine_trail_cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void loadVesselTrail(VesselUpdate vessel, int hours, String modeLabel) {
        // Captured before the thread starts. Clearing the trail or starting another load changes
        // trailRequestId and voids this one.
        long requestId = ++trailRequestId;
        setStatus(getString(R.string.track_trail_loading, modeLabel));
        new Thread(() -> {
            OperationalHistoryClient.Trail trail = OperationalHistoryClient.fetchVesselTrail(
                getApplicationContext(), vessel.mmsi, hours);
            ui.post(() -> {
                // A newer request (or a cleared trail) supersedes this one.
                if (requestId != trailRequestId) {
                    return;
                }
                // A trail needs at least two points to draw a line, so null or shorter results are
                // reported as unavailable.
                if (trail == null || trail.points.size() < 2) {
                    setStatus(getString(R.string.track_trail_unavailable));
                    return;
                }
                activeTrail = new OperationalMapController.Trail(trail.points,
                    COLOR_UNDERWAY, 4.5f);
                renderVessels();
                fitTrail(trail.points);
                setStatus(getString(
                    R.string.track_trail_loaded,
                    modeLabel,
                    trail.totalPositions,
                    trail.sampled ? getString(R.string.track_trail_sampled) : ""));
            });
        }, "marine-history-trail").start();
    }

    private void fitTrail(List<LatLng> points) {
        if (points.isEmpty()) return;
        // Start from inverted extremes so the first point sets all four bounds.
        double north = -90;
        double south = 90;
        double east = -180;
        double west = 180;
        for (LatLng point : points) {
            north = Math.max(north, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            south = Math.min(south, point.getLatitude());
            west = Math.min(west, point.getLongitude());
        }
        // All points at one spot would give a zero-size box, so centre at zoom 11 instead.
        if (north == south && east == west) {
            map.centerOn(north, east, 11);
        } else {
            map.fitBounds(north, east, south, west);
        }
    }

    private int dpPx(int dp) {
        // Rounded to whole pixels. For example, 16 dp at density 2.75 is 44 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /** Status-banner line: vessel count + AIS state. */
    private void updateLiveStatus() {
        if (statusBanner == null) return;
        StringBuilder sb = new StringBuilder();
        // The count is the whole index, which can exceed what is drawn when rendering is capped.
        sb.append(vesselIndex.size()).append(" vessels · AIS LIVE");
        // Mute / empty / count are mutually exclusive — exactly one is appended.
        sb.append(alertPreferences != null && alertPreferences.isMuted()
            ? "  ·  alerts muted"
            : currentAlerts.isEmpty()
                ? ""
                : "  ·  " + currentAlerts.size() + " alert"
                    + (currentAlerts.size() == 1 ? "" : "s"));
        setStatus(sb.toString());
    }

    private void renderVessels() {
        long now = System.currentTimeMillis();
        java.util.ArrayList<VesselUpdate> visible = new java.util.ArrayList<>(vesselIndex.values());
        // Remembered so the status pill can show the capped "2,000 of N" text.
        vesselRenderCapped = visible.size() > MAX_RENDERED_VESSELS;
        if (vesselRenderCapped) {
            // Keep the closest MAX_RENDERED_VESSELS to the viewport centre — what the user is
            // actively looking at. The rest stay in the index and are drawn again once they
            // are among the closest.
            LatLngBounds bounds = map.isReady() ? map.getVisibleBounds() : null;
            // Without bounds there is no sort, so the cap keeps the first 2,000 in HashMap
            // iteration order.
            if (bounds != null) {
                final LatLng centre = bounds.getCenter();
                final double cLat = centre.getLatitude();
                final double cLon = centre.getLongitude();
                Collections.sort(visible, (a, b) -> {
                    double da = squareDistance(a, cLat, cLon);
                    double db = squareDistance(b, cLat, cLon);
                    return Double.compare(da, db);
                });
            }
            // Copied so the render list does not stay a view over the full sorted list.
            visible = new java.util.ArrayList<>(visible.subList(0, MAX_RENDERED_VESSELS));
        }

        java.util.List<OperationalMapController.MapPoint> vessels =
            new java.util.ArrayList<>(visible.size());
        for (VesselUpdate v : visible) {
            int color;
            // Staleness is checked first, so an old position is grey whatever its speed.
            if (now - v.timestampMillis > STALE_THRESHOLD_MS) {
                color = COLOR_STALE;
            } else if (v.sog != null && !(v.sog < 0.3)) {
                color = COLOR_UNDERWAY;
            } else {
                color = COLOR_STOPPED;
            }
            vessels.add(OperationalMapController.MapPoint.triangle(
                String.valueOf(v.mmsi), v.lat, v.lon, "", color,
                v.cog == null ? 0f : v.cog.floatValue()));
        }
        map.render(vessels, activeTrail == null ? Collections.emptyList()
            : Collections.singletonList(activeTrail));
    }

    // Squared distance with longitude scaled by the cosine of the centre latitude.
    private static double squareDistance(VesselUpdate vessel, double centerLat, double centerLon) {
        double lat = vessel.lat - centerLat;
        double lon = vessel.lon - centerLon;
        // Longitude degrees shrink with latitude. At a centre of 60° the cosine is 0.5, so 1° of
        // longitude weighs like 0.5° of latitude. The root is skipped because the ordering is
        // unchanged.
        double scaledLon = Math.cos(Math.toRadians(centerLat)) * lon;
        return scaledLon * scaledLon + lat * lat;
    }

    private void setStatus(String text) {
        if (statusBanner == null) return;
        // The text is always applied on the main thread. It lands after the current message, even
        // when called from the main thread.
        ui.post(() -> statusBanner.setText(text));
    }

    private void wireBottomNav(BottomNavigationView nav) {
        if (nav == null) return;
        // Ids are looked up by name at run time and are 0 when absent. Menu item ids are non-zero,
        // so a missing id never matches.
        int navApps = getResources().getIdentifier("nav_apps", "id", getPackageName());
        if (navApps != 0) nav.setSelectedItemId(navApps);
        int navChats = getResources().getIdentifier("nav_chats", "id", getPackageName());
        int navCalls = getResources().getIdentifier("nav_calls", "id", getPackageName());
        int navContacts = getResources().getIdentifier("nav_contacts", "id", getPackageName());
        int navSettings = getResources().getIdentifier("nav_settings", "id", getPackageName());
        nav.setOnItemSelectedListener(item -> openNavItem(
            item.getItemId(), navApps, navChats, navCalls, navContacts, navSettings));
    }

    /** Handles a bottom-nav selection; never marks the item as selected. */
    private boolean openNavItem(int id, int navApps, int navChats, int navCalls, int navContacts,
                                int navSettings) {
        // Returning false keeps the Apps item highlighted. Only Chats finishes this screen; the
        // other items open on top of it.
        if (id == navApps) {
            startActivity(new Intent(this, AppsActivity.class));
            return false;
        }
        if (id == navChats) {
            // Brings an existing chats screen forward instead of creating another, then this
            // screen is closed.
            startActivity(new Intent(this, ConversationsActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
            finish();
            return false;
        }
        if (id == navCalls) {
            startActivity(new Intent(this, CallHistoryActivity.class));
            return false;
        }
        if (id == navContacts) {
            startActivity(new Intent(this, StartConversationActivity.class));
            return false;
        }
        if (id == navSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        }
        return false;
    }

    private void styleTab(TextView tab, boolean active) {
        tab.setBackgroundResource(active ? R.drawable.bg_aviation_segment_selected : 0);
        tab.setTextColor(active ? 0xFFFFFFFF : 0xFF8FA6C4);
    }


    /**
     * Wires the Watch-tab views: status pill in the toolbar, the watch list +
     * empty state, the add button, and the toolbar quick-action buttons
     * (recentre / filter). Watch entries come from {@link MarineWatchStore}.
     */
    private void wireWatchTab() {
        statusPill = findViewById(R.id.marine_status_pill);
        watchSummary = findViewById(R.id.marine_watch_summary);
        watchEmpty = findViewById(R.id.marine_watch_empty);
        watchList = findViewById(R.id.marine_watch_list);
        watchAdd = findViewById(R.id.marine_watch_add);

        watchAdapter = new MarineWatchAdapter(new MarineWatchAdapter.Listener() {
            @Override public void onOpen(MarineWatchStore.Watch watch) {
                openWatchedVessel(watch);
            }
            @Override public void onRemove(MarineWatchStore.Watch watch) {
                confirmRemoveWatch(watch);
            }
        });
        watchList.setLayoutManager(new LinearLayoutManager(this));
        watchList.setAdapter(watchAdapter);

        watchAdd.setOnClickListener(v -> {
            // Adding a watch means finding the vessel first, so jump to Live and focus search.
            selectTab(0);
            searchInput.requestFocus();
        });

        refreshStatusPill();
        findViewById(R.id.marine_recentre).setOnClickListener(v -> recentre());
        findViewById(R.id.marine_filter).setOnClickListener(v ->
            startActivity(new Intent(this, MarineSettingsActivity.class)));
    }

    private void selectTab(int index) {
        activeTab = index;
        boolean onLive = (index == 0);
        // Every tab other than Live, including Alerts, shows the watch pane.
        paneLive.setVisibility(onLive ? View.VISIBLE : View.GONE);
        paneWatch.setVisibility(onLive ? View.GONE : View.VISIBLE);
        // The real search box + status banner only live over the Live pane.
        searchInput.setVisibility(onLive ? View.VISIBLE : View.GONE);
        statusBanner.setVisibility(onLive ? View.VISIBLE : View.GONE);
        styleTab(tabLive, index == 0);
        styleTab(tabWatch, index == 1);
        styleTab(tabAlerts, index == 2);
        // Dismissing the sheet on tab-switch so it doesn't linger over the watch
        // list (or vice versa) when the user comes back to the map.
        if (!onLive && vesselSheet != null) {
            vesselSheet.hide();
        }
        if (onLive) {
            return;
        }
        refreshWatchTab();
    }

    private void wireTabs() {
        paneLive = findViewById(R.id.marine_pane_live);
        paneWatch = findViewById(R.id.marine_pane_watch);
        tabLive = findViewById(R.id.marine_tab_live);
        tabWatch = findViewById(R.id.marine_tab_watch);
        tabAlerts = findViewById(R.id.marine_tab_alerts);
        tabLive.setOnClickListener(v -> selectTab(0));
        tabWatch.setOnClickListener(v -> selectTab(1));
        tabAlerts.setOnClickListener(v -> selectTab(2));
        selectTab(0);
    }

    private void refreshStatusPill() {
        if (statusPill == null) return;
        // Zero means no successful feed yet.
        if (lastVesselUpdateAt == 0L) {
            statusPill.setText(R.string.marine_status_pill_connecting);
            return;
        }
        long age = System.currentTimeMillis() - lastVesselUpdateAt;
        String ageText;
        // Under 10 s shows "just now". For example, 42,000 ms shows "42s ago". From a minute up,
        // the worker's duration format is used.
        if (age < 10_000L) {
            ageText = getString(R.string.marine_just_now);
        } else if (age < 60_000L) {
            ageText = (age / 1_000L) + "s ago";
        } else {
            ageText = MarineWatchWorker.duration(age) + " ago";
        }
        statusPill.setText(vesselRenderCapped
            ? getString(R.string.marine_status_pill_capped_fmt,
                MAX_RENDERED_VESSELS, vesselIndex.size(), ageText)
            : getString(R.string.marine_status_pill_fmt, vesselIndex.size(), ageText));
    }

    /** Toolbar quick action — recentre on the first vessel in the index. */
    private void recentre() {
        // "First" follows HashMap iteration order. It is not the nearest or the newest vessel.
        VesselUpdate v = vesselIndex.values().stream().findFirst().orElse(null);
        if (v == null) return;
        map.centerOn(v.lat, v.lon, 9);
    }

    private void refreshWatchTab() {
        if (watchAdapter == null) return;
        List<MarineWatchStore.Watch> watches = MarineWatchStore.list(this);
        watchAdapter.submit(watches);
        int silentCount = 0;
        for (MarineWatchStore.Watch w : watches) {
            if (w.silent) silentCount++;
        }
        String countText = watches.size() == 1
            ? getString(R.string.marine_watch_count_one)
            : getString(R.string.marine_watch_count, watches.size());
        String alertText;
        if (silentCount == 0) {
            alertText = getString(R.string.marine_watch_no_alerts);
        } else if (silentCount == 1) {
            alertText = getString(R.string.marine_watch_alert_count_one);
        } else {
            alertText = getString(R.string.marine_watch_alert_count, silentCount);
        }
        watchSummary.setText(getString(R.string.marine_watch_summary_fmt, countText, alertText));
        watchEmpty.setVisibility(watches.isEmpty() ? View.VISIBLE : View.GONE);
        watchList.setVisibility(watches.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Tap a watched-vessel row: jump to the Live tab and, if the vessel is in the
     * live index, centre on it and open the vessel sheet. Otherwise report when it
     * was last seen.
     */
    private void openWatchedVessel(MarineWatchStore.Watch watch) {
        VesselUpdate live = vesselIndex.get(watch.mmsi);
        selectTab(0);
        // The vessel is not in the live index, so report its last sighting instead. A
        // lastSeenMillis of zero or less means it has never been seen.
        if (live == null) {
            // No live data — let the user know rather than silently dumping them
            // back on a map with no vessel.
            setStatus(getString(
                R.string.marine_watch_reporting_fmt,
                watch.lastSeenMillis <= 0
                    ? getString(R.string.marine_sheet_no_position)
                    : MarineWatchWorker.duration(System.currentTimeMillis() - watch.lastSeenMillis) + " ago"));
            return;
        }
        map.centerOn(live.lat, live.lon, 11);
        vesselSheet.show(live);
    }

    /** Confirm-then-drop a watch entry. */
    private void confirmRemoveWatch(MarineWatchStore.Watch watch) {
        MaterialAlertDialogBuilder b = new MaterialAlertDialogBuilder(this);
        b.setTitle(getString(R.string.marine_watch_remove_title, watch.label()));
        b.setMessage(R.string.marine_watch_remove_body);
        b.setNegativeButton(R.string.cancel, null);
        b.setPositiveButton(R.string.delete, (dlg, which) -> {
            MarineWatchStore.remove(this, watch.mmsi);
            // Re-synced after removal so the background schedule follows the shortened watch list.
            MarineWatchWorker.syncSchedule(this);
            refreshWatchTab();
        });
        b.show();
    }

    private static String relativeTime(long millis) {
        // Whole seconds are floored at each step. For example, 3,700 s is 61 min, which shows "1h
        // ago".
        long deltaSec = (System.currentTimeMillis() - millis) / 1_000L;
        if (deltaSec < 60) return deltaSec + "s ago";
        long min = deltaSec / 60;
        if (min < 60) return min + "m ago";
        return (min / 60) + "h ago";
    }
}
