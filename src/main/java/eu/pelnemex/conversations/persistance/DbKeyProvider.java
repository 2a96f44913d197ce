package eu.pelnemex.conversations.persistance;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The key of the encrypted {@code history} database: a random 32-byte device seed made on first use
 * and kept in the app's private preferences, handed to SQLCipher as a raw key.
 */
public final class DbKeyProvider {

    private static final String PREFS = "db_key";
    private static final String SEED = "device_seed";

    private DbKeyProvider() {}

    /** The seed, made and stored when there is none yet. */
    public static synchronized byte[] getOrCreateDeviceSeed(Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String stored = prefs.getString(SEED, null);
        if (stored != null) return Base64.decode(stored, Base64.NO_WRAP);
        final byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        prefs.edit().putString(SEED, Base64.encodeToString(seed, Base64.NO_WRAP)).commit();
        return seed;
    }

    /** The key the database opens with. */
    public static byte[] getDbKey(Context context) {
        return getOrCreateDeviceSeed(context);
    }

    /** SQLCipher's raw-key form of {@code key}: {@code x'<hex>'}, so no key derivation runs. */
    public static byte[] toSqlcipherRawKey(byte[] key) {
        final StringBuilder hex = new StringBuilder("x'");
        for (byte b : key) hex.append(String.format("%02x", b));
        return hex.append('\'').toString().getBytes(StandardCharsets.US_ASCII);
    }
}
