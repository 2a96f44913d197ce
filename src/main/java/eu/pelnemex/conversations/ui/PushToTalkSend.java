package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.MimeUtils;

import java.io.File;

/**
 * Sends a recorded push-to-talk file once it is ready, or discards it when it can no longer be
 * sent.
 */
public final class PushToTalkSend implements Runnable {
    public final ConversationFragment fragment;
    public final File file;
    public final Conversation conversation;
    public final int mode;
    public final XmppConnectionService service;
    public final Context context;

    public PushToTalkSend(ConversationFragment conversationFragment, File file, Conversation conversation, int i, XmppConnectionService xmppConnectionService, Context context) {
        this.fragment = conversationFragment;
        this.file = file;
        this.conversation = conversation;
        this.mode = i;
        this.service = xmppConnectionService;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        File file = this.file;
        // A missing or empty file, or a fragment that is detached or has no binding, means nothing
        // is sent. The file is discarded rather than left behind.
        if (file == null || !file.exists() || file.length() == 0 || !this.fragment.isAdded() || this.fragment.binding == null) {
            ConversationFragment.discardPushToTalkFile(file);
            return;
        }
        // For OMEMO, when trustKeysIfNeededForConversation returns true, the send is held as
        // pending instead of attached now.
        if (this.mode == Message.ENCRYPTION_AXOLOTL && this.fragment.trustKeysIfNeededForConversation(this.conversation, 538)) {
            this.fragment.holdPendingPushToTalkSend(file, this.conversation, this.mode, true);
            return;
        }
        Uri fromFile = Uri.fromFile(file);
        String guessMimeTypeFromUri = MimeUtils.guessMimeTypeFromUri(this.context, fromFile);
        ListenableFuture attachFileToConversation = this.service.attachFileToConversation(this.conversation, fromFile, guessMimeTypeFromUri, null, this.mode);
        // The result callback runs on the context's main executor and is given the file, so it can
        // deal with it after the attach finishes.
        Futures.addCallback(attachFileToConversation, this.fragment.voiceNoteSent(file), ContextCompat.getMainExecutor(this.context));
    }
}
