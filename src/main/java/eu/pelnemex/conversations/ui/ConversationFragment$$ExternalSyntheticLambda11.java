package eu.pelnemex.conversations.ui;

import eu.pelnemex.conversations.ui.util.PresenceSelector;

import java.io.File;

public final /* synthetic */ class ConversationFragment$$ExternalSyntheticLambda11 implements PresenceSelector.OnPresenceSelected {
    public final /* synthetic */ ConversationFragment f$0;
    public final /* synthetic */ long f$1;
    public final /* synthetic */ File f$2;
    public final /* synthetic */ ConversationFragment$$ExternalSyntheticLambda10 f$3;

    public /* synthetic */ ConversationFragment$$ExternalSyntheticLambda11(ConversationFragment conversationFragment, long j, File file, ConversationFragment$$ExternalSyntheticLambda10 conversationFragment$$ExternalSyntheticLambda10) {
        this.f$0 = conversationFragment;
        this.f$1 = j;
        this.f$2 = file;
        this.f$3 = conversationFragment$$ExternalSyntheticLambda10;
    }

    @Override // eu.pelnemex.conversations.ui.util.PresenceSelector.OnPresenceSelected
    public final void onPresenceSelected() {
        ConversationFragment conversationFragment = this.f$0;
        long j = this.f$1;
        File file = this.f$2;
        // Go on only if no newer selection has started (the generation is unchanged), this file is
        // still the one being selected, and the view is still bound. Otherwise the recording is
        // discarded.
        if (j == conversationFragment.pushToTalkPresenceGeneration && conversationFragment.selectingPushToTalkFile == file && conversationFragment.binding != null) {
            // Cleared before running, so a later callback for the same file no longer matches.
            conversationFragment.selectingPushToTalkFile = null;
            this.f$3.run();
            return;
        }
        ConversationFragment.discardPushToTalkFile(file);
    }
}
