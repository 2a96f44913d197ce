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

  /** The text alone, or with attachments a multipart/mixed MIME body (each attachment in base64). */
  public static String buildMixed(String body, java.util.List<NativeModels.MimeAttachment> attachments) {
    if (attachments.isEmpty()) return body;
    String boundary = "----=_keymail_mixed_" + Long.toHexString(Double.doubleToLongBits(Math.random()));
    StringBuilder mime = new StringBuilder("Content-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
    mime.append("--").append(boundary).append("\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n").append(body).append("\r\n");
    for (NativeModels.MimeAttachment a : attachments) {
      mime.append("--").append(boundary).append("\r\nContent-Type: ").append(a.mimeType)
          .append("\r\nContent-Disposition: attachment; filename=\"").append(a.filename.replace("\"", ""))
          .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n").append(a.dataBase64).append("\r\n");
    }
    return mime.append("--").append(boundary).append("--\r\n").toString();
  }
}
