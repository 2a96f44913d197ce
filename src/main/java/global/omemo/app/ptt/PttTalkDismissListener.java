package global.omemo.app.ptt;

import android.content.DialogInterface;

/** Dialog dismiss handlers for PttTalkActivity; {@code id} selects the handler. No logic. */
public final class PttTalkDismissListener implements DialogInterface.OnDismissListener {
	public final PttTalkActivity activity;
	public final int id;

	public PttTalkDismissListener(PttTalkActivity activity, int id) {
		this.id = id;
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface d) {
		// Id 0 goes to the notification rationale's handler; every other id goes to the channel settings
		// dialog handler.
		switch (id) {
			case 0: activity.onNotificationRationaleDismissed(d); break;
			default: activity.onChannelSettingsDismissed(d); break;
		}
	}
}
