/*
 * Splits a voice-changed push-to-talk send into a transform step and a main-thread send step that
 * share the fragment's generation and original file. The transform step runs VoiceChangerService,
 * keeps the original when no usable distinct output exists, and posts the send step through the
 * context's main executor. The send step delivers the result only if the fragment still expects
 * this exact recording. Otherwise it discards the result and, when it is a different file, the
 * original as well.
 */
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
 * Two steps of voice-changer handling for a push-to-talk recording, chosen by classId: 0
 * transforms the file, 1 sends or discards the result. original always holds the original file, and voiceOrResult
 * holds the mode in step 0 or the file to send in step 1.
 */
public final class VoiceChangerSteps implements Runnable {
    public final int classId;
    public final ConversationFragment fragment;
    /**
     * Compared in the send step with pushToTalkWorkGeneration, so a newer recording started in the
     * meantime makes this run stale.
     */
    public final long generation;
    public final File original;
    public final Object voiceOrResult;
    public final Conversation conversation;
    /**
     * Passed unchanged to sendRecordedVoiceFile.
     */
    public final int mode;
    public final XmppConnectionService service;
    public final Context context;

    /**
     * Builds the send step; file2 is the file that will be sent or discarded.
     */
    public VoiceChangerSteps(ConversationFragment conversationFragment, long j, File file, File file2, Conversation conversation, int i, XmppConnectionService xmppConnectionService, Context context) {
        this.classId = 1;
        this.fragment = conversationFragment;
        this.generation = j;
        this.original = file;
        this.voiceOrResult = file2;
        this.conversation = conversation;
        this.mode = i;
        this.service = xmppConnectionService;
        this.context = context;
    }

    /**
     * Builds the transform step; the VoiceChangerMode is kept in voiceOrResult.
     */
    public VoiceChangerSteps(ConversationFragment conversationFragment, File file, VoiceChangerMode voiceChangerMode, Context context, long j, Conversation conversation, int i, XmppConnectionService xmppConnectionService) {
        this.classId = 0;
        this.fragment = conversationFragment;
        this.original = file;
        this.voiceOrResult = voiceChangerMode;
        this.context = context;
        this.generation = j;
        this.conversation = conversation;
        this.mode = i;
        this.service = xmppConnectionService;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.classId) {
            case 0:
                // Apply the voice changer, then hand the resulting file back to the main thread.
                VoiceChangerMode voiceChangerMode = (VoiceChangerMode) this.voiceOrResult;
                File file = this.original;
                File transformed = VoiceChangerService.transform(file, voiceChangerMode);
                // The original is used as the result in three cases: a null output, the same File
                // object returned, or an output that does not exist on disk.
                if (transformed != null && transformed != file && transformed.exists()) {
                    // A failed delete is only logged, and the transformed file is still sent.
                    if (!file.delete()) {
                        Log.w(Config.LOGTAG, "voice-changer ptt: couldn't delete original " + file.getAbsolutePath());
                    }
                } else {
                    transformed = file;
                }
                // The original is passed along so the send step can compare it with
                // transformingPushToTalkFile and clean it up if stale.
                ContextCompat.getMainExecutor(this.context).execute(new VoiceChangerSteps(this.fragment, this.generation, file, transformed, this.conversation, this.mode, this.service, this.context));
                return;
            default:
                // Send the recording unless it was superseded meanwhile; otherwise clean up the files.
                File result = (File) this.voiceOrResult;
                // All three checks must hold. The file check compares by reference, and a null
                // binding means the fragment's view is gone.
                if (this.generation == this.fragment.pushToTalkWorkGeneration && this.fragment.transformingPushToTalkFile == this.original && this.fragment.binding != null) {
                    // Cleared before sending so the same transform cannot be delivered twice.
                    this.fragment.transformingPushToTalkFile = null;
                    this.fragment.sendRecordedVoiceFile(result, this.conversation, this.mode, this.service, this.context);
                } else {
                    ConversationFragment.discardPushToTalkFile(result);
                    // When the transform fell back, result and original are the same object, so
                    // this skips discarding the file a second time.
                    if (result != this.original) {
                        ConversationFragment.discardPushToTalkFile(this.original);
                    }
                }
                return;
        }
    }
}
