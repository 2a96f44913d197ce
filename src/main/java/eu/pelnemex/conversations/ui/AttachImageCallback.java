/*
 * Completion handler for an asynchronous image attach. On either outcome it cancels the preparing
 * toast and discards the staged copy at the given Uri through VaultAttachmentStager, and on
 * failure it also asks the fragment to show a toast for the exception.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.ui.util.VaultAttachmentStager;

class AttachImageCallback implements FutureCallback<Void> {
    public final ConversationFragment conversationFragment;
    public final Toast prepareFileToast;
    public final Context applicationContext;
    /**
     * Uri of the staged copy, which is discarded once the attach finishes, whether or not it
     * succeeded.
     */
    public final Uri uri;

    public AttachImageCallback(ConversationFragment conversationFragment, Toast prepareFileToast, Context applicationContext, Uri uri) {
        this.conversationFragment = conversationFragment;
        this.prepareFileToast = prepareFileToast;
        this.applicationContext = applicationContext;
        this.uri = uri;
    }

    @Override
    public void onSuccess(Void result) {
        Log.d(Config.LOGTAG, "attachImageToConversation.onSuccess");
        this.prepareFileToast.cancel();
        // The image has been attached; drop the staged copy.
        VaultAttachmentStager.discard(this.applicationContext, this.uri);
    }

    @Override
    public void onFailure(Throwable t) {
        Log.d(Config.LOGTAG, "could not attach image", t);
        this.prepareFileToast.cancel();
        // Discarding here as well as in onSuccess means a failed attach also removes the staged
        // copy.
        VaultAttachmentStager.discard(this.applicationContext, this.uri);
        this.conversationFragment.displayToastForException(t);
    }
}
