package co.misazo.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The mailboxes this device holds, in preferences encrypted under a key of the Android key store:
 * the current account, and per account (keys made by {@link #pk}) its device session token, wrap
 * key, public key and wrapped private key.
 */
public final class KeystoreStore {
  public final Object prefs;

  public KeystoreStore(Context context) throws IOException, GeneralSecurityException {
    MasterKey master =
        new MasterKey.Builder(context, "keymail_store_master")
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build();
    prefs =
        EncryptedSharedPreferences.create(
            context,
            "keymail_store",
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
  }

  public static String pk(String account, String key) {
    return "acct:" + account + ":" + key;
  }

  private SharedPreferences p() {
    return (SharedPreferences) prefs;
  }

  public String current() {
    return p().getString("current_account", "");
  }

  public String token() {
    return p().getString(pk(current(), "device_session_token"), "");
  }

  public boolean hasCredentials() {
    return !current().isEmpty() && !token().isEmpty();
  }

  public Collection<String> roster() {
    return new LinkedHashSet<>(p().getStringSet("roster", new LinkedHashSet<>()));
  }

  /** The current account's raw wrap key, or null when none is held. */
  public byte[] rawWrapKey() {
    String wrapKey = p().getString(pk(current(), "wrap_key"), "");
    return wrapKey.isEmpty() ? null : Base64.decode(wrapKey, Base64.NO_WRAP);
  }

  /** A value as the store holds it (the preferences decrypt it), or null when it is empty. */
  public String open(String value) {
    return value == null || value.isEmpty() ? null : value;
  }

  /** Adds or replaces an account and makes it the current one. */
  public void save(String address, String token, byte[] wrapKey, String publicKey, String encPrivateKey, boolean pqc) {
    Set<String> roster = new LinkedHashSet<>(roster());
    roster.add(address);
    p().edit()
        .putStringSet("roster", roster)
        .putString("current_account", address)
        .putString(pk(address, "device_session_token"), token)
        .putString(pk(address, "wrap_key"), Base64.encodeToString(wrapKey, Base64.NO_WRAP))
        .putString(pk(address, "public_key_armored"), publicKey)
        .putString(pk(address, "encrypted_private_key_armored"), encPrivateKey)
        .putBoolean(pk(address, "pqc"), pqc)
        .apply();
  }
}
