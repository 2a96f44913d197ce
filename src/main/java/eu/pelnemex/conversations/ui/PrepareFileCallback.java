/*
 * Completion handler for preparing a file attachment. Both outcomes cancel the preparing toast,
 * and a failure is also logged and reported through the fragment's exception toast.
 */
package eu.pelnemex.conversations.ui;

import android.util.Log;
import android.widget.Toast;

import com.google.common.util.concurrent.FutureCallback;

import eu.pelnemex.conversations.Config;

class PrepareFileCallback implements FutureCallback<Void> {
    public final ConversationFragment conversationFragment;
    public final Toast prepareFileToast;

    public PrepareFileCallback(ConversationFragment conversationFragment, Toast prepareFileToast) {
        this.conversationFragment = conversationFragment;
        this.prepareFileToast = prepareFileToast;
    }

    @Override
    public void onSuccess(Void result) {
        // Removing the toast is the only work done on success.
        prepareFileToast.cancel();
    }

    @Override
    public final void onFailure(Throwable throwable) {
        Log.d(Config.LOGTAG, "could not attach file", throwable);
        prepareFileToast.cancel();
        this.conversationFragment.displayToastForException(throwable);
    }
}
