package co.misazo.app;

import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.api.OpenPGPApi;
import org.bouncycastle.openpgp.api.OpenPGPCertificate;
import org.bouncycastle.openpgp.api.OpenPGPKey;
import org.bouncycastle.openpgp.api.bc.BcOpenPGPApi;
import org.bouncycastle.util.encoders.Hex;

import java.io.IOException;
import java.util.Date;

/** The mail client's OpenPGP engine (BouncyCastle): keys are made and used on the device. */
public final class OpenPgpService {
  private final OpenPGPApi api = new BcOpenPGPApi();

  /**
   * A new Ed25519/X25519 identity for the address, its secret key protected by the passphrase.
   * Returned as id = armored secret key, subject = armored public key, blob = fingerprint (hex).
   */
  public NativeModels$DraftBlob generateIdentity(String address, String passphrase, boolean postQuantum)
      throws PGPException, IOException {
    if (postQuantum) {
      throw new PGPException("post-quantum keys are not available in this OpenPGP engine");
    }
    OpenPGPKey key = api.generateKey(4, new Date(), false)
        .ed25519x25519Key("<" + address + ">")
        .build(passphrase == null ? null : passphrase.toCharArray());
    NativeModels$DraftBlob identity = new NativeModels$DraftBlob();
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

  public void close() {}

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
