package co.misazo.app;

/** A recipient's pinned OpenPGP key: address, fingerprint, the key bytes and where it came from ("manual" or "wkd"). */
public final class RecipientKey {
  public final String address;
  public final String fingerprint;
  public final byte[] keyBytes;
  public final String source;

  public RecipientKey(String address, String fingerprint, byte[] keyBytes, String source) {
    this.address = address;
    this.fingerprint = fingerprint;
    this.keyBytes = keyBytes;
    this.source = source;
  }
}
