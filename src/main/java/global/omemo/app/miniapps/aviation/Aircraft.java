/*
 * Holds one aircraft position report in final fields, with boxed fields left null when a value is
 * absent, and maps a numeric category code to a display label.
 */
package global.omemo.app.miniapps.aviation;

public final class Aircraft {
    public final String icao24;
    public final String callsign;
    public final double lat;
    public final double lon;
    /**
     * Boxed so null can mean no value. AirportBoard.classify treats a null trackDeg as
     * unclassifiable, and it lets a null verticalFpm pass both of its vertical-rate checks.
     */
    public final Double altitudeFt;
    public final Double speedKts;
    public final Double trackDeg;
    public final Double verticalFpm;
    public final boolean onGround;
    public final long lastContactMillis;
    public final Integer category;

    public Aircraft(String icao24, String callsign, double lat, double lon,
             Double altitudeFt, Double speedKts, Double trackDeg,
             Double verticalFpm, boolean onGround, long lastContactMillis,
             Integer category) {
        this.icao24 = icao24;
        this.callsign = callsign;
        this.lat = lat;
        this.lon = lon;
        this.altitudeFt = altitudeFt;
        this.speedKts = speedKts;
        this.trackDeg = trackDeg;
        this.verticalFpm = verticalFpm;
        this.onGround = onGround;
        this.lastContactMillis = lastContactMillis;
        this.category = category;
    }

    /** Readable label for a transponder category code, or null. */
    public static String categoryLabel(Integer cat) {
        // A null input returns null before the switch, since switching on a null Integer would
        // unbox it and throw NullPointerException.
        if (cat == null) return null;
        switch (cat) {
            case 1: return "Light";
            case 2: return "Small";
            case 3: return "Large";
            case 4: return "Heavy / High-vortex";
            case 5: return "Heavy";
            case 6: return "High-performance";
            case 7: return "Rotorcraft";
            case 8: return "Glider";
            case 9: return "Lighter-than-air";
            case 10: return "Parachutist";
            case 11: return "Ultralight";
            // Code 12, zero, negative codes and anything above 19 fall through to default and
            // return null.
            case 13: return "UAV";
            case 14: return "Space vehicle";
            case 15: return "Surface emergency";
            case 16: return "Surface service";
            // The three codes 17, 18 and 19 share one label.
            case 17: case 18: case 19: return "Obstacle";
            default: return null;
        }
    }
}
