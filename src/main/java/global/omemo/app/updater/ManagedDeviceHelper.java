package global.omemo.app.updater;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import eu.pelnemex.conversations.Config;

/**
 * MDM / Device-Owner detection.
 *
 * Two signals, first match wins:
 *
 *   1. The managed restriction key is present in the app's managed
 *      configuration (application restrictions).
 *
 *   2. This app (or its installer) holds DEVICE_OWNER / PROFILE_OWNER.
 *
 * Fails safe to "not managed" when detection throws.
 */
public final class ManagedDeviceHelper {

	/** Restriction key an EMM sets via managed configuration to opt this app out. */
	public static final String RESTRICTION_MANAGED = "omemo_updates_managed";

	private ManagedDeviceHelper() { }

	/** True if an enterprise manages this device for this app. Never throws. */
	public static boolean isManagedByDeviceOwner(final Context context) {
		try {
			final DevicePolicyManager dpm = (DevicePolicyManager)
					context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			// Without a policy service the device counts as unmanaged, and restrictions are not
			// consulted either.
			if (dpm == null) return false;

			final String self = context.getPackageName();

			// 1) Explicit opt-out via managed configuration.
			try {
				final RestrictionsManager rm = (RestrictionsManager)
						context.getSystemService(Context.RESTRICTIONS_SERVICE);
				final Bundle r = rm == null ? null : rm.getApplicationRestrictions();
				// The key's presence alone counts as managed, whatever its value, even false.
				if (r != null && (r.getBoolean(RESTRICTION_MANAGED, false)
						|| r.containsKey(RESTRICTION_MANAGED))) {
					Log.d(Config.LOGTAG, "ManagedDeviceHelper: managed via application restriction");
					return true;
				}
			} catch (final Throwable ignored) { /* restrictions are optional */ }

			// 2) Ownership check for this app and its installer.
			if (dpm.isDeviceOwnerApp(self) || dpm.isProfileOwnerApp(self)) {
				Log.d(Config.LOGTAG, "ManagedDeviceHelper: this app is device/profile owner");
				return true;
			}
			final String installer = installerOf(context, self);
			// The installer is skipped when it is this app, since that case was checked just
			// above.
			if (installer != null && !installer.equals(self)
					&& (dpm.isDeviceOwnerApp(installer) || dpm.isProfileOwnerApp(installer))) {
				Log.d(Config.LOGTAG, "ManagedDeviceHelper: installed by the device owner (" + installer + ")");
				return true;
			}
			return false;
		} catch (final Throwable t) {
			Log.w(Config.LOGTAG, "ManagedDeviceHelper: detection failed, assuming unmanaged", t);
			return false;
		}
	}

	private static String installerOf(final Context context, final String pkg) {
		final PackageManager pm = context.getPackageManager();
		try {
			// From API 30 the install-source API is used; an unknown package throws and yields
			// null.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				return pm.getInstallSourceInfo(pkg).getInstallingPackageName();
			}
			@SuppressWarnings("deprecation")
			final String legacy = pm.getInstallerPackageName(pkg);
			return legacy;
		} catch (final Throwable t) {
			return null;
		}
	}
}
