package eu.pelnemex.conversations.persistance;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.io.BaseEncoding;

import global.omemo.app.lock.AppLockState;
import global.omemo.app.lock.PassphraseManager;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The key of the encrypted {@code history} database: without an app password, a random 32-byte device
 * seed made on first use and kept in the app's private preferences; with one, the key that unlocking
 * gives (the database is rekeyed to it). Handed to SQLCipher as a raw key.
 */
public final class DbKeyProvider {

    private static final String PREFS = "db_key";
    private static final String SEED = "device_seed_hex";

    private DbKeyProvider() {}

    /** The seed, made and stored when there is none yet. */
    public static synchronized byte[] getOrCreateDeviceSeed(Context context) {
        final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        final String stored = prefs.getString(SEED, null);
        if (stored != null) return BaseEncoding.base16().lowerCase().decode(stored);
        final byte[] seed = new byte[32];
        new SecureRandom().nextBytes(seed);
        prefs.edit().putString(SEED, BaseEncoding.base16().lowerCase().encode(seed)).commit();
        return seed;
    }

    /** The key the database opens with; null while the app password locks it. */
    public static byte[] getDbKey(Context context) {
        if (new PassphraseManager(context).isPassphraseSet()) return AppLockState.get().getKey();
        return getOrCreateDeviceSeed(context);
    }

    /** SQLCipher's raw-key form of {@code key}: {@code x'<hex>'}, so no key derivation runs. */
    public static byte[] toSqlcipherRawKey(byte[] key) {
        return ("x'" + BaseEncoding.base16().lowerCase().encode(key) + "'").getBytes(StandardCharsets.US_ASCII);
    }
}
