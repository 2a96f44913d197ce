package global.omemo.app.miniapps.weather;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Day/night terminator of the globe overlay, from an approximate solar
 * position. Pure functions.
 */
final class WeatherDayNight {

    private WeatherDayNight() {}

    /** Civil-twilight threshold for the sun's altitude. */
    static final double CIVIL_TWILIGHT_DEG = -6.0;
    /** Sunrise/sunset threshold for the sun's altitude. */
    static final double HORIZON_DEG = 0.0;
    /** Longitude grid of the outline: one point per degree. */
    private static final int LONGITUDE_STEP_DEG = 1;

    /**
     * The night side as one lat/lon ring around the globe.
     *
     * <p>For each longitude the latitude is solved at which the sun stands
     * exactly at <code>altitudeDeg</code>: writing
     * <code>sin(h) = sin(φ)·sin(δ) + cos(φ)·cos(δ)·cos(H)</code> as
     * <code>R·sin(φ + α)</code> with
     * <code>R = hypot(sin(δ), cos(δ)·cos(H))</code> and
     * <code>α = atan2(cos(δ)·cos(H), sin(δ))</code> gives
     * <code>φ = asin(sin(h)/R) − α</code>, or the other root
     * <code>π − asin(sin(h)/R) − α</code> when <code>sin(δ) &lt; 0</code>.
     *
     * @param altitudeDeg light boundary; <code>0</code> for sunset, <code>-6</code> for civil twilight
     * @return ring of {lon, lat} points (lon −180..+180), or <code>null</code>
     *         when some longitude has no solution
     */
    public static List<double[]> darkRegion(long epochMillis, double altitudeDeg) {
        final double declination = solarDeclinationRad(epochMillis);
        final double subsolarLon = subsolarLongitudeDeg(epochMillis);
        final double sinTarget = Math.sin(Math.toRadians(altitudeDeg));
        final ArrayList<double[]> side = new ArrayList<>();
        // -180..180 inclusive gives 361 points, both ends included.
        for (int lon = -180; lon <= 180; lon += LONGITUDE_STEP_DEG) {
            final Double lat = terminatorLatitude(
                    lon, subsolarLon, declination, sinTarget);
            // One longitude without a solution drops the whole outline. At -6° this happens where
            // R < sin 6°, which is possible near the equinoxes.
            if (lat == null) return null;
            side.add(new double[]{lon, lat});
        }
        // Close the ring over the pole on the night side.
        final double pole = clampLatitude(declination > 0 ? -90.0 : 90.0);
        final ArrayList<double[]> ring = new ArrayList<>(side.size() + 3);
        ring.addAll(side);
        ring.add(new double[]{180, pole});
        ring.add(new double[]{-180, pole});
        // Repeats the first point so the ring closes on itself.
        ring.add(side.get(0));
        return ring;
    }

