/*
 * Dialog button listener that starts a live location share with the duration fixed at
 * construction.
 */
package eu.pelnemex.conversations.ui;

import android.content.DialogInterface;

public final class LiveLocationClickListener implements DialogInterface.OnClickListener {
    public final ConversationFragment fragment;
    public final long duration;

    public LiveLocationClickListener(ConversationFragment conversationFragment, long j) {
        this.fragment = conversationFragment;
        this.duration = j;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The clicked button index is ignored; every click starts the share with the same
        // duration.
        this.fragment.beginLiveLocationShare(this.duration);
    }
}
