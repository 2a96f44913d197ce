package global.omemo.app.ptt;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Menu-item click handlers for PttTalkActivity and ConversationFragment; {@code id} selects the
 * handler.
 */
public final class PttTalkMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
	public final Object target;
	public final boolean conversationMuted;
	public final boolean allRadiosMuted;
	public final int id;

	/**
	 * Both mute flags are snapshots taken when the listener is built; each click toggles relative
	 * to them, not to the current state.
	 */
	public PttTalkMenuItemClickListener(Object target, boolean conversationMuted, boolean allRadiosMuted, int id) {
		this.id = id;
		this.target = target;
		this.conversationMuted = conversationMuted;
		this.allRadiosMuted = allRadiosMuted;
	}

	@Override
	public final boolean onMenuItemClick(MenuItem it) {
		// The ConversationFragment mute branch went: nothing constructs it (the chat screen builds
		// PttMuteMenuClickListener for that menu, which is where its logic belongs).
		return ((PttTalkActivity) target).lambda$submenuAutoDetach$11(conversationMuted, allRadiosMuted, it);
	}
}
