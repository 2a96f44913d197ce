package global.omemo.app.ptt;

import android.content.Context;
import android.view.MenuItem;
import android.widget.PopupMenu;

import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ConversationFragment;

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
		switch (id) {
			case 0: return ((PttTalkActivity) target).onMuteMenuItemClick(conversationMuted, allRadiosMuted, it);
			default: {
				// Item 1 toggles the conversation's PTT mute; any other item toggles the mute of all radios.
				ConversationFragment cf = (ConversationFragment) target;
				final boolean nowMuted;
				if (it.getItemId() == 1) {
					boolean nm = !conversationMuted;
					cf.conversation.setAttribute("ptt_muted", nm);
					final XmppConnectionService xs = cf.requireXmppActivity().xmppConnectionService;
					// Without a service the attribute is still set on the conversation but
					// updateConversation is not called.
					if (xs != null) {
						xs.updateConversation(cf.conversation);
					}
					nowMuted = nm;
				} else {
					boolean nm = !allRadiosMuted;
					final Context ctx = cf.requireContext();
					// Any failure finding or running setRadioMutedAll keeps the previous value,
					// which the icon refresh and toast then report.
					try {
						java.lang.reflect.Method m = PttListeningService.class
								.getMethod("setRadioMutedAll", Context.class, boolean.class);
						m.invoke(null, ctx, nm);
					} catch (Throwable ignored) {
						nm = allRadiosMuted;
					}
					nowMuted = nm;
				}
				cf.refreshSecureRadioMuteIcon();
				cf.renderSecureRadioState(cf.secureRadioState, cf.secureRadioDetail);
				android.widget.Toast.makeText(cf.requireContext(),
						nowMuted ? co.silento.chat.R.string.ptt_mute_on_toast
								: co.silento.chat.R.string.ptt_mute_off_toast,
						android.widget.Toast.LENGTH_SHORT).show();
				// Every item click is reported as handled.
				return true;
			}
		}
	}
}
