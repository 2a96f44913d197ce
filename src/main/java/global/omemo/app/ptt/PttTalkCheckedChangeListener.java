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
		// Ids 0 and 1 reach channel key dialog handlers, 2 to 8 advanced config handlers, and any
		// other id the last advanced config handler; the checked state is forwarded unchanged.
		switch (id) {
			case 0: activity.lambda$showChannelKeyDialog$36(v, s); break;
			case 1: activity.lambda$showChannelKeyDialog$37(v, s); break;
			case 2: activity.lambda$showAdvancedConfigDialog$43(v, s); break;
			case 3: activity.lambda$showAdvancedConfigDialog$44(v, s); break;
			case 4: activity.lambda$showAdvancedConfigDialog$45(v, s); break;
			case 5: activity.lambda$showAdvancedConfigDialog$46(v, s); break;
			case 6: activity.lambda$showAdvancedConfigDialog$47(v, s); break;
			case 7: activity.lambda$showAdvancedConfigDialog$48(v, s); break;
			case 8: activity.lambda$showAdvancedConfigDialog$49(v, s); break;
			default: activity.lambda$showAdvancedConfigDialog$50(v, s); break;
		}
	}
}
