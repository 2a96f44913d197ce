/*
 * Builds the list of alert candidates for one site from an alert report and a storm watch,
 * filtered by the user's preferences. Official alerts qualify only when their severity falls in
 * the warning band. Storms qualify when their category is selected and either their current
 * position or a track point lies within the alert radius of the site. Each candidate carries a key
 * built from the source id, which callers compare across runs to tell new alerts from ones already
 * seen, and the returned list is sorted by that key.
 */
package global.omemo.app.miniapps.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Candidate model for official warnings and nearby tropical storms, kept free of WorkManager and
 * notification code.
 */
final class WeatherAlertRules {
    private static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * Applied separately to the storm's current position and to each of its track points, so one
     * point within 1500 km is enough.
     */
    private static final double ALERT_RADIUS_KM = 1500.0;

    private WeatherAlertRules() {
    }

    public static final class Candidate {
        /**
         * Either "warning:<id>" or "storm:<id>:<category>", so a storm that changes category
         * produces a new key and counts as a new candidate.
         */
        final String key;
        final String title;
        final String body;

        public Candidate(String key, String title, String body) {
            this.key = key;
            this.title = title;
            this.body = body;
        }
    }

    public static List<Candidate> candidates(WeatherClient.Report report, WeatherClient.StormWatch watch,
                                      WeatherAlertPrefs.Preference prefs, String siteLabel, double lat, double lon) {
        List<Candidate> out = new ArrayList<>();
        // Without a label the site reads as coordinates to two decimals, e.g. 12.3456, -7.891
        // becomes "12.35, -7.89"; Locale.US keeps the decimal separator a dot.
        String site = (siteLabel == null || siteLabel.isEmpty()) ? String.format(Locale.US, "%.2f, %.2f", lat, lon) : siteLabel;
        // Alerts are skipped entirely unless the report says alerts are covered for this place.
        if (prefs.warnings && report != null && report.alertsCovered) {
            for (WeatherClient.Alert a : report.alerts) {
                if (!"warning".equalsIgnoreCase(severityBand(a.severity))) continue;
                out.add(new Candidate("warning:" + a.id, a.event,
                        a.headline != null && !a.headline.isEmpty() ? a.headline : "Official warning for " + site));
            }
        }
        if (watch != null && watch.available) {
            for (WeatherClient.Storm s : watch.storms) {
                // The category check runs first, so unselected or unknown categories never reach
                // the distance computation.
                if (!selected(prefs, s.category) || !nearSite(s, lat, lon)) continue;
                String kind = kindOf(s.category);
                // The leading space lets the title join directly onto the kind, e.g. "Hurricane"
                // plus " Ana" gives "Hurricane Ana".
                String name = s.name != null && !s.name.trim().isEmpty() ? " " + s.name.trim() : "";
                out.add(new Candidate("storm:" + s.id + ":" + s.category, kind + name,
                        site + " · " + detail(s, site)));
            }
        }
        // Sort by key so the order does not depend on the provider's ordering.
        Collections.sort(out, (a, b) -> a.key.compareTo(b.key));
        return out;
    }

    private static String detail(WeatherClient.Storm s, String site) {
        if (s.maxWindMps == null) return "Active near " + site;
        // Converts meters per second to knots, e.g. 30 m/s times 1.943844 is 58.3, which rounds to
        // "58 kt sustained".
        return Math.round(s.maxWindMps * 1.943844) + " kt sustained";
    }

    /** Great-circle distance in kilometers. */
    public static double haversineKm(double aLat, double aLon, double bLat, double bLon) {
        double dLat = Math.toRadians(bLat - aLat);
        double dLon = Math.toRadians(bLon - aLon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine formula using the atan2 form, which stays numerically stable for both very
        // short and near-antipodal distances.
        return EARTH_RADIUS_KM * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    private static String kindOf(String category) {
        if (category == null) return "Tropical system";
        switch (category.toLowerCase(Locale.US)) {
            case "hurricane": return "Hurricane";
            case "storm": return "Tropical storm";
            case "depression": return "Tropical depression";
            default: return "Tropical system";
        }
    }

    private static boolean nearSite(WeatherClient.Storm s, double lat, double lon) {
        if (haversineKm(s.lat, s.lon, lat, lon) <= ALERT_RADIUS_KM) return true;
        if (s.track == null) return false;
        // Each track point is read as latitude at index 0 and longitude at index 1; null or
        // shorter entries are skipped rather than failing the check.
        for (double[] p : s.track) {
            if (p != null && p.length >= 2 && haversineKm(p[0], p[1], lat, lon) <= ALERT_RADIUS_KM) return true;
        }
        return false;
    }

    private static boolean selected(WeatherAlertPrefs.Preference p, String category) {
        // A null or unrecognized category is never selected, whatever the preferences say.
        if (category == null) return false;
        switch (category.toLowerCase(Locale.US)) {
            case "hurricane": return p.hurricanes;
            case "storm": return p.tropicalStorms;
            case "depression": return p.depressions;
            default: return false;
        }
    }

    /** Only extreme and severe alerts count as warnings; everything else is an advisory. */
    private static String severityBand(String severity) {
        // A null severity becomes the empty string and therefore an advisory.
        String s = severity == null ? "" : severity.toLowerCase(Locale.US);
        if ("extreme".equals(s) || "severe".equals(s)) return "warning";
        return "advisory";
    }
}
