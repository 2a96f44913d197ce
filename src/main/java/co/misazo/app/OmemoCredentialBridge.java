/*
 * Checks the signing certificate of the installed global.omemo.app package. signerSha256 reads the
 * signers with the API that fits the SDK level, hashes the single signer with SHA-256 and returns
 * lowercase hex. isTrustedInstallation compares that hex with a fixed digest and returns false on
 * any exception, including a missing package.
 */
package co.misazo.app;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class OmemoCredentialBridge {
  public static boolean isTrustedInstallation(MainActivity activity) {
    try {
      return "234e8148d59cf9df8bb0cb50a7d87ba2582fd68e5a22ce509b11b2e0d66badb4"
          .equalsIgnoreCase(signerSha256(activity));
    } catch (Exception e) {
      return false;
    }
  }

  public static String signerSha256(MainActivity activity)
      throws PackageManager.NameNotFoundException, NoSuchAlgorithmException {
    PackageManager pm = activity.getPackageManager();
    Signature[] signers;

    // API 28 and later use SigningInfo; older levels use the signatures field.
    if (Build.VERSION.SDK_INT >= 28) {
      PackageInfo info =
          pm.getPackageInfo("global.omemo.app", PackageManager.GET_SIGNING_CERTIFICATES);

      SigningInfo signingInfo = info.signingInfo;
      signers = signingInfo == null ? null : signingInfo.getApkContentsSigners();
    } else {
      signers = pm.getPackageInfo("global.omemo.app", PackageManager.GET_SIGNATURES).signatures;
    }

    // Zero or several signers yield an empty string, which can never match the 64-character
    // digest.
    if (signers == null || signers.length != 1) return "";

    byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
    StringBuilder hex = new StringBuilder(digest.length * 2);

    // Each byte becomes two lowercase hex digits.
    for (byte b : digest) hex.append(String.format(Locale.US, "%02x", b));

    return hex.toString();
  }
}
