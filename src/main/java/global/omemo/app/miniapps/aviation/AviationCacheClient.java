/*
 * Fetches recent aircraft for a bounding box from the portal, using the base URL and device token
 * returned by PolicyManager. The JSON reply is turned into Aircraft objects. fetch never throws
 * for network or parse problems; it returns a Result holding either the list or an error string.
 * Records without icao24 or coordinates are skipped. Absent numeric fields become null. Timestamps
 * come from ISO-8601 text and fall back to the fetch time. One static OkHttpClient is reused
 * across calls.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.util.Log;

import com.google.common.base.Strings;

import eu.pelnemex.conversations.Config;

import global.omemo.app.policy.PolicyManager;

import java.time.Instant;
import java.time.format.DateTimeParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches live aircraft state vectors from the portal's aviation cache
 * (GET /api/v1/aviation/aircraft), using the device's activated base URL and
 * bearer token. All calls are blocking — invoke from a background thread.
 * Network and parse failures come back in the error field.
 */
public final class AviationCacheClient {

    /**
     * Sharing one client reuses its connection pool. Connect is limited to 8 s and each read to 15
     * s, and the whole call is capped at 20 s whatever the individual phases take.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .build();

    /** A viewport bounding box, on the wire south/west/north/east. */
    public static final class Bbox {
        public final double southLat;
        public final double westLon;
        public final double northLat;
        public final double eastLon;

        /**
         * The four values are not checked against each other; they go into the query exactly as
         * given.
         */
        public Bbox(double southLat, double westLon, double northLat, double eastLon) {
            this.southLat = southLat;
            this.westLon = westLon;
            this.northLat = northLat;
            this.eastLon = eastLon;
        }
    }

    /** Result of a cache fetch: either a list of aircraft or an error. */
    public static final class Result {
        /** The observed aircraft in the requested region; empty on failure. */
        public final List<Aircraft> aircraft;
        /** Non-null on failure. */
        public final String error;

        /**
         * Private so results come from ok or failed; failed always supplies an immutable empty
         * list, so callers can iterate aircraft without a null check.
         */
        private Result(List<Aircraft> aircraft, String error) {
            this.aircraft = aircraft;
            this.error = error;
        }

        public static Result ok(List<Aircraft> aircraft) {
            return new Result(aircraft, null);
        }

        public static Result failed(String error) {
            return new Result(Collections.emptyList(), error);
        }

        /**
         * Only failed sets an error, so this is the single test callers need.
         */
        public boolean isError() {
            return error != null;
        }
    }

    private AviationCacheClient() {
    }

    /**
     * Fetch aircraft observed in {@code bbox} within the last {@code maxAgeMinutes}. Blocking.
     */
    public static Result fetch(Context context, Bbox bbox, int maxAgeMinutes) {
        try {
            PolicyManager pm = new PolicyManager(context);
            String base = pm.getBaseUrl();
            String token = pm.getDeviceToken();
            // A missing base URL or token fails before any network request is made.
            if (Strings.isNullOrEmpty(base) || Strings.isNullOrEmpty(token)) {
                return Result.failed("device not activated");
            }
            // The doubles are appended with Java's default formatting, for example
            // south=51.5&west=-0.25, without URL encoding.
            String url = base + "/api/v1/aviation/aircraft"
                    + "?south=" + bbox.southLat
                    + "&west=" + bbox.westLon
                    + "&north=" + bbox.northLat
                    + "&east=" + bbox.eastLon
                    + "&maxAgeMinutes=" + maxAgeMinutes;
            Request req = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + token)
                    .get()
                    .build();
            // Try-with-resources closes the response, and with it the body, on every return path.
            try (Response resp = CLIENT.newCall(req).execute()) {
                ResponseBody body = resp.body();
                // A non-2xx status or a missing body gives an error such as "portal HTTP 503".
                if (!resp.isSuccessful() || body == null) {
                    return Result.failed("portal HTTP " + resp.code());
                }
                // The whole body is read into memory; text that is not a JSON object throws
                // JSONException, which is caught below.
                JSONObject json = new JSONObject(body.string());
                // optJSONArray returns null when the key is absent or not an array, so both cases
                // count as malformed.
                JSONArray arr = json.optJSONArray("aircraft");
                if (arr == null) {
                    return Result.failed("malformed response");
                }
                // Sized for the full array, although skipped entries may leave it shorter.
                List<Aircraft> out = new ArrayList<>(arr.length());
                long now = System.currentTimeMillis();
                // Entries that are not objects, lack icao24, or lack either coordinate are skipped
                // rather than failing the whole fetch.
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject r = arr.optJSONObject(i);
                    if (r == null) continue;
                    String icao = r.optString("icao24", null);
                    if (icao == null || icao.isEmpty()) continue;
                    // optDouble returns NaN when the key is missing or not numeric, which the NaN
                    // check below treats as absent.
                    double lat = r.optDouble("lat", Double.NaN);
                    double lon = r.optDouble("lon", Double.NaN);
                    if (Double.isNaN(lat) || Double.isNaN(lon)) continue;
                    // isNull is true for both a missing key and an explicit JSON null, so either
                    // case yields a null field rather than NaN.
                    out.add(new Aircraft(
                            icao,
                            r.isNull("callsign") ? null : r.optString("callsign", null),
                            lat,
                            lon,
                            r.isNull("altitudeFt") ? null : r.optDouble("altitudeFt"),
                            r.isNull("speedKts") ? null : r.optDouble("speedKts"),
                            r.isNull("trackDeg") ? null : r.optDouble("trackDeg"),
                            r.isNull("verticalFpm") ? null : r.optDouble("verticalFpm"),
                            r.optBoolean("onGround", false),
                            observedAtMillis(r.optString("updatedAt", null), now),
                            null));
                }
                // An empty array still succeeds, giving an empty list.
                return Result.ok(out);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Log.d(Config.LOGTAG + "/aviation-cache", "fetch failed", e);
            String msg = e.getMessage();
            // Exceptions without a message, including parse errors, are reported as "network
            // error".
            return Result.failed(Strings.isNullOrEmpty(msg) ? "network error" : msg);
        }
    }

    /**
     * Instant.parse needs a full ISO-8601 instant with a zone such as a trailing Z; empty or
     * unparseable text falls back to the fetch time, so all such rows share one timestamp.
     */
    private static long observedAtMillis(String isoInstant, long fallbackMillis) {
        if (Strings.isNullOrEmpty(isoInstant)) {
            return fallbackMillis;
        }
        try {
            return Instant.parse(isoInstant).toEpochMilli();
        } catch (DateTimeParseException e) {
            return fallbackMillis;
        }
    }
}
