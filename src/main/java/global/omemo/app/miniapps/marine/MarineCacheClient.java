/*
 * Makes a blocking, bearer-authenticated GET to the portal's marine vessel endpoint for a bounding
 * box and maximum position age, and turns the JSON reply into VesselUpdate objects. The base URL
 * and device token come from PolicyManager, and no request is sent if either is empty. Each
 * failure the code handles (no activation, non-2xx status or no body, missing vessels array, and
 * any I/O, JSON or runtime exception) comes back as a Result with an error string instead of being
 * thrown. Rows without a usable MMSI or coordinates are skipped silently.
 */
package global.omemo.app.miniapps.marine;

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
 * Fetches vessel positions from the portal's marine cache using the
 * activated PolicyManager credentials.
 */
public final class MarineCacheClient {
    /**
     * One client shared by every fetch, so connections are pooled across calls.
     */
    private static final OkHttpClient CLIENT;

    static {
        OkHttpClient.Builder b = new OkHttpClient.Builder();
        b.connectTimeout(8, TimeUnit.SECONDS);
        b.readTimeout(15, TimeUnit.SECONDS);
        // The call timeout caps the whole request, connecting, sending and reading together, at 20
        // seconds even when each phase is within its own limit.
        b.callTimeout(20, TimeUnit.SECONDS);
        CLIENT = b.build();
    }

    private MarineCacheClient() {}

    /**
     * Bounding box in the portal query's south/west/north/east orientation.
     */
    public static final class Bbox {
        /**
         * Values go into the query string as given, with no range or order check.
         */
        public final double southLat;
        public final double westLon;
        public final double northLat;
        public final double eastLon;

        public Bbox(double southLat, double westLon, double northLat, double eastLon) {
            this.southLat = southLat;
            this.westLon = westLon;
            this.northLat = northLat;
            this.eastLon = eastLon;
        }
    }

    /**
     * A failed Result always carries an empty vessel list, so callers can read vessels without a
     * null check.
     */
    public static final class Result {
        public final List<VesselUpdate> vessels;
        /** null on success; short message on failure. */
        public final String error;

        private Result(List<VesselUpdate> vessels, String error) {
            this.vessels = vessels;
            this.error = error;
        }

        public static Result ok(List<VesselUpdate> vessels) {
            return new Result(vessels, null);
        }

        public static Result failed(String error) {
            // Collections.emptyList is immutable; adding to a failed result's list throws.
            return new Result(Collections.emptyList(), error);
        }

        public boolean isError() {
            return error != null;
        }
    }

    /** Synchronous call — invoke OFF the main thread. */
    public static Result fetch(Context ctx, Bbox bbox, int maxAgeMinutes) {
        // The try covers PolicyManager as well, so an exception while reading credentials also
        // becomes a failed Result.
        try {
            PolicyManager pm = new PolicyManager(ctx);
            String baseUrl = pm.getBaseUrl();
            String token = pm.getDeviceToken();
            if (Strings.isNullOrEmpty(baseUrl) || Strings.isNullOrEmpty(token)) {
                return Result.failed("device not activated");
            }

            // Coordinates are appended via Double's string form without URL encoding, e.g. south
            // 51.5 becomes "south=51.5".
            String url = baseUrl + "/api/v1/marine/vessels?south=" + bbox.southLat
                    + "&west=" + bbox.westLon
                    + "&north=" + bbox.northLat
                    + "&east=" + bbox.eastLon
                    + "&maxAgeMinutes=" + maxAgeMinutes;
            Request.Builder rb = new Request.Builder()
                    .url(url)
                    .header("Authorization", "Bearer " + token)
                    .get();
            Request req = rb.build();

            // try-with-resources closes the response on every return path, releasing the
            // connection.
            try (Response resp = CLIENT.newCall(req).execute()) {
                ResponseBody body = resp.body();
                // For example, a 401 reply yields the error "portal HTTP 401".
                if (!resp.isSuccessful() || body == null) {
                    return Result.failed("portal HTTP " + resp.code());
                }
                // The whole body is read into memory; invalid JSON throws JSONException, handled
                // below.
                JSONObject envelope = new JSONObject(body.string());
                JSONArray rows = envelope.optJSONArray("vessels");
                if (rows == null) {
                    return Result.failed("malformed response");
                }
                ArrayList<VesselUpdate> vessels = new ArrayList<>(rows.length());
                long now = System.currentTimeMillis();
                for (int index = 0; index < rows.length(); index++) {
                    JSONObject row = rows.optJSONObject(index);
                    if (row == null) continue;
                    long mmsi;
                    try {
                        // The MMSI is read as a string, so both a JSON string and a JSON number
                        // work; a missing MMSI defaults to "0" and is then skipped, as is a
                        // non-integer one.
                        mmsi = Long.parseLong(row.optString("mmsi", "0"));
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    if (mmsi == 0) continue;
                    double latitude = row.optDouble("lat", Double.NaN);
                    double longitude = row.optDouble("lon", Double.NaN);
                    // Missing or non-numeric lat/lon default to NaN, which drops the row.
                    if (Double.isNaN(latitude) || Double.isNaN(longitude)) continue;
                    // isNull is true for a missing key as well as an explicit JSON null, so both
                    // give null here rather than NaN.
                    Double courseOverGround = row.isNull("cog")
                            ? null : row.optDouble("cog");
                    Double speedOverGround = row.isNull("sog")
                            ? null : row.optDouble("sog");
                    String name = row.isNull("name")
                            ? null : row.optString("name", null);
                    // A missing or unparseable updatedAt is treated as reported at fetch time.
                    long reportedAt = reportedAtMillis(
                            row.optString("updatedAt", null), now);
                    vessels.add(new VesselUpdate(mmsi, latitude, longitude,
                            courseOverGround, speedOverGround, name, reportedAt));
                }
                return Result.ok(vessels);
            }
        } catch (IOException | JSONException | RuntimeException e) {
            Log.d(Config.LOGTAG + "/marine-cache", "fetch failed", e);
            String message = e.getMessage();
            // Exceptions with no message are reported as "network error".
            return Result.failed(Strings.isNullOrEmpty(message)
                    ? "network error" : message);
        }
    }

    private static long reportedAtMillis(String updatedAt, long fallback) {
        if (Strings.isNullOrEmpty(updatedAt)) return fallback;
        try {
            // Instant.parse takes an ISO-8601 instant; any text it rejects gives the fallback.
            return Instant.parse(updatedAt).toEpochMilli();
        } catch (DateTimeParseException ignored) {
            return fallback;
        }
    }
}
