package co.misazo.app;

import android.content.Context;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * App-lock storage: a random data-encryption key wrapped once under the app password (or a shared
 * bridge secret) and once under a generated recovery code.
 */
public final class AppLock {
  private static final int PBKDF2_ITERATIONS = 310_000;
  private static final String PASSWORD_MODE_KEY = "password_mode";
  public static final char[] ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ".toCharArray();

  public final EncryptedSharedPreferences prefs;

  public AppLock(MainActivity activity) throws IOException, GeneralSecurityException {
    Context context = activity.getApplicationContext();
    MasterKey master =
        new MasterKey.Builder(context, "keymail_applock_master")
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
    prefs =
        (EncryptedSharedPreferences)
            EncryptedSharedPreferences.create(
                context,
                "keymail_app_lock",
                master,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
  }

  public final boolean isConfigured() {
    return prefs.contains("enc_dek_pw");
  }

  /** Returns 1 for the shared OMEMO password, 2 for a unique password, 3 otherwise. */
  public final int passwordMode() {
    String mode = prefs.getString(PASSWORD_MODE_KEY, "");
    if ("omemo".equals(mode)) {
      return 1;
    }
    if ("unique".equals(mode)) {
      return 2;
    }
    return 3;
  }

  public final boolean isOmemoBridgeMode() {
    return passwordMode() == 1
        && "omemo-bridge-v1".equals(
            prefs.getString("kdf_algorithm", ""));
  }

  public final AppLock.Setup setup(char[] appPassword)
      throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
    byte[] dek = new byte[32];
    CryptoRandom.fill(dek);
    byte[] pwSalt = new byte[16];
    CryptoRandom.fill(pwSalt);
    byte[] recoverySalt = new byte[16];
    CryptoRandom.fill(recoverySalt);
    String recoveryCode = generateRecoveryCode();
    byte[] pwKey = SecureKdf.derive(appPassword, pwSalt);
    char[] normalizedRecovery = recoveryChars(recoveryCode.toCharArray());
    byte[] recoveryKey = legacyPbkdf2(normalizedRecovery, recoverySalt, PBKDF2_ITERATIONS);
    boolean committed = false;
    try {
      committed =
          prefs
              .edit()
              .putString("salt_pw", Base64.encodeToString(pwSalt, Base64.NO_WRAP))
              .putString("salt_rec", Base64.encodeToString(recoverySalt, Base64.NO_WRAP))
              .putString("enc_dek_pw", Base64.encodeToString(gcmEncrypt(dek, pwKey), Base64.NO_WRAP))
              .putString(
                  "enc_dek_rec",
                  Base64.encodeToString(gcmEncrypt(dek, recoveryKey), Base64.NO_WRAP))
              .putString("kdf_algorithm", "argon2id-v1")
              .putString(PASSWORD_MODE_KEY, "unique")
              .putInt("kdf_iter", PBKDF2_ITERATIONS)
              .commit();
      if (!committed) throw new IOException("could not persist app-lock material");
      return new AppLock.Setup(recoveryCode, dek);
    } finally {
      Arrays.fill(pwKey, (byte) 0);
      Arrays.fill(recoveryKey, (byte) 0);
      Arrays.fill(normalizedRecovery, '\0');
      if (!committed) Arrays.fill(dek, (byte) 0);
    }
  }

