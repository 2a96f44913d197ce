/*
 * Shows live ADS-B aircraft for the visible map area in a chat mini-app pane and lets the user
 * inspect, trail and share a tapped aircraft. The constructor inflates the pane, centers the map
 * on the last known device location and starts a fetch that goes from resubscribeToVisibleArea to
 * a background feed request, then back on the UI thread to renderAircraft. renderAircraft rebuilds
 * aircraftIndex, which map taps use to find the tapped aircraft. Tapping opens a details sheet
 * that is filled in stages by metadata, route and history lookups. The host must forward onPause,
 * onResume and onDestroy so that pending polls are cancelled and the map lifecycle is kept in
 * step.
 */
package global.omemo.app.miniapps.aviation;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import co.silento.chat.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import eu.pelnemex.conversations.utils.MiniAppCard;

import global.omemo.app.brand.BrandPalette;
import global.omemo.app.miniapps.shared.OperationalHistoryClient;
import global.omemo.app.miniapps.shared.OperationalMapController;
import global.omemo.app.miniapps.shared.TrackDetailsSheet;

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

public final class AviationMiniAppPane {
    /**
     * Maximum feed age in minutes, passed to AviationCacheClient.fetch on each poll.
     */
    private static final int FEED_MAX_AGE_MINUTES       = 5;
    private static final long LIVE_POLL_INTERVAL_MS     = 10_000L;
    private static final long BBOX_DEBOUNCE_MS          = 600L;
    /**
     * Aircraft whose last contact is more than a minute older than render time are drawn faded.
     */
    private static final long STALE_THRESHOLD_MS        = 60_000L;
    /**
     * Vertical rates within ±256 fpm count as level flight when choosing a marker color.
     */
    private static final int VERTICAL_DEAD_BAND_FPM     = 256;

    private static final int COLOR_CLIMB   = BrandPalette.accent();
    private static final int COLOR_LEVEL   = 0xFF2DD4BF;
    private static final int COLOR_DESCEND = 0xFFFFA64D;
    private static final int COLOR_GROUND  = 0xFF888888;

    public interface Sender { void sendCardMessage(String inner); }
    public interface Closer { void closePane();     }

    private final Activity activity;
    private final Sender sender;
    private final Closer closer;

    private OperationalMapController map;
    private TextView statusBanner;
    private AircraftMetadataClient metaClient;
    private FlightRouteClient routeClient;
    private OperationalMapController.Trail activeTrail;
    private long trailRequestId;
    /**
     * Aircraft from the latest render, keyed by icao24; point clicks and trail redraws read it,
     * and renderAircraft replaces its contents.
     */
    private final Map<String, Aircraft> aircraftIndex = new HashMap<>();
    /**
     * Guards the feed fetch so that only one request runs at a time; it is set on the UI thread
     * and cleared on the worker thread.
     */
    private final AtomicBoolean pollInFlight = new AtomicBoolean(false);

