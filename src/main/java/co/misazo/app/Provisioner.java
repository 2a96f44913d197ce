package co.misazo.app;

import android.util.Base64;

import co.misazo.app.provisioning.ProvisioningModels;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the provisioning server: redeems activation codes, registers the keys a new mailbox
 * makes on this device, and re-opens the mailbox this device holds (sink: the key store; source:
 * the OpenPGP engine). Calls carry the device session token as a bearer token.
 */
public final class Provisioner {
  private static final char[] CODE_ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

  public final KeystoreStore sink;
  public final OpenPgpService source;
  private final String baseUrl;

  public Provisioner(String baseUrl, KeystoreStore sink, OpenPgpService source) {
    this.baseUrl = baseUrl;
    this.sink = sink;
    this.source = source;
  }

  public JSONObject http(String method, String path, String token, JSONObject body)
      throws ApiClient.ApiException, IOException, JSONException {
    return http(method, path, token, body, 8000, 30000);
  }

  /** One JSON call; a status outside 2xx throws ApiException with the answer's "error" (or its body). */
  public JSONObject http(String method, String path, String token, JSONObject body, int connectTimeoutMs, int readTimeoutMs)
      throws ApiClient.ApiException, IOException, JSONException {
    HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
    try {
      connection.setConnectTimeout(connectTimeoutMs);
      connection.setReadTimeout(readTimeoutMs);
      connection.setRequestMethod(method);
      connection.setRequestProperty("accept", "application/json");
      if (token != null && !token.isEmpty()) {
        connection.setRequestProperty("authorization", "Bearer " + token);
      }
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setDoOutput(true);
        connection.setRequestProperty("content-type", "application/json");
        connection.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(bytes);
        }
      }
      int status = connection.getResponseCode();
      InputStream in = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream();
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      if (in != null) {
        try (InputStream stream = in) {
          byte[] chunk = new byte[8192];
          for (int read; (read = stream.read(chunk)) != -1; ) buffer.write(chunk, 0, read);
        }
      }
      String text = buffer.toString(StandardCharsets.UTF_8.name());
      if (status < 200 || status >= 300) {
        String message = text;
        try {
          message = new JSONObject(text).optString("error", text);
        } catch (JSONException notJson) {
          // the raw body is the message
        }
        throw new ApiClient.ApiException(status, message);
      }
      return text.isEmpty() ? new JSONObject() : new JSONObject(text);
    } finally {
      connection.disconnect();
    }
  }

  /** Redeems an activation code; "existing" mailboxes come back with the key material the server holds. */
  public ProvisioningModels.ActivationResult activate(String token)
      throws ApiClient.ApiException, IOException, JSONException {
    return ProvisioningModels.ActivationResult.fromJson(
        http("POST", "/provision/activate", null, new JSONObject().put("activationToken", token.trim())));
  }

  /**
   * A new mailbox: a backup code and wrap salt are made here, the OpenPGP key pair is generated
   * under the key derived from them, the server keeps the public key and the wrapped private key,
   * and this device stores the account. Returns the open session and the backup code to show once.
   */
  public MainActivityActivationOutcome completeNewAccount(ProvisioningModels.ActivationResult result) throws Exception {
    String backupCode = newBackupCode();
    byte[] salt = new byte[16];
    CryptoRandom.fill(salt);
    String wrapSalt = Base64.encodeToString(salt, Base64.NO_WRAP);
    byte[] wrapKey = deriveRawWrapKey(backupCode, wrapSalt);
    NativeModels.DraftBlob identity =
        source.generateIdentity(result.address, Base64.encodeToString(wrapKey, Base64.NO_WRAP), result.pqc);
    http("POST", "/provision/complete", result.deviceSessionToken, new JSONObject()
        .put("publicKey", identity.subject)
        .put("encryptedPrivateKey", identity.id)
        .put("fingerprint", identity.blob)
        .put("wrapSalt", wrapSalt)
        .put("pqc", result.pqc));
    sink.save(result.address, result.deviceSessionToken, wrapKey, identity.subject, identity.id, result.pqc);
    ProvisioningModels.Session session = new ProvisioningModels.Session();
    session.address = result.address;
    session.deviceSessionToken = result.deviceSessionToken;
    session.publicKey = identity.subject;
    session.encryptedPrivateKey = identity.id;
    session.wrapKey = wrapKey;
    session.pqc = result.pqc;
    return new MainActivityActivationOutcome(session, backupCode);
  }

  /** The app lock's data key while KeyMail is unlocked (null while locked). */
  private byte[] appLockKey;

  /** Holds the app lock's data key for this run, so the stored secrets can be sealed under it. */
  public void attachAppLockKey(byte[] dek) {
    appLockKey = dek == null ? null : dek.clone();
  }

  /** A copy of the app lock's key attached at this session's unlock, or null. */
  public byte[] appLockKey() {
    return appLockKey == null ? null : appLockKey.clone();
  }

  /** Seals the current mailbox's wrap key under the attached app-lock key (nothing without a key or a mailbox). */
  public void resealAppLock() {
    byte[] wrap = sink.hasCredentials() ? sink.rawWrapKey() : null;
    if (appLockKey == null || wrap == null) return;
    ((android.content.SharedPreferences) sink.prefs).edit()
        .putString(KeystoreStore.pk(sink.current(), "app_lock_wrap"),
            Base64.encodeToString(AppLock.gcmEncrypt(wrap, appLockKey), Base64.NO_WRAP))
        .apply();
  }

  /** The mailbox this device holds, or null when it holds none. */
  public ProvisioningModels.Session resume() {
    return sink.hasCredentials() ? storedSession(sink.token()) : null;
  }

  /** The current account's stored session, if its token is the one given. */
  public ProvisioningModels.Session storedSession(String token) {
    String account = sink.current();
    if (token == null || token.isEmpty() || !token.equals(sink.token())) {
      return null;
    }
    android.content.SharedPreferences prefs = (android.content.SharedPreferences) sink.prefs;
    ProvisioningModels.Session session = new ProvisioningModels.Session();
    session.address = account;
    session.deviceSessionToken = token;
    session.publicKey = prefs.getString(KeystoreStore.pk(account, "public_key_armored"), "");
    session.encryptedPrivateKey = sink.open(prefs.getString(KeystoreStore.pk(account, "encrypted_private_key_armored"), ""));
    session.wrapKey = sink.rawWrapKey();
    session.pqc = prefs.getBoolean(KeystoreStore.pk(account, "pqc"), false);
    return session;
  }

  /** The wrap key of a backup code: SecureKdf's Argon2id over its letters and digits (case and separators ignored). */
  public static byte[] deriveRawWrapKey(String code, String wrapSalt) {
    char[] password = code.replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT).toCharArray();
    try {
      return SecureKdf.derive(password, Base64.decode(wrapSalt, Base64.NO_WRAP));
    } finally {
      java.util.Arrays.fill(password, '\0');
    }
  }

  /** 17 random characters as XXXXX-XXXX-XXXX-XXXX: what the backup-code field (CodeFormattingWatcher) takes. */
  static String newBackupCode() {
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 17; i++) {
      if (i == 5 || i == 9 || i == 13) code.append('-');
      code.append(CODE_ALPHABET[CryptoRandom.RANDOM.nextInt(CODE_ALPHABET.length)]);
    }
    return code.toString();
  }
}
