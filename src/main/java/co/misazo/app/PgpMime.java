package co.misazo.app;

/**
 * PGP/MIME (RFC 3156): a multipart/encrypted message around an armored OpenPGP message, with the
 * envelope headers in the clear.
 */
public final class PgpMime {
  private PgpMime() {}

  public static String buildEncryptedMime(String from, String to, String cc, String subject, String armored) {
    String boundary = "----=_keymail_" + Long.toHexString(Double.doubleToLongBits(Math.random()));
    StringBuilder mime = new StringBuilder();
    mime.append("From: ").append(from).append("\r\n");
    mime.append("To: ").append(to).append("\r\n");
    if (cc != null && !cc.isEmpty()) mime.append("Cc: ").append(cc).append("\r\n");
    mime.append("Subject: ").append(subject).append("\r\n");
    mime.append("MIME-Version: 1.0\r\n");
    mime.append("Content-Type: multipart/encrypted; protocol=\"application/pgp-encrypted\"; boundary=\"")
        .append(boundary).append("\"\r\n\r\n");
    mime.append("--").append(boundary).append("\r\n");
    mime.append("Content-Type: application/pgp-encrypted\r\n\r\nVersion: 1\r\n\r\n");
    mime.append("--").append(boundary).append("\r\n");
    mime.append("Content-Type: application/octet-stream; name=\"encrypted.asc\"\r\n\r\n");
    mime.append(armored).append("\r\n");
    mime.append("--").append(boundary).append("--\r\n");
    return mime.toString();
  }
}
