package global.omemo.app.miniapps.marine;

/**
 * One observation of a vessel at a point in time. Immutable value object.
 */
public final class VesselUpdate {
    /**
     * This is the identity key: the overlay caches one entry per MMSI.
     */
    public final long mmsi;
    /** WGS-84 decimal degrees. */
    public final double lat;
    /** WGS-84 decimal degrees. */
    public final double lon;
    /** Course over ground in degrees. {@code null} when not reported. */
    public final Double cog;
    /** Speed over ground, knots. {@code null} when not reported. */
    public final Double sog;
    /** Vessel name. {@code null} if not yet known. */
    public final String name;
    /** Wall-clock time of the observation, ms since epoch. */
    public final long timestampMillis;

    public VesselUpdate(
            final long mmsi,
            final double lat,
            final double lon,
            final Double cog,
            final Double sog,
            final String name,
            final long timestampMillis) {
        // Values are stored as given, with no range checks on latitude, longitude, course or
        // speed.
        this.mmsi = mmsi;
        this.lat = lat;
        this.lon = lon;
        this.cog = cog;
        this.sog = sog;
        this.name = name;
        this.timestampMillis = timestampMillis;
    }
}
