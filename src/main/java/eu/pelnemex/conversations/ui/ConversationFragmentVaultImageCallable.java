/*
 * Copies an image from a content URI into the app's image cache and returns a shareable URI for
 * the copy, marked with vaultStaged=1. The file extension comes from the URI's MIME type. Failing
 * that, it comes from the path's extension when that maps to an image type, and otherwise it is
 * jpg. A missing stream or an empty copy raises an IOException, and the partly written cache file
 * is deleted before the error is rethrown.
 */
package eu.pelnemex.conversations.ui;

import android.content.Context;
import android.net.Uri;

import com.google.common.io.ByteStreams;

import eu.pelnemex.conversations.persistance.FileBackend;
import eu.pelnemex.conversations.utils.MimeUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.Callable;

public final class ConversationFragmentVaultImageCallable implements Callable<Uri> {
    public final Context context;
    public final Uri uri;

    public ConversationFragmentVaultImageCallable(Context context, Uri uri) {
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final Uri call() throws IOException {
        Context context = this.context;
        FileBackend.Cache cache = new FileBackend.Cache(context);
        Uri uri = this.uri;
        // A MIME type such as image/png yields its extension directly. The path fallback below
        // runs only when no extension can be found this way.
        String guessExtensionFromMimeType = MimeUtils.guessExtensionFromMimeType(MimeUtils.guessMimeTypeFromUri(context, uri));
        if (guessExtensionFromMimeType == null) {
            String extractRelevantExtension = MimeUtils.extractRelevantExtension(uri.getPath());
            if (extractRelevantExtension != null) {
                guessExtensionFromMimeType = extractRelevantExtension.toLowerCase(Locale.ROOT);
                String guessMimeTypeFromExtension = MimeUtils.guessMimeTypeFromExtension(guessExtensionFromMimeType);
                // A path ending in .PNG becomes png and is kept only when MimeUtils maps it to an
                // image/ type, so a .pdf path falls back to jpg.
                if (guessMimeTypeFromExtension == null || !guessMimeTypeFromExtension.startsWith("image/")) {
                    guessExtensionFromMimeType = "jpg";
                }
            } else {
                guessExtensionFromMimeType = "jpg";
            }
        }
        File image = cache.image(guessExtensionFromMimeType);
        // Copy the vault image into the cache; the partial file is removed on failure
        try (InputStream openInputStream = context.getContentResolver().openInputStream(uri);
                OutputStream fileOutputStream = new FileOutputStream(image)) {
            // The output file is already created at this point, so this error leaves an empty
            // file, which the catch then deletes.
            if (openInputStream == null) {
                throw new FileNotFoundException("Secure Vault image is unavailable");
            }
            long copy = ByteStreams.copy(openInputStream, fileOutputStream);
            fileOutputStream.flush();
            // Checks both the byte count and the file length after the flush, so an empty source
            // gives EOFException rather than a zero-length image.
            if (copy <= 0 || image.length() <= 0) {
                throw new EOFException("Secure Vault returned an empty image");
            }
            Uri build = FileBackend.getUriForFile(context, image).buildUpon().appendQueryParameter("vaultStaged", "1").build();
            return build;
        } catch (IOException | RuntimeException e) {
            image.delete();
            throw e;
        }
    }
}
