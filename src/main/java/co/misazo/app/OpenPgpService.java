package co.misazo.app;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.api.OpenPGPApi;
import org.bouncycastle.openpgp.api.OpenPGPCertificate;
import org.bouncycastle.openpgp.api.OpenPGPKey;
import org.bouncycastle.openpgp.api.OpenPGPMessageGenerator;
import org.bouncycastle.openpgp.api.OpenPGPMessageInputStream;
import org.bouncycastle.openpgp.api.OpenPGPMessageOutputStream;
import org.bouncycastle.openpgp.api.OpenPGPMessageProcessor;
import org.bouncycastle.openpgp.api.OpenPGPSignature;
import org.bouncycastle.openpgp.api.bc.BcOpenPGPApi;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The mail client's OpenPGP engine (BouncyCastle): keys are made and used on the device. */
public final class OpenPgpService {
  private final OpenPGPApi api = new BcOpenPGPApi();

  /**
   * A new Ed25519/X25519 identity for the address, its secret key protected by the passphrase.
   * Returned as id = armored secret key, subject = armored public key, blob = fingerprint (hex).
   */
  public NativeModels.DraftBlob generateIdentity(String address, String passphrase, boolean postQuantum)
      throws PGPException, IOException {
    if (postQuantum) {
      throw new PGPException("post-quantum keys are not available in this OpenPGP engine");
    }
    OpenPGPKey key = api.generateKey(4, new Date(), false)
        .ed25519x25519Key("<" + address + ">")
        .build(passphrase == null ? null : passphrase.toCharArray());
    NativeModels.DraftBlob identity = new NativeModels.DraftBlob();
    identity.id = key.toAsciiArmoredString();
    identity.subject = key.toCertificate().toAsciiArmoredString();
    identity.blob = Hex.toHexString(key.getFingerprint()).toUpperCase();
    return identity;
  }

  /** The armored form of a binary (or armored) certificate. */
  public String armorCertificate(byte[] key) throws IOException {
    return api.readKeyOrCertificate().parseCertificate(key).toAsciiArmoredString();
  }

  public KeyInfo keyInfo(byte[] key) throws IOException {
    OpenPGPCertificate certificate = api.readKeyOrCertificate().parseCertificateOrKey(key);
    return new KeyInfo(Hex.toHexString(certificate.getFingerprint()).toUpperCase(), false);
  }

