/*
 * Derives keys from passwords and uses them to seal and open secrets with AES-GCM, and also
 * handles JSON conversion for message envelopes and opened messages plus crash-diagnostics
 * reporting. seal picks a random salt and nonce, runs derive (Argon2id), and encrypts; open takes
 * the same base64 salt and nonce-prefixed blob back through derive to decrypt. Both wipe the
 * derived key in a finally block. The diagnostics path goes from buildJson through reportNow to
 * postCrash. step, peek and clearStep share an app-private file used as a last-progress marker.
 */
package co.misazo.app;

import android.util.Base64;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based key derivation (Argon2 and PBKDF2-HMAC-SHA256) and AES-GCM sealing
 * of secrets, together with JSON helpers for message models and crash diagnostics.
 *
 * Sealing scheme:
 *
 *   key = Argon2(password, salt, t=3, m=64 MiB, p=2) -> 32 bytes
 *   blob = nonce || AES-GCM(key, nonce, plaintext)   where nonce is 12 random bytes
 *   and the 16-byte random salt is returned alongside the blob.
 */
public abstract class SecureKdf {

    /** PBKDF2-HMAC-SHA256 (250000 iterations) over salt || username, as 64 hex chars. */
    public static String deriveHex(String password, String username, byte[] salt) {
        // This is PBKDF2 written by hand over HmacSHA256, with the password bytes as the HMAC key
        // and salt followed by username bytes as the PBKDF2 salt.
        try {
            java.nio.charset.Charset cs = java.nio.charset.StandardCharsets.UTF_8;
            byte[] userBytes = username.getBytes(cs);
            byte[] fullSalt = new byte[salt.length + userBytes.length];
            System.arraycopy(salt, 0, fullSalt, 0, salt.length);
            System.arraycopy(userBytes, 0, fullSalt, salt.length, userBytes.length);
            byte[] keyBytes = password.getBytes(cs);
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(keyBytes, "HmacSHA256"));
            int macLength = mac.getMacLength();
            // With HmacSHA256 the MAC length is 32, so blocks = ceil(32/32) = 1 and only one
            // PBKDF2 block is computed. A shorter MAC would need more blocks, which are then
            // truncated to 32 bytes.
            int blocks = (int) Math.ceil((double) 32 / macLength);
            byte[] derived = new byte[blocks * macLength];
            int offset = 0;
            for (int block = 1; block <= blocks; block++) {
                // The salt and the 4-byte big-endian block index form U1. Calling reset first
                // clears any leftover state before each block starts.
                mac.reset();
                mac.update(fullSalt);
                byte[] u = mac.doFinal(java.nio.ByteBuffer.allocate(4).putInt(block).array());
                byte[] t = u.clone();
                // Each later round MACs the previous U and XORs it into t. Starting at 1 makes U1
                // plus 249999 more rounds, for 250000 in total.
                for (int i = 1; i < 250000; i++) {
                    mac.reset();
                    u = mac.doFinal(u);
                    for (int j = 0; j < t.length; j++) t[j] ^= u[j];
                }
                System.arraycopy(t, 0, derived, offset, t.length);
                offset += t.length;
            }
            byte[] out = new byte[32];
            System.arraycopy(derived, 0, out, 0, 32);
            StringBuilder sb = new StringBuilder(64);
            // Masking with 0xff keeps negative bytes from sign-extending, so every byte becomes
            // exactly two lowercase hex digits. 32 bytes give 64 chars.
            for (byte b : out) sb.append(String.format(java.util.Locale.US, "%02x", b & 0xff));
            return sb.toString();
        } catch (Throwable th) {
            // Any failure, such as a missing algorithm or a null argument, reaches the caller
            // unchecked and unwrapped.
            throw rethrow(th);
        }
    }

    public static final int[] SEPARATOR_OFFSETS = {5, 9, 13};

    /**
     * Appends non-empty elements in order and leaves out unchanged when arr is null. For example,
     * ["a","","b"] appends a and b.
     */
    public static void addStrings(org.json.JSONArray arr, java.util.List<String> out) {
        if (arr == null) return;
        for (int i = 0; i < arr.length(); i++) {
            String v = arr.optString(i, "");
            if (!v.isEmpty()) out.add(v);
        }
    }

    /**
     * Best-effort post of a report to the crash endpoint.
     *
     * Uses Android's own HttpURLConnection and no auth.
     *
     * @return true on HTTP 2xx, false on anything else (offline/no-endpoint/error).
     */
    public static boolean postCrash(String json) {
        // The origin can be overridden through a system property. Trailing slashes are stripped so
        // the path joins cleanly: "x//" becomes "x", giving "x/api/diag/crash".
        String base = System.getProperty("silento.mail.diag.origin", "https://mail.example").replaceAll("/+$", "");
        java.net.HttpURLConnection connection = null;
        try {
            java.net.URL endpoint = new java.net.URL(base + "/api/diag/crash");
            connection = (java.net.HttpURLConnection) endpoint.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            connection.getOutputStream().flush();
            // Reading the response code is what sends the request and waits for a reply, bounded
            // by the 8-second connect and read timeouts.
            int n = connection.getResponseCode();
            return n >= 200 && n < 300;
        } catch (Throwable th) {
            // Every failure is swallowed, from a bad URL to an I/O error, so callers only ever see
            // false.
            return false;
        } finally {
            if (connection != null) {
                // Disconnect runs on both success and failure paths to release the connection.
                connection.disconnect();
            }
        }
    }

    /** Builds the diagnostics JSON body, stamped with this build and device. */
    public static String buildJson(String kind, String breadcrumb, String trace) {
        // Fields are put in order and null breadcrumb or trace are left out entirely rather than
        // written as JSON null.
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("versionName", "2.27.38+free");
            o.put("versionCode", 4271900);
            o.put("kind", kind);
            if (breadcrumb != null) {
                o.put("breadcrumb", breadcrumb);
            }
            if (trace != null) {
                o.put("trace", trace);
            }
            o.put("model", android.os.Build.MODEL);
            o.put("androidRelease", android.os.Build.VERSION.RELEASE);
            return o.toString();
        } catch (Throwable th) {
            // If building fails, a minimal body that carries only kind is still returned, so the
            // report is never empty.
            return "{\"kind\":\"" + kind + "\"}";
        }
    }

    /**
     * Files a known (non-uncaught) problem with a kind and a breadcrumb-style detail,
     * posting it best-effort on a background thread.
     */
    public static void reportNow(String kind, String detail) {
        // The JSON is built on the caller's thread. Only the network post runs on the new thread,
        // and its boolean result is discarded.
        String json = buildJson(kind, detail, null);
        new Thread(() -> postCrash(json), "keymail-diag").start();
    }

    public static void step(android.content.Context ctx, String what) {
        try {
            // elapsedRealtime is milliseconds since boot, so the stamp orders steps within one
            // boot rather than giving wall-clock time.
            long t = android.os.SystemClock.elapsedRealtime();
            String body = what + "  (+" + t + "";
            byte[] data = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            android.content.Context ac = ctx.getApplicationContext();
            // MODE_PRIVATE without append truncates the file, so it only ever holds the latest
            // step.
            java.io.FileOutputStream out = ac.openFileOutput("last_step.txt", android.content.Context.MODE_PRIVATE);
            out.write(data);
            // Syncing the descriptor pushes the write to storage before returning, so the marker
            // survives if the process dies right after.
            out.getFD().sync();
            out.close();
        } catch (Throwable ignored) { }
    }

    public static void clearStep(MainActivity activity) {
        // The delete result is ignored, so a missing file is not an error.
        new java.io.File(activity.getApplicationContext().getFilesDir(), "last_step.txt").delete();
    }

    /**
     * Only ASCII letters and digits pass. For example, '-' or an accented letter returns false.
     */
    public static boolean isCodeCharacter(char c) {
        return (c >= 'A' && c <= 'Z')
                || (c >= 'a' && c <= 'z')
                || (c >= '0' && c <= '9');
    }

    public static byte[] derive(char[] password, byte[] salt) {
        // Salts longer than 16 bytes are accepted; only shorter ones or null inputs are rejected.
        if (password == null || salt == null || salt.length < 16) {
            throw new IllegalArgumentException("password and a 16-byte salt are required");
        }
        byte[] saltCopy = org.bouncycastle.util.Arrays.clone(salt);
        // The salt is cloned, so later changes to the caller's array do not affect these
        // parameters. Memory is 65536 KiB, which is 64 MiB.
        org.bouncycastle.crypto.params.Argon2Parameters params =
                new org.bouncycastle.crypto.params.Argon2Parameters.Builder(org.bouncycastle.crypto.params.Argon2Parameters.ARGON2_id)
                        .withIterations(3).withMemoryAsKB(65536).withParallelism(2).withSalt(saltCopy).build();
        org.bouncycastle.crypto.generators.Argon2BytesGenerator gen = new org.bouncycastle.crypto.generators.Argon2BytesGenerator();
        gen.init(params);
        // The chars are encoded to UTF-8 without creating a String, and the encoder's backing
        // array is zeroed once copied out. The caller still owns the char[] and the returned key.
        java.nio.ByteBuffer passwordBytes = java.nio.charset.StandardCharsets.UTF_8.encode(CharBuffer.wrap(password));
        byte[] passwordCopy = new byte[passwordBytes.remaining()];
        passwordBytes.get(passwordCopy);
        if (passwordBytes.hasArray()) java.util.Arrays.fill(passwordBytes.array(), (byte)0);
        byte[] out = new byte[32];
        // The password copy is zeroed even if generation throws.
        try { gen.generateBytes(passwordCopy, out); }
        finally { java.util.Arrays.fill(passwordCopy, (byte)0); }
        return out;
    }

    /** Open a blob sealed by [seal] given the password, the base64 salt and the base64 nonce||ciphertext. */
    public static byte[] open(char[] recoveryPassword, String saltBase64, String sealedBase64) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
        // Flag 2 is Base64.NO_WRAP, matching the encoding used in seal.
        byte[] salt = Base64.decode(saltBase64, 2);
        byte[] sealed = Base64.decode(sealedBase64, 2);
        // The blob must hold the 12-byte nonce plus at least one byte. A wrong password or altered
        // data later makes doFinal throw AEADBadTagException, a kind of BadPaddingException.
        if (sealed.length <= 12) {
            throw new IllegalArgumentException("bad escrow blob");
        }
        byte[] key = derive(recoveryPassword, salt);
        try {
            byte[] nonce = Arrays.copyOfRange(sealed, 0, 12);
            byte[] ct = Arrays.copyOfRange(sealed, 12, sealed.length);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A 128-bit tag means the ciphertext ends in 16 tag bytes that doFinal checks and
            // strips.
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            return cipher.doFinal(ct);
        } finally {
            Arrays.fill(key, (byte)0);
        }
    }

    public static NativeModels.MessageEnvelope envelopeFromJson(String json) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            NativeModels.MessageEnvelope e = new NativeModels.MessageEnvelope();
            e.id = o.optString("id", "");
            e.direction = o.optString("direction", "");
            e.from = o.optString("from", "");
            e.subject = o.optString("subject", "(no subject)");
            e.date = o.optString("date", "");
            e.state = o.optString("state", "normal");
            // A folderId that is missing or JSON null becomes "". Any other value is read with
            // getString, which converts non-string values.
            e.folderId = o.isNull("folderId") ? "" : o.getString("folderId");
            e.expiresAt = o.optString("expiresAt", "");
            e.seen = o.optBoolean("seen", false);
            e.starred = o.optBoolean("starred", false);
            addStrings(o.optJSONArray("to"), e.to);
            addStrings(o.optJSONArray("cc"), e.cc);
            addStrings(o.optJSONArray("labelIds"), e.labelIds);
            return e;
        } catch (Throwable th) {
            // Malformed JSON surfaces as an unchecked JSONException.
            throw rethrow(th);
        }
    }

    public static String openedToJson(OpenPgpService.OpenedMessage msg) {
        try {
            org.json.JSONArray attachments = new org.json.JSONArray();
            // Null string fields are written as "", so openedFromJson reads them back as "" and
            // not as its own defaults.
            for (NativeModels.MimeAttachment att : msg.attachments) {
                attachments.put(new org.json.JSONObject()
                        .put("filename", att.filename != null ? att.filename : "")
                        .put("mimeType", att.mimeType != null ? att.mimeType : "")
                        .put("dataBase64", att.dataBase64 != null ? att.dataBase64 : "")
                        .put("size", att.size));
            }
            return new org.json.JSONObject()
                    .put("body", msg.body != null ? msg.body : "")
                    .put("signatureStatus", msg.signatureStatus != null ? msg.signatureStatus : "")
                    .put("attachments", attachments)
                    .toString();
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static OpenPgpService.OpenedMessage openedFromJson(String json) {
        try {
            org.json.JSONObject o = new org.json.JSONObject(json);
            ArrayList<NativeModels.MimeAttachment> attachments = new ArrayList<>();
            org.json.JSONArray arr = o.optJSONArray("attachments");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    // getJSONObject throws when an element is not an object, which fails the whole
                    // parse.
                    org.json.JSONObject item = arr.getJSONObject(i);
                    attachments.add(new NativeModels.MimeAttachment(
                            item.optString("filename", "attachment"),
                            item.optString("mimeType", "application/octet-stream"),
                            item.optString("dataBase64", ""),
                            item.optLong("size", 0L)));
                }
            }
            // A missing signatureStatus reads as "unknown". An empty one written by openedToJson
            // stays "".
            return new OpenPgpService.OpenedMessage(o.optString("body", ""), o.optString("signatureStatus", "unknown"), attachments);
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public static ApiClient seal(char[] recoveryPassword, byte[] plaintext) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.NoSuchAlgorithmException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException, javax.crypto.NoSuchPaddingException {
        // A fresh random salt and nonce are used on every call, so sealing the same plaintext
        // twice gives different output.
        byte[] salt = new byte[16];
        CryptoRandom.fill(salt);
        byte[] key = derive(recoveryPassword, salt);
        try {
            byte[] nonce = new byte[12];
            CryptoRandom.fill(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            byte[] ct = cipher.doFinal(plaintext);
            // The blob is nonce plus ciphertext plus tag. For example, a 32-byte plaintext gives
            // 12 + 32 + 16 = 60 bytes, and the 16-byte salt encodes to 24 base64 chars.
            byte[] nc = new byte[nonce.length + ct.length];
            System.arraycopy(nonce, 0, nc, 0, nonce.length);
            System.arraycopy(ct, 0, nc, nonce.length, ct.length);
            return new ApiClient(Base64.encodeToString(salt, 2), Base64.encodeToString(nc, 2));
        } finally {
            // The key is wiped whether encryption succeeds or fails.
            java.util.Arrays.fill(key, (byte)0);
        }
    }

    /** Reads a file from app-private storage as UTF-8, or null if missing or unreadable. */
    public static String peek(android.content.Context ctx, String name) {
        java.io.File file = new java.io.File(ctx.getFilesDir(), name);
        if (!file.exists()) return null;
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            // The whole file is read with one read call. For an empty file read returns -1,
            // Math.max turns that into 0, and the result is "".
            byte[] data = new byte[(int) file.length()];
            int read = in.read(data);
            return new String(data, 0, Math.max(0, read), java.nio.charset.StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Rethrows any throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape without being declared. Returning
        // RuntimeException lets callers write throw rethrow(th), so the compiler knows the method
        // ends there.
        throw (T) thrown;
    }
}