  public final AppLock.Setup setupWithOmemoSecret(byte[] transportSecret)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
    byte[] dek = new byte[32];
    CryptoRandom.fill(dek);
    byte[] pwSalt = new byte[16];
    CryptoRandom.fill(pwSalt);
    byte[] recoverySalt = new byte[16];
    CryptoRandom.fill(recoverySalt);
    String recoveryCode = generateRecoveryCode();
    byte[] pwKey =
        bridgeKek(transportSecret, pwSalt);
    char[] normalizedRecovery = recoveryChars(recoveryCode.toCharArray());
    byte[] recoveryKey = legacyPbkdf2(normalizedRecovery, recoverySalt, PBKDF2_ITERATIONS);
    boolean committed = false;
    try {
      committed =
          prefs
              .edit()
              .putString("salt_pw", Base64.encodeToString(pwSalt, Base64.NO_WRAP))
              .putString("salt_rec", Base64.encodeToString(recoverySalt, Base64.NO_WRAP))
              .putString("enc_dek_pw", Base64.encodeToString(gcmEncrypt(dek, pwKey), Base64.NO_WRAP))
              .putString(
                  "enc_dek_rec",
                  Base64.encodeToString(gcmEncrypt(dek, recoveryKey), Base64.NO_WRAP))
              .putString("kdf_algorithm", "omemo-bridge-v1")
              .putString(PASSWORD_MODE_KEY, "omemo")
              .putInt("kdf_iter", PBKDF2_ITERATIONS)
              .commit();
      if (!committed) throw new IOException("could not persist shared-password app-lock material");
      return new AppLock.Setup(recoveryCode, dek);
    } finally {
      Arrays.fill(pwKey, (byte) 0);
      Arrays.fill(recoveryKey, (byte) 0);
      Arrays.fill(normalizedRecovery, '\0');
      if (!committed) Arrays.fill(dek, (byte) 0);
    }
  }

  public final void linkToOmemoSecret(byte[] transportSecret, byte[] dek)
      throws IOException, InvalidKeyException, NoSuchAlgorithmException {
    byte[] pwSalt = new byte[16];
    CryptoRandom.fill(pwSalt);
    byte[] pwKey = bridgeKek(transportSecret, pwSalt);
    try {
      boolean committed =
          prefs
              .edit()
              .putString("salt_pw", Base64.encodeToString(pwSalt, Base64.NO_WRAP))
              .putString("enc_dek_pw", Base64.encodeToString(gcmEncrypt(dek, pwKey), Base64.NO_WRAP))
              .putString("kdf_algorithm", "omemo-bridge-v1")
              .putString(PASSWORD_MODE_KEY, "omemo")
              .commit();
      if (!committed) {
        throw new IOException("could not link KeyMail to the shared-password provider");
      }
    } finally {
      Arrays.fill(pwKey, (byte) 0);
    }
  }

  public final byte[] unlock(char[] appPassword) {
    byte[] pwKey = null;
    try {
      byte[] pwSalt = b64d(prefs.getString("salt_pw", ""));
      String algorithm = prefs.getString("kdf_algorithm", "");
      if ("omemo-bridge-v1".equals(algorithm)) {
        return null;
      }
      boolean modern = "argon2id-v1".equals(algorithm);
      if (!modern) {
        pwKey =
            legacyPbkdf2(
                appPassword, pwSalt, prefs.getInt("kdf_iter", PBKDF2_ITERATIONS));
      } else {
        pwKey = SecureKdf.derive(appPassword, pwSalt);
      }
      byte[] dek =
          gcmDecrypt(b64d(prefs.getString("enc_dek_pw", "")), pwKey);
      if (!modern) {
        try {
          rewrapPassword(appPassword, dek, passwordMode());
        } catch (Exception ignored) {
          // Migration is opportunistic after a successful legacy unlock.
        }
      }
      return dek;
    } catch (Exception ignored) {
      return null;
    } finally {
      if (pwKey != null) Arrays.fill(pwKey, (byte) 0);
    }
  }

  public final byte[] unlockWithOmemoSecret(byte[] transportSecret) {
    byte[] pwKey = null;
    try {
      if (!isOmemoBridgeMode()) return null;
      pwKey =
          bridgeKek(transportSecret, b64d(prefs.getString("salt_pw", "")));
      return gcmDecrypt(b64d(prefs.getString("enc_dek_pw", "")), pwKey);
    } catch (Exception ignored) {
      return null;
    } finally {
      if (pwKey != null) Arrays.fill(pwKey, (byte) 0);
    }
  }

  public final byte[] unlockWithRecovery(char[] recoveryInput) {
    char[] normalized = recoveryChars(recoveryInput);
    byte[] recoveryKey = null;
    try {
      recoveryKey =
          legacyPbkdf2(
              normalized,
              b64d(prefs.getString("salt_rec", "")),
              prefs.getInt("kdf_iter", PBKDF2_ITERATIONS));
      return gcmDecrypt(b64d(prefs.getString("enc_dek_rec", "")), recoveryKey);
    } catch (Exception ignored) {
      return null;
    } finally {
      Arrays.fill(normalized, '\0');
      if (recoveryKey != null) Arrays.fill(recoveryKey, (byte) 0);
    }
  }

  public final void rewrapPassword(char[] newAppPassword, byte[] dek, int mode) {
    byte[] salt = new byte[16];
    CryptoRandom.fill(salt);
    byte[] key = SecureKdf.derive(newAppPassword, salt);
    try {
      boolean committed =
          prefs
              .edit()
              .putString("salt_pw", Base64.encodeToString(salt, Base64.NO_WRAP))
              .putString("enc_dek_pw", Base64.encodeToString(gcmEncrypt(dek, key), Base64.NO_WRAP))
              .putString("kdf_algorithm", "argon2id-v1")
              .putString(
                  PASSWORD_MODE_KEY,
                  mode == 1
                      ? "omemo"
                      : mode == 2 ? "unique" : "unknown")
              .commit();
      if (!committed) throw sneakyThrow(new IOException("could not persist the new app password"));
    } finally {
      Arrays.fill(key, (byte) 0);
    }
  }

  public static char[] recoveryChars(char[] input) {
    char[] out = new char[input.length];
    int j = 0;
    for (char c : input) {
      if (c >= '0' && c <= '9' || c >= 'A' && c <= 'Z') {
        out[j++] = c;
      } else if (c >= 'a' && c <= 'z') {
        out[j++] = (char) (c - 32);
      }
    }
    return Arrays.copyOf(out, j);
  }

  public static byte[] legacyPbkdf2(char[] password, byte[] salt, int iterations)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
    try {
      return SecretKeyFactory.getInstance("PBKDF2withHmacSHA256")
          .generateSecret(spec)
          .getEncoded();
    } finally {
      spec.clearPassword();
    }
  }

  public static byte[] bridgeKek(byte[] transportSecret, byte[] salt)
      throws InvalidKeyException, NoSuchAlgorithmException {
    if (transportSecret.length != 32) {
      throw new SecurityException("invalid shared-password bridge secret");
    }
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(transportSecret, "HmacSHA256"));
    mac.update("KeyMail OMEMO bridge v1\u0000".getBytes(StandardCharsets.UTF_8));
    return mac.doFinal(salt);
  }

  public static byte[] gcmEncrypt(byte[] plain, byte[] key) {
    try {
      byte[] iv = new byte[12];
      CryptoRandom.fill(iv);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(
          Cipher.ENCRYPT_MODE,
          new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(128, iv));
      byte[] encrypted = c.doFinal(plain);
      byte[] result = new byte[12 + encrypted.length];
      System.arraycopy(iv, 0, result, 0, 12);
      System.arraycopy(encrypted, 0, result, 12, encrypted.length);
      return result;
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  public static byte[] gcmDecrypt(byte[] blob, byte[] key) {
    try {
      byte[] iv = new byte[12];
      System.arraycopy(blob, 0, iv, 0, 12);
      byte[] enc = new byte[blob.length - 12];
      System.arraycopy(blob, 12, enc, 0, enc.length);
      Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
      c.init(
          Cipher.DECRYPT_MODE,
          new SecretKeySpec(key, "AES"),
          new GCMParameterSpec(128, iv));
      return c.doFinal(enc);
    } catch (Exception e) {
      throw sneakyThrow(e);
    }
  }

  public static byte[] b64d(String value) {
    if (value == null || value.isEmpty()) {
      throw new IllegalStateException("missing app-lock material");
    }
    return Base64.decode(value, Base64.NO_WRAP);
  }

  public static String generateRecoveryCode() {
    byte[] entropy = new byte[16];
    CryptoRandom.fill(entropy);
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < entropy.length; i++) {
      if (i > 0 && i % 4 == 0) out.append('-');
      out.append(ALPHABET[(entropy[i] & 0xFF) % ALPHABET.length]);
    }
    return out.toString();
  }

  /** Rethrows any exception unchanged without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Returned by setup; the DEK is left unzeroed for the caller.
   */
  public static final class Setup {
    public final String recoveryCode;
    public final byte[] dek;

    public Setup(String recoveryCode, byte[] dek) {
      this.recoveryCode = recoveryCode;
      this.dek = dek;
    }
  }
}
