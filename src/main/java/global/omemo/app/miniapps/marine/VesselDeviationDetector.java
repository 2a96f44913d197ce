package global.omemo.app.miniapps.marine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Local watch over the AIS feed: keeps each vessel's last two reports and flags the ones that behave
 * unlike honest traffic — a vessel under way that goes silent (AIS switched off), a vessel that stops
 * reporting, an impossible speed (reported or implied by a position jump), or a sharp turn under way.
 */
public final class VesselDeviationDetector {

    public enum Kind { AIS_OFF_UNDERWAY, LOSS_OF_SIGNAL, SPEED_ANOMALY, COURSE_DEVIATION }

    public static final class Alert {
        public final long mmsi;
        /** null when the vessel never reported a name. */
        public final String name;
        public final Kind kind;
        public final String summary;
        /** The vessel's last report. */
        public final VesselUpdate snapshot;
        /** When this vessel first raised this kind of alert, for as long as it stays raised. */
        public final long firstSeenMillis;

        Alert(long mmsi, String name, Kind kind, String summary, VesselUpdate snapshot, long firstSeenMillis) {
            this.mmsi = mmsi;
            this.name = name;
            this.kind = kind;
            this.summary = summary;
            this.snapshot = snapshot;
            this.firstSeenMillis = firstSeenMillis;
        }
    }

    /** At or above this a vessel is under way. */
    static final double UNDERWAY_KNOTS = 2.0;
    static final long AIS_OFF_AFTER_MS = 10 * 60_000L;
    static final long SIGNAL_LOST_AFTER_MS = 30 * 60_000L;
    /** Vessels silent longer than this are forgotten. */
    static final long FORGET_AFTER_MS = 6 * 3600_000L;
    static final double MAX_PLAUSIBLE_KNOTS = 50.0;
    /** AIS sends 102.3 kn for "speed not available". */
    static final double SOG_NOT_AVAILABLE = 102.2;
    static final double SHARP_TURN_DEGREES = 90.0;
    static final long SHARP_TURN_WITHIN_MS = 5 * 60_000L;
    /** Reports closer in time than this give no usable implied speed. */
    static final long MIN_JUMP_INTERVAL_MS = 30_000L;

    private static final class Track {
        VesselUpdate previous;
        VesselUpdate last;
        String name;
    }

    private final Map<Long, Track> tracks = new HashMap<>();
    private final Map<String, Long> firstSeen = new HashMap<>();

    public synchronized void upsert(VesselUpdate update) {
        Track track = tracks.get(update.mmsi);
        if (track == null) {
            track = new Track();
            tracks.put(update.mmsi, track);
        } else if (update.timestampMillis <= track.last.timestampMillis) {
            // The same report comes back on every poll while the vessel is quiet.
            return;
        }
        track.previous = track.last;
        track.last = update;
        if (update.name != null && !update.name.trim().isEmpty()) track.name = update.name.trim();
    }

    /** The alerts raised now, the most recently raised first. */
    public List<Alert> evaluate() {
        return evaluate(System.currentTimeMillis());
    }

    synchronized List<Alert> evaluate(long now) {
        final List<Alert> out = new ArrayList<>();
        final Map<String, Long> stillRaised = new HashMap<>();
        for (Iterator<Track> it = tracks.values().iterator(); it.hasNext(); ) {
            final Track t = it.next();
            final long silentMs = now - t.last.timestampMillis;
            if (silentMs > FORGET_AFTER_MS) {
                it.remove();
                continue;
            }
            final double sog = t.last.sog == null || t.last.sog > SOG_NOT_AVAILABLE ? -1 : t.last.sog;
            Kind kind = null;
            String summary = null;
            if (sog >= UNDERWAY_KNOTS && silentMs >= AIS_OFF_AFTER_MS) {
                kind = Kind.AIS_OFF_UNDERWAY;
                summary = String.format(Locale.US, "Silent for %d min after reporting %.1f kn",
                        silentMs / 60_000L, sog);
            } else if (silentMs >= SIGNAL_LOST_AFTER_MS) {
                kind = Kind.LOSS_OF_SIGNAL;
                summary = String.format(Locale.US, "No report for %d min", silentMs / 60_000L);
            } else if (sog > MAX_PLAUSIBLE_KNOTS) {
                kind = Kind.SPEED_ANOMALY;
                summary = String.format(Locale.US, "Reports %.1f kn", sog);
            } else if (t.previous != null) {
                final long dt = t.last.timestampMillis - t.previous.timestampMillis;
                final double implied = dt < MIN_JUMP_INTERVAL_MS ? 0
                        : nauticalMiles(t.previous, t.last) / (dt / 3_600_000.0);
                if (implied > MAX_PLAUSIBLE_KNOTS) {
                    kind = Kind.SPEED_ANOMALY;
                    summary = String.format(Locale.US, "Position jumped %.1f nm in %d s (%.0f kn)",
                            nauticalMiles(t.previous, t.last), dt / 1000L, implied);
                } else if (dt <= SHARP_TURN_WITHIN_MS && turn(t.previous, t.last) >= SHARP_TURN_DEGREES) {
                    kind = Kind.COURSE_DEVIATION;
                    summary = String.format(Locale.US, "Turned %.0f° within %d s",
                            turn(t.previous, t.last), dt / 1000L);
                }
            }
            if (kind == null) continue;
            final String key = t.last.mmsi + ":" + kind.name();
            final Long since = firstSeen.get(key);
            final long raisedAt = since != null ? since : now;
            stillRaised.put(key, raisedAt);
            out.add(new Alert(t.last.mmsi, t.name, kind, summary, t.last, raisedAt));
        }
        firstSeen.clear();
        firstSeen.putAll(stillRaised);
        out.sort((a, b) -> Long.compare(b.firstSeenMillis, a.firstSeenMillis));
        return out;
    }

    /** The change of course between two reports of a vessel under way in both, 0 when either is not. */
    private static double turn(VesselUpdate a, VesselUpdate b) {
        if (a.cog == null || b.cog == null || a.sog == null || b.sog == null
                || a.sog < UNDERWAY_KNOTS || b.sog < UNDERWAY_KNOTS) return 0;
        final double d = Math.abs(a.cog - b.cog) % 360;
        return d > 180 ? 360 - d : d;
    }

    private static double nauticalMiles(VesselUpdate a, VesselUpdate b) {
        final double dLat = Math.toRadians(b.lat - a.lat);
        final double dLon = Math.toRadians(b.lon - a.lon);
        final double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3440.065 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }
}
