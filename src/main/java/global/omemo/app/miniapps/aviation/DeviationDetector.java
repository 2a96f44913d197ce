package global.omemo.app.miniapps.aviation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Flags anomalies in each live feed snapshot: a transponder reporting ground while at altitude, an
 * airborne contact that has gone quiet, and an extreme vertical rate. Kept across polls so each
 * alert carries the time it was first raised; an alert that clears starts afresh when it returns.
 */
final class DeviationDetector {
    /** Above this, a ground report cannot be right. */
    static final double GROUND_FAULT_ALTITUDE_FT = 1500;
    /** An airborne contact this old has lost its signal. */
    static final long SIGNAL_LOST_AFTER_MS = 120_000L;
    /** Vertical rates at or beyond this (either way) deviate from normal flight. */
    static final double DEVIATION_RATE_FPM = 6000;

    enum Kind { GROUND_AT_ALTITUDE, LOSS_OF_SIGNAL, ALTITUDE_DEVIATION }

    static final class Alert {
        final String icao24;
        final String callsign;
        final Kind kind;
        final String summary;
        final long firstSeenMillis;
        final Aircraft snapshot;

        Alert(Aircraft snapshot, Kind kind, String summary, long firstSeenMillis) {
            this.icao24 = snapshot.icao24;
            this.callsign = snapshot.callsign;
            this.kind = kind;
            this.summary = summary;
            this.firstSeenMillis = firstSeenMillis;
            this.snapshot = snapshot;
        }
    }

    private Map<String, Long> firstSeen = new HashMap<>();

    List<Alert> evaluate(List<Aircraft> snapshot) {
        long now = System.currentTimeMillis();
        Map<String, Long> seen = new HashMap<>();
        List<Alert> alerts = new ArrayList<>();
        for (Aircraft a : snapshot) {
            Kind kind = null;
            String summary = null;
            if (a.onGround && a.altitudeFt != null && a.altitudeFt > GROUND_FAULT_ALTITUDE_FT) {
                kind = Kind.GROUND_AT_ALTITUDE;
                summary = String.format(Locale.US, "Reports on ground at %,.0f ft", a.altitudeFt);
            } else if (!a.onGround && now - a.lastContactMillis >= SIGNAL_LOST_AFTER_MS) {
                kind = Kind.LOSS_OF_SIGNAL;
                summary = String.format(Locale.US, "No position for %d min", (now - a.lastContactMillis) / 60_000L);
            } else if (!a.onGround && a.verticalFpm != null && Math.abs(a.verticalFpm) >= DEVIATION_RATE_FPM) {
                kind = Kind.ALTITUDE_DEVIATION;
                summary = String.format(Locale.US, "%s at %+,.0f fpm", a.verticalFpm < 0 ? "Descending" : "Climbing", a.verticalFpm);
            }
            if (kind == null) continue;
            String key = a.icao24 + ':' + kind.name();
            Long first = firstSeen.get(key);
            long since = first != null ? first : now;
            seen.put(key, since);
            alerts.add(new Alert(a, kind, summary, since));
        }
        firstSeen = seen;
        return alerts;
    }
}
