package co.silento.stubs;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowSigningInfo;

/**
 * STAND-IN for the device package manager's signature collection (robolectric.properties applies it
 * everywhere): the framework's APK signature verifier needs native code that can't run under Robolectric.
 * When signing certificates are asked for, an APK's signers (an archive's, or an installed package's from
 * its source APK) come from its JAR signature, which the JDK verifies entry by entry; an APK with an
 * unsigned or altered entry has no signers. Everything else is Robolectric's package manager.
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class PackageSignersStandIn extends ShadowApplicationPackageManager {

    private static final int SIGNER_FLAGS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        return withSigners(super.getPackageArchiveInfo(archiveFilePath, flags & ~SIGNER_FLAGS), archiveFilePath, flags);
    }

    @Implementation
    @Override
    protected PackageInfo getPackageInfo(String packageName, int flags) throws PackageManager.NameNotFoundException {
        final PackageInfo info = super.getPackageInfo(packageName, flags);
        if (info.signingInfo != null || info.applicationInfo == null) return info;
        return withSigners(info, info.applicationInfo.sourceDir, flags);
    }

    private static PackageInfo withSigners(PackageInfo info, String apk, int flags) {
        if (info == null || (flags & SIGNER_FLAGS) == 0 || apk == null || !new File(apk).isFile()) return info;
        final List<Signature> signers = new ArrayList<>();
        for (Certificate cert : jarSigners(apk)) {
            try {
                signers.add(new Signature(cert.getEncoded()));
            } catch (CertificateEncodingException e) {
                return info;
            }
        }
        if (signers.isEmpty()) return info;
        if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
            // Robolectric's SigningInfo answers the signers its shadow holds.
            info.signingInfo = new SigningInfo();
            ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(signers.toArray(new Signature[0]));
        }
        if ((flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers.toArray(new Signature[0]);
        return info;
    }

    /** The signers of every entry outside META-INF (each signer's own certificate), or none. */
    private static List<Certificate> jarSigners(String apk) {
        final List<Certificate> signers = new ArrayList<>();
        try (JarFile jar = new JarFile(new File(apk), true)) {
            final byte[] buffer = new byte[65536];
            boolean first = true;
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                final JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading the whole entry checks its digest; a mismatch throws SecurityException.
                try (InputStream in = jar.getInputStream(entry)) {
                    while (in.read(buffer) != -1) { }
                }
                final CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) return new ArrayList<>();
                final List<Certificate> these = new ArrayList<>();
                for (CodeSigner signer : codeSigners) these.add(signer.getSignerCertPath().getCertificates().get(0));
                if (first) signers.addAll(these);
                else if (!signers.equals(these)) return new ArrayList<>();
                first = false;
            }
        } catch (IOException | SecurityException e) {
            return new ArrayList<>();
        }
        return signers;
    }
}
