package global.omemo.app.ptt;

import android.widget.CompoundButton;

import eu.pelnemex.conversations.entities.Conversation;

/** Conversation check handlers for PttTalkActivity; {@code id} selects the handler. No logic. */
public final class PttTalkConversationCheckListener implements CompoundButton.OnCheckedChangeListener {
	public final PttTalkActivity activity;
	public final Conversation conversation;
	public final int id;

	public PttTalkConversationCheckListener(PttTalkActivity activity, Conversation conversation, int id) {
		this.id = id;
		this.activity = activity;
		this.conversation = conversation;
	}

	@Override
	public final void onCheckedChanged(android.widget.CompoundButton v, boolean s) {
		// Id 0 goes to the contact picker handler, any other id to the add-contact submenu
		// handler; the stored conversation and checked state are forwarded.
		switch (id) {
			case 0: activity.lambda$showContactPicker$4(conversation, v, s); break;
			default: activity.lambda$toggleAddContactSubmenu$5(conversation, v, s); break;
		}
	}
}
