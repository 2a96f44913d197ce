package global.omemo.app.miniapps.books;

import android.content.Context;

import global.omemo.app.lock.KdfHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secure Backup Format (v1)
 *
 * Wraps the plaintext in a passphrase-encrypted container.
 * The KDF parameters are stored in the header and passed to
 * KdfHelper.deriveKeyWithParams() when decrypting.
 *
 * File layout
 * ───────────
 *   [0..3]   Magic      0x4F 0x42 0x4B 0x42  ("OBKB")
 *   [4]      Version    0x01
 *   [5..8]   KDF cost   int32 BE   (written as 65536)
 *   [9..10]  KDF params 2 bytes    (written as 3, 2)
 *   [11]     saltLen    uint8
 *   [12..]   salt       saltLen bytes
 *   next     nonce      12 bytes    (AES-GCM IV)
 *   next     ctLen      int32 BE
 *   next     ciphertext ctLen bytes (includes 128-bit GCM auth tag appended by JCE)
 *
 * Encryption
 * ──────────
 *   Key derivation: KdfHelper.deriveKey(passphrase, salt)
 *   Cipher: AES-GCM, nonce = 12 random bytes, tag = 128 bits
 */
public final class SecureBackup {

    /**
     * The three KDF values below are written into every header and are also the upper bounds
     * decrypt accepts. Lowering any of them makes files written with the higher value fail decrypt
     * with invalid_kdf_params.
     */
    private static final byte[] MAGIC         = { 0x4F, 0x42, 0x4B, 0x42 }; // "OBKB"
    private static final byte   VERSION       = 0x01;
    private static final int    SALT_LEN      = 16;
    private static final int    GCM_NONCE_LEN = 12;
    private static final int    GCM_TAG_BITS  = 128; // bits
    private static final int    KDF_COST      = 65536;
    private static final int    KDF_PARAM_A   = 3;
    private static final int    KDF_PARAM_B   = 2;

    /** Minimum acceptable passphrase length. Shorter passphrases are rejected by {@link #encrypt}. */
    public static final int MIN_PASSPHRASE_LEN = 12;

    private SecureBackup() {}

    // ── Encrypt ────────────────────────────────────────────────────────────

    /**
     * Encrypt {@code plaintext} with a passphrase-derived key.
     *
     * @param passphrase user-supplied passphrase
     * @param plaintext  raw plaintext bytes
     * @return           full backup binary including header
     */
    public static byte[] encrypt(final char[] passphrase, final byte[] plaintext)
            throws IOException,
                   InvalidAlgorithmParameterException,
                   InvalidKeyException,
                   NoSuchAlgorithmException,
                   BadPaddingException,
                   IllegalBlockSizeException,
                   NoSuchPaddingException {

        // decrypt only requires a non-empty passphrase, so this minimum applies to new backups
        // only.
        if (passphrase == null || passphrase.length < MIN_PASSPHRASE_LEN) {
            throw new IllegalArgumentException("passphrase too short");
        }
        if (plaintext == null) {
            throw new IllegalArgumentException("plaintext required");
        }

        // A fresh salt and nonce are drawn on every call. Two backups of the same data with the
        // same passphrase therefore get different keys, nonces and ciphertext.
        final SecureRandom rng = new SecureRandom();

        final byte[] salt = new byte[SALT_LEN];
        rng.nextBytes(salt);

        final byte[] nonce = new byte[GCM_NONCE_LEN];
        rng.nextBytes(nonce);

        final byte[] key = KdfHelper.deriveKey(passphrase, salt);

        final byte[] ciphertext;
        try {
            final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    javax.crypto.Cipher.ENCRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.GCMParameterSpec(GCM_TAG_BITS, nonce)
            );
            ciphertext = cipher.doFinal(plaintext);
        } finally {
            // The wipe is in finally so the derived key bytes are cleared even when cipher setup
            // or encryption throws.
            java.util.Arrays.fill(key, (byte) 0);
        }

        // Size example: everything before the ciphertext is 44 bytes (4+1+4+2+1+16+12+4), and the
        // ciphertext is the plaintext plus 16 tag bytes. A 100-byte plaintext gives a 160-byte
        // backup.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final DataOutputStream      ds  = new DataOutputStream(out);

        ds.write(MAGIC);
        ds.writeByte(VERSION);

        // KDF parameters, read back by decrypt() for deriveKeyWithParams()
        ds.writeInt(KDF_COST);
        ds.writeByte(KDF_PARAM_A);
        ds.writeByte(KDF_PARAM_B);

