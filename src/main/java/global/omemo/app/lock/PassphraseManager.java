package global.omemo.app.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import eu.pelnemex.conversations.utils.BrandingHelpers;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app password and the duress password. Each is kept only as an Argon2id salt and a verifier
 * (HMAC of the derived key); the derived 32-byte key is the app-lock / database key and is never
 * stored.
 */
public final class PassphraseManager {
    private static final String PREFS = "app_lock";
    private static final String SALT = "salt";
    private static final String VERIFIER = "verifier";
    private static final String DURESS_SALT = "duress_salt";
    private static final String DURESS_VERIFIER = "duress_verifier";
    private static final String AUTO_LOCK = "auto_lock_seconds";
    private static final int DEFAULT_AUTO_LOCK_SECONDS = 300;
    private static final byte[] VERIFY_CONTEXT = "omemo:app-lock:verifier:v1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SharedPreferences prefs;

    public PassphraseManager(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored app-password record, kept to undo a change that could not be finished. */
    public static final class Snapshot {
        private final String salt;
        private final String verifier;

        private Snapshot(String salt, String verifier) {
            this.salt = salt;
            this.verifier = verifier;
        }
    }

    public boolean isPassphraseSet() {
        return prefs.contains(SALT) && prefs.contains(VERIFIER);
    }

    public boolean isDuressSet() {
        return prefs.contains(DURESS_SALT) && prefs.contains(DURESS_VERIFIER);
    }

    public int getAutoLockSeconds() {
        return prefs.getInt(AUTO_LOCK, DEFAULT_AUTO_LOCK_SECONDS);
    }

    public void setAutoLockSeconds(int seconds) {
        prefs.edit().putInt(AUTO_LOCK, seconds).apply();
    }

    /** The setting, except that "never" is not allowed while the policy requires an app password. */
    public int getEffectiveAutoLockSeconds(Context context) {
        final int seconds = getAutoLockSeconds();
        if (seconds <= 0 && BrandingHelpers.policyBool(context, "force_app_password")) {
            return DEFAULT_AUTO_LOCK_SECONDS;
        }
        return seconds;
    }

    /** Sets the app password and returns its derived key. */
    public byte[] enrollPassphrase(char[] passphrase) {
        return store(SALT, VERIFIER, passphrase);
    }

    /** Replaces the app password (with a fresh salt) and returns the new derived key. */
    public byte[] changePassphrase(char[] passphrase) {
        return enrollPassphrase(passphrase);
    }

    /** The derived key when the passphrase is the app password, otherwise null. */
    public byte[] verifyPassphrase(char[] passphrase) {
        return verify(SALT, VERIFIER, passphrase);
    }

    public boolean verifyDuressPassphrase(char[] passphrase) {
        final byte[] key = verify(DURESS_SALT, DURESS_VERIFIER, passphrase);
        if (key == null) return false;
        java.util.Arrays.fill(key, (byte) 0);
        return true;
    }

    /** Removes the app password; the duress password, which only works alongside it, goes too. */
    public void clearPassphrase() {
        prefs.edit().remove(SALT).remove(VERIFIER).remove(DURESS_SALT).remove(DURESS_VERIFIER).commit();
    }

    public void enrollDuressPassphrase(char[] passphrase) {
        java.util.Arrays.fill(store(DURESS_SALT, DURESS_VERIFIER, passphrase), (byte) 0);
    }

    public void clearDuressPassphrase() {
        prefs.edit().remove(DURESS_SALT).remove(DURESS_VERIFIER).commit();
    }

    public Snapshot snapshot() {
        return new Snapshot(prefs.getString(SALT, null), prefs.getString(VERIFIER, null));
    }

    public void restore(Snapshot snapshot) {
        prefs.edit().putString(SALT, snapshot.salt).putString(VERIFIER, snapshot.verifier).commit();
    }

    private byte[] store(String saltKey, String verifierKey, char[] passphrase) {
        final byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        final byte[] key = KdfHelper.deriveKey(passphrase, salt);
        if (!prefs.edit()
                .putString(saltKey, Base64.encodeToString(salt, Base64.NO_WRAP))
                .putString(verifierKey, Base64.encodeToString(verifier(key), Base64.NO_WRAP))
                .commit()) {
            throw new IllegalStateException("Unable to store the app password");
        }
        return key;
    }

    private byte[] verify(String saltKey, String verifierKey, char[] passphrase) {
        final String salt = prefs.getString(saltKey, null);
        final String stored = prefs.getString(verifierKey, null);
        if (salt == null || stored == null || passphrase.length == 0) return null;
        final byte[] key = KdfHelper.deriveKey(passphrase, Base64.decode(salt, Base64.NO_WRAP));
        if (MessageDigest.isEqual(verifier(key), Base64.decode(stored, Base64.NO_WRAP))) return key;
        java.util.Arrays.fill(key, (byte) 0);
        return null;
    }

    private static byte[] verifier(byte[] key) {
        try {
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(VERIFY_CONTEXT);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA-256 unavailable", e);
        }
    }
}
