/*
 * Shows tracked users on a map, each as a pin colored by the age of their last fix, and can
 * overlay one user's trail. While the activity is resumed, refreshTask reloads the user list every
 * minute. FleetClient runs on a single-thread executor, and its results come back to the main
 * thread through the Handler. renderedPoints and renderedTrails are the shared drawing state:
 * every render passes both, so pins and trail survive each other's redraws, and onMapReady replays
 * them. A tap on a pin or a pick from the list opens a user dialog, from which a 24-hour trail is
 * fetched the same way and drawn.
 */
package global.omemo.app.fleet;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import co.silento.chat.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationBarView;

import eu.pelnemex.conversations.ui.ConversationsActivity;
import eu.pelnemex.conversations.ui.StartConversationActivity;
import eu.pelnemex.conversations.ui.XmppActivity;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;

import global.omemo.app.brand.BrandPalette;
import global.omemo.app.calls.CallHistoryActivity;
import global.omemo.app.miniapps.shared.OperationalMapController;
import global.omemo.app.miniapps.shared.OperationalMapController.MapPoint;
import global.omemo.app.miniapps.shared.OperationalMapController.Trail;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.maplibre.android.geometry.LatLng;

/**
 * Fleet/user location map: renders the most recent fix for each user as an age-colored pin
 * and, on request, a user's trail (polyline) over a span of hours.
 */
public class FleetTrackerActivity extends XmppActivity {

    /**
     * Polling period; onResume also triggers one load immediately.
     */
    private static final long REFRESH_INTERVAL_MS = 60_000L;
    // Default center (continental view) until users load.
    private static final double DEFAULT_LAT = 40.0;
    private static final double DEFAULT_LON = -74.0;
    private static final double DEFAULT_ZOOM = 4.0;

    private OperationalMapController map;
    private TextView statusBanner;
    /**
     * A single thread runs list and trail requests one after another; it is shut down in
     * onDestroy.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Holds every user, including those without a fix, so the list dialog can show them.
     */
    private List<FleetClient.TrackedUser> lastUsers = new ArrayList<>();
    /**
     * Holds only users with a fix, keyed by id, so a pin click resolves to its user.
     */
    private final Map<String, FleetClient.TrackedUser> userIndex = new HashMap<>();
    private List<MapPoint> renderedPoints = new ArrayList<>();
    private List<Trail> renderedTrails = new ArrayList<>();
    /**
     * Fits the camera once, on the first load that has any located user, so later refreshes don't
     * move the view.
     */
    private boolean autoFitPending = true;

    @Override
    public void refreshUiReal() {
        // no-op
    }

    @Override
    public void onBackendConnected() {
        // no-op
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fleet_tracker);

        findViewById(R.id.back_button).setOnClickListener(v -> finish());

        statusBanner = findViewById(R.id.fleet_status);

        map = new OperationalMapController(this, findViewById(R.id.fleet_map), savedInstanceState, DEFAULT_LAT, DEFAULT_LON,
                DEFAULT_ZOOM, new OperationalMapController.Listener() {
                    @Override
                    public void onMapReady() {
                        // The map may become ready after data has arrived; this redraws whatever
                        // was already loaded.
                        if (!renderedPoints.isEmpty() || !renderedTrails.isEmpty()) {
                            map.render(renderedPoints, renderedTrails);
                        }
                    }

                    @Override
                    public void onMapUnavailable() {
                        showStatus("Map unavailable · check connection");
                    }
                });
        map.bindStyleToggle(findViewById(R.id.operational_map_style), BrandPalette.accent());
        map.bindModeToggle(findViewById(R.id.operational_map_mode), BrandPalette.accent());
        map.setPointClickListener(this::selectUser);

