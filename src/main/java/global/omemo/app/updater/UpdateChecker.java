package global.omemo.app.updater;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import androidx.preference.PreferenceManager;

import eu.pelnemex.conversations.Config;

import global.omemo.app.policy.PolicyManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Download-and-install orchestrator.
 *
 * For device-owner / managed-configuration deployments the in-app updater is
 * suppressed entirely. Otherwise it fetches the latest release, downloads the
 * APK, verifies its signer and installs it via a package installer session when
 * the version code is newer. It runs behind an {@code updater_disabled} policy
 * kill-switch and an in-app auto-install preference.
 */
public final class UpdateChecker {

	/** Progress callbacks for the interactive install path. */
	public interface InstallProgress {
		void onStart();
		void onProgress(long downloadedBytes, long totalBytes);
		/** errorMessage == null means success; "up_to_date" means nothing to do. */
		void onFinished(String errorMessage);
	}

	/** Preference key: allow the background self-updater to install automatically. */
	public static final String PREF_AUTO_INSTALL = "auto_install_updates";
	public static final boolean PREF_AUTO_INSTALL_DEFAULT = true;

	// Single shared worker, so concurrent requests run in sequence.
	private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

	private UpdateChecker() { }

	/**
	 * Run the download-and-install flow on a background thread, unless the
	 * updater is disabled by policy, the device is managed by a device owner,
	 * or auto-install is turned off.
	 */
	public static void checkInBackground(final Context context) {
		// Gate order is policy, then MDM, then the preference. This path reports nothing; it only
		// logs.
		if (isDisabledByPolicy(context)) {
			Log.d(Config.LOGTAG, "UpdateChecker: updater_disabled policy is set — skipping");
			return;
		}
		if (isManagedByDeviceOwner(context)) {
			Log.d(Config.LOGTAG, "UpdateChecker: device is MDM-managed — DPC owns updates, skipping in-app updater");
			return;
		}
		if (!isAutoInstallEnabled(context)) {
			Log.d(Config.LOGTAG, "UpdateChecker: auto-install disabled — skipping install path");
			return;
		}
		EXECUTOR.execute(() -> fetchAndInstall(context));
	}

	/** Initiate the install flow on a background thread without progress callbacks. */
	public static void installInBackground(final Context context) {
		installInBackground(context, null);
	}

	/**
	 * Interactive install: downloads + installs the latest release and reports
	 * progress to {@code progress} (nullable). It reports an explicit blocker
	 * message when a policy or MDM gate prevents the in-app updater from running.
	 */
	public static void installInBackground(final Context context, final InstallProgress progress) {
		if (isDisabledByPolicy(context)) {
			Log.d(Config.LOGTAG, "UpdateChecker.install: updater_disabled policy is set — skipping");
			if (progress != null) progress.onFinished("disabled_by_policy");
			return;
		}
		if (isManagedByDeviceOwner(context)) {
			Log.d(Config.LOGTAG, "UpdateChecker.install: device is MDM-managed — DPC owns updates, skipping");
			if (progress != null) progress.onFinished("managed_by_device_owner");
			return;
		}
		// The interactive path ignores the auto-install preference; only the policy and MDM gates
		// block it.
		EXECUTOR.execute(() -> runInstall(context, progress));
	}

	/** Fetches the latest release and installs it when it is newer than the installed version. */
	private static void fetchAndInstall(final Context context) {
		try {
			final UpdaterClient.ReleaseInfo info = UpdaterClient.fetchLatest(context);
			if (info == null) return;
			final long installedCode = installedVersionCode(context);
			// An equal version code is not installed; only a strictly higher one proceeds.
			if (info.versionCode <= installedCode) return;

			downloadAndInstall(context, info);
		} catch (final Throwable t) {
			Log.w(Config.LOGTAG, "UpdateChecker failed", t);
		}
	}

	/** Background install runner — reports progress/result via callbacks. */
	static void runInstall(final Context context, final InstallProgress progress) {
		// Assigned exactly once in each branch; onFinished then runs exactly once per call, either
		// in the catch or at the end.
		final String result;
		try {
			final UpdaterClient.ReleaseInfo info = UpdaterClient.fetchLatest(context);
			if (info == null) {
				Log.d(Config.LOGTAG, "UpdateChecker.install: portal returned no release");
				result = "no_release";
			} else if (info.versionCode <= installedVersionCode(context)) {
				Log.d(Config.LOGTAG, "UpdateChecker.install: already on latest, skipping");
				result = "up_to_date";
			} else {
				if (progress != null) progress.onStart();
				downloadAndInstall(context, info, progress);
				result = null;
			}
		} catch (final Throwable t) {
			Log.w(Config.LOGTAG, "UpdateChecker.install failed", t);
			if (progress != null) {
				// Some exceptions carry no message; toString() keeps the reported error non-null,
				// since null means success.
				progress.onFinished(t.getMessage() != null ? t.getMessage() : t.toString());
			}
			return;
		}
		if (progress != null) progress.onFinished(result);
	}

	private static void downloadAndInstall(final Context context, final UpdaterClient.ReleaseInfo info)
			throws IOException {
		downloadAndInstall(context, info, null);
	}

	/** Downloads the APK, verifies its signer, and hands off to
	 *  {@code UpdateInstaller#installViaSession} for the install. */
	private static void downloadAndInstall(final Context context, final UpdaterClient.ReleaseInfo info,
	                                       final InstallProgress progress) throws IOException {
		// Read again here only for the log line; the newer-version decision was already made by
		// the caller.
		final long installedCode = installedVersionCode(context);
		Log.d(Config.LOGTAG, "UpdateChecker: newer release " + info.versionName
				+ " (code=" + info.versionCode + ") > installed " + installedCode
				+ ", downloading…");

		final File apk = UpdaterClient.download(context, info,
				progress == null ? null
						: (long downloaded, long total) -> progress.onProgress(downloaded, total));
		// Only a signer mismatch deletes the file; an IOException from download propagates without
		// touching it.
		try {
			UpdateInstaller.verifySignerMatchesSelf(context, apk);
		} catch (final SecurityException ex) {
			//noinspection ResultOfMethodCallIgnored
			apk.delete();
			Log.w(Config.LOGTAG, "UpdateChecker: APK signer verification failed, aborting install", ex);
			// SecurityException is unchecked, so it reaches the caller's catch and is reported
			// like any other failure.
			throw ex;
		}
		UpdateInstaller.installViaSession(context, apk);
	}

	public static long installedVersionCode(final Context context) {
		try {
			final PackageInfo pi = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// From API 28 the long code is used; earlier releases only expose the int versionCode.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return pi.getLongVersionCode();
			//noinspection deprecation
			return pi.versionCode;
		} catch (final Throwable t) {
			// When the lookup fails a fixed code is returned instead of throwing; any release at
			// or below it counts as not newer.
			return 4271900L;
		}
	}

	public static boolean isAutoInstallEnabled(final Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean(PREF_AUTO_INSTALL, PREF_AUTO_INSTALL_DEFAULT);
	}

	public static boolean isDisabledByPolicy(final Context context) {
		return new PolicyManager(context).getBool("updater_disabled", false);
	}

	public static boolean isManagedByDeviceOwner(final Context context) {
		return ManagedDeviceHelper.isManagedByDeviceOwner(context);
	}
}