    /** Fractional year in radians at <code>epochMillis</code>. */
    private static double fractionalYearRad(long epochMillis) {
        final ZonedDateTime utc = Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneOffset.UTC);
        final double day = utc.getDayOfYear() - 1;
        final double hoursIntoDay = utcHours(epochMillis);
        // 2π / 365
        return 0.01721420632103996 * (day + (hoursIntoDay - 12.0) / 24.0);
    }

    /** UTC wall-clock time as fractional hours (0..24). */
    private static double utcHours(long epochMillis) {
        final ZonedDateTime utc = Instant.ofEpochMilli(epochMillis)
                .atZone(ZoneOffset.UTC);
        // Resolution is one second, and milliseconds are ignored.
        return utc.getHour() + utc.getMinute() / 60.0
                + utc.getSecond() / 3600.0;
    }

    /**
     * Is the sun above the horizon at <code>lat</code>/<code>lon</code>
     * at <code>epochMillis</code>?
     */
    public static boolean isDaylight(double lat, double lon, long epochMillis) {
        final double decl = solarDeclinationRad(epochMillis);
        final double hourAngle = Math.toRadians(
                lon - subsolarLongitudeDeg(epochMillis));
        final double sinSun = Math.sin(Math.toRadians(lat)) * Math.sin(decl)
                + Math.cos(Math.toRadians(lat)) * Math.cos(decl)
                * Math.cos(hourAngle);
        // Strictly greater than zero, so a sun exactly on the horizon counts as night.
        return sinSun > 0;
    }

    // ─── sun position ────────────────────────────────────────────────

    /** Solar declination in radians (latitude of the subsolar point). */
    public static double solarDeclinationRad(long epochMillis) {
        final double fractionalYear = fractionalYearRad(epochMillis);
        // At fractional year 0 this gives about -0.4024 rad, or roughly -23.06°.
        return 0.006918
                - 0.399912 * Math.cos(fractionalYear)
                + 0.070257 * Math.sin(fractionalYear)
                - 0.006758 * Math.cos(2 * fractionalYear)
                + 0.000907 * Math.sin(2 * fractionalYear)
                - 0.002697 * Math.cos(3 * fractionalYear)
                + 0.001480 * Math.sin(3 * fractionalYear);
    }

    /**
     * Longitude of the subsolar point in degrees (−180..+180), from UTC
     * corrected by the equation of time.
     */
    public static double subsolarLongitudeDeg(long epochMillis) {
        final double fractionalYear = fractionalYearRad(epochMillis);
        // Equation of time in minutes.
        final double equationOfTimeMin = 229.18 * (0.000075
                + 0.001868 * Math.cos(fractionalYear)
                - 0.032077 * Math.sin(fractionalYear)
                - 0.014615 * Math.cos(2 * fractionalYear)
                - 0.040849 * Math.sin(2 * fractionalYear));
        // At 12:00 UTC on 1 January the equation of time is about -2.9 min. That gives an hour
        // angle of about -0.73° and a subsolar longitude of about +0.73°.
        final double sunHourAngleDeg = 15.0
                * (utcHours(epochMillis) - 12.0 + equationOfTimeMin / 60.0);
        // The subsolar point moves west as the hour angle grows.
        return normaliseLongitude(-sunHourAngleDeg);
    }

    private static Double terminatorLatitude(double lon,
                                             double subsolarLon,
                                             double declination,
                                             double sinTarget) {
        final double hourAngle = Math.toRadians(lon - subsolarLon);
        final double sinDecl = Math.sin(declination);
        final double cosDeclCosHour = Math.cos(hourAngle) * Math.cos(declination);
        final double amplitude = Math.hypot(sinDecl, cosDeclCosHour);
        // This happens only when sin δ ≈ 0 and cos H ≈ 0, i.e. near an equinox at 90° from the
        // subsolar meridian.
        if (amplitude < 1e-9) {
            // Sun altitude does not depend on latitude here: no solution.
            return null;
        }
        final double v = sinTarget / amplitude;
        // |sin h| > R means no latitude at this longitude reaches the target altitude.
        if (v < -1.0 || v > 1.0) return null;
        final double alpha = Math.atan2(cosDeclCosHour, sinDecl);
        double phi = Math.asin(v) - alpha;
        if (sinDecl < 0) {
            // With sin δ < 0 the in-range latitude is the other root of sin(φ + α) = v.
            phi = Math.PI - Math.asin(v) - alpha;
            if (phi > Math.PI) phi -= 2 * Math.PI;
        }
        // The root can leave ±90°, and the clamp caps the result at ±85°.
        return clampLatitude(Math.toDegrees(phi));
    }

    private static double clampLatitude(double latitude) {
        return Math.max(-85.0, Math.min(85.0, latitude));
    }

    public static double normaliseLongitude(double lon) {
        // Java % keeps the sign of the dividend, hence the correction. 190 → -170, -190 → 170, and
        // +180 maps to -180.
        double n = (lon + 180.0) % 360.0;
        if (n < 0) n += 360.0;
        return n - 180.0;
    }
}
