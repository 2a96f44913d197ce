/*
 * Runs a live aircraft screen: a map of ADS-B contacts fetched for the visible bounding box, an
 * airport board listing contacts near a chosen airport, watch-list and alert-log panes, and a
 * flight detail sheet. A main-thread Handler repeats a poll every ten seconds, and a debounced
 * camera-idle callback polls again once the map settles. Each poll runs at most one background
 * fetch, guarded by an AtomicBoolean, and posts its result back to the UI thread. applyFeedResult
 * rebuilds the aircraft index and map symbols, runs the deviation detector, then redraws the
 * board, alert card and status line from that same snapshot. Which overlays show depends on both
 * the active top-level tab and the board-visible flag, and setBoardVisible, selectTab and
 * renderAlerts each apply that rule.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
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
import global.omemo.app.miniapps.marine.NominatimGeocoder;
import global.omemo.app.miniapps.shared.OperationalHistoryClient;
import global.omemo.app.miniapps.shared.OperationalMapController;
import global.omemo.app.miniapps.shared.TrackDetailsSheet;
import global.omemo.app.miniapps.shared.WeatherRadarOverlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/**
 * Airport board + live ADS-B map: nearby, arriving and departing traffic,
 * a watch list and an alert log.
 */
public class AviationActivity extends XmppActivity {

    /**
     * Starting camera used when the launching intent does not carry both focus_lat and focus_lon.
     */
    private static final double DEFAULT_LAT = 35.55;
    private static final double DEFAULT_LON = 139.78;
    private static final double DEFAULT_ZOOM = 8d;
    /**
     * Zoom used whenever the camera centres on the board airport, whether directly, through
     * pendingCenter, or from the board's map button.
     */
    private static final double BOARD_ZOOM = 9d;
    /**
     * Delay between repeating polls. pollRunnable reposts itself with this delay after each run,
     * and onResume and resubscribeToVisibleArea restart the countdown.
     */
    private static final long LIVE_POLL_INTERVAL_MS = 10_000L;
    /**
     * Camera-idle events that arrive within this window collapse into one re-fetch, because
     * scheduleResubscribe cancels the pending runnable before posting it again.
     */
    private static final long BBOX_DEBOUNCE_MS = 600L;
    /**
     * Radius in metres passed to AirportBoard.around, measured from the board airport's
     * coordinates.
     */
    private static final double BOARD_RADIUS_M = 60_000d;
    /**
     * A contact whose lastContactMillis is older than this, measured at redraw time, is drawn
     * translucent on the map.
     */
    private static final long STALE_THRESHOLD_MS = 60_000L;
    /**
     * Passed to AviationCacheClient.fetch as its maximum data age, in minutes.
     */
    private static final int FEED_MAX_AGE_MINUTES = 5;

    /** Climbing traffic uses the app accent. */
    private static final int COLOR_CLIMB = BrandPalette.accent();
    /**
     * Level flight. Also used for airborne contacts whose vertical rate is null.
     */
    private static final int COLOR_LEVEL = 0xFF2DD4BF;
    private static final int COLOR_DESCEND = 0xFFFFA64D;
    /**
     * Used for any contact flagged on the ground, whatever its vertical rate.
     */
    private static final int COLOR_GROUND = 0xFF888888;

    /**
     * Rates from -256 to +256 fpm inclusive count as level. For example, +256 stays level and +257
     * climbs.
     */
    private static final int VERTICAL_DEAD_BAND_FPM = 256;

    // Board tabs.
    private static final int MODE_NEARBY = 0;
    /**
     * Arrivals and departures narrow the nearby list by AirportBoard.Movement; nearby shows every
     * contact inside the radius.
     */
    private static final int MODE_ARRIVALS = 1;
    private static final int MODE_DEPARTURES = 2;

    // Top-level tab panes.
    private static final int TAB_LIVE = 0;
    /**
     * Only TAB_LIVE shows the map, board and alert overlays; the other two tabs show list panes.
     */
    private static final int TAB_WATCH = 1;
    private static final int TAB_ALERTS = 2;

    /**
     * Built in onCreate. pollVisibleArea, applyPendingCenter and applySelectedAirport check
     * isReady before moving the camera or reading its bounds.
     */
    private OperationalMapController map;
    /**
     * Evaluated on every successful feed result; its full output is stored in lastKnownAlerts.
     */
    private DeviationDetector detector;
    private NominatimGeocoder geocoder;
    /**
     * Filters the raw alert list through visibleAlerts, records dismissals, and reports muting for
     * the status line.
     */
    private AviationAlertPreferences prefs;
    /** Bottom sheet for a tapped flight. */
    private AviationFlightSheet sheet;
    /**
     * Reapplied to the current style each time onMapReady fires.
     */
    private WeatherRadarOverlay radarOverlay;

    /** Latest aircraft snapshot, keyed by icao24. */
    private final Map<String, Aircraft> aircraftIndex = new HashMap<>();
    /** Alerts currently shown on the card and pill. */
    private List<DeviationDetector.Alert> lastAlerts = java.util.Collections.emptyList();

    private TextView statusBanner;
    private EditText searchInput;
    private View alertPill;
    private TextView alertPillText;
    private TextView alertCardTitle;
    private TextView alertCardSummary;
    private View alertCard;

    // Airport board.
    private View board;
    private View boardTabs;
    private View boardState;
    private TextView boardStateTitle;
    private TextView boardStateBody;
    private TextView boardStateGlyph;
    private View boardProgress;
    private TextView boardCount;
    private TextView boardAge;
    private RecyclerView boardList;
    private View boardListToggle;
    private View airportBar;
    private TextView airportCode;
    private TextView airportName;
    private TextView titleAirport;
    private TextView viewList;
    private TextView viewMap;
    private View deviationBanner;
    private View observedBar;
    private TextView deviationText;
    private TextView tabNearby;
    private TextView tabArrivals;
    private TextView tabDepartures;
    private TextView boardStateMap;
    private AirportBoardAdapter boardAdapter;
    private AirportDirectory.Airport boardAirport;
    /**
     * Code from the airport store or the add dialog. It is never null, and an empty string means
     * no airport is selected. boardLabel prefers it over the directory ident.
     */
    private String boardCode = "";
    /**
     * Board mode that renderBoard filters by. It keeps its value while the board is hidden.
     */
    private int boardMode = MODE_NEARBY;
    /**
     * True when the board list covers the map. setBoardVisible keeps it updated even on other
     * tabs, so selectTab can restore the right overlays later.
     */
    private boolean boardVisible = true;
    /** Everything the detector raised on the last poll. */
    private List<DeviationDetector.Alert> lastKnownAlerts = java.util.Collections.emptyList();
    /**
     * Wall-clock time of the last successful feed result. While it is still 0, renderBoard shows
     * the loading state and a feed error can replace the board with the unavailable state.
     */
    private long boardUpdatedAt = 0L;

    // Top-level panes.
    private View paneLive;
    private View paneWatch;
    private View paneAlerts;
    private TextView tabLive;
    private TextView tabWatch;
    private TextView tabAlerts;
    private RecyclerView watchList;
    private RecyclerView alertsList;
    private View watchEmpty;
    private View alertsEmpty;
    private TextView watchSummary;
    private TextView alertsSummary;
    private AviationWatchAdapters.WatchAdapter watchAdapter;
    private AviationWatchAdapters.AlertAdapter alertLogAdapter;

    /**
     * Read by renderAlerts, setBoardVisible and onBackPressed to decide what to show and how back
     * behaves.
     */
    private int activeTab = TAB_LIVE;

    /**
     * Created at the end of onCreate and shut down in onDestroy. The flight sheet and the detail
     * sheet both get these clients.
     */
    private AircraftMetadataClient metaClient;
    private FlightRouteClient routeClient;
    /** Trail drawn on the map, or {@code null}. */
    private OperationalMapController.Trail activeTrail;
    /** Monotonic request id so a stale background trail fetch can't overwrite a newer one. */
    private long trailRequestId = 0L;
    /** Airport to centre on once the map is ready. */
    private AirportDirectory.Airport pendingCenter;

    // Guards against overlapping feed fetches.
    private final AtomicBoolean pollInFlight = new AtomicBoolean(false);