    /**
     * The debounce and poll tasks are separate Runnable instances so that removeCallbacks on one
     * never cancels the other.
     */
    private final Runnable resubscribeRunnable = this::resubscribeToVisibleArea;
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() { resubscribeToVisibleArea(); }
    };

    public AviationMiniAppPane(
            Activity activity,
            ViewGroup paneRoot,
            Sender sender,
            Closer closer) {
        this.activity = activity;
        this.sender = sender;
        this.closer = closer;

        View inner = LayoutInflater.from(activity)
                .inflate(R.layout.view_mini_app_aviation_pane, paneRoot, false);
        paneRoot.removeAllViews();
        paneRoot.addView(inner);

        // Falls back to fixed coordinates when no permission or no cached fix is available.
        Location home = getLastKnownLocationIfPermitted(activity);
        double centerLat = home != null ? home.getLatitude() : 35.55;
        double centerLon = home != null ? home.getLongitude() : 139.78;

        map = new OperationalMapController(
                activity,
                inner.findViewById(R.id.mini_app_pane_map),
                null,
                centerLat, centerLon, 8.0,
                new OperationalMapController.Listener() {
                    @Override public void onMapReady() {
                        setStatus("Loading ADS-B…");
                        // The constructor's first resubscribe returns early while the map is not
                        // ready, so the fetch is posted again once it is.
                        map.getView().post(AviationMiniAppPane.this::resubscribeToVisibleArea);
                    }
                    @Override public void onMapUnavailable() {
                        setStatus("Map unavailable");
                    }
                });
        map.bindStyleToggle(inner.findViewById(R.id.operational_map_style), COLOR_CLIMB);
        map.bindModeToggle(inner.findViewById(R.id.operational_map_mode), COLOR_CLIMB);
        // Each camera-idle event restarts a 600 ms debounce, so a pan or zoom causes a single
        // refetch after motion stops.
        map.setCameraIdleListener(this::scheduleResubscribe);
        // Map points are keyed by icao24, so the click key looks up the aircraft drawn in the last
        // render; a key with no entry is ignored.
        map.setPointClickListener(key -> {
            Aircraft a = aircraftIndex.get(key);
            if (a != null) onAircraftTap(a);
        });

        statusBanner = inner.findViewById(R.id.mini_app_pane_status);

        ImageButton close = inner.findViewById(R.id.mini_app_pane_close);
        close.setOnClickListener(v -> closer.closePane());

        setStatus("Loading ADS-B…");
        metaClient = new AircraftMetadataClient(activity);
        routeClient = new FlightRouteClient(activity);
        map.onStart();
        map.onResume();
        // Posted rather than called directly so it runs after the view is attached; it is skipped
        // if the map is not yet ready.
        map.getView().post(this::resubscribeToVisibleArea);
    }

    /**
     * Ground state takes priority over vertical rate. For example, vs = 300 gives climb, vs = -300
     * gives descend, and vs = -100 or a missing rate gives level.
     */
    private static int aircraftColor(Aircraft a) {
        if (a.onGround) return COLOR_GROUND;
        Double vs = a.verticalFpm;
        if (vs == null) return COLOR_LEVEL;
        if (vs > VERTICAL_DEAD_BAND_FPM) return COLOR_CLIMB;
        if (vs < -VERTICAL_DEAD_BAND_FPM) return COLOR_DESCEND;
        return COLOR_LEVEL;
    }

    private void fetchAircraftAsync(AviationCacheClient.Bbox bbox) {
        // Only one feed request at a time.
        if (!pollInFlight.compareAndSet(false, true)) return;
        new Thread(() -> runAircraftFetch(bbox), "aviation-pane-feed-poll").start();
    }

    private void runAircraftFetch(AviationCacheClient.Bbox bbox) {
        AviationCacheClient.Result result;
        try {
            result = AviationCacheClient.fetch(
                    activity.getApplicationContext(), bbox, FEED_MAX_AGE_MINUTES);
        } finally {
            // Cleared in finally so that a throwing fetch cannot leave the flag set and block
            // every later poll.
            pollInFlight.set(false);
        }
        // Rendering and status updates must run on the UI thread.
        activity.runOnUiThread(() -> onAircraftFeedLoaded(result));
    }

    private void onAircraftFeedLoaded(AviationCacheClient.Result result) {
        // On error the markers from the previous successful load stay on the map; only the banner
        // changes.
        if (result.isError()) {
            setStatus("ADS-B · unavailable (" + result.error + ")");
            return;
        }
        renderAircraft(result.aircraft);
        setStatus("ADS-B · " + result.aircraft.size() + " in view");
        if (metaClient != null) {
            // Warm the metadata cache for aircraft not yet looked up.
            for (Aircraft a : result.aircraft) {
                if (a.icao24 != null && !a.icao24.isEmpty() && metaClient.peek(a.icao24) == null) {
                    // The empty callback only fills the client's cache, so a later tap can show
                    // type, registration and operator at once through peek.
                    metaClient.lookup(a.icao24, (icao, meta) -> { });
                }
            }
        }
    }

    /**
     * Uses upsertRow because these history rows are not in the initial sheet and may need to be
     * added; origin country, squawk and source are skipped when null, while the cargo row is
     * always written.
     */
    private void applyAircraftDetails(
            OperationalHistoryClient.AircraftDetails det,
            TrackDetailsSheet.Handle sheet) {
        if (det.originCountry != null) {
            sheet.upsertRow(activity.getString(R.string.track_label_origin_country), det.originCountry);
        }
        sheet.upsertRow(activity.getString(R.string.track_label_cargo), det.cargo ? "Yes" : "No");
        if (det.squawk != null) {
            sheet.upsertRow(activity.getString(R.string.track_label_squawk), det.squawk);
        }
        if (det.source != null) {
            sheet.upsertRow(activity.getString(R.string.track_label_data_source), det.source);
        }
    }

    private void loadAircraftDetailsInBackground(
            Aircraft a,
            TrackDetailsSheet.Handle handle) {
        // Runs on a worker thread; a null result leaves the sheet unchanged.
        OperationalHistoryClient.AircraftDetails det = OperationalHistoryClient.fetchAircraftDetails(
                activity.getApplicationContext(), a.icao24);
        if (det == null) return;
        activity.runOnUiThread(() -> applyAircraftDetails(det, handle));
    }

    private void applyMetadataRows(
            TrackDetailsSheet.Handle handle,
            Aircraft a,
            String callsign,
            String coordsText,
            String icao,
            AircraftMetadataClient.AircraftMetadata meta) {
        // Replaces the loading placeholders with a dash when no metadata came back, so the rows
        // never stay in the loading state.
        if (meta == null) {
            handle.setRowValue(activity.getString(R.string.track_label_type), "—");
            handle.setRowValue(activity.getString(R.string.track_label_registration), "—");
            handle.setRowValue(activity.getString(R.string.track_label_operator), "—");
            return;
        }
        handle.setRowValue(activity.getString(R.string.track_label_type),
                meta.typeCode == null ? "—" : meta.typeCode);
        handle.setRowValue(activity.getString(R.string.track_label_registration),
                meta.registration == null ? "—" : meta.registration);
        handle.setRowValue(activity.getString(R.string.track_label_operator),
                meta.operator == null ? "—" : meta.operator);
        if (meta.photoUrl != null) handle.setPhotoUrl(meta.photoUrl);
        String cardPayload = buildCardPayload(a, callsign, meta);
        // Share text prefers the encoded card; buildCardPayload returns null only when the JSON
        // could not be built, and then plain text is used.
        handle.setShareText(cardPayload == null
                ? buildShareText(a, callsign, coordsText, meta) : cardPayload);
    }

    private void applyRouteRows(
            TrackDetailsSheet.Handle handle,
            String callsign,
            FlightRouteClient.FlightRoute route) {
        // A missing route adds no rows. Each field below is added only when present, and the IATA
        // flight code is preferred over the ICAO one.
        if (route == null) return;
        if (route.airlineName != null) {
            handle.upsertRow(activity.getString(R.string.track_label_airline), route.airlineName);
        }
        if (route.callsignIata != null || route.callsignIcao != null) {
            handle.upsertRow(activity.getString(R.string.track_label_flight),
                    route.callsignIata == null ? route.callsignIcao : route.callsignIata);
        }
        if (route.originIata != null) {
            // Shows the airport code alone, or the code and municipality joined by " · " when the
            // municipality is known.
            handle.upsertRow(activity.getString(R.string.track_label_origin),
                    route.originMunicipality != null
                            ? route.originIata + " · " + route.originMunicipality
                            : route.originIata);
        }
        if (route.destinationIata != null) {
            handle.upsertRow(activity.getString(R.string.track_label_destination),
                    route.destinationMunicipality != null
                            ? route.destinationIata + " · " + route.destinationMunicipality
                            : route.destinationIata);
        }
    }

    private static Location getLastKnownLocationIfPermitted(Context c) {
        boolean fine = ContextCompat.checkSelfPermission(c,
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(c,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either fine or coarse permission is enough to read cached fixes.
        if (!fine && !coarse) return null;
        LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) return null;
        try {
            Location best = null;
            // Only enabled providers are queried, and the fix with the latest timestamp wins; no
            // new location request is made.
            for (String provider : lm.getProviders(true)) {
                Location loc = lm.getLastKnownLocation(provider);
                if (loc == null) continue;
                if (best == null || loc.getTime() > best.getTime()) best = loc;
            }
            return best;
        } catch (SecurityException ex) {
            return null;
        }
    }

    /**
     * Uses hemisphere letters instead of signs, in US locale; for example, lat -33.86 and lon
     * 151.2 give "33.8600°S, 151.2000°E".
     */
    private static String formatPosition(double lat, double lon) {
        return String.format(java.util.Locale.US, "%.4f°%s, %.4f°%s",
                Math.abs(lat), lat >= 0 ? "N" : "S",
                Math.abs(lon), lon >= 0 ? "E" : "W");
    }

    private static String buildShareText(Aircraft a, String callsign, String position,
            AircraftMetadataClient.AircraftMetadata meta) {
        StringBuilder text = new StringBuilder("✈ ").append(callsign);
        if (meta != null && meta.typeCode != null) text.append(" · ").append(meta.typeCode);
        if (meta != null && meta.operator != null) text.append(" · ").append(meta.operator);
        text.append('\n').append(position);
        if (a.altitudeFt != null) {
            // The flight level is altitude in hundreds of feet, truncated and zero-padded; for
            // example, 4,250 ft gives FL042 and 35,000 ft gives FL350.
            text.append(String.format(java.util.Locale.US, "\nFL%03d",
                    (int) (a.altitudeFt / 100.0)));
        }
        if (a.speedKts != null) text.append(String.format(java.util.Locale.US, " · %.0f kts", a.speedKts));
        // The heading is zero-padded to three digits, so 7.4° prints as "Hdg 007°".
        if (a.trackDeg != null) text.append(String.format(java.util.Locale.US, " · Hdg %03.0f°", a.trackDeg));
        text.append("\nhttps://www.openstreetmap.org/?mlat=")
                .append(a.lat).append("&mlon=").append(a.lon).append("&zoom=10");
        return text.toString();
    }

    /**
     * Builds the card JSON with optional fields left out when they are null, and attaches the
     * plain share text as the fallback passed to MiniAppCard.encode.
     */
    private static String buildCardPayload(Aircraft a, String callsign,
            AircraftMetadataClient.AircraftMetadata meta) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("callsign", callsign);
            payload.put("icao24", a.icao24);
            if (meta != null && meta.typeCode != null) {
                payload.put("type", meta.typeCode);
            }
            payload.put("lat", a.lat);
            payload.put("lon", a.lon);
            if (a.altitudeFt != null) payload.put("alt_ft", a.altitudeFt);
            if (a.speedKts != null) payload.put("spd_kts", a.speedKts);
            if (a.trackDeg != null) payload.put("trk_deg", a.trackDeg);
            if (a.verticalFpm != null) payload.put("vert_fpm", a.verticalFpm);
            payload.put("on_ground", a.onGround);
            payload.put("ts", a.lastContactMillis);
        } catch (JSONException ignored) {
            return null;
        }
        String fallback = buildShareText(a, callsign, formatPosition(a.lat, a.lon), meta);
        return MiniAppCard.encode(MiniAppCard.Kind.AVIATION_TRACK, payload, fallback);
    }

    private void chooseAircraftTrail(Aircraft a) {
        String[] options = activity.getResources()
                .getStringArray(R.array.track_aircraft_trail_options);
        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(activity);
        dialog.setTitle(R.string.track_trail_title);
        dialog.setItems(options, (choiceDialog, which) ->
                onTrailOptionSelected(options, a, choiceDialog, which));
        dialog.show();
    }

    /**
     * Clearing bumps trailRequestId so that any trail still loading is discarded when it arrives,
     * then redraws the markers without the trail.
     */
    private void onTrailOptionSelected(
            String[] options,
            Aircraft aircraft,
            DialogInterface choiceDialog,
            int which) {
        // The last option clears the trail.
        if (which == options.length - 1) {
            trailRequestId += 1;
            activeTrail = null;
            renderAircraft(new ArrayList<>(aircraftIndex.values()));
            return;
        }
        // Option indices 0 to 3 map to these hour spans; for example, which = 2 loads 24 hours of
        // history.
        int[] hours = {1, 6, 24, 168};
        loadAircraftTrail(aircraft, hours[which], options[which]);
    }

    private void loadAircraftTrail(Aircraft a, int hours, String rangeLabel) {
        // Each load takes a new id; only the response that carries the latest id is applied.
        long requestId = ++trailRequestId;
        setStatus(activity.getString(R.string.track_trail_loading, rangeLabel));
        new Thread(() -> fetchAircraftTrailInBackground(a, hours, requestId, rangeLabel),
                "aviation-pane-history-trail").start();
    }

    private void fetchAircraftTrailInBackground(
            Aircraft a,
            int hours,
            long requestId,
            String rangeLabel) {
        OperationalHistoryClient.Trail trail = OperationalHistoryClient.fetchAircraftTrail(
                activity.getApplicationContext(), a.icao24, hours);
        activity.runOnUiThread(() ->
                onAircraftTrailLoaded(requestId, trail, rangeLabel));
    }

    private void onAircraftTrailLoaded(
            long requestId,
            OperationalHistoryClient.Trail trail,
            String rangeLabel) {
        // Drops a response that a newer trail request or a clear has superseded.
        if (requestId != trailRequestId) return;
        // At least two positions are needed to draw a line.
        if (trail == null || trail.points.size() < 2) {
            setStatus(activity.getString(R.string.track_trail_unavailable));
            return;
        }
        activeTrail = new OperationalMapController.Trail(
                trail.points, COLOR_CLIMB, 4.5f);
        // Redraws from aircraftIndex so the existing markers stay while the new trail is added.
        renderAircraft(new ArrayList<>(aircraftIndex.values()));
        fitTrail(trail.points);
        setStatus(activity.getString(
                R.string.track_trail_loaded,
                rangeLabel,
                trail.totalPositions,
                trail.sampled ? activity.getString(R.string.track_trail_sampled) : ""));
    }

    /**
     * Computes the bounding box of the trail and fits the camera to it. The starting extremes are
     * inverted, so the first point always replaces them.
     */
    private void fitTrail(List<LatLng> points) {
        if (points.isEmpty()) return;
        double north = -90.0;
        double east = -180.0;
        double south = 90.0;
        double west = 180.0;
        for (LatLng point : points) {
            north = Math.max(north, point.getLatitude());
            east = Math.max(east, point.getLongitude());
            south = Math.min(south, point.getLatitude());
            west = Math.min(west, point.getLongitude());
        }
        // When all points coincide the box has zero size, so the camera centers on that point at
        // zoom 11 instead of fitting bounds.
        if (north == south && east == west) {
            map.centerOn((north + south) / 2d, (east + west) / 2d, 11.0);
            return;
        }
        map.fitBounds(north, east, south, west);
    }

    private void onAircraftTap(Aircraft a) {

        // Aircraft without a callsign are titled by icao24 in the sheet, the share text and the
        // card.
        String callsign = a.callsign == null ? a.icao24 : a.callsign;
        String coords = formatPosition(a.lat, a.lon);

        java.util.List<TrackDetailsSheet.Row> rows = new java.util.ArrayList<>();
        rows.add(new TrackDetailsSheet.Row(activity.getString(R.string.track_label_icao), a.icao24));
        if (a.callsign != null) {
            rows.add(new TrackDetailsSheet.Row(activity.getString(R.string.track_label_callsign), a.callsign));
        }

        // Uses cached metadata when available; otherwise these rows show a loading placeholder
        // until the lookup below calls back.
        AircraftMetadataClient.AircraftMetadata metaPeek =
                metaClient == null ? null : metaClient.peek(a.icao24);
        final String ph = activity.getString(R.string.track_value_loading);
        rows.add(new TrackDetailsSheet.Row(
                activity.getString(R.string.track_label_type),
                metaPeek != null && metaPeek.typeCode != null ? metaPeek.typeCode : ph));
        rows.add(new TrackDetailsSheet.Row(
                activity.getString(R.string.track_label_registration),
                metaPeek != null && metaPeek.registration != null
                        ? metaPeek.registration : ph));
        rows.add(new TrackDetailsSheet.Row(
                activity.getString(R.string.track_label_operator),
                metaPeek != null && metaPeek.operator != null
                        ? metaPeek.operator : ph));
        rows.add(new TrackDetailsSheet.Row(
                activity.getString(R.string.track_label_position), coords));
        if (a.altitudeFt != null) {
            // For example, 35,000 ft gives "FL350  (35,000 ft)".
            int flightLevel = (int) (a.altitudeFt / 100.0);
            String altLabel = String.format(java.util.Locale.US,
                    "FL%03d  (%,.0f ft)", flightLevel, a.altitudeFt);
            rows.add(new TrackDetailsSheet.Row(
                    activity.getString(R.string.track_label_altitude), altLabel));
        }
        if (a.speedKts != null) {
            rows.add(new TrackDetailsSheet.Row(
                    activity.getString(R.string.track_label_speed),
                    String.format(java.util.Locale.US, "%.0f kts", a.speedKts)));
        }
        if (a.trackDeg != null) {
            rows.add(new TrackDetailsSheet.Row(
                    activity.getString(R.string.track_label_heading),
                    String.format(java.util.Locale.US, "%03.0f°", a.trackDeg)));
        }
        if (a.verticalFpm != null) {
            rows.add(new TrackDetailsSheet.Row(
                    activity.getString(R.string.track_label_vertical),
                    String.format(java.util.Locale.US, "%+,.0f fpm", a.verticalFpm)));
        }
        rows.add(new TrackDetailsSheet.Row(
                activity.getString(R.string.track_label_status),
                a.onGround ? "On ground" : "Airborne"));

        // Built from the cached metadata only; applyMetadataRows replaces the share text once a
        // full lookup returns.
        String cardPayload = buildCardPayload(a, callsign, metaPeek);
        final String icao24 = a.icao24;
        TrackDetailsSheet.Handle handle = TrackDetailsSheet.show(activity,
                new TrackDetailsSheet.Spec(
                        callsign,
                        "ICAO " + icao24,
                        rows,
                        buildShareText(a, callsign, coords, metaPeek),
                        cardPayload,
                        card -> sender.sendCardMessage(card),
                        activity.getString(R.string.track_view_trail),
                        () -> chooseAircraftTrail(a)));

        // The sheet handle is shown first, then filled asynchronously by three sources: history
        // details on this thread, metadata, and route lookups.
        new Thread(() -> loadAircraftDetailsInBackground(a, handle),
                "aviation-pane-detail-history").start();

        if (metaPeek != null && metaPeek.photoUrl != null) handle.setPhotoUrl(metaPeek.photoUrl);
        if (metaClient != null) {
            metaClient.lookup(a.icao24, (icao, meta) ->
                    applyMetadataRows(handle, a, callsign, coords, icao, meta));
        }
        // A route lookup needs a non-empty callsign, so aircraft known only by icao24 get no route
        // rows.
        if (routeClient != null && a.callsign != null && !a.callsign.isEmpty()) {
            routeClient.lookup(a.callsign, (cs, route) -> applyRouteRows(handle, cs, route));
        }
    }

    private void renderAircraft(List<Aircraft> aircraft) {
        // Clearing first means the index always matches the list just rendered; an aircraft
        // missing from the feed can no longer be tapped.
        aircraftIndex.clear();
        List<OperationalMapController.MapPoint> pts = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Aircraft a : aircraft) {
            aircraftIndex.put(a.icao24, a);
            int color = aircraftColor(a);

            // Fade aircraft whose last contact is stale.
            if (now - a.lastContactMillis > STALE_THRESHOLD_MS) {
                // Keeps the RGB bits and replaces the alpha byte with 0x66; for example, contact
                // 90 s old exceeds 60 s and is faded.
                color = (color & 0x00FFFFFF) | 0x66000000;
            }
            pts.add(OperationalMapController.MapPoint.aircraft(
                    a.icao24, a.lat, a.lon,
                    a.callsign == null ? "" : a.callsign,
                    color,
                    a.trackDeg == null ? 0f : a.trackDeg.floatValue()));
        }
        map.render(pts, activeTrail == null ? Collections.emptyList()
                : Collections.singletonList(activeTrail));
    }

    /**
     * Package-private entry point for a fetch. It needs a ready map and known visible bounds,
     * otherwise it does nothing and schedules no poll.
     */
    final void resubscribeToVisibleArea() {
        if (map == null || !map.isReady()) return;
        LatLngBounds bounds = map.getVisibleBounds();
        if (bounds == null) return;
        AviationCacheClient.Bbox bbox = new AviationCacheClient.Bbox(
                bounds.getLatSouth(), bounds.getLonWest(),
                bounds.getLatNorth(), bounds.getLonEast());
        fetchAircraftAsync(bbox);

        // Removing before posting keeps at most one poll pending, so repeated resubscribes reset
        // the 10 s timer instead of stacking polls.
        map.getView().removeCallbacks(pollRunnable);
        map.getView().postDelayed(pollRunnable, LIVE_POLL_INTERVAL_MS);
    }

    private void scheduleResubscribe() {
        if (map == null) return;
        map.getView().removeCallbacks(resubscribeRunnable);
        map.getView().postDelayed(resubscribeRunnable, BBOX_DEBOUNCE_MS);
    }

    private void setStatus(String text) {
        if (statusBanner != null) statusBanner.setText(text);
    }

    /**
     * Cancels pending fetch tasks before shutting down the clients, then takes the map through
     * pause, stop and destroy in that order.
     */
    public void onDestroy() {
        if (map != null) map.getView().removeCallbacks(pollRunnable);
        if (map != null) map.getView().removeCallbacks(resubscribeRunnable);
        if (metaClient != null) metaClient.shutdown();
        if (routeClient != null) routeClient.shutdown();
        if (map != null) {
            map.onPause(); map.onStop(); map.onDestroy();
        }
    }

    /**
     * Stops polling while paused; onResume restarts it through a fresh resubscribe.
     */
    public void onPause() {
        if (map != null) map.onPause();
        if (map != null) map.getView().removeCallbacks(pollRunnable);
        if (map != null) map.getView().removeCallbacks(resubscribeRunnable);
    }

    public void onResume() {
        if (map != null) map.onResume();
        // Polling resumes only through this post, since onPause removed the pending poll.
        if (map != null) map.getView().post(this::resubscribeToVisibleArea);
    }
}
