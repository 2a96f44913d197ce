/*
 * Keeps a random 32-byte vault secret in private preferences, wrapped with AES-GCM under a key
 * that HMAC-SHA256 derives from the shared master. The vault receives HMAC-SHA256(secret,
 * VAULT_CONTEXT) and never the master itself. getOrCreateScopedKey creates and stores the secret
 * on first use and unwraps it later, so the scoped key stays the same for as long as the stored
 * secret does. When the master changes, exportSecretForRotation must run with the old master
 * before importSecretAfterRotation rewraps the same secret under the new one. The public reading
 * and writing methods share the class lock, and wrap keys are cleared after use.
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

/** Produces vault-local material without making the shared password itself the vault key. */
public final class VaultCredentialStore {
    private static final String PREFS = "omemo_vault_bridge";
    private static final String KEY_IV = "wrapped_secret_iv";
    private static final String KEY_CIPHERTEXT = "wrapped_secret_ciphertext";
    /**
     * Used both as the HMAC label for the wrap key and as GCM associated data, so a ciphertext
     * opens only under this same label.
     */
    private static final byte[] WRAP_CONTEXT = "omemo:vault:credential-wrap:v1".getBytes(StandardCharsets.UTF_8);
    /**
     * Label for the scoped key; a different label would give a different key from the same secret.
     */
    private static final byte[] VAULT_CONTEXT = "global.omemo.vault:master-key:v1".getBytes(StandardCharsets.UTF_8);
    private static final SecureRandom RANDOM = new SecureRandom();

    private VaultCredentialStore() { }

    /**
     * Returns null when nothing is stored yet, so there is nothing to carry over; a wrong old
     * master makes readSecret throw IllegalStateException.
     */
    public static synchronized byte[] exportSecretForRotation(Context context, byte[] oldMaster) {
        return isInitialized(context) ? readSecret(context, oldMaster) : null;
    }

    public static synchronized void importSecretAfterRotation(Context context, byte[] newMaster, byte[] secret) {
        // A null secret, as returned for an uninitialized store, leaves the preferences untouched.
        if (secret != null) storeSecret(context, newMaster, secret);
    }

    public static synchronized byte[] getOrCreateScopedKey(Context context, byte[] sharedMaster) {
        byte[] secret = null;
        try {
            // The first call creates the secret, so whichever master is passed first becomes the
            // one able to unwrap it.
            secret = isInitialized(context) ? readSecret(context, sharedMaster) : createSecret(context, sharedMaster);
            // Returns 32 bytes, and the raw secret never leaves this method.
            return hmac(secret, VAULT_CONTEXT);
        } finally {
            if (secret != null) Arrays.fill(secret, (byte) 0);
        }
    }

    /**
     * Both entries must exist; this method takes no lock and reads whatever the last commit wrote.
     */
    public static boolean isInitialized(Context context) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(KEY_IV) && prefs.contains(KEY_CIPHERTEXT);
    }

    private static byte[] createSecret(Context context, byte[] sharedMaster) {
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        storeSecret(context, sharedMaster, secret);
        return secret;
    }

    private static byte[] readSecret(Context context, byte[] sharedMaster) {
        SharedPreferences prefs = prefs(context);
        String iv64 = prefs.getString(KEY_IV, null);
        String ciphertext64 = prefs.getString(KEY_CIPHERTEXT, null);
        // Either entry missing is treated as a broken state and not as an uninitialized one.
        if (iv64 == null || ciphertext64 == null) throw new IllegalStateException("Vault credential is incomplete");
        byte[] iv = Base64.decode(iv64, Base64.NO_WRAP);
        byte[] ciphertext = Base64.decode(ciphertext64, Base64.NO_WRAP);
        byte[] wrapKey = null;
        try {
            // HMAC-SHA256 yields 32 bytes, so the wrap key is AES-256, and the same master always
            // gives the same wrap key.
            wrapKey = hmac(sharedMaster, WRAP_CONTEXT);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(wrapKey, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(WRAP_CONTEXT);
            // A wrong master or an altered IV or ciphertext fails the 128-bit tag check with
            // AEADBadTagException, a GeneralSecurityException, which is rethrown below as
            // IllegalStateException.
            return cipher.doFinal(ciphertext);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to unwrap Vault credential", e);
        } finally {
            if (wrapKey != null) Arrays.fill(wrapKey, (byte) 0);
            Arrays.fill(ciphertext, (byte) 0);
        }
    }

    private static void storeSecret(Context context, byte[] sharedMaster, byte[] secret) {
        byte[] wrapKey = null;
        byte[] ciphertext = null;
        // A fresh 12-byte IV on every store means rewrapping under the same master never reuses an
        // IV.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        try {
            wrapKey = hmac(sharedMaster, WRAP_CONTEXT);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(wrapKey, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(WRAP_CONTEXT);
            ciphertext = cipher.doFinal(secret);
            // commit writes synchronously and reports success, so a failed write becomes an
            // exception before the caller uses the secret.
            boolean stored = prefs(context).edit()
                    .putString(KEY_IV, Base64.encodeToString(iv, Base64.NO_WRAP))
                    .putString(KEY_CIPHERTEXT, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
                    .commit();
            if (!stored) throw new IllegalStateException("Unable to store Vault credential");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to wrap Vault credential", e);
        } finally {
            if (wrapKey != null) Arrays.fill(wrapKey, (byte) 0);
            if (ciphertext != null) Arrays.fill(ciphertext, (byte) 0);
        }
    }

    /**
     * The first argument is the HMAC key and the second is the message; the output is always 32
     * bytes.
     */
    private static byte[] hmac(byte[] key, byte[] label) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(label);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC-SHA-256 unavailable", e);
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Goes through the application context, so any caller context reaches the same preferences
        // file.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
