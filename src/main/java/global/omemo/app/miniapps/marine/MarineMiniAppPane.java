/*
 * Shows AIS vessel positions on a map inside a host container. Positions for the visible bounds
 * are fetched on a worker thread and merged into an index keyed by MMSI, and the map is redrawn on
 * the UI thread. Camera-idle events are debounced, and each visible-area fetch re-arms a periodic
 * poll; both are posted on the map view, and an atomic flag allows only one feed fetch at a time.
 * Tapping a vessel opens a details sheet that is filled in later with history-service details.
 * From the sheet the user can send a position card through the Sender or load a historical trail,
 * and a request counter drops stale trail results. The host must forward onPause, onResume and
 * onDestroy.
 */
package global.omemo.app.miniapps.marine;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.utils.MiniAppCard;

import global.omemo.app.miniapps.shared.OperationalHistoryClient;
import global.omemo.app.miniapps.shared.OperationalMapController;
import global.omemo.app.miniapps.shared.TrackDetailsSheet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;
import org.maplibre.android.geometry.LatLngBounds;

/**
 * Marine map pane showing vessels from the hosted AIS feed.
 *
 * <p>Vessel data comes from {@link MarineCacheClient#fetch} over the visible
 * map bbox. Historical tracks and vessel details come from
 * {@link OperationalHistoryClient}.
 */
public final class MarineMiniAppPane {

    /**
     * Called only by the pane's close button; what closing means is left to the host.
     */
    public interface Closer { void closePane(); }

    /**
     * Dispatches a MARINE_POSITION card on behalf of this mini app. Receives the
     * message body produced by {@link MiniAppCard#encode}, or the plain share
     * text if the card payload could not be built.
     */
    public interface Sender { void sendCardMessage(String body); }

    /**
     * scheduleResubscribe cancels any pending resubscribe before posting a new one, so camera-idle
     * events less than 600 ms apart collapse into one fetch.
     */
    private static final long BBOX_DEBOUNCE_MS = 600L;
    /**
     * Re-armed at the end of each successful resubscribeToVisibleArea, so a fetch repeats roughly
     * every 15 s while the map is ready, even without camera motion.
     */
    private static final long LIVE_POLL_INTERVAL_MS = 15_000L;

    /** Per-category fill colors. */
    private static final int COLOR_UNDERWAY = 0xFF2DD4BF;
    /**
     * Chosen per vessel in renderVessels: stale beats speed, then speed decides between underway
     * and stopped.
     */
    private static final int COLOR_STOPPED  = 0xFFE53935;
    /**
     * A vessel whose last update is older than STALE_THRESHOLD_MS is drawn grey, whatever its
     * speed.
     */
    private static final int COLOR_STALE    = 0xFF888888;

    /** Positions older than this are drawn as stale. */
    private static final long STALE_THRESHOLD_MS = 5 * 60 * 1000L;
    /** How far back the hosted feed's vessel query widens. */
    private static final int FEED_MAX_AGE_MINUTES = 30;

    /**
     * Used for resources, worker-to-UI hand-off through runOnUiThread, and the application context
     * passed to the network clients.
     */
    private final Activity activity;
    private final Sender sender;
    private final Closer closer;
    private @Nullable OperationalMapController map;
    private @Nullable TextView statusBanner;

    /**
     * Keyed by MMSI and only ever added to or overwritten, never pruned, so vessels that leave the
     * view stay drawn and later turn stale-grey. It is read and written only on the UI thread.
     */
    private final java.util.Map<Long, VesselUpdate> vesselIndex = new HashMap<>();