  /**
   * Encrypts text to each armored certificate (the sender's own among them, so the sent copy stays
   * readable) and signs it with the sender's secret key; returns the armored message.
   */
  public String encrypt(String plaintext, List<String> certificates, String signingKey, String passphrase)
      throws IOException, PGPException {
    OpenPGPMessageGenerator generator = api.signAndOrEncryptMessage();
    for (String certificate : certificates) {
      generator.addEncryptionCertificate(api.readKeyOrCertificate().parseCertificate(certificate));
    }
    if (signingKey != null && !signingKey.isEmpty()) {
      generator.addSigningKey(api.readKeyOrCertificate().parseKey(signingKey), key -> passphrase.toCharArray());
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (OpenPGPMessageOutputStream message = generator.setArmored(true).open(out)) {
      message.write(plaintext.getBytes(StandardCharsets.UTF_8));
    }
    return out.toString(StandardCharsets.UTF_8.name());
  }

  /**
   * Decrypts an armored message with the first of the secret keys (armored bytes, unlocked with
   * the passphrase) that opens it. The signature status is "valid" or "invalid" when the sender's
   * key is given and the message is signed, "unsigned" when it is not, "unknown" without a key.
   */
  public OpenedMessage decryptMessage(String armored, List<?> secretKeys, String passphrase, byte[] senderKey)
      throws IOException, PGPException {
    OpenPGPMessageProcessor processor = api.decryptAndOrVerifyMessage();
    for (Object key : secretKeys) {
      processor.addDecryptionKey(api.readKeyOrCertificate().parseKey(new String((byte[]) key, StandardCharsets.UTF_8)),
          passphrase == null ? null : passphrase.toCharArray());
    }
    if (senderKey != null) {
      processor.addVerificationCertificate(api.readKeyOrCertificate().parseCertificate(senderKey));
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    OpenPGPMessageInputStream in = processor.process(new ByteArrayInputStream(armored.getBytes(StandardCharsets.UTF_8)));
    byte[] chunk = new byte[8192];
    for (int read; (read = in.read(chunk)) != -1; ) out.write(chunk, 0, read);
    in.close();
    List<OpenPGPSignature.OpenPGPDocumentSignature> signatures = in.getResult().getSignatures();
    String status;
    if (senderKey == null) {
      status = "unknown";
    } else if (signatures.isEmpty()) {
      status = "unsigned";
    } else {
      status = "invalid";
      for (OpenPGPSignature.OpenPGPDocumentSignature signature : signatures) {
        if (signature.isValid()) status = "valid";
      }
    }
    String plaintext = out.toString(StandardCharsets.UTF_8.name());
    List<NativeModels.MimeAttachment> attachments = new ArrayList<>();
    return new OpenedMessage(mixedBody(plaintext, attachments), status, attachments);
  }

  /** The text of a multipart/mixed plaintext (its attachments go to the list); other plaintexts as textBody gives them. */
  static String mixedBody(String plaintext, List<NativeModels.MimeAttachment> attachments) {
    java.util.regex.Matcher boundary = java.util.regex.Pattern.compile("^Content-Type: multipart/mixed; boundary=\"([^\"]+)\"").matcher(plaintext);
    if (!boundary.find()) return textBody(plaintext);
    String body = "";
    for (String part : plaintext.replace("\r\n", "\n").split("\n--" + java.util.regex.Pattern.quote(boundary.group(1)) + "(--)?\n")) {
      java.util.regex.Matcher name = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
      java.util.regex.Matcher type = java.util.regex.Pattern.compile("^Content-Type: ([^;\n]+)").matcher(part);
      if (!type.find()) continue;
      String content = textBody(part);
      if (!name.find()) {
        body = content;
      } else {
        String data = content.trim();
        java.util.regex.Matcher encoding = java.util.regex.Pattern.compile("(?im)^Content-Transfer-Encoding:[ \t]*(\\S+)").matcher(part);
        if (encoding.find() && !encoding.group(1).equalsIgnoreCase("base64")) {
          byte[] raw = encoding.group(1).equalsIgnoreCase("quoted-printable") ? quotedPrintable(content) : content.getBytes(StandardCharsets.UTF_8);
          data = android.util.Base64.encodeToString(raw, android.util.Base64.NO_WRAP);
        }
        attachments.add(new NativeModels.MimeAttachment(name.group(1), type.group(1), data, android.util.Base64.decode(data, android.util.Base64.DEFAULT).length));
      }
    }
    return body;
  }

  /** The bytes of a quoted-printable body (line ends already as "\n"). */
  private static byte[] quotedPrintable(String text) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] in = text.getBytes(StandardCharsets.UTF_8);
    for (int i = 0; i < in.length; i++) {
      if (in[i] != '=') { out.write(in[i]); continue; }
      if (i + 1 < in.length && in[i + 1] == '\n') { i++; continue; }
      int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
      int lo = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
      if (hi >= 0 && lo >= 0) { out.write(hi * 16 + lo); i += 2; continue; }
      out.write(in[i]);
    }
    return out.toByteArray();
  }

  /** The text of a plaintext that is a single MIME part (headers, a blank line, the body); other text as it is. */
  static String textBody(String plaintext) {
    if (!plaintext.regionMatches(true, 0, "Content-Type:", 0, 13)) return plaintext;
    String text = plaintext.replace("\r\n", "\n");
    int blank = text.indexOf("\n\n");
    return blank < 0 ? "" : text.substring(blank + 2);
  }

