/*
 * Routes a view click to one of seventeen PttTalkActivity handlers, or to PttOverlayController's
 * close handler, by the id fixed at construction.
 */
package global.omemo.app.ptt;

import android.view.View;

/**
 * Shared click handler holder for PttTalkActivity and PttOverlayController; {@code id} selects the
 * handler. No logic here.
 */
public final class PttTalkClickListener implements View.OnClickListener {
	public final int id;
	/**
	 * Held as Object because it may be either owner type; its type has to match the id.
	 */
	public final Object target;

	public PttTalkClickListener(int id, Object target) {
		this.id = id;
		this.target = target;
	}

	@Override
	public final void onClick(View v) {
		// Ids 0 to 16 cast target to PttTalkActivity, and any other id, negatives included, casts
		// it to PttOverlayController; a target of the wrong type throws ClassCastException on
		// click.
		switch (id) {
			case 0: ((PttTalkActivity) target).onRecentTalkersClick(v); break;
			case 1: ((PttTalkActivity) target).onPickChannelClick(v); break;
			case 2: ((PttTalkActivity) target).onPageClick(v); break;
			case 3: ((PttTalkActivity) target).onUrgentPageClick(v); break;
			case 4: ((PttTalkActivity) target).onSettingsClick(v); break;
			case 5: ((PttTalkActivity) target).onListenInBackgroundClick(v); break;
			case 6: ((PttTalkActivity) target).onMuteClick(v); break;
			case 7: ((PttTalkActivity) target).onPickerDone(v); break;
			case 8: ((PttTalkActivity) target).onRefreshTalkersClick(v); break;
			case 9: ((PttTalkActivity) target).onRecentChannelsClick(v); break;
			case 10: ((PttTalkActivity) target).onPinnedChannelsClick(v); break;
			case 11: ((PttTalkActivity) target).onMuteMenuClick(v); break;
			case 12: ((PttTalkActivity) target).onLeaveClick(v); break;
			// This calls the selectStartChannel that takes the clicked view, while PttTalkRunnable
			// calls the one with no arguments.
			case 13: ((PttTalkActivity) target).selectStartChannel(v); break;
			case 14: ((PttTalkActivity) target).onTurnRadioOnClick(v); break;
			case 15: ((PttTalkActivity) target).onChannelSettingsClick(v); break;
			case 16: ((PttTalkActivity) target).onFloatingButtonClick(v); break;
			default: ((PttOverlayController) target).onCloseClick(v); break;
		}
	}
}
