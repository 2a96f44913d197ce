package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.util.Log;

import androidx.core.content.ContextCompat;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.VoiceChangerMode;
import eu.pelnemex.conversations.utils.VoiceChangerService;

import java.io.File;

/**
 * Two steps of voice-changer handling for a push-to-talk recording, chosen by $r8$classId: 0
 * transforms the file, 1 sends or discards the result. f$1 always holds the original file, and f$2
 * holds the mode in step 0 or the file to send in step 1.
 */
public final /* synthetic */ class ConversationFragment$$ExternalSyntheticLambda13 implements Runnable {
    public final /* synthetic */ int $r8$classId;
    public final /* synthetic */ ConversationFragment f$0;
    public final /* synthetic */ long f$4;
    public final /* synthetic */ File f$1;
    public final /* synthetic */ Object f$2;
    public final /* synthetic */ Conversation f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ XmppConnectionService f$7;
    public final /* synthetic */ Context f$3;

    public /* synthetic */ ConversationFragment$$ExternalSyntheticLambda13(ConversationFragment conversationFragment, long j, File file, File file2, Conversation conversation, int i, XmppConnectionService xmppConnectionService, Context context) {
        this.$r8$classId = 1;
        this.f$0 = conversationFragment;
        this.f$4 = j;
        this.f$1 = file;
        this.f$2 = file2;
        this.f$5 = conversation;
        this.f$6 = i;
        this.f$7 = xmppConnectionService;
        this.f$3 = context;
    }

    public /* synthetic */ ConversationFragment$$ExternalSyntheticLambda13(ConversationFragment conversationFragment, File file, VoiceChangerMode voiceChangerMode, Context context, long j, Conversation conversation, int i, XmppConnectionService xmppConnectionService) {
        this.$r8$classId = 0;
        this.f$0 = conversationFragment;
        this.f$1 = file;
        this.f$2 = voiceChangerMode;
        this.f$3 = context;
        this.f$4 = j;
        this.f$5 = conversation;
        this.f$6 = i;
        this.f$7 = xmppConnectionService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.$r8$classId) {
            case 0:
                // Apply the voice changer, then hand the resulting file back to the main thread.
                VoiceChangerMode voiceChangerMode = (VoiceChangerMode) this.f$2;
                File file = this.f$1;
                File transformed = VoiceChangerService.transform(file, voiceChangerMode);
                // The transformed file is kept only if it exists and is a different file. The
                // original is then deleted, and a failed delete is only logged. Otherwise the
                // original is sent unchanged.
                if (transformed != null && transformed != file && transformed.exists()) {
                    if (!file.delete()) {
                        Log.w(Config.LOGTAG, "voice-changer ptt: couldn't delete original " + file.getAbsolutePath());
                    }
                } else {
                    transformed = file;
                }
                Context context = this.f$3;
                // Step 1 is given both the original and the result, because its staleness check
                // compares against the original.
                ContextCompat.getMainExecutor(context).execute(new ConversationFragment$$ExternalSyntheticLambda13(this.f$0, this.f$4, file, transformed, this.f$5, this.f$6, this.f$7, context));
                return;
            default:
                // Send the recording unless it was superseded meanwhile; otherwise clean up the files.
                File file2 = (File) this.f$2;
                ConversationFragment conversationFragment = this.f$0;
                long j = this.f$4;
                File original = this.f$1;
                // transformingPushToTalkFile is compared by identity with the original file, not
                // with the transformed one.
                if (j == conversationFragment.pushToTalkWorkGeneration && conversationFragment.transformingPushToTalkFile == original && conversationFragment.binding != null) {
                    conversationFragment.transformingPushToTalkFile = null;
                    conversationFragment.sendRecordedVoiceFile(file2, this.f$5, this.f$6, this.f$7, this.f$3);
                } else {
                    ConversationFragment.discardPushToTalkFile(file2);
                    // When no transform happened, both refer to the same file, so it is discarded
                    // only once.
                    if (file2 != original) {
                        ConversationFragment.discardPushToTalkFile(original);
                    }
                }
                return;
        }
    }
}
