package global.omemo.app.miniapps.notes;

import android.content.Context;

import global.omemo.app.lock.KdfHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OMEMO Notes — self-contained encrypted backup/restore.
 * <p>
 * Format (the container is self-describing: everything needed to decrypt
 * except the passphrase is stored inside it; all integers big-endian):
 * <pre>
 *   magic      : "ONBK"            4 bytes
 *   version    : 0x01              1 byte
 *   kdfIters   : int32             4 bytes   KDF parameter
 *   kdfPar     : byte              1 byte    KDF parameter
 *   kdfQ       : byte              1 byte    KDF parameter
 *   saltLen    : byte              1 byte    then salt
 *   salt       : saltLen bytes
 *   nonce      : 12 bytes                    GCM nonce
 *   ctLen      : int32             4 bytes   then ciphertext+tag
 *   ciphertext : ctLen bytes          = AES-GCM( passphrase-derived key,
 *                                     nonce, plaintext = JSON snapshot )
 * </pre>
 * Key derivation uses {@link KdfHelper}; the parameters are stored in the
 * header and passed back to {@link KdfHelper#deriveKeyWithParams} on decrypt.
 * The JSON snapshot is built with org.json.
 */
public final class NotesBackup {

    /** Min passphrase length. */
    public static final int MIN_PASSPHRASE_LEN = 12;

    private static final byte[] MAGIC = { 'O', 'N', 'B', 'K' };
    private static final byte VERSION = 1;
    private static final int SALT_LEN = 16;
    private static final int GCM_NONCE_LEN = 12;
    private static final int GCM_TAG_BITS = 128;
    /**
     * 64 MiB, which is 67,108,864 bytes.
     */
    private static final int MAX_CIPHERTEXT_LEN = 64 * 1024 * 1024; // sanity cap
    /**
     * These three values are written into each header, and decrypt accepts only an exact match
     * with them.
     */
    private static final int KDF_ITERS = 65536;
    private static final int KDF_PAR = 3;
    private static final int KDF_Q = 2;

    private static final String FORMAT = "omemo-notes-backup";
    private static final int FORMAT_VERSION = 1;

    private NotesBackup() {
    }

    // ------------------------------------------------------------------
    // Low-level passphrase → bytes (used by export/import). Returns the
    // container byte[] or plaintext byte[]; never touches disk.
    // ------------------------------------------------------------------
    /**
     * Encrypt {@code plaintext} under a key derived from {@code passphrase}.
     * Uses {@link KdfHelper} for key derivation and AES-GCM for encryption.
     *
     * @param passphrase the user's passphrase (caller may wipe it after)
     * @param plaintext  bytes to protect (e.g. JSON snapshot)
     * @return the self-describing encrypted container
     */
    public static byte[] encrypt(char[] passphrase, byte[] plaintext)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        if (passphrase == null || passphrase.length < MIN_PASSPHRASE_LEN)
            throw new IllegalArgumentException("passphrase too short");
        if (plaintext == null) throw new IllegalArgumentException("plaintext required");

        SecureRandom rng = new SecureRandom();
        byte[] salt = new byte[SALT_LEN];
        rng.nextBytes(salt);
        byte[] nonce = new byte[GCM_NONCE_LEN];
        rng.nextBytes(nonce);

        // A fresh random salt gives each backup its own key, and a fresh nonce is drawn per call
        // as well.
        byte[] key = KdfHelper.deriveKey(passphrase, salt);
        byte[] ciphertext;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, nonce));
            ciphertext = cipher.doFinal(plaintext);
        } finally {
            // The key is wiped even when cipher setup or encryption throws.
            Arrays.fill(key, (byte) 0);
        }

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        out.write(MAGIC);
        out.writeByte(VERSION);
        // KDF parameters recorded in the header
        out.writeInt(KDF_ITERS);
        out.writeByte(KDF_PAR);
        out.writeByte(KDF_Q);
        // The salt length is stored in one byte. Decrypt reads it as unsigned, which allows
        // 0..255, and then limits it to 64.
        out.writeByte(SALT_LEN);
        out.write(salt);
        out.write(nonce);
        // ctLen is the plaintext length plus the 16-byte tag. For example, 100 bytes of JSON gives
        // 116, behind a 44-byte header (4+1+4+1+1+1+16+12+4), for 160 bytes in total.
        out.writeInt(ciphertext.length);
        out.write(ciphertext);
        // Closing flushes the DataOutputStream before the buffer is copied out.
        out.close();
        return buf.toByteArray();
    }

    /**
     * Decrypt a container produced by {@link #encrypt}.
     *
     * @param passphrase the user's passphrase
     * @param container  bytes from {@link #encrypt}
     * @return the original plaintext
     * @throws GeneralSecurityException on wrong passphrase / AEAD auth fail
     * @throws IOException              on malformed container
     */
    public static byte[] decrypt(char[] passphrase, byte[] container)
            throws GeneralSecurityException, IOException {
        // Decrypt accepts any non-empty passphrase. The minimum length is checked only when a
        // backup is created.
        if (passphrase == null || passphrase.length == 0)
            throw new IllegalArgumentException("passphrase required");
        // A null container becomes an IOException, so import and peek report it as the error key
        // empty_container.
        if (container == null) throw new IOException("empty_container");

        DataInputStream in = new DataInputStream(new ByteArrayInputStream(container));
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) throw new IOException("not_a_notes_backup");
        byte version = in.readByte();
        // The version is masked so it is printed as unsigned (0..255) in the error key.
        if (version != VERSION) throw new IOException("unsupported_version:" + (version & 0xff));

        int kdfIters = in.readInt();
        int kdfPar = in.readByte() & 0xff;
        int kdfQ = in.readByte() & 0xff;
        // Only the compiled-in KDF parameters are accepted, so the header values never reach the
        // KDF unchecked. Changing KDF_ITERS, KDF_PAR or KDF_Q makes every existing backup fail
        // with unsupported_kdf_params.
        if (kdfIters != KDF_ITERS || kdfPar != KDF_PAR || kdfQ != KDF_Q)
            throw new IOException("unsupported_kdf_params");
        int saltLen = in.readByte() & 0xff;
        // The salt length is taken from the header, not from SALT_LEN, and must be 1..64. SALT_LEN
        // must therefore stay within that range for new backups to be readable.
        if (saltLen <= 0 || saltLen > 64) throw new IOException("bad_salt_len:" + saltLen);
        byte[] salt = new byte[saltLen];
        in.readFully(salt);
        byte[] nonce = new byte[GCM_NONCE_LEN];
        in.readFully(nonce);
        int ctLen = in.readInt();
        // At least 16 bytes are required because the 128-bit GCM tag alone is 16 bytes, even for
        // empty plaintext. The upper cap limits how much is allocated from an untrusted length
        // field before readFully runs.
        if (ctLen < 16 || ctLen > MAX_CIPHERTEXT_LEN)
            throw new IOException("bad_ciphertext_len:" + ctLen);
        byte[] ciphertext = new byte[ctLen];
        in.readFully(ciphertext);

        byte[] key = KdfHelper.deriveKeyWithParams(passphrase, salt, kdfIters, kdfPar, kdfQ);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,
                    new javax.crypto.spec.SecretKeySpec(key, "AES"),
                    new GCMParameterSpec(GCM_TAG_BITS, nonce));
            return cipher.doFinal(ciphertext);
        } finally {
            // The key is wiped on both success and an authentication failure.
            Arrays.fill(key, (byte) 0);
        }
    }

    // ------------------------------------------------------------------
    // Public UI helper: export current DB to an encrypted container.
    // ------------------------------------------------------------------
    /**
     * Snapshot the live database and return an encrypted container.
     *
     * @param ctx        application context
     * @param passphrase passphrase (caller wipes afterwards)
     * @return self-contained encrypted container bytes
     */
    public static byte[] exportEncrypted(Context ctx, char[] passphrase)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        // This is checked before the database is read, so a short passphrase fails without
        // building a snapshot.
        if (passphrase == null || passphrase.length < MIN_PASSPHRASE_LEN)
            throw new IllegalArgumentException("passphrase too short");
        NotesDb db = NotesDb.get(ctx.getApplicationContext());
        String json = serialize(db.listFolders(), db.listNotes(-1L, null));
        // UTF-8 here must match the decoding in importEncrypted and peek.
        return encrypt(passphrase, json.getBytes("UTF-8"));
    }

    // ------------------------------------------------------------------
    // Public UI helper: decrypt + (optionally) preview/import into the DB.
    // ------------------------------------------------------------------
    /** Thrown on any decrypt/parse/import failure; message is an error key. */
    public static final class BackupException extends RuntimeException {
        public BackupException(String message) {
            super(message);
        }

        public BackupException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** Folder and note counts of a backup, and whether existing data was replaced. */
    public static final class ImportResult {
        public final int folders;
        public final int notes;
        public final boolean replaced;

        public ImportResult(int folders, int notes, boolean replaced) {
            this.folders = folders;
            this.notes = notes;
            this.replaced = replaced;
        }
    }

    /**
     * Decrypt {@code container} and import it into the DB.
     * Throws {@link BackupException} (error key) on wrong passphrase /
     * corrupt / malformed container.
     *
     * @param ctx          application context
     * @param passphrase   passphrase
     * @param container    encrypted container
     * @param replaceAll   passed to {@link NotesDb#importAllFrom}
     * @return {@link ImportResult} describing what was imported
     */
    public static ImportResult importEncrypted(Context ctx, char[] passphrase, byte[] container,
                                               boolean replaceAll) {
        byte[] plain;
        try {
            plain = decrypt(passphrase, container);
        } catch (GeneralSecurityException gse) {
            throw new BackupException("bad_passphrase_or_corrupt", gse);
        } catch (IOException ioe) {
            // The IOException message becomes the error key, for example "bad_salt_len:80". A
            // truncated container makes readFully throw EOFException, and a null message falls
            // back to malformed_container.
            throw new BackupException(ioe.getMessage() == null ? "malformed_container" : ioe.getMessage(), ioe);
        }
        String json;
        try {
            json = new String(plain, "UTF-8");
        } catch (IOException e) {
            throw new BackupException("decode_failed", e);
        }

        List<Folder> folders = new ArrayList<Folder>();
        List<Note> notes = new ArrayList<Note>();
        try {
            JSONObject root = new JSONObject(json);
            if (!FORMAT.equals(root.optString("format", "")))
                throw new BackupException("not_a_notes_backup");
            JSONArray fa = root.optJSONArray("folders");
            if (fa != null) {
                for (int i = 0; i < fa.length(); i++) {
                    JSONObject fo = fa.optJSONObject(i);
                    // Entries that are not objects are skipped, so the imported counts can be
                    // lower than the raw array lengths that peek reports.
                    if (fo == null) continue;
                    Folder f = new Folder();
                    f.id = fo.optLong("id", -1L);
                    f.name = fo.optString("name", "");
                    f.created = fo.optLong("created", 0L);
                    folders.add(f);
                }
            }
            JSONArray na = root.optJSONArray("notes");
            if (na != null) {
                for (int i = 0; i < na.length(); i++) {
                    JSONObject no = na.optJSONObject(i);
                    if (no == null) continue;
                    Note n = new Note();
                    // Note ids are not part of the snapshot, so every note gets -1. folderId keeps
                    // the folder id from the backup, which matches the folder ids kept below.
                    n.id = -1;
                    n.folderId = no.optLong("folderId", -1L);
                    n.title = no.optString("title", "");
                    n.body = no.optString("body", "");
                    n.pinned = no.optBoolean("pinned", false);
                    n.contentType = no.optInt("contentType", 0);
                    n.created = no.optLong("created", 0L);
                    n.updated = no.optLong("updated", 0L);
                    notes.add(n);
                }
            }
        } catch (JSONException je) {
            throw new BackupException("malformed_backup_json", je);
        }

        NotesDb db = NotesDb.get(ctx.getApplicationContext());
        int[] counts;
        try {
            counts = db.importAllFrom(folders, notes, replaceAll);
        } catch (RuntimeException re) {
            throw new BackupException("import_write_failed", re);
        }
        // replaced echoes the replaceAll flag.
        return new ImportResult(counts[0], counts[1], replaceAll);
    }

    /**
     * Read counts from a container without touching the DB.
     * Same error-key semantics as import.
     */
    public static ImportResult peek(char[] passphrase, byte[] container) {
        byte[] plain;
        try {
            plain = decrypt(passphrase, container);
        } catch (GeneralSecurityException gse) {
            throw new BackupException("bad_passphrase_or_corrupt", gse);
        } catch (IOException ioe) {
            throw new BackupException(ioe.getMessage() == null ? "malformed_container" : ioe.getMessage(), ioe);
        }
        try {
            JSONObject root = new JSONObject(new String(plain, "UTF-8"));
            if (!FORMAT.equals(root.optString("format", "")))
                throw new BackupException("not_a_notes_backup");
            JSONArray fa = root.optJSONArray("folders");
            JSONArray na = root.optJSONArray("notes");
            // These counts are raw array lengths, including entries that import would skip.
            // Replaced is always false here because nothing is written.
            return new ImportResult(fa == null ? 0 : fa.length(), na == null ? 0 : na.length(), false);
        } catch (JSONException je) {
            throw new BackupException("malformed_backup_json", je);
        } catch (IOException ioe) {
            throw new BackupException("decode_failed", ioe);
        }
    }

    // ------------------------------------------------------------------
    // JSON <-> POJOs.
    // ------------------------------------------------------------------
    public static String serialize(List<Folder> folders, List<Note> notes) {
        try {
            JSONObject root = new JSONObject();
            root.put("format", FORMAT);
            root.put("version", FORMAT_VERSION);
            // createdAt and version are written but never read back on import.
            root.put("createdAt", System.currentTimeMillis());
            JSONArray fa = new JSONArray();
            if (folders != null) {
                for (Folder f : folders) {
                    if (f == null) continue;
                    JSONObject fo = new JSONObject();
                    // Folder ids are exported because notes refer to them through folderId. Note
                    // ids are not exported.
                    fo.put("id", f.id);
                    fo.put("name", f.name == null ? "" : f.name);
                    fo.put("created", f.created);
                    fa.put(fo);
                }
            }
            root.put("folders", fa);
            JSONArray na = new JSONArray();
            if (notes != null) {
                for (Note n : notes) {
                    if (n == null) continue;
                    JSONObject no = new JSONObject();
                    no.put("folderId", n.folderId);
                    no.put("title", n.title == null ? "" : n.title);
                    no.put("body", n.body == null ? "" : n.body);
                    no.put("pinned", n.pinned);
                    no.put("contentType", n.contentType);
                    no.put("created", n.created);
                    no.put("updated", n.updated);
                    na.put(no);
                }
            }
            root.put("notes", na);
            return root.toString();
        } catch (JSONException je) {
            throw new BackupException("serialize_failed", je);
        }
    }

    /** Suggested download file name (no path). */
    public static String suggestFileName() {
        // Locale.US keeps the digits ASCII. The stamp uses the device's local time, shaped as
        // eight date digits, a dash and four time digits.
        return "notes-backup-" + new SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(new Date()) + ".onbk";
    }

}
