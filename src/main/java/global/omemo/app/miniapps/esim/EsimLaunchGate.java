/*
 * Decides whether eSIM installs stay in this app or go to a separate standalone package, and
 * builds a launch intent only when that package is signed with a pinned certificate.
 * requiresStandalone returns true on any of these: a device owner, application restrictions, a
 * restrictions provider, a managed profile, active device admins, a missing system service or a
 * runtime exception. trustedStandaloneIntent reads the package's signing certificates and checks
 * them against the pinned SHA-256 fingerprint through hasTrustedSigner. It returns null when the
 * package is absent, unmatched or an error occurs.
 */
package global.omemo.app.miniapps.esim;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.UserManager;

import global.omemo.app.updater.ManagedDeviceHelper;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

/**
 * Decides whether MiniApps may host eSIM directly or should delegate to the
 * separate standalone app.
 *
 * <p>This gate is deliberately fail-closed: any ambiguous, blocking, or managed
 * profile state routes to the standalone application. Only the exact pinned
 * signing-certificate lineage of the standalone app is trusted.
 */
public final class EsimLaunchGate {

    private static final String STANDALONE_PACKAGE = "global.omemo.esim";

    /** The pinned release signing certificate's SHA-256 fingerprint (hex). */
    private static final String STANDALONE_CERT_SHA256 =
            "234e8148d59cf9df8bb0cb50a7d87ba2582fd68e5a22ce509b11b2e0d66badb4";

    private EsimLaunchGate() {}

    /**
     * Returns true when any of the given certificates matches the pinned
     * fingerprint.
     */
    private static boolean hasTrustedSigner(Signature[] signatures) {
        // Each certificate is hashed with SHA-256 and written as lowercase two-digit hex (byte
        // 0x0A becomes "0a"), then compared with the pinned string. Null entries are skipped, and
        // one match is enough.
        if (signatures == null) return false;
        for (Signature signature : signatures) {
            if (signature == null) continue;
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                byte[] hash = digest.digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder(hash.length * 2);
                for (byte value : hash) {
                    hex.append(String.format(Locale.US, "%02x", value & 0xff));
                }
                if (STANDALONE_CERT_SHA256.contentEquals(hex)) return true;
            } catch (NoSuchAlgorithmException e) {
                // Without a SHA-256 provider, no signer can be trusted.
                return false;
            }
        }
        return false;
    }

    public static boolean requiresStandalone(Context context) {
        if (ManagedDeviceHelper.isManagedByDeviceOwner(context)) return true;
        try {
            RestrictionsManager restrictions =
                    (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
            if (restrictions == null) return true;
            BaseBundle applicationRestrictions = restrictions.getApplicationRestrictions();
            if (applicationRestrictions != null && !applicationRestrictions.isEmpty()) {
                return true;
            }
            if (restrictions.hasRestrictionsProvider()) return true;
        } catch (RuntimeException e) {
            return true;
        }
        // isManagedProfile is only consulted on API 30 and above.
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                UserManager userManager =
                        (UserManager) context.getSystemService(Context.USER_SERVICE);
                if (userManager == null || userManager.isManagedProfile()) return true;
            } catch (RuntimeException e) {
                return true;
            }
        }
        try {
            DevicePolicyManager devicePolicyManager = (DevicePolicyManager)
                    context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (devicePolicyManager == null) return true;
            List<ComponentName> admins = devicePolicyManager.getActiveAdmins();
            // Only a null or empty admin list lets hosting stay in this app.
            return admins != null && !admins.isEmpty();
        } catch (RuntimeException e) {
            return true;
        }
    }

    /** Returns only the expected package signed with the pinned release cert. */
    public static Intent trustedStandaloneIntent(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            final Signature[] signatures;
            // On API 28 and above, a package with multiple signers is checked against its current
            // APK signers. A single-signer package is checked against its rotation history, so a
            // match on any key in its lineage passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        STANDALONE_PACKAGE, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo == null) return null;
                // Include key-rotation lineage.
                signatures = signingInfo.hasMultipleSigners()
                        ? signingInfo.getApkContentsSigners()
                        : signingInfo.getSigningCertificateHistory();
            } else {
                @SuppressWarnings("deprecation")
                PackageInfo packageInfo = packageManager.getPackageInfo(
                        STANDALONE_PACKAGE, PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
            if (!hasTrustedSigner(signatures)) return null;
            // getLaunchIntentForPackage can itself return null when the package has no launcher
            // entry.
            return packageManager.getLaunchIntentForPackage(STANDALONE_PACKAGE);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            // A missing package or any runtime error yields null rather than an exception.
            return null;
        }
    }
}
