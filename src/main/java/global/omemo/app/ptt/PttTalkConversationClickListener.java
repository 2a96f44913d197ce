/*
 * Routes a click on a conversation to PttTalkActivity's recent-channel or pinned-channel handler,
 * passing the conversation captured at construction and the clicked view.
 */
package global.omemo.app.ptt;

import android.view.View;

import eu.pelnemex.conversations.entities.Conversation;

/** Conversation click handlers for PttTalkActivity; {@code id} selects the handler. No logic. */
public final class PttTalkConversationClickListener implements View.OnClickListener {
	public final PttTalkActivity activity;
	public final Conversation conversation;
	public final int id;

	public PttTalkConversationClickListener(PttTalkActivity activity, Conversation conversation, int id) {
		this.id = id;
		this.activity = activity;
		this.conversation = conversation;
	}

	@Override
	public final void onClick(View v) {
		// Id 0 picks the recent-channel handler; every other id, negatives included, picks the
		// pinned one.
		switch (id) {
			case 0: activity.onRecentChannelPicked(conversation, v); break;
			default: activity.onPinnedChannelPicked(conversation, v); break;
		}
	}
}
