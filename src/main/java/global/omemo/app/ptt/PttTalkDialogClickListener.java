package global.omemo.app.ptt;

import android.content.DialogInterface;

/** Dialog button handlers for PttTalkActivity; {@code id} selects the handler. No logic. */
public final class PttTalkDialogClickListener implements DialogInterface.OnClickListener {
	public final PttTalkActivity activity;
	public final int id;

	public PttTalkDialogClickListener(PttTalkActivity activity, int id) {
		this.id = id;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface d, int w) {
		// Both ids forward the dialog and button value; id 0 has its own case, every other id the
		// default handler.
		switch (id) {
			case 0: activity.onChannelSettingsOk(d, w); break;
			default: activity.onChannelSettingsCancel(d, w); break;
		}
	}
}
