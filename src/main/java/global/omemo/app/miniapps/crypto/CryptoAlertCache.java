package global.omemo.app.miniapps.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import java.math.BigDecimal;

/**
 * Last seen balance per watched address, persisted in a private
 * SharedPreferences file so the next fetch can compute a per-address delta.
 *
 *   key = "bal_" + id  → String amount (toPlainString)
 *   key = "ts_"  + id  → Long  capturedAtMillis
 *
 * Only the most recent value is kept (no history).
 */
public final class CryptoAlertCache {

    private static final String PREFS = "omemo.crypto.alerts";
    private static final String KEY_BAL = "bal_";
    private static final String KEY_TS  = "ts_";

    public static final class Entry {
        public final BigDecimal balance;
        public final long seenAtMillis;
        public Entry(BigDecimal balance, long seenAtMillis) {
            this.balance = balance;
            this.seenAtMillis = seenAtMillis;
        }
    }

    private final SharedPreferences prefs;

    public CryptoAlertCache(Context ctx) {
        // The application context is used so the cache can outlive the calling Activity.
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    @Nullable
    public Entry get(String chainAddressId) {
        String balStr = prefs.getString(KEY_BAL + chainAddressId, null);
        long ts = prefs.getLong(KEY_TS + chainAddressId, 0L);
        // Both keys must be present, and a zero timestamp counts as missing, so an entry is never
        // returned without a capture time.
        if (balStr == null || ts == 0L) return null;
        try {
            return new Entry(new BigDecimal(balStr), ts);
        } catch (NumberFormatException nfe) {
            return null;
        }
    }

    public void put(String chainAddressId, BigDecimal balance) {
        // Amount and timestamp go through one editor so they are committed together; apply()
        // persists asynchronously.
        prefs.edit()
                .putString(KEY_BAL + chainAddressId, balance.toPlainString())
                .putLong(KEY_TS + chainAddressId, System.currentTimeMillis())
                .apply();
    }

    public void remove(String chainAddressId) {
        prefs.edit()
                .remove(KEY_BAL + chainAddressId)
                .remove(KEY_TS + chainAddressId)
                .apply();
    }
}
