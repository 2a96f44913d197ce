/*
 * Runs a deferred push-to-talk send once a presence has been chosen, but only if that choice is
 * still current. If the generation, the selected file or the view binding no longer match, the
 * recording is discarded instead.
 */
package eu.pelnemex.conversations.ui;

import eu.pelnemex.conversations.ui.util.PresenceSelector;

import java.io.File;

public final class PushToTalkPresenceListener implements PresenceSelector.OnPresenceSelected {
    public final ConversationFragment fragment;
    public final long generation;
    public final File file;
    public final PushToTalkSend send;

    public PushToTalkPresenceListener(ConversationFragment conversationFragment, long j, File file, PushToTalkSend send) {
        this.fragment = conversationFragment;
        this.generation = j;
        this.file = file;
        this.send = send;
    }

    @Override // eu.pelnemex.conversations.ui.util.PresenceSelector.OnPresenceSelected
    public final void onPresenceSelected() {
        // The file is compared by reference, so a different File object with the same path counts
        // as stale.
        if (this.generation == this.fragment.pushToTalkPresenceGeneration && this.fragment.selectingPushToTalkFile == this.file && this.fragment.binding != null) {
            // Clearing the field first marks the selection as consumed, so a later callback for
            // the same file fails this check.
            this.fragment.selectingPushToTalkFile = null;
            this.send.run();
            return;
        }
        ConversationFragment.discardPushToTalkFile(this.file);
    }
}
