/*
 * Fetches aircraft and vessel details and position trails from an authenticated REST backend and
 * maps the JSON into immutable holders. Each public method builds a path and hands it to fetch.
 * fetch reads the base URL and device token from PolicyManager, sends a blocking GET with a bearer
 * header and parses the body as a JSONObject. The parse helpers then build AircraftDetails,
 * VesselDetails or Trail from it. A missing setting, failed request or absent top-level object
 * yields null rather than a partial result.
 */
package global.omemo.app.miniapps.shared;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.common.base.Strings;

import eu.pelnemex.conversations.Config;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.maplibre.android.geometry.LatLng;

public final class OperationalHistoryClient {
    /**
     * Shared by every request: 8 s to connect, 20 s per read and 25 s for the whole call, so a
     * stalled backend surfaces as an IOException, which fetch turns into null.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(25, TimeUnit.SECONDS)
            .build();

    private OperationalHistoryClient() {
    }

    /**
     * Returns null for an id that is not 6 to 8 hex digits, on any request failure, or when there
     * is no "aircraft" object. The id is lowercased, so "4CA1FA" and "4ca1fa" request the same
     * path.
     */
    @Nullable
    public static AircraftDetails fetchAircraftDetails(final Context context, final String icao24) {
        if (icao24 == null || !icao24.matches("^[0-9A-Fa-f]{6,8}$")) {
            return null;
        }
        final JSONObject root = fetch(context,
                "/api/v1/aviation/aircraft/" + icao24.toLowerCase(Locale.US));
        if (root == null) {
            return null;
        }
        final JSONObject aircraft = root.optJSONObject("aircraft");
        if (aircraft == null) {
            return null;
        }
        // lastPosition may be absent; nullable and parsePosition both accept a null object, so
        // squawk, source and the position then come back null.
        final JSONObject position = aircraft.optJSONObject("lastPosition");
        return new AircraftDetails(
                nullable(aircraft, "originCountry"),
                aircraft.optBoolean("isCargo", false),
                nullable(position, "squawk"),
                nullable(position, "source"),
                parsePosition(position)
        );
    }

    /**
     * Uses the same id check as fetchAircraftDetails; hours goes into the query string unchecked.
     */
    @Nullable
    public static Trail fetchAircraftTrail(final Context context, final String icao24, final int hours) {
        if (icao24 == null || !icao24.matches("^[0-9A-Fa-f]{6,8}$")) {
            return null;
        }
        return parseTrail(fetch(context,
                "/api/v1/aviation/aircraft/" + icao24.toLowerCase(Locale.US) + "/track?hours=" + hours));
    }

    /**
     * Each field is read on its own, so one missing or blank value leaves the others intact.
     */
    @Nullable
    public static VesselDetails fetchVesselDetails(final Context context, final long vesselId) {
        final JSONObject root = fetch(context, "/api/v1/marine/vessels/" + vesselId);
        if (root == null) {
            return null;
        }
        final JSONObject vessel = root.optJSONObject("vessel");
        if (vessel == null) {
            return null;
        }
        // When position is null, every field read from it below is null and recordedAt becomes 0.
        final JSONObject position = vessel.optJSONObject("lastPosition");
        return new VesselDetails(
                nullable(vessel, "imo"), nullable(vessel, "callSign"),
                nullable(vessel, "vesselType"), nullable(vessel, "flag"),
                nullableDouble(vessel, "lengthM"), nullableDouble(vessel, "widthM"),
                nullable(vessel, "photoUrl"), nullable(vessel, "photoCredit"),
                nullable(position, "navStatus"), nullable(position, "destination"),
                nullable(position, "eta"), nullable(position, "source"),
                nullableDouble(position, "lat"), nullableDouble(position, "lon"),
                nullableDouble(position, "sog"), nullableDouble(position, "cog"),
                nullableDouble(position, "heading"), parseIsoMillis(nullable(position, "recordedAt"))
        );
    }

    @Nullable
    public static Trail fetchVesselTrail(final Context context, final long vesselId, final int hours) {
        return parseTrail(fetch(context,
                "/api/v1/marine/vessels/" + vesselId + "/track?hours=" + hours));
    }

