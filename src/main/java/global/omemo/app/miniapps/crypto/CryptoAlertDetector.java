package global.omemo.app.miniapps.crypto;

import androidx.annotation.Nullable;

import java.math.BigDecimal;
import java.util.Locale;

/**
 * Computes per-address balance deltas against the persisted snapshot and
 * decides whether the change is severe enough to raise an alert.
 *
 * Rules:
 *  - (delta &gt; threshold OR (alertOnDrop AND delta &lt; -threshold)) AND age &lt;= 7 days
 *    → Severity.ALERT
 *  - cached entry missing or no change → "↳ tap to see history" trail, severity NONE
 */
public final class CryptoAlertDetector {

    private CryptoAlertDetector() { /* no instances */ }

    /** Default minimum-delta floor used when no per-watch threshold is configured. */
    private static final BigDecimal DEFAULT_MIN_DELTA = new BigDecimal("0");

    /** 7-day staleness window — deltas older than this are demoted to NONE. */
    private static final long STALE_THRESHOLD_MS = 7L * 24L * 60L * 60L * 1000L;

    public enum Severity { NONE, ALERT }

    public static final class Result {
        public final Severity severity;
        public final String trail;
        public final BigDecimal delta;
        public Result(Severity severity, String trail, BigDecimal delta) {
            this.severity = severity;
            this.trail = trail;
            this.delta = delta;
        }
    }

    public static Result detect(BigDecimal current,
                                @Nullable CryptoAlertCache.Entry prior,
                                String symbol) {
        return detect(current, prior, symbol, DEFAULT_MIN_DELTA, false);
    }

    public static Result detect(BigDecimal current,
                                @Nullable CryptoAlertCache.Entry prior,
                                String symbol,
                                @Nullable BigDecimal userMinDelta,
                                boolean alertOnDrop) {
        if (prior == null) {
            return new Result(Severity.NONE, "↳ tap to see history", null);
        }
        long age = System.currentTimeMillis() - prior.seenAtMillis;
        BigDecimal delta = current.subtract(prior.balance);

        // ZERO is returned rather than null so callers can tell "no change" apart from "no prior
        // snapshot".
        if (delta.signum() == 0) {
            return new Result(Severity.NONE, "↳ tap to see history", BigDecimal.ZERO);
        }

        BigDecimal threshold = userMinDelta == null ? DEFAULT_MIN_DELTA : userMinDelta;

        // Always render the delta trail row when there is any change. The
        // ALERT severity only fires when the movement crosses the threshold,
        // so changes below it still show how much the wallet moved.
        String trail = formatTrail(delta, symbol, relativeAge(age));

        // This is a strict comparison, so a delta exactly equal to the threshold never fires. With
        // the default threshold of 0, every rise fires.
        boolean crossesThreshold = delta.compareTo(threshold) > 0;
        // Drops fire only when alertOnDrop is set. Example: with threshold 0.5, a delta of -0.7
        // fires and a delta of -0.5 does not.
        boolean crossesDrop = alertOnDrop
                && delta.compareTo(threshold.negate()) < 0;
        // The age check is inclusive, so a snapshot exactly 7 days old can still raise ALERT.
        boolean fire = (crossesThreshold || crossesDrop)
                && age <= STALE_THRESHOLD_MS;
        Severity sev = fire ? Severity.ALERT : Severity.NONE;
        return new Result(sev, trail, delta);
    }

    private static String formatTrail(BigDecimal delta, String symbol, String age) {
        BigDecimal abs = delta.abs();
        // Example: a delta of -1.2500 with symbol BTC and an age of 3h renders as "↳ -1.25 BTC ·
        // 3h ago".
        BigDecimal display = abs.signum() == 0
                ? BigDecimal.ZERO
                : abs.stripTrailingZeros();
        String sign = delta.signum() > 0 ? "+" : "-";
        return String.format(Locale.US, "↳ %s%s %s · %s",
                sign, display.toPlainString(), symbol, age);
    }

    /**
     * Each unit is truncated, so 90 minutes gives "1h ago" and 47 hours gives "1d ago".
     */
    private static String relativeAge(long ageMs) {
        long seconds = ageMs / 1000L;
        if (seconds < 60L) return seconds + "s ago";
        long minutes = seconds / 60L;
        if (minutes < 60L) return minutes + "m ago";
        long hours = minutes / 60L;
        if (hours < 24L) return hours + "h ago";
        long days = hours / 24L;
        return days + "d ago";
    }
}
