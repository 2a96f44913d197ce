package global.omemo.app.updater;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.util.Log;

import eu.pelnemex.conversations.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Set;

/**
 * Hands a downloaded update APK to the system package installer via an in-process
 * {@link PackageInstaller} Session, rather than by launching the package-installer
 * Activity (an ACTION_VIEW intent). The PendingIntent commit-result callback reports
 * the outcome to {@link UpdateInstallReceiver}.
 */
public final class UpdateInstaller {
	private UpdateInstaller() {
	}


	// The APK's signer thumbprints (SHA-256 of each signing certificate, as a lowercase-hex
	// set), read from the package ARCHIVE without installing it.
	private static Set<String> apkSignerSha256Set(final Context context, final File apk) {
		final PackageManager packageManager = context.getPackageManager();
		// PackageInfo.signingInfo and GET_SIGNING_CERTIFICATES exist only from API 28, so older
		// releases read the signatures array instead. An archive that cannot be parsed gives null
		// info and so an empty set, which verifySignerMatchesSelf rejects.
		if (Build.VERSION.SDK_INT >= 28) {
			final PackageInfo apkPackageInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
			return apkPackageInfo == null ? new HashSet<>() : signerSha256Set(apkPackageInfo.signingInfo);
		} else {
			final PackageInfo apkPackageInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			return apkPackageInfo == null ? new HashSet<>() : signatureSha256Set(apkPackageInfo.signatures);
		}
	}


	/**
	 * Copies the APK into a single session entry and commits it. Returning only means the commit
	 * went out; the install result arrives later as a broadcast. Any failure before the commit
	 * abandons the session and rethrows.
	 */
	public static void installViaSession(final Context context, final File apk) throws IOException {
		final PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		final PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		// Ties the session to this app's own package, so an APK with another package name fails to
		// install.
		params.setAppPackageName(context.getPackageName());
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// From S onward, this forces the user confirmation prompt even where a silent update
			// would be allowed.
			params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			params.setInstallReason(PackageManager.INSTALL_REASON_USER);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			params.setPackageSource(PackageInstaller.PACKAGE_SOURCE_DOWNLOADED_FILE);
		}


		final int sessionId = installer.createSession(params);
		boolean committed = false;
		try {
			try (final PackageInstaller.Session session = installer.openSession(sessionId)) {
				try (final OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
					try (final FileInputStream in = new FileInputStream(apk)) {
						final byte[] buffer = new byte[65536];
						int read;
						while ((read = in.read(buffer)) != -1) {
							out.write(buffer, 0, read);
						}
						// Flushes the written bytes to storage before the stream closes and the
						// session is committed.
						session.fsync(out);
					}
				}
				final Intent result = new Intent(context, UpdateInstallReceiver.class).setAction("global.omemo.app.UPDATE_INSTALL_RESULT");
				// The sessionId doubles as the request code, so each session gets its own
				// PendingIntent. FLAG_MUTABLE is needed on S and later so the installer can add
				// its status extras.
				final PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, result, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
				session.commit(pending.getIntentSender());
				committed = true;
				Log.d(Config.LOGTAG, "UpdateInstaller: session " + sessionId + " committed");
			}
		} finally {
			// Never leave a half-written session behind. On success, the platform owns the
			// committed session; abandoning it here would cancel the install.
			if (!committed) {
				try {
					installer.abandonSession(sessionId);
				} catch (Throwable t) {
					Log.w(Config.LOGTAG, "UpdateInstaller: could not abandon failed session " + sessionId, t);
				}
			}
		}
	}


	// The signer thumbprints (SHA-256, lowercase hex) of the RUNNING app, read from
	// its installed package.
	private static Set<String> selfSignerSha256Set(final Context context) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			if (Build.VERSION.SDK_INT >= 28) {
				final PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
				return signerSha256Set(pi.signingInfo);
			} else {
				final PackageInfo pi = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
				return signatureSha256Set(pi.signatures);
			}
		} catch (final PackageManager.NameNotFoundException e) {
			// Turning this into a SecurityException keeps the check failing closed instead of
			// skipping it.
			throw new SecurityException("Update rejected: cannot read own signing info", e);
		}
	}


	// Lowercase-hex SHA-256 of a signing certificate's bytes — the value the APK/self
	// signer check compares.
	private static String sha256Hex(final byte[] certBytes) {
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(certBytes);
			final StringBuilder sb = new StringBuilder(digest.length * 2);
			for (final byte b : digest) {
				// For a byte, %02x prints the unsigned value, so (byte) -1 gives "ff". A 32-byte
				// digest gives 64 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (final NoSuchAlgorithmException e) {
			throw new SecurityException("SHA-256 unavailable for signer comparison", e);
		}
	}


	/**
	 * A null array or null entries are skipped, so the result may be empty but is never null.
	 */
	private static Set<String> signatureSha256Set(final Signature[] signatures) {
		final Set<String> out = new HashSet<>();
		if (signatures == null) {
			return out;
		}
		for (final Signature signature : signatures) {
			if (signature != null) {
				out.add(sha256Hex(signature.toByteArray()));
			}
		}
		return out;
	}


	// The signer thumbprints (SHA-256 of each signing certificate, as a lowercase-hex
	// set) present in a SigningInfo. Empty when there is no signer, so the empty-set
	// guards in verifySignerMatchesSelf reject an unsigned package.
	@android.annotation.TargetApi(Build.VERSION_CODES.P)
	private static Set<String> signerSha256Set(final SigningInfo signingInfo) {
		if (signingInfo == null) {
			return new HashSet<>();
		}
		return signatureSha256Set(signingInfo.getApkContentsSigners());
	}


	// Reject the downloaded APK unless every one of its signers is also a signer of the
	// app it would replace — the safety net against corrupted, truncated, tampered, or
	// wrong-flavor binaries.
	public static void verifySignerMatchesSelf(final Context context, final File apk) {
		final Set<String> updateSigners = apkSignerSha256Set(context, apk);
		if (updateSigners.isEmpty()) {
			throw new SecurityException("Update rejected: downloaded APK could not be parsed for signing info");
		}
		final Set<String> selfSigners = selfSignerSha256Set(context);
		// Fail closed if we cannot prove who we are.
		if (selfSigners.isEmpty()) {
			throw new SecurityException("Update rejected: running app has no readable signers");
		}
		// This is a subset test. The running app may hold more signers than the APK, but never
		// fewer. With self {a, b}, update {a} passes, while update {a, c} fails.
		if (!selfSigners.containsAll(updateSigners)) {
			throw new SecurityException("Update rejected: APK signer does not match the installed app");
		}
		Log.d(Config.LOGTAG, "UpdateInstaller: APK signer verified against running app");
	}
}
