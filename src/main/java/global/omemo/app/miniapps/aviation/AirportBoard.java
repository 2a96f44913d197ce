package global.omemo.app.miniapps.aviation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Geometry for an arrivals/departures board: classifies aircraft around a
 * centre point as arriving, departing or neither. Arrivals track toward the
 * centre, departures track away from it.
 */
final class AirportBoard {

    /** Contacts farther than this are never classified as arriving or departing. */
    private static final double MAX_MOVEMENT_M = 50_000;
    /** Vertical rate limit (ft/min): arrivals climb slower than this,
     *  departures descend slower than its negative. */
    private static final double CLIMB_FPM = 196.85; // ~1 m/s
    /** Half-angle of the approach/departure cones (degrees). */
    private static final double CONE_DEG = 70;

    /**
     * Mean Earth radius; with it one degree of latitude is about 111,195 m.
     */
    private static final double EARTH_RADIUS_M = 6_371_000;
    private static final double METRES_PER_NM = 1852.0;

    private static final String[] COMPASS = {
        "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
        "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"
    };

    private AirportBoard() {
    }

    /** Which tab bucket an aircraft belongs to. */
    public enum Movement {
        ARRIVING,
        DEPARTING,
        NEITHER
    }

    /** One aircraft summarised relative to the centre used for the board. */
    public static final class Contact {
        final Aircraft aircraft;
        /** Great-circle distance from the centre, metres. */
        final double distanceM;
        /** Bearing from the centre to the aircraft, degrees 0–360. */
        final double bearingDeg;
        final Movement movement;

        public Contact(Aircraft aircraft, double distanceM, double bearingDeg, Movement movement) {
            this.aircraft = aircraft;
            this.distanceM = distanceM;
            this.bearingDeg = bearingDeg;
            this.movement = movement;
        }
    }

    /**
     * Great-circle distance in metres between two lat/lon points.
     */
    public static double distanceM(double lat1, double lon1, double lat2, double lon2) {
        // Haversine formula on a spherical Earth.
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double dPhi = Math.toRadians(lat2 - lat1);
        double dLambda = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dPhi / 2) * Math.sin(dPhi / 2)
            + Math.cos(phi1) * Math.cos(phi2) * Math.sin(dLambda / 2) * Math.sin(dLambda / 2);
        return EARTH_RADIUS_M * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Initial compass bearing from point 1 to point 2 in degrees 0–360.
     */
    public static double bearingDeg(double lat1, double lon1, double lat2, double lon2) {
        double phi1 = Math.toRadians(lat1);
        double phi2 = Math.toRadians(lat2);
        double lambda = Math.toRadians(lon2 - lon1);
        double y = Math.sin(lambda) * Math.cos(phi2);
        double x = Math.cos(phi1) * Math.sin(phi2)
            - Math.sin(phi1) * Math.cos(phi2) * Math.cos(lambda);
        // atan2 yields -180..180; adding 360 and taking the remainder maps it to [0, 360), e.g.
        // -90 becomes 270.
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }

    /**
     * Minimal angular difference between two headings, in [0, 180].
     */
    public static double angleDelta(double a, double b) {
        // Java % keeps the sign of the dividend, and the +540 keeps the middle term non-negative.
        // E.g. a=350, b=10: (340+540)%360 = 160, |160-180| = 20.
        double delta = Math.abs(((a - b) % 360 + 540) % 360 - 180);
        return delta;
    }

    /**
     * Classify one measured contact as arriving, departing or neither.
     */
    public static Movement classify(Aircraft a, double distanceM, double bearingDeg, double maxDistanceM) {
        // Ground traffic and aircraft without a track are never classified.
        if (a.onGround) return Movement.NEITHER;
        if (a.trackDeg == null) return Movement.NEITHER;
        // The effective radius is the smaller of the caller's limit and 50 km.
        if (distanceM > Math.min(maxDistanceM, MAX_MOVEMENT_M)) return Movement.NEITHER;

        Double vertical = a.verticalFpm;

        // Bearing runs from centre to aircraft, so tracking along it means moving away, and the
        // reverse bearing means moving toward the centre. E.g. an aircraft due east (bearing 90)
        // on track 270 is heading towards.
        boolean headingAway = angleDelta(a.trackDeg, bearingDeg) < CONE_DEG;
        boolean headingTowards = angleDelta(a.trackDeg, (bearingDeg + 180) % 360) < CONE_DEG;

        // Arriving is tested first. The cones are strict and 70° each, so they cannot overlap;
        // tracks 70–110° off the bearing are neither. A missing vertical rate counts as level.
        if (headingTowards && (vertical == null || vertical < CLIMB_FPM)) {
            return Movement.ARRIVING;
        }
        if (headingAway && (vertical == null || vertical > -CLIMB_FPM)) {
            return Movement.DEPARTING;
        }
        return Movement.NEITHER;
    }

    /**
     * Build a board around (centreLat, centreLon) for all visible contacts
     * within maxDistanceM metres, sorted by distance ascending.
     */
    public static List<Contact> around(List<Aircraft> aircraft, double centreLat, double centreLon,
                               double maxDistanceM) {
        List<Contact> out = new ArrayList<>();
        if (aircraft == null) return out;
        for (Aircraft a : aircraft) {
            double d = distanceM(centreLat, centreLon, a.lat, a.lon);
            // Contacts beyond maxDistanceM are dropped, not listed as NEITHER.
            if (d > maxDistanceM) continue;
            double b = bearingDeg(centreLat, centreLon, a.lat, a.lon);
            out.add(new Contact(a, d, b, classify(a, d, b, maxDistanceM)));
        }
        // Collections.sort is stable, so contacts at equal distance keep input order.
        Collections.sort(out, (x, y) -> Double.compare(x.distanceM, y.distanceM));
        return out;
    }

    /**
     * Keeps the board's distance order; board must not be null.
     */
    public static List<Contact> filter(List<Contact> board, Movement want) {
        List<Contact> out = new ArrayList<>();
        for (Contact c : board) if (c.movement == want) out.add(c);
        return out;
    }

    public static String compass(double deg) {
        // Sixteen points of 22.5°. The input is normalised so negatives work, and the final modulo
        // wraps to N. E.g. 350 gives round(15.56) = 16, which wraps to N; 11.25 gives NNE.
        int idx = (int) Math.round((deg % 360 + 360) % 360 / 22.5) % COMPASS.length;
        return COMPASS[idx];
    }

    public static String distance(double metres) {
        // Below one nautical mile, metres are rounded to the nearest 10, e.g. 1234 gives "1230 m".
        // Otherwise one-decimal nm, e.g. 2778 gives "1.5 nm"; Locale.US keeps the decimal point.
        if (metres < METRES_PER_NM) {
            return Math.round(metres / 10) * 10 + " m";
        }
        return String.format(Locale.US, "%.1f nm", metres / METRES_PER_NM);
    }
}
