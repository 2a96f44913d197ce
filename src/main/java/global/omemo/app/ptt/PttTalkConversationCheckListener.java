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
		// Id 0 goes to the channel picker handler, any other id to the pin
		// handler; the stored conversation and checked state are forwarded.
		switch (id) {
			case 0: activity.onPickerChecked(conversation, v, s); break;
			default: activity.onPinChecked(conversation, v, s); break;
		}
	}
}