  /**
   * The engine's JSON calls: encryptToJson(text, certificate) gives {armored};
   * decryptMessageWithKeysJson(armored, keysJson, passphrase, senderKey) gives {plaintext};
   * encryptWithPasswordJson(text, password) gives {armored}; keyInfoJson(armored) gives
   * {address, fingerprint}.
   */
  public JSONObject callBridge(String method, String... args) throws IOException, PGPException, JSONException {
    switch (method) {
      case "encryptToJson": {
        List<String> to = new ArrayList<>();
        to.add(args[1]);
        return new JSONObject().put("armored", encrypt(args[0], to, null, null));
      }
      case "decryptMessageWithKeysJson": {
        JSONArray keys = new JSONArray(args[1]);
        List<byte[]> secretKeys = new ArrayList<>();
        for (int i = 0; i < keys.length(); i++) secretKeys.add(keys.getString(i).getBytes(StandardCharsets.UTF_8));
        byte[] sender = args.length > 3 && args[3] != null && !args[3].isEmpty() ? args[3].getBytes(StandardCharsets.UTF_8) : null;
        return new JSONObject().put("plaintext", decryptMessage(args[0], secretKeys, args[2], sender).body);
      }
      case "encryptWithPasswordJson": {
        OpenPGPMessageGenerator generator = api.signAndOrEncryptMessage().addEncryptionPassphrase(args[1].toCharArray());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (OpenPGPMessageOutputStream message = generator.setArmored(true).open(out)) {
          message.write(args[0].getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject().put("armored", out.toString(StandardCharsets.UTF_8.name()));
      }
      case "keyInfoJson": {
        OpenPGPCertificate certificate = api.readKeyOrCertificate().parseCertificateOrKey(args[0]);
        String userId = certificate.getPrimaryUserId() == null ? "" : certificate.getPrimaryUserId().getUserId();
        int open = userId.indexOf('<');
        int close = userId.indexOf('>', open + 1);
        return new JSONObject()
            .put("address", open >= 0 && close > open ? userId.substring(open + 1, close) : userId)
            .put("fingerprint", Hex.toHexString(certificate.getFingerprint()).toUpperCase());
      }
      default:
        throw new IllegalArgumentException("unknown engine call " + method);
    }
  }

  /** The armored certificate of a key given as bytes (armored or binary). */
  public String certificateText(byte[] key) throws IOException {
    OpenPGPCertificate certificate = api.readKeyOrCertificate().parseCertificateOrKey(key);
    return (certificate instanceof OpenPGPKey ? ((OpenPGPKey) certificate).toCertificate() : certificate).toAsciiArmoredString();
  }

  /** The secret keys (armored bytes) as the JSON array that decryptMessageWithKeysJson takes. */
  public static String privateKeysJson(List<byte[]> keys) {
    JSONArray array = new JSONArray();
    for (byte[] key : keys) array.put(new String(key, StandardCharsets.UTF_8));
    return array.toString();
  }

  /**
   * Re-protects an (armored) secret key under a new passphrase; it fails when the old one does not
   * open every secret key. Returns the armored key.
   */
  public String rewrapPrivateKey(String oldPassphrase, String newPassphrase, byte[] key)
      throws IOException, PGPException {
    OpenPGPKey secret = api.readKeyOrCertificate().parseKey(new String(key, StandardCharsets.UTF_8));
    char[] old = oldPassphrase == null ? null : oldPassphrase.toCharArray();
    for (OpenPGPKey.OpenPGPSecretKey component : secret.getSecretKeys().values()) {
      if (!component.isPassphraseCorrect(old)) throw new PGPException("wrong passphrase for the private key");
    }
    if (oldPassphrase == null ? newPassphrase == null : oldPassphrase.equals(newPassphrase)) {
      return secret.toAsciiArmoredString();
    }
    org.bouncycastle.openpgp.api.OpenPGPKeyEditor editor = api.editKey(secret, old);
    for (org.bouncycastle.bcpg.KeyIdentifier id : secret.getSecretKeys().keySet()) {
      editor.changePassphrase(id, old, newPassphrase == null ? null : newPassphrase.toCharArray(), false);
    }
    return editor.done().toAsciiArmoredString();
  }

  public void close() {}

  /** A decrypted message: its body, signature status and attachments. */
  public static final class OpenedMessage {
    public final String body;
    public final String signatureStatus;
    public final List<NativeModels.MimeAttachment> attachments;

    public OpenedMessage(String body, String signatureStatus, List<NativeModels.MimeAttachment> attachments) {
      this.body = body;
      this.signatureStatus = signatureStatus;
      this.attachments = attachments;
    }
  }

  /** A key's fingerprint (hex) and whether it is a post-quantum hybrid (this engine makes none). */
  public static final class KeyInfo {
    public final String fingerprint;
    public final boolean postQuantum;

    public KeyInfo(String fingerprint, boolean postQuantum) {
      this.fingerprint = fingerprint;
      this.postQuantum = postQuantum;
    }
  }
}