        // writeByte keeps only the low 8 bits, so SALT_LEN must stay at most 255 for decrypt to
        // read the salt back.
        ds.writeByte(salt.length);
        ds.write(salt);
        ds.write(nonce);
        ds.writeInt(ciphertext.length);
        ds.write(ciphertext);
        ds.close();

        return out.toByteArray();
    }

    // ── Decrypt ────────────────────────────────────────────────────────────

    /**
     * Decrypt a Secure Backup binary blob.
     *
     * @param passphrase user-supplied passphrase
     * @param encrypted  full backup binary produced by {@link #encrypt}
     * @return           plaintext bytes
     * @throws IOException  if binary structure is malformed
     */
    public static byte[] decrypt(final char[] passphrase, final byte[] encrypted)
            throws IOException,
                   InvalidAlgorithmParameterException,
                   InvalidKeyException,
                   NoSuchAlgorithmException,
                   BadPaddingException,
                   IllegalBlockSizeException,
                   NoSuchPaddingException {

        if (passphrase == null || passphrase.length == 0) {
            throw new IllegalArgumentException("passphrase required");
        }

        final DataInputStream ds = new DataInputStream(
                new ByteArrayInputStream(encrypted));

        // ── Magic check ───────────────────────────────────────────────────
        final byte[] magic = new byte[MAGIC.length];
        // readFully throws EOFException on truncated input, so any short field surfaces as an
        // IOException.
        ds.readFully(magic);
        // A wrong magic or version throws unchecked exceptions rather than IOException, so callers
        // catching only IOException will not see them.
        if (!java.util.Arrays.equals(magic, MAGIC)) {
            throw new IllegalStateException("not_a_books_backup");
        }

        // ── Version check ─────────────────────────────────────────────────
        final byte version = ds.readByte();
        if (version != VERSION) {
            throw new IllegalArgumentException("unsupported_version:" + (version & 0xFF));
        }

        // ── KDF params ────────────────────────────────────────────────────
        final int   iterations = ds.readInt();
        final byte  keyBytes   = ds.readByte();
        final byte  hashAlg    = ds.readByte();
        // Each value is accepted from 1 up to what encrypt writes, so a header can never request
        // more KDF work than that.
        if (iterations <= 0 || iterations > KDF_COST
                || (keyBytes & 0xFF) == 0 || (keyBytes & 0xFF) > KDF_PARAM_A
                || (hashAlg & 0xFF) == 0 || (hashAlg & 0xFF) > KDF_PARAM_B) {
            throw new IOException("invalid_kdf_params");
        }

        // ── Salt ──────────────────────────────────────────────────────────
        final int saltLen = ds.readByte() & 0xFF;
        final byte[] salt = new byte[saltLen];
        ds.readFully(salt);

        // ── GCM nonce ─────────────────────────────────────────────────────
        final byte[] nonce = new byte[GCM_NONCE_LEN];
        ds.readFully(nonce);

        // ── Ciphertext ────────────────────────────────────────────────────
        final int     ctLen      = ds.readInt();
        // The length is checked against the remaining bytes before allocating, so a corrupt length
        // cannot force a huge array. Bytes after the ciphertext are ignored.
        if (ctLen < 0 || ctLen > ds.available()) {
            throw new IOException("invalid_ciphertext_length");
        }
        final byte[]  ciphertext = new byte[ctLen];
        ds.readFully(ciphertext);

        // Derive key using the stored KDF parameters
        final byte[] key = KdfHelper.deriveKeyWithParams(passphrase, salt,
                iterations,
                keyBytes & 0xFF,
                hashAlg  & 0xFF);
        try {
            final javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new javax.crypto.spec.GCMParameterSpec(GCM_TAG_BITS, nonce)
            );
            // A wrong passphrase or altered nonce or ciphertext throws AEADBadTagException, a
            // BadPaddingException, and no plaintext is returned.
            return cipher.doFinal(ciphertext);
        } finally {
            java.util.Arrays.fill(key, (byte) 0);
        }
    }

    // ── Filename ───────────────────────────────────────────────────────────

    public static String suggestFileName(final Context context) {
        // Locale.US keeps ASCII digits whatever the device locale. The stamp uses the device's
        // default time zone and sorts chronologically within one zone.
        final String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        return "omemo-books-" + stamp + ".obkb";
    }
}