    /**
     * The debounce and the poll use separate Runnable instances, so cancelling one with
     * removeCallbacks never cancels the other, even though both run the same fetch.
     */
    private final Runnable resubscribeRunnable = this::resubscribeToVisibleArea;
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() { resubscribeToVisibleArea(); }
    };
    /**
     * Set by compareAndSet in fetchVesselsAsync and cleared in fetchFeed's finally block. A fetch
     * requested while one is running is dropped, not queued.
     */
    private final java.util.concurrent.atomic.AtomicBoolean pollInFlight =
            new java.util.concurrent.atomic.AtomicBoolean(false);

    // Historical vessel track (tap a vessel -> details sheet -> view trail).
    @Nullable
    private OperationalMapController.Trail activeTrail;
    /**
     * Each trail load takes a new id and clearing the trail also bumps it. fetchTrail compares its
     * captured id on the UI thread, so a late result for a superseded or cleared request is
     * ignored.
     */
    private long trailRequestId;

    public MarineMiniAppPane(final Activity activity,
                             final ViewGroup mapContainer,
                             final Sender sender,
                             final Closer closer) {
        this.activity = activity;
        this.sender = sender;
        this.closer = closer;

        final View root = LayoutInflater.from(activity).inflate(
                R.layout.view_mini_app_marine_pane, mapContainer, false);
        // The pane replaces whatever the container held. The root is inflated with attachToRoot
        // false so it gets the container's layout params before being added.
        mapContainer.removeAllViews();
        mapContainer.addView(root);

        final Location last = getLastKnownLocationIfPermitted(activity);
        // The camera starts on the most recent last-known fix at zoom 7 when location permission
        // allows one, otherwise on the fixed fallback coordinates at zoom 4.
        this.map = new OperationalMapController(
                activity,
                root.findViewById(R.id.mini_app_pane_map),
                null,
                last != null ? last.getLatitude() : 36.0,
                last != null ? last.getLongitude() : -25.0,
                last != null ? 7.0 : 4.0,
                new OperationalMapController.Listener() {
                    @Override public void onMapReady() {
                        setStatus("AIS \u00b7 connecting\u2026");
                        // The constructor's own initial fetch may run before the map is ready and
                        // return early, so readiness triggers another fetch.
                        map.getView().post(MarineMiniAppPane.this::resubscribeToVisibleArea);
                    }
                    @Override public void onMapUnavailable() {
                        setStatus("Map unavailable");
                    }
                });

        map.bindStyleToggle(root.findViewById(R.id.operational_map_style),
                COLOR_UNDERWAY);
        map.bindModeToggle(root.findViewById(R.id.operational_map_mode),
                COLOR_UNDERWAY);

        map.setCameraIdleListener(new OperationalMapController.CameraIdleListener() {
            @Override public void onCameraIdle() { scheduleResubscribe(); }
        });
        map.setPointClickListener(new OperationalMapController.PointClickListener() {
            @Override public void onPointClick(final String id) {
                // Marine map ids are MMSI strings; parse and open the vessel sheet.
                try {
                    // Ids come from renderVessels as String.valueOf(mmsi). A non-numeric id is
                    // swallowed by the catch, and an id missing from the index is skipped.
                    final long mmsi = Long.parseLong(id);
                    final VesselUpdate v = vesselIndex.get(mmsi);
                    if (v != null) onVesselTap(v);
                } catch (final NumberFormatException ignored) {
                }
            }
        });

        statusBanner = root.findViewById(R.id.mini_app_pane_status);
        root.findViewById(R.id.mini_app_pane_close).setOnClickListener(
                v -> closer.closePane());

        setStatus("AIS \u00b7 loading\u2026");
        // The map view's lifecycle is started here. Later pause, resume and destroy reach it only
        // through the pane's public lifecycle methods.
        map.onStart();
        map.onResume();
        map.getView().post(MarineMiniAppPane.this::resubscribeToVisibleArea);
    }

    /**
     * Adds a sheet row only for each non-null detail field. Dimensions are rounded to whole metres
     * with a dash for a missing side, e.g. lengthM 182.4 and widthM null give "182 × — m".
     */
    private void applyVesselDetail(
            final TrackDetailsSheet.Handle handle,
            final OperationalHistoryClient.VesselDetails detail) {
        if (detail.imo != null) {
            handle.upsertRow(activity.getString(R.string.track_label_imo), detail.imo);
        }
        if (detail.callSign != null) {
            handle.upsertRow(activity.getString(R.string.track_label_call_sign), detail.callSign);
        }
        if (detail.vesselType != null) {
            handle.upsertRow(activity.getString(R.string.track_label_vessel_type), detail.vesselType);
        }
        if (detail.flag != null) {
            handle.upsertRow(activity.getString(R.string.track_label_flag), detail.flag);
        }
        if (detail.lengthM != null || detail.widthM != null) {
            handle.upsertRow(activity.getString(R.string.track_label_dimensions),
                    (detail.lengthM == null ? "\u2014" : String.format(Locale.US, "%.0f", detail.lengthM))
                            + " \u00d7 "
                            + (detail.widthM == null ? "\u2014" : String.format(Locale.US, "%.0f", detail.widthM))
                            + " m");
        }
        if (detail.navStatus != null) {
            handle.upsertRow(activity.getString(R.string.track_label_navigation), detail.navStatus);
        }
        if (detail.destination != null) {
            handle.upsertRow(activity.getString(R.string.track_label_destination), detail.destination);
        }
        if (detail.eta != null) {
            handle.upsertRow(activity.getString(R.string.track_label_eta), detail.eta);
        }
        if (detail.source != null) {
            handle.upsertRow(activity.getString(R.string.track_label_data_source), detail.source);
        }
        if (detail.photoCredit != null) {
            handle.upsertRow(activity.getString(R.string.track_label_photo_credit), detail.photoCredit);
        }
        if (detail.photoUrl != null) {
            handle.setPhotoUrl(detail.photoUrl);
        }
    }

    /**
     * The last option clears the trail and every other option loads a trail over the hours at the
     * same index, e.g. index 2 gives 24 h. Clearing also bumps trailRequestId, so a trail still
     * loading is discarded.
     */
    private void chooseVesselTrail(final VesselUpdate vessel) {
        final String[] labels = activity.getResources().getStringArray(R.array.track_trail_options);
        final int[] hours = {1, 6, 24, 168, 720};
        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.track_trail_title)
                .setItems(labels, (dialog, which) -> {
                    if (which == labels.length - 1) {
                        trailRequestId++;
                        activeTrail = null;
                        renderVessels();
                    } else {
                        loadVesselTrail(vessel, hours[which], labels[which]);
                    }
                })
                .show();
    }

    private void fetchVesselsAsync(final MarineCacheClient.Bbox bbox) {
        // If a fetch is already running this request is dropped. The next poll or camera-idle
        // fetch will cover the newer bounds.
        if (!pollInFlight.compareAndSet(false, true)) return;
        new Thread(() -> fetchFeed(bbox), "marine-pane-feed-poll").start();
    }

    /**
     * Computes the bounding box of the trail. When every point is identical the box has no area,
     * so the map is centred at zoom 11 instead, e.g. two points both at (10, 20).
     */
    private void fitTrail(final java.util.List<LatLng> points) {
        if (points.isEmpty()) return;
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (final LatLng point : points) {
            minLat = Math.min(minLat, point.getLatitude());
            maxLat = Math.max(maxLat, point.getLatitude());
            minLon = Math.min(minLon, point.getLongitude());
            maxLon = Math.max(maxLon, point.getLongitude());
        }
        if (minLat == maxLat && minLon == maxLon) {
            map.centerOn(minLat, minLon, 11);
        } else {
            // Arguments are north, east, south, west, taken from the max/min values computed
            // above.
            map.fitBounds(maxLat, maxLon, minLat, minLon);
        }
    }

    /**
     * Hemisphere letters come from the sign and zero counts as N/E, e.g. (-33.85, 151.2) becomes
     * "33.8500°S, 151.2000°E".
     */
    private static String formatPosition(final double lat, final double lon) {
        return String.format(Locale.US,
                "%.4f\u00b0%s, %.4f\u00b0%s",
                Math.abs(lat), lat >= 0 ? "N" : "S",
                Math.abs(lon), lon >= 0 ? "E" : "W");
    }

    @Nullable
    private static android.location.Location getLastKnownLocationIfPermitted(
            final Context context) {
        final boolean fine = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        final boolean coarse = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse permission is enough to read a last-known fix.
        if (!fine && !coarse) return null;

        final LocationManager lm = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        if (lm == null) return null;
        try {
            android.location.Location best = null;
            // Takes the newest fix among enabled providers by getTime. SecurityException is still
            // caught because the platform may throw it even after the checks above.
            for (final String provider : lm.getProviders(true)) {
                final android.location.Location candidate = lm.getLastKnownLocation(provider);
                if (candidate == null) continue;
                if (best == null || candidate.getTime() > best.getTime()) {
                    best = candidate;
                }
            }
            return best;
        } catch (final SecurityException ignored) {
            return null;
        }
    }

    /** Render hosted-feed results onto the vessel index. */
    private void handleFeedResult(final MarineCacheClient.Result result) {
        // On error the vessels already drawn stay on the map; only the banner changes.
        if (result.isError()) {
            setStatus("AIS \u00b7 unavailable (" + result.error + ")");
            return;
        }
        for (final VesselUpdate v : result.vessels) {
            upsertVessel(v);
        }
        renderVessels();
        // The count is this response's vessels, not the size of the accumulated index.
        setStatus("AIS \u00b7 " + result.vessels.size() + " in view");
    }

    /**
     * Runs on the worker thread. The in-flight flag is cleared in finally before the result is
     * posted, so the next fetch can start even if fetch throws. In that case nothing is posted.
     */
    private void fetchFeed(final MarineCacheClient.Bbox bbox) {
        final MarineCacheClient.Result result;
        try {
            result = MarineCacheClient.fetch(
                    activity.getApplicationContext(), bbox, FEED_MAX_AGE_MINUTES);
        } finally {
            pollInFlight.set(false);
        }
        activity.runOnUiThread(() -> handleFeedResult(result));
    }

    /**
     * Runs on a worker thread and applies the result on the UI thread. A trail with fewer than two
     * points counts as unavailable.
     */
    private void fetchTrail(final VesselUpdate vessel, final int hours,
                            final long requestId, final String label) {
        final OperationalHistoryClient.Trail trail = OperationalHistoryClient.fetchVesselTrail(
                activity.getApplicationContext(), vessel.mmsi, hours);
        activity.runOnUiThread(() -> {
            if (requestId != trailRequestId) return;
            if (trail == null || trail.points.size() < 2) {
                setStatus(activity.getString(R.string.track_trail_unavailable));
                return;
            }
            activeTrail = new OperationalMapController.Trail(
                    trail.points, COLOR_UNDERWAY, 4.5f);
            renderVessels();
            fitTrail(trail.points);
            // Formatted with the option label, the total position count, and a sampled suffix or
            // an empty string.
            setStatus(activity.getString(R.string.track_trail_loaded,
                    label, trail.totalPositions,
                    trail.sampled ? activity.getString(R.string.track_trail_sampled) : ""));
        });
    }

    /**
     * The sheet opens at once with rows from the cached update. Extra details are fetched on a
     * worker thread and added when they arrive; a null result leaves the sheet as it is. Course is
     * zero-padded to three digits, e.g. 7.4 becomes "007°".
     */
    private void onVesselTap(final VesselUpdate v) {
        final String vesselTitle = v.name != null ? v.name : "MMSI " + v.mmsi;
        final java.util.List<TrackDetailsSheet.Row> rows = new java.util.ArrayList<>();
        rows.add(new TrackDetailsSheet.Row(
                activity.getString(R.string.track_label_mmsi), String.valueOf(v.mmsi)));
        rows.add(new TrackDetailsSheet.Row(
                activity.getString(R.string.track_label_position),
                formatPosition(v.lat, v.lon)));
        if (v.sog != null) {
            rows.add(new TrackDetailsSheet.Row(
                    activity.getString(R.string.track_label_speed),
                    String.format(Locale.US, "%.1f kn", v.sog)));
        }
        if (v.cog != null) {
            rows.add(new TrackDetailsSheet.Row(
                    activity.getString(R.string.track_label_course),
                    String.format(Locale.US, "%03.0f\u00b0", v.cog)));
        }
        final TrackDetailsSheet.Handle handle = TrackDetailsSheet.show(activity,
                new TrackDetailsSheet.Spec(
                        vesselTitle,
                        "MMSI " + v.mmsi,
                        rows,
                        vesselShareText(v, vesselTitle),
                        null,
                        text -> sendVesselCard(v, vesselTitle),
                        activity.getString(R.string.track_view_trail),
                        () -> {
                            chooseVesselTrail(v);
                        }));
        new Thread(() -> {
            final OperationalHistoryClient.VesselDetails detail =
                    OperationalHistoryClient.fetchVesselDetails(
                            activity.getApplicationContext(), v.mmsi);
            if (detail == null) return;
            activity.runOnUiThread(() -> applyVesselDetail(handle, detail));
        }, "marine-pane-detail-history").start();
    }

    private void loadVesselTrail(final VesselUpdate v, final int hours, final String label) {
        // Pre-increment makes this the current request, so any earlier in-flight trail is ignored
        // when it returns.
        final long requestId = ++trailRequestId;
        setStatus(activity.getString(R.string.track_trail_loading, label));
        new Thread(() -> fetchTrail(v, hours, requestId, label), "marine-pane-history-trail")
                .start();
    }

    /**
     * Rebuilds every marker from the index plus the active trail. Example: a fix 2 minutes old
     * with sog 0.2 kn is drawn red as stopped, and the same fix 6 minutes old is grey. Markers
     * point along the course, or 0 when the course is missing.
     */
    private void renderVessels() {
        final java.util.List<OperationalMapController.MapPoint> out = new java.util.ArrayList<>();
        final long now = System.currentTimeMillis();
        for (final VesselUpdate v : vesselIndex.values()) {
            final int color;
            if (now - v.timestampMillis > STALE_THRESHOLD_MS) {
                color = COLOR_STALE;
            } else if (v.sog != null && !(v.sog < 0.3)) {
                color = COLOR_UNDERWAY;
            } else {
                color = COLOR_STOPPED;
            }
            out.add(OperationalMapController.MapPoint.triangle(
                    String.valueOf(v.mmsi), v.lat, v.lon, "", color,
                    v.cog == null ? 0f : v.cog.floatValue()));
        }
        map.render(out, activeTrail == null
                ? Collections.<OperationalMapController.Trail>emptyList()
                : Collections.singletonList(activeTrail));
    }

    /** Fetch vessels for the current visible area. */
    final void resubscribeToVisibleArea() {
        // Returning here also skips re-arming the poll, so polling pauses until map readiness,
        // camera idle or onResume calls this again.
        if (map == null || !map.isReady()) return;
        final LatLngBounds bounds = map.getVisibleBounds();
        if (bounds == null) return;
        final MarineCacheClient.Bbox bbox = new MarineCacheClient.Bbox(
                bounds.getLatSouth(), bounds.getLonWest(),
                bounds.getLatNorth(), bounds.getLonEast());
        // The poll is re-armed even when the in-flight guard drops this fetch.
        fetchVesselsAsync(bbox);
        // Re-arm the poll so the pane keeps a live feed without waiting for
        // map motion to drive a re-subscribe.
        if (map != null) {
            map.getView().removeCallbacks(pollRunnable);
            map.getView().postDelayed(pollRunnable, LIVE_POLL_INTERVAL_MS);
        }
    }

    private void scheduleResubscribe() {
        if (map == null) return;
        // Removing the pending runnable before posting is what turns repeated camera-idle events
        // into a single delayed fetch.
        map.getView().removeCallbacks(resubscribeRunnable);
        map.getView().postDelayed(resubscribeRunnable, BBOX_DEBOUNCE_MS);
    }

    /** Build and send a MARINE_POSITION card via the host-supplied {@link Sender}. */
    private void sendVesselCard(final VesselUpdate v, final String vesselName) {
        // The share text serves both as the fallback inside the encoded card and as the whole
        // message if building the JSON fails.
        final String fallback = vesselShareText(v, vesselName);
        final JSONObject payload = new JSONObject();
        try {
            payload.put("name", vesselName);
            payload.put("mmsi", String.valueOf(v.mmsi));
            payload.put("lat", v.lat);
            payload.put("lon", v.lon);
            if (v.sog != null) payload.put("sog", v.sog);
            if (v.cog != null) payload.put("cog", v.cog);
            // The timestamp is sent in epoch milliseconds, the same value that renderVessels uses
            // to decide staleness.
            payload.put("ts", v.timestampMillis);
        } catch (final JSONException ignored) {
            sender.sendCardMessage(fallback);
            return;
        }

        final String body = MiniAppCard.encode(MiniAppCard.Kind.MARINE_POSITION, payload, fallback);

        sender.sendCardMessage(body);
    }

    private void setStatus(@Nullable final String text) {
        // The banner is looked up after the map is created, so map callbacks that arrive earlier
        // are ignored by this null check.
        if (statusBanner != null) statusBanner.setText(text);
    }

    /**
     * The incoming update replaces the stored one outright. The only exception is the name, which
     * falls back to the previous entry's name when the update omits it.
     */
    private void upsertVessel(final VesselUpdate v) {
        final VesselUpdate existing = vesselIndex.get(v.mmsi);
        // Keep a previously-resolved ship name when the new update omits it.
        final String name = v.name != null ? v.name
                : (existing != null ? existing.name : null);
        vesselIndex.put(v.mmsi,
                new VesselUpdate(v.mmsi, v.lat, v.lon, v.cog, v.sog, name, v.timestampMillis));
    }

    /**
     * Plain-text summary for sharing. The position line ends with a newline, and course is
     * appended only when speed is present, joined to it on the same line.
     */
    private static String vesselShareText(final VesselUpdate v, final String vesselName) {
        final StringBuilder fb = new StringBuilder()
                .append("\uD83D\uDEA2 ").append(vesselName)
                .append("\nMMSI: ").append(v.mmsi)
                .append("\nPosition: ").append(formatPosition(v.lat, v.lon))
                .append('\n');
        if (v.sog != null) {
            fb.append(String.format(Locale.US, "SOG: %.1f kn", v.sog));
            if (v.cog != null) {
                fb.append(String.format(Locale.US, " \u00b7 COG: %03.0f\u00b0", v.cog));
            }
        }
        return fb.toString();
    }

    // -------------------------------------------------------------------------
    // Lifecycle
    // -------------------------------------------------------------------------

    public void onPause() {
        // Cancels the poll and any pending debounced fetch, so no feed request starts while the
        // pane is paused.
        if (map != null) map.onPause();
        if (map != null) map.getView().removeCallbacks(pollRunnable);
        if (map != null) map.getView().removeCallbacks(resubscribeRunnable);
    }

    public void onResume() {
        // Resumes the map view; the next line starts a fresh fetch, which also re-arms the poll.
        if (map != null) map.onResume();
        // Pausing stopped the poll; restart it with a fresh fetch.
        if (map != null) map.getView().post(MarineMiniAppPane.this::resubscribeToVisibleArea);
    }

    /**
     * Cancels both pending runnables before taking the map view through pause, stop and destroy.
     */
    public void onDestroy() {
        if (map != null) map.getView().removeCallbacks(pollRunnable);
        if (map != null) map.getView().removeCallbacks(resubscribeRunnable);
        if (map != null) {
            map.onPause();
            map.onStop();
            map.onDestroy();
        }
    }
}
