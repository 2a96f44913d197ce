/*
 * Result handler for a PGP check done before attaching. Success opens the attach intent for the
 * stored choice. Failure either launches the pending intent that PGP needs for user input or shows
 * the error message.
 */
package eu.pelnemex.conversations.ui;

import com.google.common.base.Strings;
import com.google.common.util.concurrent.FutureCallback;

import eu.pelnemex.conversations.crypto.PgpEngine;

class PgpAttachCallback implements FutureCallback<Boolean> {
    public final ConversationFragment conversationFragment;
    public final int attachmentChoice;

    public PgpAttachCallback(ConversationFragment conversationFragment, int attachmentChoice) {
        this.conversationFragment = conversationFragment;
        this.attachmentChoice = attachmentChoice;
    }

    @Override
    public void onSuccess(Boolean result) {
        // The Boolean result is not inspected, so a successful completion opens the intent whether
        // it carries true or false.
        this.conversationFragment.invokeAttachFileIntent(this.attachmentChoice);
    }

    @Override
    public final void onFailure(Throwable throwable) {
        if (throwable instanceof PgpEngine.UserInputRequiredException) {
            conversationFragment.startPendingIntent(((PgpEngine.UserInputRequiredException) throwable).pendingIntent, this.attachmentChoice);
        } else {
            String message = throwable.getMessage();
            // A failure with a null or empty message shows nothing at all.
            if (!Strings.isNullOrEmpty(message)) {
                this.conversationFragment.requireXmppActivity().replaceToast(message);
            }
        }
    }
}