    /**
     * Settings come from a new PolicyManager on each call, so a changed base URL or token applies
     * to the next request. Returns null when either setting is null or empty, on a non-2xx status,
     * or when the body is not a JSON object.
     */
    @Nullable
    private static JSONObject fetch(final Context context, final String path) {
        try {
            final PolicyManager pm = new PolicyManager(context);
            String base = pm.getBaseUrl();
            final String token = pm.getDeviceToken();
            if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
                return null;
            }
            while (base.endsWith("/")) {
                base = base.substring(0, base.length() - 1);
            }
            final Request request = new Request.Builder()
                    .url(base + path)
                    .header("Authorization", "Bearer " + token)
                    .get()
                    .build();
            // execute() blocks the calling thread until a response or timeout; try-with-resources
            // closes the response on every path.
            try (Response response = CLIENT.newCall(request).execute()) {
                final ResponseBody body = response.body();
                return response.isSuccessful() && body != null
                        ? new JSONObject(body.string())
                        : null;
            }
        } catch (final IOException | JSONException | RuntimeException e) {
            // RuntimeException is caught as well, so an invalid URL built from a bad base setting
            // is logged at debug level and reported as null, just like a network error.
            Log.d(Config.LOGTAG + "/operational-history", "request failed", e);
            return null;
        }
    }

    /**
     * Returns null when the row is null or lacks a numeric lat or lon. Every other field is null
     * when its key is absent or JSON null, because isNull treats both the same.
     */
    @Nullable
    private static Position parsePosition(@Nullable final JSONObject row) {
        if (row == null) {
            return null;
        }
        final double lat = row.optDouble("lat", Double.NaN);
        final double lon = row.optDouble("lon", Double.NaN);
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            return null;
        }
        // Barometric altitude wins; geometric altitude is used only when the baro key is missing
        // or null. For example, baroAltitudeM 1000 gives 3280.84 ft.
        final Double baro = metresToFeet(row, "baroAltitudeM");
        // Speed goes from m/s to knots (100 m/s gives about 194.4 kt) and vertical rate from m/s
        // to ft/min (5 m/s gives about 984.3). trueTrack is passed through unchanged.
        return new Position(lat, lon,
                baro != null ? baro : metresToFeet(row, "geoAltitudeM"),
                row.isNull("velocityMs") ? null : row.optDouble("velocityMs") * 1.943844d,
                row.isNull("trueTrack") ? null : row.optDouble("trueTrack"),
                row.isNull("verticalRateMs") ? null : row.optDouble("verticalRateMs") * 196.850394d,
                row.optBoolean("onGround", false),
                parseIsoMillis(row.optString("recordedAt", null))
        );
    }

    /**
     * Returns null when root, "track" or "points" is missing, but an empty points array still
     * yields a Trail with no points. Rows that are not objects or lack a numeric lat or lon are
     * skipped; the rest keep their order.
     */
    @Nullable
    private static Trail parseTrail(@Nullable final JSONObject root) {
        if (root == null) {
            return null;
        }
        final JSONObject track = root.optJSONObject("track");
        if (track == null) {
            return null;
        }
        final JSONArray rows = track.optJSONArray("points");
        if (rows == null) {
            return null;
        }
        final List<LatLng> points = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            final JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            final double lat = row.optDouble("lat", Double.NaN);
            final double lon = row.optDouble("lon", Double.NaN);
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                points.add(new LatLng(lat, lon));
            }
        }
        // Missing counters default to 0 and sampled to false. totalPositions falls back to the
        // number of points kept, so 3 usable rows out of 5 give 3.
        return new Trail(points, track.optInt("requestedHours", 0),
                track.optInt("availableHours", 0), track.optInt("totalPositions", points.size()),
                track.optBoolean("sampled", false));
    }

    /**
     * Null when the key is absent or JSON null; a non-numeric value yields NaN feet, not null. For
     * example, 10 m gives 32.8084 ft.
     */
    private static Double metresToFeet(final JSONObject row, final String key) {
        return row.isNull(key) ? null : row.optDouble(key) * 3.28084d;
    }

    /**
     * 0 means unknown: null, empty or text that Instant.parse rejects all map to 0, so callers
     * cannot tell it apart from the epoch itself.
     */
    private static long parseIsoMillis(@Nullable final String text) {
        if (text == null || text.isEmpty()) return 0L;
        try {
            return java.time.Instant.parse(text).toEpochMilli();
        } catch (RuntimeException ignored) {
            return 0L;
        }
    }

    /**
     * An absent key, JSON null and blank or whitespace-only text all become null. Other text is
     * returned untrimmed, and a numeric value comes back as its string form.
     */
    private static String nullable(@Nullable final JSONObject object, final String key) {
        if (object == null || object.isNull(key)) {
            return null;
        }
        final String value = object.optString(key, null);
        return value != null && !value.trim().isEmpty() ? value : null;
    }

    /**
     * Null for a null object, an absent or null key, or a value optDouble cannot read as a number.
     * Numeric strings such as "12.5" are accepted.
     */
    private static Double nullableDouble(@Nullable final JSONObject object, final String key) {
        if (object == null || object.isNull(key)) {
            return null;
        }
        final double value = object.optDouble(key, Double.NaN);
        return Double.isNaN(value) ? null : value;
    }

    /**
     * Any field except cargo may be null; cargo is false when isCargo is absent.
     */
    public static final class AircraftDetails {
        public final String originCountry;
        public final boolean cargo;
        public final String squawk;
        public final String source;
        public final Position lastPosition;

        public AircraftDetails(final String originCountry, final boolean cargo,
                        final String squawk, final String source, final Position lastPosition) {
            this.originCountry = originCountry;
            this.cargo = cargo;
            this.squawk = squawk;
            this.source = source;
            this.lastPosition = lastPosition;
        }
    }

    /** Selected-vessel REST enrichment. Every external field remains optional. */
    public static final class VesselDetails {
        public final String imo;
        public final String callSign;
        public final String vesselType;
        public final String flag;
        public final Double lengthM;
        public final Double widthM;
        public final String photoUrl;
        public final String photoCredit;
        public final String navStatus;
        public final String destination;
        public final String eta;
        public final String source;
        public final Double lat;
        public final Double lon;
        /**
         * sog, cog and heading are copied as sent, with no unit conversion, unlike the aircraft
         * values in Position.
         */
        public final Double sogKn;
        public final Double cogDeg;
        public final Double headingDeg;
        /**
         * 0 when the position or its recordedAt is missing or unparsable.
         */
        public final long recordedAtMillis;

        public VesselDetails(final String imo, final String callSign, final String vesselType,
                      final String flag, final Double lengthM, final Double widthM,
                      final String photoUrl, final String photoCredit,
                      final String navStatus, final String destination,
                      final String eta, final String source,
                      final Double lat, final Double lon,
                      final Double sogKn, final Double cogDeg,
                      final Double headingDeg, final long recordedAtMillis) {
            this.imo = imo; this.callSign = callSign; this.vesselType = vesselType;
            this.flag = flag; this.lengthM = lengthM; this.widthM = widthM;
            this.photoUrl = photoUrl; this.photoCredit = photoCredit;
            this.navStatus = navStatus; this.destination = destination; this.eta = eta;
            this.source = source; this.lat = lat; this.lon = lon; this.sogKn = sogKn;
            this.cogDeg = cogDeg; this.headingDeg = headingDeg;
            this.recordedAtMillis = recordedAtMillis;
        }

        /**
         * True only when both coordinates came back numeric; either one can be null independently
         * of the other.
         */
        public boolean hasPosition() {
            return lat != null && lon != null;
        }
    }

    /**
     * points holds only rows with usable coordinates, so it can be shorter than totalPositions.
     */
    public static final class Trail {
        public final List<LatLng> points;
        public final int requestedHours;
        public final int availableHours;
        public final int totalPositions;
        public final boolean sampled;

        public Trail(final List<LatLng> points, final int requestedHours, final int availableHours,
              final int totalPositions, final boolean sampled) {
            this.points = points;
            this.requestedHours = requestedHours;
            this.availableHours = availableHours;
            this.totalPositions = totalPositions;
            this.sampled = sampled;
        }
    }

    /**
     * When built by parsePosition, lat and lon are real numbers; the boxed fields are null when
     * unknown, and recordedAtMillis is 0 when the time is unknown.
     */
    public static final class Position {
        public final double lat;
        public final double lon;
        public final Double altitudeFt, speedKts, trackDeg, verticalFpm;
        public final boolean onGround;
        public final long recordedAtMillis;

        public Position(final double lat, final double lon, final Double altitudeFt,
                 final Double speedKts, final Double trackDeg, final Double verticalFpm,
                 final boolean onGround, final long recordedAtMillis) {
            this.lat = lat; this.lon = lon; this.altitudeFt = altitudeFt;
            this.speedKts = speedKts; this.trackDeg = trackDeg;
            this.verticalFpm = verticalFpm; this.onGround = onGround;
            this.recordedAtMillis = recordedAtMillis;
        }
    }
}
