package eu.pelnemex.conversations.ui.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/** Staged copies of Secure Vault photos ({@code ?vaultStaged=1} URIs into the app's cache). */
public final class VaultAttachmentStager {

    private VaultAttachmentStager() {}

    /** Deletes the staged copy behind {@code uri}; other URIs are left alone. */
    public static void discard(Context context, Uri uri) {
        if (uri == null || !"1".equals(uri.getQueryParameter("vaultStaged"))) return;
        final String name = uri.getLastPathSegment();
        if (name != null) new File(new File(context.getCacheDir(), "media"), name).delete();
    }
}
