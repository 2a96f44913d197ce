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
		// Id 0 goes to the postPttNotificationOnce handler; every other id goes to the channel key
		// dialog handler.
		switch (id) {
			case 0: activity.lambda$postPttNotificationOnce$34(d); break;
			default: activity.lambda$showChannelKeyDialog$42(d); break;
		}
	}
}
