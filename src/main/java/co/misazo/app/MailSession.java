package co.misazo.app;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The open mailbox as the mail screens use it: method = address, tags = the wrap key (Base64; the
 * local store's key material and the private key's passphrase), url = the API bearer token,
 * headers = the armored public key, body = the armored (wrapped) private key, lazyCacheControl =
 * the keys of the mailbox's own addresses (aliases).
 */
public final class MailSession {
  public String method;
  public String tags;
  public String url;
  public String headers;
  public String body;
  public ArrayList<NativeModels.AliasKey> lazyCacheControl = new ArrayList<>();

  public byte[] publicKeyBytes() {
    return headers == null ? new byte[0] : headers.getBytes(StandardCharsets.UTF_8);
  }

  /** The account's private key, then each alias's own. */
  public List<byte[]> secretKeyBytesList() {
    List<byte[]> keys = new ArrayList<>();
    if (body != null && !body.isEmpty()) keys.add(body.getBytes(StandardCharsets.UTF_8));
    for (NativeModels.AliasKey alias : lazyCacheControl) {
      if (alias.encryptedPrivateKeyArmored != null && !alias.encryptedPrivateKeyArmored.isEmpty()) {
        keys.add(alias.encryptedPrivateKeyArmored.getBytes(StandardCharsets.UTF_8));
      }
    }
    return keys;
  }
}
