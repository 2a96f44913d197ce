package global.omemo.app.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import eu.pelnemex.conversations.Config;

/**
 * The result of an update install session (UpdateInstaller): the installer asks for the user's
 * confirmation through the intent it hands back, which is started here; other results are logged.
 */
public final class UpdateInstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
		if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
			final Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (confirm != null) {
				context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			return;
		}
		Log.d(Config.LOGTAG, "UpdateInstaller: session " + intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
				+ " status " + status + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
	}
}