    /**
     * Worker threads post every UI update through this main-looper handler. Removing its callbacks
     * in onPause and onDestroy stops the poll loop.
     */
    final Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself after every run, so each caller removes any pending copy before posting
     * it. Otherwise two poll chains would run side by side.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            pollVisibleArea();
            ui.postDelayed(this, LIVE_POLL_INTERVAL_MS);
        }
    };
    /**
     * Kept as one instance so that removeCallbacks in scheduleResubscribe and onPause matches the
     * posted runnable. A new method reference each time would never be found.
     */
    private final Runnable rebboxRunnable = AviationActivity.this::resubscribeToVisibleArea;

    /**
     * Base-class hooks that this screen leaves empty; nothing here reads backend state.
     */
    @Override
    public void refreshUiReal() {}

    @Override
    public void onBackendConnected() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aviation);
        // The header back button finishes the activity directly, skipping the sheet and tab
        // handling in onBackPressed.
        findViewById(R.id.back_button).setOnClickListener(this::closeScreen);

        statusBanner = findViewById(R.id.aviation_status);
        searchInput = findViewById(R.id.aviation_search);
        alertPill = findViewById(R.id.aviation_alert_pill);
        alertPillText = findViewById(R.id.aviation_alert_pill_text);
        alertCard = findViewById(R.id.aviation_alert_card);
        alertCardTitle = findViewById(R.id.aviation_alert_card_title);
        alertCardSummary = findViewById(R.id.aviation_alert_card_summary);
        // The detector and prefs must exist before wireBoard and wireTabs, because both reach
        // renderAlerts, which calls prefs.visibleAlerts.
        detector = new DeviationDetector();
        prefs = new AviationAlertPreferences(this);

        findViewById(R.id.aviation_settings_button).setOnClickListener(this::openSettings);
        alertPill.setOnClickListener(this::showAlertsFromButton);
        // Tapping the pill or the card opens the alert list.
        alertCard.setOnClickListener(this::showAlertsFromButton);

        // Defaults are replaced only when both focus extras are present. NaN is the default for a
        // missing extra, so one missing coordinate keeps the whole default view.
        double lat = DEFAULT_LAT;
        double lon = DEFAULT_LON;
        double zoom = DEFAULT_ZOOM;
        if (getIntent() != null) {
            double fl = getIntent().getDoubleExtra("focus_lat", Double.NaN);
            double fo = getIntent().getDoubleExtra("focus_lon", Double.NaN);
            if (!Double.isNaN(fl) && !Double.isNaN(fo)) {
                lat = fl;
                lon = fo;
                zoom = 11d; // tighter zoom on a focused position
            }
        }
        // The controller receives savedInstanceState, so camera restore is left to it. The
        // listener below reacts once the style loads or fails to load.
        map = new OperationalMapController(
                this,
                findViewById(R.id.aviation_map),
                savedInstanceState,
                lat,
                lon,
                zoom,
                new OperationalMapController.Listener() {
                    @Override public void onMapReady() {
                        setStatus("Loading ADS-B…");
                        // The radar overlay is created later in onCreate, so the null check covers
                        // a ready callback that arrives before then.
                        if (radarOverlay != null) radarOverlay.reapply(map.getStyle());
                        // Posted so that it runs after this callback returns; centering first, so the
                        // resubscription covers the area after any pending center is applied.
                        ui.post(() -> {
                            applyPendingCenter();
                            resubscribeToVisibleArea();
                        });
                    }

                    @Override public void onMapUnavailable() {
                        setStatus("Map unavailable · check connection");
                    }
                });
        // Both toggles are tinted with the accent colour used for climbing traffic.
        map.bindStyleToggle(findViewById(R.id.operational_map_style), COLOR_CLIMB);
        map.bindModeToggle(findViewById(R.id.operational_map_mode), COLOR_CLIMB);

        radarOverlay = new WeatherRadarOverlay(this);
        final TextView radarBtn = findViewById(R.id.operational_map_radar);
        // The button is passed into the handler so the radar callback can recolour it.
        radarBtn.setOnClickListener(v -> toggleRadar(radarBtn, v));

        // Camera moves re-fetch the viewport; aircraft-symbol taps open the flight sheet.
        map.setCameraIdleListener(this::scheduleResubscribe);
        map.setPointClickListener(this::openFlightFromMap);

        // Searches on the keyboard's search action or a hardware Enter key, and consumes the event
        // by returning true. Other actions fall through to the default handling.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                runSearch(v.getText().toString());
                hideKeyboard();
                return true;
            }
            return false;
        });

        // Order matters. wireTabs calls selectTab, which touches board views set up by wireBoard.
        // The sheet is still null during both calls, which is why selectTab and setBoardVisible
        // check it for null.
        wireBoard();
        wireTabs();
        wireLists();
        // The sheet's callbacks send full details, trail requests and watch-list edits back into
        // this activity, so the watch tab refreshes as soon as a flight is added or removed.
        sheet = new AviationFlightSheet(this, findViewById(R.id.aviation_sheet), new AviationFlightSheet.Callbacks() {
            @Override public void onFullDetails(Aircraft aircraft) { showAircraftDetails(aircraft); }
            @Override public void onShowTrail(Aircraft aircraft, int hours) {
                loadAircraftTrail(aircraft, hours, getString(R.string.aviation_trail_button));
            }
            @Override public void onWatchListChanged() { refreshWatchTab(); }
        });

        // Registers the alert notification channel.
        AviationNotifier.ensureChannel(this);

        // The layout may lack the bottom bar; wireBottomNav returns early on null.
        wireBottomNav(findViewById(R.id.bottom_nav));

        geocoder = new NominatimGeocoder();
        metaClient = new AircraftMetadataClient(this);
        routeClient = new FlightRouteClient(this);
    }

    /**
     * The posted resubscribe runs after onResume returns, polls once, and resets the timer again.
     * Together with the removeCallbacks below, this leaves a single poll chain pending.
     */
    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
        ui.post(this::resubscribeToVisibleArea);
        // Re-render the alerts; the preferences may have changed.
        renderAlerts(prefs.visibleAlerts(lastKnownAlerts));
        refreshWatchTab();
        // Keep the watch worker's schedule in sync.
        AviationWatchWorker.syncSchedule(this);

        // Replaced by the aircraft count once the next feed result arrives.
        setStatus("Loading ADS-B\u2026");
        ui.removeCallbacks(pollRunnable);
        ui.postDelayed(pollRunnable, LIVE_POLL_INTERVAL_MS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map's state is saved before super so it lands in the same bundle that onCreate hands
        // back to the controller.
        map.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Map lifecycle calls are forwarded after super on the way up and before super on the way
     * down.
     */
    @Override public void onStart() { super.onStart(); map.onStart(); }
    @Override public void onStop() { map.onStop(); super.onStop(); }

    /**
     * Stopping both runnables halts background polling while paused. A fetch already running still
     * posts its result, and onFeedFetched drops it only if the activity is finishing or destroyed.
     */
    @Override
    public void onPause() {
        map.onPause();
        ui.removeCallbacks(pollRunnable);
        ui.removeCallbacks(rebboxRunnable);
        super.onPause();
    }

    /**
     * The metadata and route clients are shut down before the map is destroyed. Each is checked
     * for null first.
     */
    @Override
    public void onDestroy() {
        ui.removeCallbacks(pollRunnable);
        ui.removeCallbacks(rebboxRunnable);
        if (metaClient != null) metaClient.shutdown();
        if (routeClient != null) routeClient.shutdown();
        if (map != null) map.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map.onLowMemory();
    }

    @Override
    public void onBackPressed() {
        // The flight-detail sheet takes back first, then non-live tabs, then exit.
        if (sheet != null && sheet.isVisible()) {
            sheet.hide();
            return;
        }
        if (activeTab != TAB_LIVE) {
            selectTab(TAB_LIVE);
            return;
        }
        super.onBackPressed();
    }

    private void closeScreen(View ignored) {
        finish();
    }

    private void openSettings(View ignored) {
        startActivity(new Intent(this, AviationSettingsActivity.class));
    }

    private void showAlertsFromButton(View ignored) {
        showAlertsList();
    }

    /**
     * Looks up the tapped symbol's icao24 in the latest snapshot. A tap on an aircraft missing
     * from the index is ignored.
     */
    private void openFlightFromMap(String icao24) {
        Aircraft aircraft = aircraftIndex.get(icao24);
        if (aircraft != null) {
            sheet.show(aircraft, metaClient, routeClient);
        }
    }

    /**
     * Passes a null style while the map is not ready. The callback reports whether the overlay is
     * now on and an optional message.
     */
    private void toggleRadar(TextView btn, View v) {
        radarOverlay.toggle(map.isReady() ? map.getStyle() : null,
                (on, message) -> updateStyleButton(btn, on, message));
    }

    /**
     * Uses the accent colour when on and the secondary text colour when off. A null message leaves
     * the status line unchanged.
     */
    private void updateStyleButton(TextView btn, boolean on, String msg) {
        btn.setTextColor(on ? COLOR_CLIMB : BrandPalette.textSecondary());
        if (msg != null) setStatus(msg);
    }

    /**
     * Blank queries do nothing. On success the map frames the result's bounding box, passed north,
     * east, south, west, the same order fitTrail uses.
     */
    private void runSearch(String query) {
        if (query == null || query.trim().isEmpty()) return;
        setStatus("Searching " + query.trim() + "\u2026");
        geocoder.search(query, new NominatimGeocoder.Callback() {
            @Override public void onResult(NominatimGeocoder.GeocodeResult result) {
                map.fitBounds(
                        result.northLat,
                        result.eastLon,
                        result.southLat,
                        result.westLon);
                setStatus(result.displayName);
            }
            @Override public void onError(String message) { setStatus("Search: " + message); }
        });
    }

    /**
     * Both the service and the search field may be null early on, and either one makes this a
     * no-op.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null && searchInput != null) {
            imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        }
    }

    /**
     * Binds the board views and handlers. It then selects nearby mode, draws the airport bar,
     * starts the stored airport lookup without saving it again, and shows the board. boardAirport
     * stays null until the lookup posts back.
     */
    private void wireBoard() {
        board = findViewById(R.id.aviation_board);
        boardTabs = findViewById(R.id.aviation_board_tabs);
        boardState = findViewById(R.id.aviation_board_state);
        boardStateTitle = findViewById(R.id.aviation_board_state_title);
        boardStateBody = findViewById(R.id.aviation_board_state_body);
        boardStateGlyph = findViewById(R.id.aviation_board_state_glyph);
        boardProgress = findViewById(R.id.aviation_board_state_progress);

        // The info button opens a dialog describing the data source.
        TextView info = findViewById(R.id.aviation_board_info);
        info.setOnClickListener(v -> showSourceDialog());
        boardCount = findViewById(R.id.aviation_board_count);
        boardAge = findViewById(R.id.aviation_board_age);
        boardList = findViewById(R.id.aviation_board_list);
        boardListToggle = findViewById(R.id.aviation_board_list_toggle);
        airportBar = findViewById(R.id.aviation_airport_bar);
        airportCode = findViewById(R.id.aviation_airport_code);
        airportName = findViewById(R.id.aviation_airport_name);
        titleAirport = findViewById(R.id.aviation_title_airport);
        viewList = findViewById(R.id.aviation_view_list);
        viewMap = findViewById(R.id.aviation_view_map);
        deviationBanner = findViewById(R.id.aviation_deviation_banner);
        observedBar = findViewById(R.id.aviation_observed_bar);
        deviationText = findViewById(R.id.aviation_deviation_text);
        tabNearby = findViewById(R.id.aviation_board_nearby);
        tabArrivals = findViewById(R.id.aviation_board_arrivals);
        tabDepartures = findViewById(R.id.aviation_board_departures);
        boardStateMap = findViewById(R.id.aviation_board_state_map);
        boardStateMap.setOnClickListener(this::recenterAndHideBoard);
        // Tapping a board row opens that flight through openFlightFromBoard, which switches to the
        // map first.
        boardAdapter = new AirportBoardAdapter(this::openFlightFromBoard);
        boardList.setLayoutManager(new LinearLayoutManager(this));
        boardList.setAdapter(boardAdapter);

        tabNearby.setOnClickListener(this::selectNearbyMode);
        tabArrivals.setOnClickListener(this::selectArrivalsMode);
        tabDepartures.setOnClickListener(this::selectDeparturesMode);
        viewMap.setOnClickListener(this::showMap);
        viewList.setOnClickListener(this::showBoard);
        boardListToggle.setOnClickListener(this::showBoard);
        findViewById(R.id.aviation_airport_change).setOnClickListener(this::promptAirportChange);
        deviationBanner.setOnClickListener(this::showAlertsFromBoard);

        // Runs before an airport is resolved, so the first render shows the no-airport or loading
        // state.
        selectBoardMode(MODE_NEARBY);
        renderAirportBar();
        selectAirport(AviationAirportStore.selected(this), false);
        setBoardVisible(true);
    }

    /**
     * Informational only; the OK button just dismisses the dialog.
     */
    private void showSourceDialog() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.aviation_board_about_source)
                .setMessage(R.string.aviation_board_disclaimer)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showAlertsFromBoard(View ignored) {
        showAlertsList();
    }

    private void promptAirportChange(View ignored) {
        promptForAirport();
    }

    private void selectNearbyMode(View ignored) {
        selectBoardMode(MODE_NEARBY);
    }

    private void selectArrivalsMode(View ignored) {
        selectBoardMode(MODE_ARRIVALS);
    }

    private void selectDeparturesMode(View ignored) {
        selectBoardMode(MODE_DEPARTURES);
    }

    private void showMap(View ignored) {
        setBoardVisible(false);
    }

    private void showBoard(View ignored) {
        setBoardVisible(true);
    }

    /**
     * Hides the board first so the flight sheet opens over the map rather than under the list.
     */
    private void openFlightFromBoard(Aircraft aircraft) {
        setBoardVisible(false);
        sheet.show(aircraft, metaClient, routeClient);
    }

    /**
     * Centres only when an airport is resolved and the map is ready. The board is hidden either
     * way.
     */
    private void recenterAndHideBoard(View ignored) {
        if (boardAirport != null && map != null && map.isReady()) {
            map.centerOn(boardAirport.lat, boardAirport.lon, BOARD_ZOOM);
        }
        setBoardVisible(false);
    }

    /**
     * Restyles all three segments so exactly one looks selected, then redraws. renderBoard returns
     * at once while the board is hidden.
     */
    private void selectBoardMode(int mode) {
        boardMode = mode;
        styleTab(tabNearby, mode == MODE_NEARBY);
        styleTab(tabArrivals, mode == MODE_ARRIVALS);
        styleTab(tabDepartures, mode == MODE_DEPARTURES);
        renderBoard();
    }

    /**
     * Every pane and overlay is set from scratch on each call, so the result depends only on the
     * tab and boardVisible, not on earlier visibility.
     */
    private void selectTab(int tab) {
        activeTab = tab;
        paneLive.setVisibility(tab == TAB_LIVE ? View.VISIBLE : View.GONE);
        paneWatch.setVisibility(tab == TAB_WATCH ? View.VISIBLE : View.GONE);
        paneAlerts.setVisibility(tab == TAB_ALERTS ? View.VISIBLE : View.GONE);
        boolean live = tab == TAB_LIVE;
        // Board overlays need both the live tab and a visible board. The list toggle and status
        // banner take the opposite board state, again only on the live tab.
        boolean showMapOverlay = live && boardVisible;
        airportBar.setVisibility(showMapOverlay ? View.VISIBLE : View.GONE);
        boardTabs.setVisibility(showMapOverlay ? View.VISIBLE : View.GONE);
        board.setVisibility(showMapOverlay ? View.VISIBLE : View.GONE);
        boardListToggle.setVisibility(live && !boardVisible ? View.VISIBLE : View.GONE);
        // The search field stays hidden.
        searchInput.setVisibility(View.GONE);
        statusBanner.setVisibility(live && !boardVisible ? View.VISIBLE : View.GONE);
        // Redrawn here because renderAlerts shows the card only on the live tab.
        renderAlerts(prefs.visibleAlerts(lastKnownAlerts));

        styleTab(tabLive, tab == TAB_LIVE);
        styleTab(tabWatch, tab == TAB_WATCH);
        styleTab(tabAlerts, tab == TAB_ALERTS);

        // Hide the flight sheet when leaving the live tab.
        if (tab != TAB_LIVE && sheet != null) sheet.hide();

        // The watch and alert panes are rebuilt from the store each time they are entered.
        if (tab != TAB_LIVE) refreshWatchTab();
    }

    // ── Watchlist / alert-log tabs ─────────────────────────────────────────

    private void wireLists() {
        // Builds the watch list and alert-log list. Removing a watch goes through removeWatchEntry
        // so the worker schedule follows the store.
        watchList = findViewById(R.id.aviation_watch_list);
        alertsList = findViewById(R.id.aviation_alerts_list);
        watchEmpty = findViewById(R.id.aviation_watch_empty);
        alertsEmpty = findViewById(R.id.aviation_alerts_empty);
        watchSummary = findViewById(R.id.aviation_watch_summary);
        alertsSummary = findViewById(R.id.aviation_alerts_summary);
        watchAdapter = new AviationWatchAdapters.WatchAdapter(this::removeWatchEntry);
        alertLogAdapter = new AviationWatchAdapters.AlertAdapter();
        watchList.setLayoutManager(new LinearLayoutManager(this));
        watchList.setAdapter(watchAdapter);
        alertsList.setLayoutManager(new LinearLayoutManager(this));
        alertsList.setAdapter(alertLogAdapter);
        // Clearing wipes the stored alert log and then rebuilds both lists.
        findViewById(R.id.aviation_alerts_clear).setOnClickListener(this::clearAlertLog);
    }

    private void clearAlertLog(View ignored) {
        AviationWatchStore.clearAlerts(this);
        refreshWatchTab();
    }

    /** Wires the bottom navigation bar, selecting the Apps entry. */
    private void wireBottomNav(BottomNavigationView nav) {
        // Menu ids are resolved by name at runtime. getIdentifier returns 0 for a missing name, so
        // Apps is preselected only when that entry exists.
        if (nav == null) return;
        int idApps = getResources().getIdentifier("nav_apps", "id", getPackageName());
        if (idApps != 0) nav.setSelectedItemId(idApps);
        final int idChats = getResources().getIdentifier("nav_chats", "id", getPackageName());
        final int idCalls = getResources().getIdentifier("nav_calls", "id", getPackageName());
        final int idContacts = getResources().getIdentifier("nav_contacts", "id", getPackageName());
        final int idSettings = getResources().getIdentifier("nav_settings", "id", getPackageName());
        // Every branch returns false, so the tapped entry is never marked selected and Apps stays
        // highlighted. Only the Chats branch also finishes this activity, reordering the
        // conversations screen to the front.
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == idApps) {
                startActivity(new Intent(this, AppsActivity.class));
                return false;
            } else if (id == idChats) {
                startActivity(new Intent(this, ConversationsActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
                return false;
            } else if (id == idCalls) {
                startActivity(new Intent(this, CallHistoryActivity.class));
                return false;
            } else if (id == idContacts) {
                startActivity(new Intent(this, StartConversationActivity.class));
                return false;
            } else if (id == idSettings) {
                startActivity(new Intent(this, SettingsActivity.class));
                return false;
            }
            return false;
        });
    }

    /**
     * The worker schedule is resynced after each removal, so it can follow the shorter list.
     */
    private void removeWatchEntry(String icao24) {
        AviationWatchStore.remove(this, icao24);
        AviationWatchWorker.syncSchedule(this);
        refreshWatchTab();
    }

    /**
     * Returns until wireLists has built the adapters. The watch and alert-log counts are
     * pluralised separately; the watch summary combines both counts, and the alerts summary shows
     * only the log count.
     */
    private void refreshWatchTab() {
        if (watchAdapter == null) return;
        List<AviationWatchStore.Watch> watches = AviationWatchStore.list(this);
        List<AviationWatchStore.AlertEntry> history = AviationWatchStore.alerts(this);
        watchAdapter.submit(watches);
        alertLogAdapter.submit(history);
        // Each list swaps with its empty view, so exactly one of the pair is visible.
        watchList.setVisibility(watches.isEmpty() ? View.GONE : View.VISIBLE);
        watchEmpty.setVisibility(watches.isEmpty() ? View.VISIBLE : View.GONE);
        alertsList.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);
        alertsEmpty.setVisibility(history.isEmpty() ? View.VISIBLE : View.GONE);
        String watchCount = getResources().getQuantityString(
                R.plurals.aviation_watch_count, watches.size(), watches.size());
        String alertCount = getResources().getQuantityString(
                R.plurals.aviation_active_alert_count, history.size(), history.size());
        watchSummary.setText(getString(R.string.aviation_watch_summary, watchCount, alertCount));
        alertsSummary.setText(alertCount);
    }

    /**
     * Stores the flag even when another tab is active, then returns early; selectTab applies it
     * when the live tab comes back.
     */
    private void setBoardVisible(boolean visible) {
        boardVisible = visible;
        if (activeTab != TAB_LIVE) {
            return;
        }
        board.setVisibility(visible ? View.VISIBLE : View.GONE);
        boardListToggle.setVisibility(visible ? View.GONE : View.VISIBLE);
        airportBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        boardTabs.setVisibility(visible ? View.VISIBLE : View.GONE);
        searchInput.setVisibility(View.GONE);
        // The status banner shows only in map view, where it takes the place of the board's own
        // counters.
        statusBanner.setVisibility(visible ? View.GONE : View.VISIBLE);
        if (!visible) hideKeyboard();
        styleViewToggle();
        // The alert card shows only in map view, so it must be redrawn whenever the view flips.
        renderAlerts(prefs.visibleAlerts(lastKnownAlerts));
        // Showing the board closes any flight sheet and redraws the board with the current
        // snapshot.
        if (visible) {
            if (sheet != null) sheet.hide();
            renderBoard();
        }
    }

    /**
     * Without an airport, the code and name fields show placeholder strings and the title label is
     * hidden.
     */
    private void renderAirportBar() {
        if (airportBar == null) return;
        boolean hasAirport = boardAirport != null;
        airportCode.setText(hasAirport ? boardLabel() : getString(R.string.aviation_board_no_airport_code));
        airportName.setText(hasAirport ? shortAirportName(boardAirport) : getString(R.string.aviation_board_no_airport_title));
        titleAirport.setText(hasAirport ? boardLabel() : "");
        titleAirport.setVisibility(hasAirport ? View.VISIBLE : View.GONE);
    }

    /**
     * Counts only alerts that pass the preferences, so muted or dismissed ones never bring the
     * banner back. A single alert uses its own string instead of the count format.
     */
    private void renderDeviationBanner() {
        if (deviationBanner == null) return;
        List<DeviationDetector.Alert> filtered = prefs.visibleAlerts(lastKnownAlerts);
        int total = filtered.size();
        if (total == 0) {
            deviationBanner.setVisibility(View.GONE);
            return;
        }
        deviationText.setText(
                total == 1 ? getString(R.string.aviation_deviations_one)
                        : getString(R.string.aviation_deviations_fmt, total));
        deviationBanner.setVisibility(View.VISIBLE);
    }

    /**
     * Checks in order: board hidden means nothing happens; no airport shows a prompt; no
     * successful fetch yet shows a spinner. Otherwise contacts within 60 km are listed, filtered
     * by mode; for example, in arrivals mode only contacts classed ARRIVING remain.
     */
    private void renderBoard() {
        if (board == null || board.getVisibility() != View.VISIBLE) return;
        if (boardAirport == null) {
            showBoardState(
                    getString(R.string.aviation_board_no_airport_title),
                    getString(R.string.aviation_board_no_airport_body),
                    "\uD83D\uDEEC", // 🛬
                    false);
            return;
        }
        if (boardUpdatedAt == 0L) {
            showBoardState(
                    getString(R.string.aviation_board_loading_title, boardLabel()),
                    getString(R.string.aviation_board_loading_body),
                    "\uD83D\uDEEC", // 🛬
                    true);
            return;
        }
        // Copies the index values so AirportBoard works on a list separate from the map.
        List<Aircraft> aircraft = new ArrayList<>(aircraftIndex.values());
        List<AirportBoard.Contact> contacts =
                AirportBoard.around(aircraft, boardAirport.lat, boardAirport.lon, BOARD_RADIUS_M);
        if (boardMode == MODE_ARRIVALS) {
            contacts = AirportBoard.filter(contacts, AirportBoard.Movement.ARRIVING);
        } else if (boardMode == MODE_DEPARTURES) {
            contacts = AirportBoard.filter(contacts, AirportBoard.Movement.DEPARTING);
        }
        // One contact uses the singular string; every other count, including zero, uses the
        // counted format.
        boardCount.setText(contacts.size() == 1
                ? getString(R.string.aviation_board_observed_one)
                : getString(R.string.aviation_board_observed, contacts.size()));
        boardAge.setText(getString(R.string.aviation_board_updated_fmt, boardFreshness()));
        renderDeviationBanner();
        // The empty-state title depends on the mode; only the nearby variant names the airport.
        if (contacts.isEmpty()) {
            String title;
            if (boardMode == MODE_ARRIVALS) {
                title = getString(R.string.aviation_board_empty_arrivals);
            } else if (boardMode == MODE_DEPARTURES) {
                title = getString(R.string.aviation_board_empty_departures);
            } else {
                title = getString(R.string.aviation_board_empty_nearby, boardLabel());
            }
            showBoardState(title, getString(R.string.aviation_board_empty_body),
                    "\uD83D\uDEEC", false);
            return;
        }
        boardState.setVisibility(View.GONE);
        boardList.setVisibility(View.VISIBLE);
        observedBar.setVisibility(View.VISIBLE);
        // Built from the filtered alerts, so dismissed or muted alerts do not highlight board
        // rows.
        java.util.List<String> alertingHexes = new java.util.ArrayList<>();
        for (DeviationDetector.Alert a : prefs.visibleAlerts(lastKnownAlerts)) {
            alertingHexes.add(a.icao24);
        }
        boardAdapter.setAlerting(alertingHexes);
        boardAdapter.submit(contacts);
    }

    /**
     * Replaces the list with a message. It hides the observed bar and the deviation banner, and
     * shows the spinner only when asked. The map button appears in every state.
     */
    private void showBoardState(String title, String body, String glyph, boolean progress) {
        boardList.setVisibility(View.GONE);
        boardState.setVisibility(View.VISIBLE);
        observedBar.setVisibility(View.GONE);
        if (deviationBanner != null) deviationBanner.setVisibility(View.GONE);
        boardStateGlyph.setText(glyph);
        boardStateTitle.setText(title);
        boardStateBody.setText(body);
        boardProgress.setVisibility(progress ? View.VISIBLE : View.GONE);
        if (boardStateMap != null) boardStateMap.setVisibility(View.VISIBLE);
    }

    /**
     * When the map is not ready, the airport is kept in pendingCenter, and onMapReady centres on
     * it through applyPendingCenter. A null airport leaves the camera where it is.
     */
    private void applySelectedAirport(AirportDirectory.Airport airport) {
        boardAirport = airport;
        renderAirportBar();
        if (airport != null && map.isReady()) {
            map.centerOn(airport.lat, airport.lon, BOARD_ZOOM);
        } else if (airport != null) {
            pendingCenter = airport;
        }
        renderBoard();
    }

    /**
     * A null code becomes empty. Only user additions are saved. An empty code clears the board at
     * once on the UI thread; any other code is looked up on a background thread.
     */
    private void selectAirport(String code, boolean persist) {
        boardCode = code == null ? "" : code;
        if (persist) {
            AviationAirportStore.setSelected(this, boardCode);
        }
        if (boardCode.isEmpty()) {
            boardAirport = null;
            renderAirportBar();
            renderBoard();
            return;
        }
        new Thread(this::lookupBoardAirport, "airport-lookup").start();
    }

    /**
     * Reads boardCode when the thread runs and posts the result, which may be null, back to the UI
     * thread.
     */
    private void lookupBoardAirport() {
        AirportDirectory.Airport airport = AirportDirectory.byCode(getApplicationContext(), boardCode);
        ui.post(() -> applySelectedAirport(airport));
    }

    /**
     * Always posts, so any thread may call it. It does nothing until onCreate has found the banner
     * view.
     */
    final void setStatus(String text) {
        if (statusBanner == null) return;
        ui.post(() -> statusBanner.setText(text));
    }

    /**
     * Ends with selectTab(TAB_LIVE), which needs the board views from wireBoard and the prefs
     * created earlier in onCreate.
     */
    private void wireTabs() {
        paneLive = findViewById(R.id.aviation_pane_live);
        paneWatch = findViewById(R.id.aviation_pane_watch);
        paneAlerts = findViewById(R.id.aviation_pane_alerts);
        tabLive = findViewById(R.id.aviation_tab_live);
        tabWatch = findViewById(R.id.aviation_tab_watch);
        tabAlerts = findViewById(R.id.aviation_tab_alerts);
        tabLive.setOnClickListener(v -> selectTab(TAB_LIVE));
        tabWatch.setOnClickListener(v -> selectTab(TAB_WATCH));
        tabAlerts.setOnClickListener(v -> selectTab(TAB_ALERTS));
        selectTab(TAB_LIVE);
    }

    /**
     * The selected half gets the highlight drawable and primary text colour. Resource 0 clears the
     * other half's background.
     */
    private void styleViewToggle() {
        if (viewList == null) return;
        viewList.setBackgroundResource(boardVisible ? R.drawable.bg_aviation_view_toggle_on : 0);
        viewList.setTextColor(tabColor(boardVisible));
        viewMap.setBackgroundResource(boardVisible ? 0 : R.drawable.bg_aviation_view_toggle_on);
        viewMap.setTextColor(tabColor(!boardVisible));
    }

    /**
     * Board segments and top-level tabs look different when selected: segments get a filled
     * drawable with primary text, and tabs get an underline with accent text.
     */
    private void styleTab(TextView tab, boolean selected) {
        boolean boardTab = tab == tabNearby || tab == tabArrivals || tab == tabDepartures;
        tab.setBackgroundResource(selected
                ? (boardTab ? R.drawable.bg_aviation_segment_selected : R.drawable.bg_aviation_tab_underline)
                : 0);
        tab.setTextColor(selected
                ? ContextCompat.getColor(this, boardTab ? R.color.omemo_ui_text_primary : R.color.omemo_ui_accent)
                : ContextCompat.getColor(this, R.color.omemo_ui_text_secondary));
    }

    private int tabColor(boolean selected) {
        return ContextCompat.getColor(this, selected ? R.color.omemo_ui_text_primary : R.color.omemo_ui_text_secondary);
    }

    /**
     * With an airport, a non-empty boardCode wins, else the directory ident. Without an airport it
     * returns boardCode, which may be empty.
     */
    private String boardLabel() {
        return boardAirport == null ? boardCode : (boardCode.isEmpty() ? boardAirport.ident : boardCode);
    }

    /**
     * Under 45 seconds reads as "now". Otherwise relativeTime is used; for example, 90 seconds
     * gives "1m ago".
     */
    private String boardFreshness() {
        long age = System.currentTimeMillis() - boardUpdatedAt;
        return age < 45_000L ? getString(R.string.aviation_board_updated_now) : relativeTime(boardUpdatedAt);
    }

    /**
     * Strips the first matching suffix only, so longer suffixes must come first. For "Foo
     * International Airport", " International Airport" matches and gives "Foo"; if " Airport" were
     * checked first, the result would be "Foo International". An empty result falls back to the
     * city, then the ident.
     */
    private static String shortAirportName(AirportDirectory.Airport airport) {
        String name = airport.name == null ? "" : airport.name.trim();
        String[] suffixes = new String[] {
                " International Airport", " Regional Airport", " Municipal Airport",
                " International", " Airport", " Airfield", " Air Base"
        };
        for (String suffix : suffixes) {
            if (name.endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length()).trim();
                break;
            }
        }
        return name.isEmpty() ? (airport.city.isEmpty() ? airport.ident : airport.city) : name;
    }

    // ── Airport selection ───────────────────────────────────────────────

    private void promptForAirport() {
        // The dialog's input field is built in code and padded in dp. The positive button hands
        // the raw text to addAirport.
        final EditText input = new EditText(this);
        input.setHint(R.string.aviation_board_add_hint);
        input.setSingleLine(true);
        final int pad = dp(20);
        input.setPadding(pad, dp(12), pad, dp(12));
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.aviation_board_add_title)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.add, (d, w) -> addAirport(input.getText().toString()))
                .show();
    }

    /** Resolves a free-typed code/name off the UI thread, then selects + saves it. */
    private void addAirport(String raw) {
        // Blank input is ignored silently, with no status message.
        final String needle = raw == null ? "" : raw.trim();
        if (needle.isEmpty()) return;
        new Thread(() -> resolveAirportCode(needle), "airport-add").start();
    }

    /**
     * Tries an exact code first. If that fails, it takes the first search hit and uses that
     * airport's ident as the code. Locale.US keeps the upper-casing the same in every device
     * locale.
     */
    private void resolveAirportCode(String needle) {
        Context ctx = getApplicationContext();
        AirportDirectory.Airport hit = AirportDirectory.byCode(ctx, needle);
        String code = needle.toUpperCase(Locale.US);
        if (hit == null) {
            List<AirportDirectory.Airport> found = AirportDirectory.search(ctx, needle);
            if (!found.isEmpty()) {
                hit = found.get(0);
                code = hit.ident;
            }
        }
        // Copied into finals so the posted lambda can capture them.
        final AirportDirectory.Airport resolved = hit;
        final String resolvedCode = code;
        // An unknown airport only updates the status line. Otherwise the store's add returns the
        // code, which is then selected and saved.
        ui.post(() -> {
            if (resolved == null) {
                setStatus(getString(R.string.aviation_board_unknown_code, needle));
                return;
            }
            selectAirport(AviationAirportStore.add(AviationActivity.this, resolvedCode), true);
        });
    }

    /** Debounces a viewport re-fetch after the camera settles. */
    private void scheduleResubscribe() {
        // For example, idle events at 0 ms and 400 ms cancel and repost, so only one re-fetch
        // runs, at about 1000 ms.
        ui.removeCallbacks(rebboxRunnable);
        ui.postDelayed(rebboxRunnable, BBOX_DEBOUNCE_MS);
    }

    /** Polls the visible area now and restarts the poll timer. */
    final void resubscribeToVisibleArea() {
        // Resetting the timer puts the next periodic poll a full interval after this one, not one
        // already due.
        pollVisibleArea();
        ui.removeCallbacks(pollRunnable);
        ui.postDelayed(pollRunnable, LIVE_POLL_INTERVAL_MS);
    }

    /**
     * pendingCenter is cleared only after the camera moves, so a call while the map is not ready
     * keeps it for the next try.
     */
    final void applyPendingCenter() {
        if (pendingCenter == null || map == null || !map.isReady()) return;
        map.centerOn(pendingCenter.lat, pendingCenter.lon, BOARD_ZOOM);
        pendingCenter = null;
    }

    /**
     * Skips silently until the map is ready and reports bounds. The box is built south, west,
     * north, east from the visible LatLngBounds.
     */
    private void pollVisibleArea() {
        if (map == null || !map.isReady()) return;
        LatLngBounds bounds = map.getVisibleBounds();
        if (bounds == null) return;
        AviationCacheClient.Bbox bbox = new AviationCacheClient.Bbox(
                bounds.getLatSouth(),
                bounds.getLonWest(),
                bounds.getLatNorth(),
                bounds.getLonEast());
        fetchAircraftAsync(bbox);
    }

    /**
     * Only one fetch runs at a time. A poll that arrives while one is running is dropped, not
     * queued, and the next timer tick tries again.
     */
    private void fetchAircraftAsync(AviationCacheClient.Bbox bbox) {
        if (!pollInFlight.compareAndSet(false, true)) return; // already in-flight
        new Thread(() -> fetchFeedInBackground(bbox), "aviation-feed-poll").start();
    }

    /**
     * Results that arrive after the activity is finishing or destroyed are dropped.
     */
    private void onFeedFetched(AviationCacheClient.Result result) {
        if (isFinishing() || isDestroyed()) return;
        applyFeedResult(result);
    }

    /**
     * The flag is cleared in finally, so a fetch that throws still lets later polls run; in that
     * case nothing is posted.
     */
    private void fetchFeedInBackground(AviationCacheClient.Bbox bbox) {
        AviationCacheClient.Result result;
        try {
            result = AviationCacheClient.fetch(getApplicationContext(), bbox, FEED_MAX_AGE_MINUTES);
        } finally {
            pollInFlight.set(false);
        }
        ui.post(() -> onFeedFetched(result));
    }

    /**
     * An error keeps the previous snapshot on the map. The board is replaced with the unavailable
     * state only before the first success, and only while the board is visible.
     */
    private void applyFeedResult(AviationCacheClient.Result result) {
        if (result.isError()) {
            setStatus("Aircraft feed unavailable \u00b7 " + result.error);
            if (boardUpdatedAt == 0L && board != null && board.getVisibility() == View.VISIBLE) {
                showBoardState(
                        getString(R.string.aviation_board_unavailable_title),
                        getString(R.string.aviation_board_unavailable_body, result.error),
                        "\uD83D\uDEEC",
                        false);
            }
            return;
        }

        // Order matters. renderAircraft refills aircraftIndex, and the timestamp is set before
        // renderBoard so the board leaves its loading state. The detector runs before renderBoard,
        // so row highlights match this snapshot.
        List<Aircraft> aircraft = result.aircraft;
        renderAircraft(aircraft);
        boardUpdatedAt = System.currentTimeMillis();

        // The detector always runs; the visible set honours the alert preferences.
        lastKnownAlerts = detector.evaluate(aircraft);
        List<DeviationDetector.Alert> visible = prefs.visibleAlerts(lastKnownAlerts);

        renderBoard();

        renderAlerts(visible);
        // For example, 42 aircraft with two visible alerts gives "42 aircraft · ADS-B LIVE  ·  2
        // alerts". When muted, the alert count is replaced by "alerts muted".
        String status = aircraftIndex.size() + " aircraft \u00b7 ADS-B LIVE";
        if (prefs.isMuted()) {
            status += "  \u00b7  alerts muted";
        } else if (!visible.isEmpty()) {
            status += "  \u00b7  " + visible.size() + " alert" + (visible.size() == 1 ? "" : "s");
        }
        setStatus(status);
    }

    /**
     * The index is cleared and refilled, so it always matches the last drawn list. If two aircraft
     * share an icao24, the later one stays in the index.
     */
    private void renderAircraft(List<Aircraft> aircraft) {
        aircraftIndex.clear();
        ArrayList<OperationalMapController.MapPoint> points = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Aircraft a : aircraft) {
            aircraftIndex.put(a.icao24, a);
            int color = aircraftColor(a);
            if (now - a.lastContactMillis > STALE_THRESHOLD_MS) {
                // Stale contacts are drawn translucent.
                color = (color & 0xFFFFFF) | 0x66000000;
            }
            // A null callsign draws as an empty label and a null track as heading 0.
            points.add(OperationalMapController.MapPoint.aircraft(
                    a.icao24, a.lat, a.lon, a.callsign == null ? "" : a.callsign, color,
                    a.trackDeg == null ? 0f : a.trackDeg.floatValue()));
        }
        // The active trail, if any, is drawn with the points, so clearing activeTrail and calling
        // this method removes it.
        map.render(points, activeTrail == null
                ? Collections.<OperationalMapController.Trail>emptyList()
                : Collections.singletonList(activeTrail));
        // Each aircraft of the new snapshot is passed to the open sheet, so its contents can
        // follow the latest positions.
        if (sheet != null && sheet.isVisible()) {
            for (Aircraft a : aircraft) {
                sheet.refresh(a);
            }
        }
    }

    // ── Flight detail sheet ───────────────────────────────────────────────

    /** Opens the full detail sheet for an aircraft. */
    private boolean showAircraftDetails(Aircraft a) {
        // Falls back to the icao24 hex when the callsign is null.
        String title = a.callsign != null ? a.callsign : a.icao24;
        String pos = formatPosition(a.lat, a.lon);

        // Initial rows with placeholder metadata; updated when the metadata lookup responds.
        List<TrackDetailsSheet.Row> rows = new ArrayList<>();
        rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_icao), a.icao24));
        if (a.callsign != null) {
            rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_callsign), a.callsign));
        }
        // Cached metadata fills the rows right away; otherwise they show a loading value.
        AircraftMetadataClient.AircraftMetadata cached =
                metaClient == null ? null : metaClient.peek(a.icao24);
        String typeVal = pickTypeInitial(cached);
        String regVal = pickRegInitial(cached);
        String opVal = pickOpInitial(cached);
        rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_type), typeVal));
        rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_registration), regVal));
        rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_operator), opVal));
        rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_position), pos));
        // The flight level truncates hundreds of feet. For example, 35,000 ft gives "FL350
        // (35,000 ft)" and 950 ft gives "FL009".
        if (a.altitudeFt != null) {
            rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_altitude),
                    String.format(Locale.US, "FL%03d  (%,.0f ft)",
                            (int) (a.altitudeFt / 100d), a.altitudeFt)));
        }
        if (a.speedKts != null) {
            rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_speed),
                    String.format(Locale.US, "%.0f kts", a.speedKts)));
        }
        // Zero-padded to three digits, so 5.4 degrees shows as "005°".
        if (a.trackDeg != null) {
            rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_heading),
                    String.format(Locale.US, "%03.0f\u00b0", a.trackDeg)));
        }
        // Always signed and grouped, so 1200 shows as "+1,200 fpm".
        if (a.verticalFpm != null) {
            rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_vertical),
                    String.format(Locale.US, "%+,.0f fpm", a.verticalFpm)));
        }
        rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_status),
                a.onGround ? "On ground" : "Airborne"));
        String cat = Aircraft.categoryLabel(a.category);
        if (cat != null) {
            rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_category), cat));
        }
        rows.add(new TrackDetailsSheet.Row(getString(R.string.track_label_last_seen),
                relativeTime(a.lastContactMillis)));

        String subtitle = "ICAO " + a.icao24 + " \u00b7 " + relativeTime(a.lastContactMillis);
        // Both the plain share text and the card start from cached metadata and may be replaced
        // once the lookup completes.
        String shareText = buildShareText(a, title, pos, cached);
        String shareCard = buildAviationTrackCard(a, title, pos, cached);

        // The trail action opens a dialog of time ranges.
        String trailLbl = getString(R.string.track_view_trail);
        // The trail action opens the range chooser instead of loading a fixed range.
        TrackDetailsSheet.Action onTrail = () -> chooseTrailFor(a);

        TrackDetailsSheet.Handle sh = TrackDetailsSheet.show(this,
                new TrackDetailsSheet.Spec(title, subtitle, rows, shareText, shareCard,
                        null, trailLbl, onTrail));
        // An alias the background thread and lookup callbacks capture to update the open sheet.
        TrackDetailsSheet.Handle h = sh;

        // History details load on a background thread.
        new Thread(() -> loadDetailsInBackground(a, h), "aviation-detail-history").start();

        // Type, registration, operator, photo and share text follow the metadata lookup.
        if (metaClient != null) {
            // A null result swaps all three loading placeholders for dashes. Otherwise each
            // missing field gets a dash, a photo is set when present, and the share text is
            // rebuilt as a card, falling back to plain text if encoding fails.
            metaClient.lookup(a.icao24, (icao24, meta) -> {
                if (meta == null) {
                    h.setRowValue(getString(R.string.track_label_type), "\u2014");
                    h.setRowValue(getString(R.string.track_label_registration), "\u2014");
                    h.setRowValue(getString(R.string.track_label_operator), "\u2014");
                    return;
                }
                h.setRowValue(getString(R.string.track_label_type),
                        meta.typeCode != null ? meta.typeCode : "\u2014");
                h.setRowValue(getString(R.string.track_label_registration),
                        meta.registration != null ? meta.registration : "\u2014");
                h.setRowValue(getString(R.string.track_label_operator),
                        meta.operator != null ? meta.operator : "\u2014");
                if (meta.photoUrl != null) h.setPhotoUrl(meta.photoUrl);
                // Refresh the share text with the resolved metadata.
                String enriched = buildAviationTrackCard(a, title, pos, meta);
                h.setShareText(enriched != null ? enriched : buildShareText(a, title, pos, meta));
            });
        }
        // Route: populated only when the flight carries a call-sign.
        if (routeClient != null && a.callsign != null && !a.callsign.isEmpty()) {
            // A null route leaves the sheet unchanged. Rows are upserted, so a repeated lookup
            // updates them instead of adding duplicates.
            routeClient.lookup(a.callsign, (callsign, route) -> {
                if (route == null) return;
                if (route.airlineName != null) {
                    h.upsertRow(getString(R.string.track_label_airline), route.airlineName);
                }
                // The IATA flight number is preferred, then the ICAO one. When both are null, no
                // flight row is added.
                String cs = route.callsignIata != null ? route.callsignIata : route.callsignIcao;
                if (cs != null) h.upsertRow(getString(R.string.track_label_flight), cs);
                if (route.originIata != null) {
                    h.upsertRow(getString(R.string.track_label_origin),
                            formatAirport(route.originIata, route.originMunicipality));
                }
                if (route.destinationIata != null) {
                    h.upsertRow(getString(R.string.track_label_destination),
                            formatAirport(route.destinationIata, route.destinationMunicipality));
                }
            });
        }
        // Always returns true; callers ignore the value.
        return true;
    }

    private void chooseTrailFor(Aircraft aircraft) {
        chooseAircraftTrail(aircraft);
    }

    /**
     * Each pick method returns the cached field, or the loading string when there is no cache
     * entry or the field is null.
     */
    private String pickTypeInitial(@Nullable AircraftMetadataClient.AircraftMetadata meta) {
        return meta != null && meta.typeCode != null
                ? meta.typeCode
                : getString(R.string.track_value_loading);
    }

    private String pickRegInitial(@Nullable AircraftMetadataClient.AircraftMetadata meta) {
        return meta != null && meta.registration != null
                ? meta.registration
                : getString(R.string.track_value_loading);
    }

    private String pickOpInitial(@Nullable AircraftMetadataClient.AircraftMetadata meta) {
        return meta != null && meta.operator != null
                ? meta.operator
                : getString(R.string.track_value_loading);
    }

    /**
     * Null details leave the sheet as it is. Rows are filled only after posting back to the UI
     * thread.
     */
    private void loadDetailsInBackground(Aircraft a, TrackDetailsSheet.Handle h) {
        OperationalHistoryClient.AircraftDetails details =
                OperationalHistoryClient.fetchAircraftDetails(getApplicationContext(), a.icao24);
        if (details == null) return;
        ui.post(() -> fillHistoryRows(details, h));
    }

    /**
     * The cargo row is always written as Yes or No. The other rows appear only when the history
     * service returned a value.
     */
    private void fillHistoryRows(OperationalHistoryClient.AircraftDetails details, TrackDetailsSheet.Handle h) {
        if (details.originCountry != null) {
            h.upsertRow(getString(R.string.track_label_origin_country), details.originCountry);
        }
        h.upsertRow(getString(R.string.track_label_cargo), details.cargo ? "Yes" : "No");
        if (details.squawk != null) {
            h.upsertRow(getString(R.string.track_label_squawk), details.squawk);
        }
        if (details.source != null) {
            h.upsertRow(getString(R.string.track_label_data_source), details.source);
        }
    }

    private void loadAircraftTrail(Aircraft aircraft, int hours, String optionLabel) {
        // Each request takes a new id on the UI thread. For example, choosing 6 h then 24 h gives
        // ids 1 and 2; if the 6 h result arrives last, it carries id 1 and is dropped.
        final long requestId = ++trailRequestId;
        setStatus(getString(R.string.track_trail_loading, optionLabel));
        new Thread(() -> fetchTrailInBackground(aircraft, hours, requestId, optionLabel),
                "aviation-history-trail").start();
    }

    /**
     * Runs on the trail thread and posts the result, even a null one, back with its request id.
     */
    private void fetchTrailInBackground(Aircraft aircraft, int hours, long requestId, String optionLabel) {
        OperationalHistoryClient.Trail trail = OperationalHistoryClient.fetchAircraftTrail(
                getApplicationContext(), aircraft.icao24, hours);
        ui.post(() -> onTrailLoaded(requestId, trail, optionLabel));
    }

    private void onTrailLoaded(long requestId, @Nullable OperationalHistoryClient.Trail trail, String optionLabel) {
        // Results from a superseded request, or arriving after the trail was cleared, are ignored.
        if (requestId != trailRequestId) return;
        // At least two points are needed to draw a line, so shorter trails report as unavailable.
        if (trail == null || trail.points.size() < 2) {
            setStatus(getString(R.string.track_trail_unavailable));
            return;
        }
        // The trail is stored first, then the map is redrawn from the current index, so it appears
        // without waiting for the next poll. The camera then frames it.
        activeTrail = new OperationalMapController.Trail(trail.points, COLOR_CLIMB, 4.5f);
        renderAircraft(new ArrayList<>(aircraftIndex.values()));
        fitTrail(trail.points);
        // The sampled note is added only when the history service thinned the positions.
        String sampled = trail.sampled ? getString(R.string.track_trail_sampled) : "";
        setStatus(getString(R.string.track_trail_loaded, optionLabel, trail.totalPositions, sampled));
    }

    private void chooseAircraftTrail(Aircraft aircraft) {
        final String[] labels = getResources().getStringArray(R.array.track_aircraft_trail_options);
        // Labels come from a string array, and the chosen index is mapped to hours in
        // onTrailOptionChosen.
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.track_trail_title)
                .setItems(labels, (dialog, which) -> onTrailOptionChosen(labels, aircraft, dialog, which))
                .show();
    }

    private void onTrailOptionChosen(String[] labels, Aircraft aircraft, DialogInterface dialog, int which) {
        // The last option clears the trail.
        if (which == labels.length - 1) {
            // Increasing the id makes any trail fetch still running fail the id check, so it
            // cannot redraw the trail after it was cleared.
            trailRequestId++;
            activeTrail = null;
            renderAircraft(new ArrayList<>(aircraftIndex.values()));
            return;
        }
        // Labels at positions 0 to 3 pair with 1, 6, 24 and 168 hours in this order.
        int[] hours = new int[] {1, 6, 24, 168};
        loadAircraftTrail(aircraft, hours[which], labels[which]);
    }

    private void fitTrail(List<LatLng> points) {
        // Bounds start inverted so the first point sets all four edges.
        if (points.isEmpty()) return;
        double north = -90d;
        double south = 90d;
        double west = 180d;
        double east = -180d;
        for (LatLng point : points) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            west = Math.min(west, point.getLongitude());
        }
        // A trail whose points all coincide has zero-area bounds, so the map centres on it at zoom
        // 11 instead of fitting.
        if (north == south && east == west) {
            map.centerOn(north, east, 11.0);
            return;
        }
        map.fitBounds(north, east, south, west);
    }

    /**
     * Shows magnitudes with hemisphere letters, where zero counts as N or E. For example, 12.5,
     * -45.25 gives "12.5000°N, 45.2500°W".
     */
    private static String formatPosition(double lat, double lon) {
        return String.format(Locale.US,
                "%.4f\u00b0%s, %.4f\u00b0%s",
                Math.abs(lat), lat >= 0 ? "N" : "S",
                Math.abs(lon), lon >= 0 ? "E" : "W");
    }

    /**
     * Adds the municipality after a middle dot when present, for example "ABC · Springfield";
     * otherwise it returns the bare code.
     */
    private static String formatAirport(String code, @Nullable String municipality) {
        return municipality == null || municipality.isEmpty()
                ? code
                : code + " \u00b7 " + municipality;
    }

    /**
     * Builds a title line, a line of flight level, speed and heading, an optional vertical-rate
     * line, then the position and an OpenStreetMap link at the aircraft's coordinates. The ICAO
     * hex is added in parentheses only when the title is a callsign.
     */
    private static String buildShareText(Aircraft a, String title, String pos,
            @Nullable AircraftMetadataClient.AircraftMetadata meta) {
        StringBuilder sb = new StringBuilder();
        sb.append("\u2708 ").append(title);
        if (a.callsign != null) sb.append(" (ICAO ").append(a.icao24).append(')');
        if (meta != null && meta.typeCode != null) sb.append(" \u00b7 ").append(meta.typeCode);
        if (meta != null && meta.operator != null) sb.append(" \u00b7 ").append(meta.operator);
        sb.append('\n');
        if (a.altitudeFt != null) sb.append(String.format(Locale.US, "FL%03d", (int) (a.altitudeFt / 100d)));
        if (a.speedKts != null) sb.append(String.format(Locale.US, " \u00b7 %.0f kts", a.speedKts));
        if (a.trackDeg != null) sb.append(String.format(Locale.US, " \u00b7 Hdg %03.0f\u00b0", a.trackDeg));
        sb.append('\n');
        if (a.verticalFpm != null) {
            sb.append(String.format(Locale.US, "Vertical: %+,.0f fpm\n", a.verticalFpm));
        }
        sb.append("Position: ").append(pos).append("\n\n")
          .append("https://www.openstreetmap.org/?mlat=").append(a.lat)
          .append("&mlon=").append(a.lon).append("&zoom=10");
        return sb.toString();
    }

    @Nullable
    private static String buildAviationTrackCard(Aircraft a, String title, String pos,
            @Nullable AircraftMetadataClient.AircraftMetadata meta) {
        // Optional values are left out when null, so the payload carries only known fields.
        JSONObject payload = new JSONObject();
        try {
            payload.put("callsign", title);
            payload.put("icao24", a.icao24);
            if (meta != null && meta.typeCode != null) payload.put("type", meta.typeCode);
            payload.put("lat", a.lat);
            payload.put("lon", a.lon);
            if (a.altitudeFt != null) payload.put("alt_ft", a.altitudeFt);
            if (a.speedKts != null) payload.put("spd_kts", a.speedKts);
            if (a.trackDeg != null) payload.put("trk_deg", a.trackDeg);
            if (a.verticalFpm != null) payload.put("vert_fpm", a.verticalFpm);
            payload.put("on_ground", a.onGround);
            payload.put("ts", a.lastContactMillis);
        } catch (JSONException e) {
            // A JSON failure yields null, and the metadata callback then falls back to plain share
            // text.
            return null;
        }
        // The card embeds the plain share text next to the JSON payload.
        return MiniAppCard.encode(MiniAppCard.Kind.AVIATION_TRACK, payload,
                buildShareText(a, title, pos, meta));
    }

    private int dp(int value) {
        // Rounds to whole pixels; for example, at density 2.0, dp(20) gives 40.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** Human label for an alert kind, used on the card and the pill. */
    private static String alertKindLabel(DeviationDetector.Kind kind) {
        // Any kind without its own case is labelled "DEVIATION".
        switch (kind) {
            case GROUND_AT_ALTITUDE:
                return "TRANSPONDER FAULT";
            case LOSS_OF_SIGNAL:
                return "LOSS OF SIGNAL";
            case ALTITUDE_DEVIATION:
                return "ALTITUDE DEVIATION";
            default:
                return "DEVIATION";
        }
    }

    private void showAlertsList() {
        // Uses the filtered list stored by the last renderAlerts call, so it also works from the
        // board banner while the pill is hidden. An empty list opens nothing.
        if (lastAlerts.isEmpty()) return;
        AviationAlertsListSheet.show(this, lastAlerts,
                alert -> showAircraftDetails(alert.snapshot),
                alert -> {
                    // The dismissal is recorded in the preferences, and the visible set is rebuilt
                    // from the raw alerts.
                    prefs.dismiss(alert);
                    // Drop it from the visible set right away.
                    renderAlerts(prefs.visibleAlerts(lastKnownAlerts));
                });
    }

    /** Shows the first alert on the card and the pill while the map is in view. */
    private void renderAlerts(List<DeviationDetector.Alert> alerts) {
        // The list is stored even when the card stays hidden, because showAlertsList reads it from
        // the board banner as well.
        lastAlerts = alerts;
        boolean visible = activeTab == TAB_LIVE && !boardVisible && !alerts.isEmpty();
        if (!visible) {
            alertPill.setVisibility(View.GONE);
            alertCard.setVisibility(View.GONE);
            return;
        }
        DeviationDetector.Alert top = alerts.get(0);
        String kind = alertKindLabel(top.kind);
        // For example, three alerts whose first has callsign "ABC123" and kind loss of signal give
        // the pill "● ABC123 · LOSS OF SIGNAL  +2" and a card title ending "(3 active)".
        String callsign = top.callsign != null ? top.callsign : top.icao24;
        int extra = alerts.size() - 1;
        String extraSuffix = extra > 0 ? "  +" + (extra) : "";
        alertPillText.setText("\u25CF " + callsign + " \u00b7 " + kind + extraSuffix);
        alertCardTitle.setText(callsign + " \u00b7 " + kind
                + (alerts.size() > 1 ? "  (" + alerts.size() + " active)" : ""));
        alertCardSummary.setText(top.summary);
        alertPill.setVisibility(View.VISIBLE);
        alertCard.setVisibility(View.VISIBLE);
    }

    /** Tints the aircraft symbol by vertical trend; ground traffic is greyed. */
    private static int aircraftColor(Aircraft a) {
        // Ground state is checked first, so an aircraft on the ground stays grey even with a
        // non-zero vertical rate.
        if (a.onGround) return COLOR_GROUND;
        if (a.verticalFpm == null) return COLOR_LEVEL;
        if (a.verticalFpm > VERTICAL_DEAD_BAND_FPM) return COLOR_CLIMB;
        if (a.verticalFpm < -VERTICAL_DEAD_BAND_FPM) return COLOR_DESCEND;
        return COLOR_LEVEL;
    }

    private static String relativeTime(long epochMillis) {
        // Uses integer division at each step. For example, 3,700 seconds gives 61 minutes, which
        // reads "1h ago".
        long seconds = (System.currentTimeMillis() - epochMillis) / 1000L;
        if (seconds < 60) return seconds + "s ago";
        long minutes = seconds / 60;
        if (minutes < 60) return minutes + "m ago";
        return (minutes / 60) + "h ago";
    }
}
