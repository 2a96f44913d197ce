/*
 * Encrypts and decrypts byte arrays with one AES-256-GCM key held in the AndroidKeyStore under a
 * fixed alias, and creates the key on first use. encrypt and decrypt both get the key through
 * getOrCreateKey. On Android P and later it first tries a StrongBox-backed key, and falls back to
 * an ordinary keystore key if that fails. The output is base64 of the IV, then the ciphertext and
 * tag, and decrypt splits it back at GCM_IV_BYTES. hasKey and deleteKey check and remove the same
 * alias.
 */
package global.omemo.app.miniapps.wallet;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES-256-GCM key in the AndroidKeyStore, StrongBox-backed where available. The raw key
 * never leaves the keystore, so stored ciphertext is useless without this device's keystore.
 */
final class WalletKeystore {

    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "omemo_wallet_seed_key";
    private static final int GCM_TAG_BITS = 128;
    /**
     * Length of the IV the keystore generates for GCM; decrypt relies on the packed prefix having
     * exactly this many bytes.
     */
    private static final int GCM_IV_BYTES = 12;

    private WalletKeystore() {
    }

    /** @return base64(iv || ciphertext || tag) */
    public static String encrypt(byte[] plaintext) throws Exception {
        SecretKey key = getOrCreateKey();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The key requires randomized encryption, so the cipher generates the IV at init. It has
        // to be read back here so it can be stored with the ciphertext.
        byte[] iv = cipher.getIV();
        // doFinal appends the 16-byte tag, so a 32-byte input gives 48 bytes here, and the packed
        // output is 12 + 48 = 60 bytes, or 80 base64 characters.
        byte[] ciphertext = cipher.doFinal(plaintext);
        byte[] out = new byte[iv.length + ciphertext.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(ciphertext, 0, out, iv.length, ciphertext.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static byte[] decrypt(String packed) throws Exception {
        byte[] blob = Base64.decode(packed, Base64.NO_WRAP);
        byte[] iv = Arrays.copyOfRange(blob, 0, GCM_IV_BYTES);
        byte[] ciphertext = Arrays.copyOfRange(blob, GCM_IV_BYTES, blob.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
        // Throws if the IV, ciphertext or key differs from encryption, because the GCM tag check
        // fails. If the alias was deleted, getOrCreateKey has just made a new key, and this fails
        // the same way.
        return cipher.doFinal(ciphertext);
    }

    public static boolean hasKey() {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            return ks.containsAlias(ALIAS);
        } catch (Exception e) {
            // Any keystore failure is reported as no key.
            return false;
        }
    }

    /** Delete the device key. After this, any previously encrypted wallet is permanently lost. */
    public static void deleteKey() {
        try {
            KeyStore ks = KeyStore.getInstance(KEYSTORE);
            ks.load(null);
            if (ks.containsAlias(ALIAS)) {
                ks.deleteEntry(ALIAS);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Synchronized so that two threads finding the alias empty at the same time don't both
     * generate a key under it.
     */
    private static synchronized SecretKey getOrCreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        ks.load(null);
        KeyStore.Entry entry = ks.getEntry(ALIAS, null);
        if (entry instanceof KeyStore.SecretKeyEntry) {
            return ((KeyStore.SecretKeyEntry) entry).getSecretKey();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                return generate(true); // StrongBox, where available
            } catch (Exception ignored) {
                // fall through to the TEE-backed keystore
            }
        }
        return generate(false);
    }

    private static SecretKey generate(boolean strongBox) throws Exception {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        KeyGenParameterSpec.Builder spec = new KeyGenParameterSpec.Builder(
                ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The key is usable only while the device is unlocked, so encrypt and decrypt fail
            // while it is locked.
            spec.setUnlockedDeviceRequired(true);
            if (strongBox) {
                spec.setIsStrongBoxBacked(true);
            }
        }
        keyGenerator.init(spec.build());
        return keyGenerator.generateKey();
    }
}
