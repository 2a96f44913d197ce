/*
 * Keeps a random 32-byte secret in private shared preferences, encrypted with AES-GCM under a key
 * derived by HMAC-SHA256 from the caller's app-lock key, and hands out a second HMAC of that
 * secret as the KeyMail key. getOrCreateScopedKey creates and stores the secret on first use and
 * unwraps it on later calls. The rotation pair lets a caller read the plain secret under the old
 * app-lock key and store it again under the new one. The store counts as initialized only when
 * both the IV and the ciphertext entries exist, and the synchronized entry points keep create,
 * read and rewrite from interleaving.
 */
package global.omemo.app.lock;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Stores one app-scoped 256-bit secret, wrapped under the app-lock key, for the KeyMail bridge. */
final class KeyMailBridgeStore {
    /**
     * Name of the preferences file that holds both entries; it is package-visible, not private.
     */
    static final String PREFS = "omemo_keymail_bridge_v1";
    private static final String KEY_IV = "wrapped_secret_iv";
    private static final String KEY_CIPHERTEXT = "wrapped_secret_ciphertext";
    /**
     * Serves as the HMAC message that derives the AES wrapping key and as GCM additional data, so
     * a ciphertext only opens with this same label.
     */
    private static final byte[] WRAP_CONTEXT = "omemo:keymail:credential-wrap:v1".getBytes(StandardCharsets.UTF_8);
    /**
     * HMAC message for the exported key, so callers of getOrCreateScopedKey get a value derived
     * from the secret rather than the secret itself.
     */
    private static final byte[] KEYMAIL_CONTEXT = "global.omemo.keymail:master-key:v1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private KeyMailBridgeStore() {}

    /**
     * The returned 32-byte HMAC belongs to the caller, while the unwrapped secret is zeroed on
     * success and on failure. A wrong app-lock key fails the GCM tag check in readSecret and
     * surfaces as IllegalStateException.
     */
    public static synchronized byte[] getOrCreateScopedKey(Context context, byte[] appLockKey) {
        byte[] secret = null;
        try {
            secret = isInitialized(context) ? readSecret(context, appLockKey) : createSecret(context, appLockKey);
            return hmac(secret, KEYMAIL_CONTEXT);
        } finally {
            if (secret != null) Arrays.fill(secret, (byte) 0);
        }
    }

    /**
     * Returns the raw 32-byte secret for the caller to store again under a new key, or null when
     * nothing is stored yet; zeroing it is up to the caller.
     */
    public static synchronized byte[] exportSecretForRotation(Context context, byte[] appLockKey) {
        return isInitialized(context) ? readSecret(context, appLockKey) : null;
    }

    public static synchronized void importSecretAfterRotation(Context context, byte[] appLockKey, byte[] secret) {
        // Null means there was nothing to carry over, so the store stays empty and creates a new
        // secret on next use.
        if (secret != null) storeSecret(context, appLockKey, secret);
    }

    public static boolean isInitialized(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(KEY_IV) && prefs.contains(KEY_CIPHERTEXT);
    }

    private static byte[] createSecret(Context context, byte[] appLockKey) {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        storeSecret(context, appLockKey, secret);
        return secret;
    }

    /**
     * Each call draws a new 12-byte IV, so rewriting the same secret does not reuse an IV.
     * commit() writes synchronously, and its false result becomes an exception so a failed write
     * is not taken as success.
     */
    private static void storeSecret(Context context, byte[] appLockKey, byte[] secret) {
        byte[] wrappingKey = hmac(appLockKey, WRAP_CONTEXT);
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        byte[] ciphertext = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrappingKey, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(WRAP_CONTEXT);
            ciphertext = cipher.doFinal(secret);
            if (!prefs(context).edit()
                    .putString(KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                    .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP)).commit()) {
                throw new IllegalStateException("Unable to store KeyMail credential");
            }
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to wrap KeyMail credential", ex);
        } finally {
            Arrays.fill(wrappingKey, (byte) 0);
            if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
        }
    }

    private static byte[] hmac(byte[] key, byte[] context) {
        // Both the wrapping key and the exported key come through here, so both require a
        // non-empty app-lock key or secret.
        if (key == null || key.length == 0) {
            throw new IllegalArgumentException("a live OMEMO app-lock key is required");
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(context);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("HMAC-SHA-256 unavailable", ex);
        }
    }

    private static byte[] readSecret(Context context, byte[] appLockKey) {
        SharedPreferences prefs = prefs(context);
        String ivText = prefs.getString(KEY_IV, null);
        String ciphertextText = prefs.getString(KEY_CIPHERTEXT, null);
        // Only one of the two entries being present means a partial store.
        if (ivText == null || ciphertextText == null) {
            throw new IllegalStateException("KeyMail credential is incomplete");
        }
        byte[] iv = Base64.decode(ivText, Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(ciphertextText, Base64.NO_WRAP);
        byte[] wrappingKey = hmac(appLockKey, WRAP_CONTEXT);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrappingKey, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(WRAP_CONTEXT);
            return cipher.doFinal(ciphertext);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Unable to unwrap KeyMail credential", ex);
        } finally {
            Arrays.fill(wrappingKey, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // The application context keeps the caller's Activity from being held, and MODE_PRIVATE
        // restricts the file to this app.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

}
