package co.misazo.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The open mailbox as the mail screens use it: wrapKey is Base64 (the local store's key material
 * and the private key's passphrase), token is the API bearer token, privateKeyArmored the wrapped
 * private key, aliasKeys the keys of the mailbox's own addresses (aliases).
 */
public final class MailSession {
  public String address;
  public String wrapKey;
  public String token;
  public String publicKeyArmored;
  public String privateKeyArmored;
  public ArrayList<NativeModels.AliasKey> aliasKeys = new ArrayList<>();

  public byte[] publicKeyBytes() {
    return publicKeyArmored == null ? new byte[0] : publicKeyArmored.getBytes(StandardCharsets.UTF_8);
  }

  /** The account's private key, then each alias's own. */
  public List<byte[]> secretKeyBytesList() {
    List<byte[]> keys = new ArrayList<>();
    if (privateKeyArmored != null && !privateKeyArmored.isEmpty()) keys.add(privateKeyArmored.getBytes(StandardCharsets.UTF_8));
    for (NativeModels.AliasKey alias : aliasKeys) {
      if (alias.encryptedPrivateKeyArmored != null && !alias.encryptedPrivateKeyArmored.isEmpty()) {
        keys.add(alias.encryptedPrivateKeyArmored.getBytes(StandardCharsets.UTF_8));
      }
    }
    return keys;
  }
}