        ((MaterialButton) findViewById(R.id.fleet_fit_all)).setOnClickListener(v -> fitToAllPins());
        findViewById(R.id.fleet_refresh).setOnClickListener(v -> reload());
        findViewById(R.id.fleet_open_list).setOnClickListener(v -> showUserList());
        wireBottomNav();
    }

    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
        // The pending callback is removed before posting, so repeated resumes don't start a second
        // polling loop.
        ui.removeCallbacks(refreshTask);
        ui.post(refreshTask);
    }

    @Override
    public void onPause() {
        // Stops polling while paused; a load already running still posts its result.
        ui.removeCallbacks(refreshTask);
        map.onPause();
        super.onPause();
    }

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            reload();
            // Reschedules itself, so loads repeat every 60 s, counted from the start of the
            // previous reload, until the callback is removed.
            ui.postDelayed(this, REFRESH_INTERVAL_MS);
        }
    };

    private void reload() {
        showStatus("Loading…");
        // On failure users stays null and the exception message is carried to applyUsers.
        io.execute(() -> {
            List<FleetClient.TrackedUser> users = null;
            String error = null;
            try {
                users = FleetClient.listUsers(getApplicationContext());
            } catch (Exception e) {
                error = e.getMessage();
            }
            List<FleetClient.TrackedUser> finalUsers = users;
            String finalError = error;
            // Results are applied on the main thread because they touch views and the map.
            ui.post(() -> applyUsers(finalUsers, finalError));
        });
    }

    private void applyUsers(List<FleetClient.TrackedUser> users, String error) {
        // A null list means the load failed; the pins from the previous load stay drawn.
        if (users == null) {
            showStatus("Couldn't load: " + (error == null ? "" : error));
            return;
        }
        lastUsers = users;
        drawPins(users);
        if (autoFitPending && users.stream().filter(FleetClient.TrackedUser::hasFix).count() > 0) {
            fitToAllPins();
            autoFitPending = false;
        }
        if (users.isEmpty()) {
            showStatus("No users in your scope.");
        } else {
            long located = users.stream().filter(FleetClient.TrackedUser::hasFix).count();
            // For example, 3 located out of 5 gives "3 of 5 users reporting", and 1 of 1 gives "1
            // of 1 user reporting".
            showStatus(located + " of " + users.size() + " user" + (users.size() == 1 ? "" : "s") + " reporting");
        }
    }

    private void drawPins(List<FleetClient.TrackedUser> users) {
        // The index is rebuilt from scratch, so users who lost their fix or left the list can no
        // longer be selected.
        userIndex.clear();
        List<MapPoint> points = new ArrayList<>();
        for (FleetClient.TrackedUser u : users) {
            if (!u.hasFix()) {
                continue;
            }
            userIndex.put(u.id, u);
            points.add(MapPoint.fleet(u.id, u.latitude, u.longitude, u.displayName, ageColor(u.capturedAtIso)));
        }
        renderedPoints = points;
        // Only the pins change here; any trail in renderedTrails is drawn again unchanged.
        map.render(renderedPoints, renderedTrails);
    }

    @ColorInt
    private int ageColor(String capturedAtIso) {
        // Under 5 min = green, under 30 min = amber, older or unknown = gray.
        if (capturedAtIso == null || capturedAtIso.isEmpty()) {
            return 0xFF6B7280;
        }
        try {
            // A timestamp that Instant.parse rejects lands in the catch and turns gray. For
            // example, 4 minutes old gives green, 29 gives amber and 30 gives gray; a timestamp in
            // the future has a negative age and shows green.
            Duration age = Duration.between(Instant.parse(capturedAtIso), Instant.now());
            if (age.toMinutes() < 5) {
                return 0xFF10B981; // live
            }
            if (age.toMinutes() < 30) {
                return 0xFFF59E0B; // recent
            }
            return 0xFF6B7280; // stale
        } catch (Exception ignored) {
            return 0xFF6B7280;
        }
    }

    private void selectUser(String userId) {
        FleetClient.TrackedUser user = userIndex.get(userId);
        if (user != null) {
            showUserSheet(user);
        }
    }

    private void fitToAllPins() {
        map.fitPoints(renderedPoints, 13d);
    }

    private void showUserList() {
        if (lastUsers == null || lastUsers.isEmpty()) {
            Toast.makeText(this, "No users to show — try Refresh.", Toast.LENGTH_SHORT).show();
            return;
        }
        List<FleetClient.TrackedUser> sorted = new ArrayList<>(lastUsers);
        // Users with a fix come first, then names in case-insensitive order; labels are built from
        // this same list, so the dialog's index maps back to it.
        sorted.sort(FleetTrackerActivity::compareByFixThenName);
        CharSequence[] labels = new CharSequence[sorted.size()];
        for (int i = 0; i < sorted.size(); i++) {
            FleetClient.TrackedUser u = sorted.get(i);
            String age = u.hasFix() ? " · " + prettyAge(u.capturedAtIso) : " · no GPS yet";
            labels[i] = u.displayName + age;
        }
        new MaterialAlertDialogBuilder(this)
                .setTitle("Fleet — " + sorted.size() + " user" + (sorted.size() == 1 ? "" : "s"))
                .setItems(labels, (dialog, which) -> pickUserFromList(sorted, dialog, which))
                .setNegativeButton("Close", null)
                .show();
    }

    private static int compareByFixThenName(FleetClient.TrackedUser a, FleetClient.TrackedUser b) {
        if (a.hasFix() != b.hasFix()) {
            // For example, a located "zed" sorts before an unlocated "Amy".
            return a.hasFix() ? -1 : 1;
        }
        return a.displayName.compareToIgnoreCase(b.displayName);
    }

    private void pickUserFromList(List<FleetClient.TrackedUser> sorted, DialogInterface dialog, int which) {
        FleetClient.TrackedUser u = sorted.get(which);
        // A user without a fix has no coordinates to center on, so only a toast is shown.
        if (!u.hasFix()) {
            Toast.makeText(this, u.displayName + " hasn't reported a location yet.", Toast.LENGTH_SHORT).show();
            return;
        }
        map.centerOn(u.latitude, u.longitude, 15d);
        showUserSheet(u);
    }

    private void showUserSheet(final FleetClient.TrackedUser u) {
        StringBuilder msg = new StringBuilder();
        msg.append(u.jid).append("\n");
        if (u.placeName != null && !u.placeName.isEmpty()) {
            msg.append(u.placeName).append("\n");
        }
        msg.append("Last fix: ").append(prettyAge(u.capturedAtIso)).append("\n");
        if (u.accuracyM != null) {
            // The accuracy is rounded to whole metres, so 12.6 shows as "±13 m".
            msg.append("Accuracy: ±").append(Math.round(u.accuracyM)).append(" m\n");
        } else {
            msg.append("Accuracy: unknown\n");
        }
        // Locale.US keeps the decimal point whatever the device locale, with 5 decimals, as in
        // "12.34567, -1.23456".
        msg.append(String.format(Locale.US, "%.5f, %.5f", u.latitude, u.longitude));
        new MaterialAlertDialogBuilder(this)
                .setTitle(u.displayName)
                .setMessage(msg.toString())
                .setNeutralButton("24h trail", (d, w) -> showHistory(u, 24))
                .setNegativeButton("Close", null)
                .setPositiveButton("Center map", (d, w) -> map.centerOn(u.latitude, u.longitude, 15d))
                .show();
    }

    private void showHistory(final FleetClient.TrackedUser u, final int hours) {
        // Each request is queued behind any list load on the same executor thread.
        showStatus("Loading " + hours + "h trail for " + u.displayName + "…");
        io.execute(() -> {
            List<FleetClient.Fix> fixes = null;
            String error = null;
            try {
                fixes = FleetClient.getHistory(getApplicationContext(), u.id, hours);
            } catch (Exception e) {
                error = e.getMessage();
            }
            List<FleetClient.Fix> finalFixes = fixes;
            String finalError = error;
            ui.post(() -> showHistoryResult(finalFixes, finalError, hours, u));
        });
    }

    private void showHistoryResult(List<FleetClient.Fix> fixes, String error, int hours, FleetClient.TrackedUser u) {
        // Null means the request failed, and an empty list means no fixes. Both keep the current
        // trail and only update the banner.
        if (fixes == null) {
            showStatus("Couldn't load trail: " + (error == null ? "" : error));
            return;
        }
        if (fixes.isEmpty()) {
            showStatus("No fixes in the last " + hours + "h.");
            return;
        }
        drawTrail(u, fixes);
        showStatus(u.displayName + " — " + fixes.size() + " fix" + (fixes.size() == 1 ? "" : "es") + " in last " + hours + "h");
    }

    private void drawTrail(FleetClient.TrackedUser u, List<FleetClient.Fix> fixes) {
        ArrayList<LatLng> path = new ArrayList<>();
        for (FleetClient.Fix f : fixes) {
            path.add(new LatLng(f.latitude, f.longitude));
        }
        // At least two points are needed for a polyline. A new trail replaces the previous one, so
        // at most one is shown.
        if (path.size() >= 2) {
            renderedTrails = Collections.singletonList(new Trail(path, ColorUtils.setAlphaComponent(ContextCompat.getColor(this, R.color.omemo_ui_accent), 0xD9), 6f));
        } else {
            renderedTrails = Collections.emptyList();
        }
        map.render(renderedPoints, renderedTrails);
        // One fix centers the map at zoom 15. Several fixes fit their bounding box, whose extremes
        // start inverted so that the first point sets them.
        if (path.size() == 1) {
            map.centerOn(path.get(0).getLatitude(), path.get(0).getLongitude(), 15d);
        } else if (path.size() > 1) {
            double north = -90d;
            double south = 90d;
            double east = -180d;
            double west = 180d;
            for (LatLng p : path) {
                north = Math.max(north, p.getLatitude());
                south = Math.min(south, p.getLatitude());
                east = Math.max(east, p.getLongitude());
                west = Math.min(west, p.getLongitude());
            }
            // Pads 0.01° on each side; latitudes from 10.00 to 10.20 give a box from 9.99 to
            // 10.21.
            map.fitBounds(north + 0.01, east + 0.01, south - 0.01, west - 0.01);
        }
    }

    private void showStatus(String message) {
        statusBanner.setText(message);
        // A null or empty message hides the banner.
        statusBanner.setVisibility(message == null || message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onStart() {
        super.onStart();
        map.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Map state is written into the bundle before super saves the rest.
        map.onSaveInstanceState(bundle);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onStop() {
        map.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts a load still running; map is checked for null in case onCreate
        // didn't get far enough to create it.
        io.shutdownNow();
        if (map != null) {
            map.onDestroy();
        }
        super.onDestroy();
    }

    private String prettyAge(String capturedAtIso) {
        if (capturedAtIso == null || capturedAtIso.isEmpty()) {
            return "never";
        }
        try {
            Duration age = Duration.between(Instant.parse(capturedAtIso), Instant.now());
            long minutes = age.toMinutes();
            // For example, 0 minutes gives "just now", 45 gives "45 min ago", 90 gives "1 h ago"
            // and 50 hours gives "2 d ago". An unparseable timestamp is returned unchanged.
            if (minutes < 1) {
                return "just now";
            }
            if (minutes < 60) {
                return minutes + " min ago";
            }
            long hours = age.toHours();
            if (hours < 24) {
                return hours + " h ago";
            }
            return age.toDays() + " d ago";
        } catch (Exception ignored) {
            return capturedAtIso;
        }
    }

    /** Highlight Apps in the bottom nav and route other tabs properly. */
    private void wireBottomNav() {
        NavigationBarView nav = (BottomNavigationView) findViewById(R.id.bottom_nav);
        if (nav == null) {
            return;
        }
        // Menu ids are looked up by name at run time, and getIdentifier returns 0 when a name
        // doesn't exist, so the Apps highlight is skipped then.
        int apps = getResources().getIdentifier("nav_apps", "id", getPackageName());
        if (apps != 0) {
            nav.setSelectedItemId(apps);
        }
        int chats = getResources().getIdentifier("nav_chats", "id", getPackageName());
        int calls = getResources().getIdentifier("nav_calls", "id", getPackageName());
        int contacts = getResources().getIdentifier("nav_contacts", "id", getPackageName());
        int settings = getResources().getIdentifier("nav_settings", "id", getPackageName());
        nav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == apps) {
                return true; // already here
            }
            if (id == chats) {
                // Chats brings its existing activity to the front and closes this screen. The
                // other tabs open on top, so Back returns here.
                startActivity(new Intent(this, ConversationsActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
                finish();
            } else if (id == calls) {
                startActivity(new Intent(this, CallHistoryActivity.class));
            } else if (id == contacts) {
                startActivity(new Intent(this, StartConversationActivity.class));
            } else if (id == settings) {
                startActivity(new Intent(this, SettingsActivity.class));
            }
            // Returning false leaves the selected tab unchanged, so Apps stays highlighted after
            // navigating.
            return false;
        });
    }
}
