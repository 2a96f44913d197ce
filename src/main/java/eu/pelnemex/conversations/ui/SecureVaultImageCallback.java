/*
 * Receives the Uri of an image staged from the Secure Vault and attaches it. The preparing toast
 * is cancelled, a detached fragment gets the staged copy discarded, and otherwise the photo
 * composer is tried before falling back to a media preview. Failure logs the error, cancels the
 * toast and shows a long error toast.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import co.silento.chat.R;

import com.google.common.util.concurrent.FutureCallback;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.ui.util.Attachment;
import eu.pelnemex.conversations.ui.util.VaultAttachmentStager;

class SecureVaultImageCallback implements FutureCallback<Uri> {
    public final ConversationFragment conversationFragment;
    public final Toast preparingToast;
    public final Context applicationContext;

    public SecureVaultImageCallback(
            ConversationFragment conversationFragment,
            Toast preparingToast,
            Context applicationContext) {
        this.conversationFragment = conversationFragment;
        this.applicationContext = applicationContext;
        this.preparingToast = preparingToast;
    }

    @Override
    public void onSuccess(Uri uri) {
        this.preparingToast.cancel();
        final ConversationFragment fragment = this.conversationFragment;
        // A fragment that is no longer added cannot take the image, so the staged copy is
        // discarded right away.
        if (!fragment.isAdded()) {
            VaultAttachmentStager.discard(this.applicationContext, uri);
            return;
        }
        // Prefer the photo composer; when it is not launched, attach the
        // image directly to the media previews.
        if (fragment.launchPhotoCompose(uri)) {
            fragment.pendingVaultPhotoUri.push(uri);
            return;
        }
        fragment.mediaPreviewAdapter.addMediaPreviews(
                Attachment.of(fragment.requireContext(), uri, Attachment.Type.IMAGE));
        fragment.toggleInputMethod();
    }

    @Override
    public void onFailure(Throwable throwable) {
        Log.d(Config.LOGTAG, "could not stage Secure Vault image", throwable);
        this.preparingToast.cancel();
        // The application context is used, so the error toast does not need the fragment to be
        // attached.
        Toast.makeText(
                        this.applicationContext,
                        R.string.error_reading_secure_vault_image,
                        Toast.LENGTH_LONG)
                .show();
    }
}
