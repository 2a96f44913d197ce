package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.MimeUtils;

import java.io.File;

/**
 * Sends a recorded push-to-talk file once it is ready, or discards it when it can no longer be
 * sent.
 */
public final /* synthetic */ class ConversationFragment$$ExternalSyntheticLambda10 implements Runnable {
    public final /* synthetic */ ConversationFragment f$0;
    public final /* synthetic */ File f$1;
    public final /* synthetic */ Conversation f$2;
    public final /* synthetic */ int f$3;
    public final /* synthetic */ XmppConnectionService f$4;
    public final /* synthetic */ Context f$5;

    public /* synthetic */ ConversationFragment$$ExternalSyntheticLambda10(ConversationFragment conversationFragment, File file, Conversation conversation, int i, XmppConnectionService xmppConnectionService, Context context) {
        this.f$0 = conversationFragment;
        this.f$1 = file;
        this.f$2 = conversation;
        this.f$3 = i;
        this.f$4 = xmppConnectionService;
        this.f$5 = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        File file = this.f$1;
        // A missing or empty file, or a fragment that is detached or has no binding, means nothing
        // is sent. The file is discarded rather than left behind.
        if (file == null || !file.exists() || file.length() == 0 || !this.f$0.isAdded() || this.f$0.binding == null) {
            ConversationFragment.discardPushToTalkFile(file);
            return;
        }
        Conversation conversation = this.f$2;
        int i = this.f$3;
        // For mode 5, when trustKeysIfNeededForConversation returns true, the send is held as
        // pending instead of attached now.
        if (i == 5 && this.f$0.trustKeysIfNeededForConversation(conversation, 538)) {
            this.f$0.holdPendingPushToTalkSend(file, conversation, i, true);
            return;
        }
        Uri fromFile = Uri.fromFile(file);
        Context context = this.f$5;
        String guessMimeTypeFromUri = MimeUtils.guessMimeTypeFromUri(context, fromFile);
        ListenableFuture attachFileToConversation = this.f$4.attachFileToConversation(conversation, fromFile, guessMimeTypeFromUri, null, i);
        // The result callback runs on the context's main executor and is given the file, so it can
        // deal with it after the attach finishes.
        Futures.addCallback(attachFileToConversation, this.f$0.voiceNoteSent(file), ContextCompat.getMainExecutor(context));
    }
}
