/*
 * Relays an image pick to the vault app's picker for a caller that is either this package or
 * accepted by KeyMailCredentialBridgeActivity.isTrustedCaller, which also receives the caller's
 * signing-certificate digest. An accepted caller causes one explicit launch of the vault picker
 * for a result. The chosen URIs then go back to the caller with read permission, and other
 * outcomes pass the picker's result code through. Rejected callers and failed launches get
 * RESULT_CANCELED at once.
 */
package global.omemo.app.lock;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Bundle;

import java.security.MessageDigest;
import java.util.Locale;

public final class VaultImagePickerBridgeActivity extends Activity {
    private static final String VAULT_PACKAGE = "global.omemo.vault";
    private static final String VAULT_PICKER = "global.omemo.vault.ui.VaultImagePickerActivity";
    private static final String VAULT_ACTION = "global.omemo.vault.action.PICK_IMAGE";
    private static final int REQ_VAULT_PICK = 22081;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String caller = getCallingPackage();
        // A null caller fails the package comparison and gets an empty digest.
        boolean trusted = (caller != null && caller.equals(getPackageName())) ||
                KeyMailCredentialBridgeActivity.isTrustedCaller(caller, signerSha256(caller), false);
        if (!trusted) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // On recreation the earlier picker is still pending and its result arrives in
        // onActivityResult, so it is not started a second time.
        if (savedInstanceState != null) return;
        try {
            Intent i = new Intent(VAULT_ACTION);
            // An explicit component means only the vault package's picker can answer; if it cannot
            // be started, the exception is caught below.
            i.setClassName(VAULT_PACKAGE, VAULT_PICKER);
            i.setType("image/*");
            startActivityForResult(i, REQ_VAULT_PICK);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Returns the lowercase hex SHA-256 of the single signing certificate; for example, the bytes
     * 0x0a and 0xff become "0aff". It returns an empty string for a null or empty name, for no
     * signer or several signers, and for any lookup error.
     */
    private String signerSha256(String packageName) {
        if (packageName == null || packageName.isEmpty()) return "";
        try {
            PackageManager pm = getPackageManager();
            Signature[] signatures;
            // From Android P the signing-certificates flag replaces the deprecated signatures
            // flag, and getApkContentsSigners gives the current signers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signing = info == null ? null : info.signingInfo;
                signatures = signing == null ? null : signing.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
            }
            // More than one signer is refused rather than picking one.
            if (signatures == null || signatures.length != 1) return "";
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest) out.append(String.format(Locale.US, "%02x", b));
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    @Override public void onActivityResult(int reqCode, int result, Intent data) {
        super.onActivityResult(reqCode, result, data);
        if (reqCode != REQ_VAULT_PICK) return;
        // Success needs a URI or ClipData; an OK result with neither falls to the else branch and
        // goes back as RESULT_OK with no data.
        if (result == RESULT_OK && data != null && (data.getData() != null || data.getClipData() != null)) {
            Intent out = new Intent();
            if (data.getData() != null) out.setData(data.getData());
            if (data.getClipData() != null) out.setClipData(data.getClipData());
            // Lets the caller read the forwarded URIs.
            out.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            setResult(RESULT_OK, out);
        } else {
            setResult(result);
        }
        finish();
    }
}
