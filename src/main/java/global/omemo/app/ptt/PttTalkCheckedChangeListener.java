package global.omemo.app.ptt;

import android.widget.CompoundButton;

/**
 * Shared CheckBox OnCheckedChangeListener holder for PttTalkActivity; {@code id} selects the
 * handler. No logic here.
 */
public final class PttTalkCheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
	public final PttTalkActivity activity;
	public final int id;

	public PttTalkCheckedChangeListener(PttTalkActivity activity, int id) {
		this.id = id;
		this.activity = activity;
	}

	@Override
	public final void onCheckedChanged(android.widget.CompoundButton v, boolean s) {
		// Ids 0 and 1 reach the channel settings dialog's handlers, 2 to 8 the radio settings' handlers, and any
		// other id the last radio settings handler; the checked state is forwarded unchanged.
		switch (id) {
			case 0: activity.onGroupEnabledChecked(v, s); break;
			case 1: activity.onPresenceOffChecked(v, s); break;
			case 2: activity.onRadioEnabledChecked(v, s); break;
			case 3: activity.onMuteAllChecked(v, s); break;
			case 4: activity.onPresenceBroadcastChecked(v, s); break;
			case 5: activity.onChatBarExpandedChecked(v, s); break;
			case 6: activity.onTransmitControlsChecked(v, s); break;
			case 7: activity.onPillsExpandedChecked(v, s); break;
			case 8: activity.onPillsPinnedChecked(v, s); break;
			default: activity.onHistoryChecked(v, s); break;
		}
	}
}
