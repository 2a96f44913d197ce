package eu.pelnemex.conversations.persistance;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import eu.pelnemex.conversations.services.XmppConnectionService;

import java.io.File;
import java.util.UUID;

/** Where the chat keeps its files: the staging cache (photos, voice notes) and their shareable URIs. */
public final class FileBackend {

    public final XmppConnectionService mXmppConnectionService;

    public FileBackend(XmppConnectionService service) {
        this.mXmppConnectionService = service;
    }

    /** A chat file stored by a path relative to the chat's files folder (the service's {@code Files}). */
    public static File getLegacyFileForFilename(XmppConnectionService service, String path, String mime) {
        return new File(new File(service.getFilesDir(), "Files"), path);
    }

    /** A content URI for {@code file} that other apps may be handed (the app's FileProvider). */
    public static Uri getUriForFile(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /** The file that a {@code file:} URI names. */
    public static com.google.common.base.Optional<File> getFile(Uri uri) {
        return "file".equals(uri.getScheme()) && uri.getPath() != null
                ? com.google.common.base.Optional.of(new File(uri.getPath())) : com.google.common.base.Optional.absent();
    }

    /** A picture file decoded at about {@code height} pixels high, or null when it doesn't decode. */
    public static android.graphics.Bitmap getPicture(File file, int height) {
        try {
            final android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
            options.inSampleSize = Math.max(1, options.outHeight / Math.max(1, height));
            options.inJustDecodeBounds = false;
            return android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
        } catch (RuntimeException e) {
            return null; // not a picture that decodes
        }
    }

    /** The cache folder of files on their way into a chat. */
    public static final class Cache {

        private final File dir;

        public Cache(Context context) {
            this.dir = new File(context.getCacheDir(), "media");
        }

        /** A new image file with the extension {@code extension}. */
        public File image(String extension) {
            dir.mkdirs();
            return new File(dir, "IMG_" + UUID.randomUUID() + "." + extension);
        }

        /** Whether {@code file} lies in this cache folder. */
        public boolean isCachedFile(File file) {
            return dir.equals(file.getAbsoluteFile().getParentFile());
        }

        /** A new voice-note file (MPEG-4 audio). */
        public File recording() {
            return new File(dir, "VOICE_" + System.currentTimeMillis() + ".m4a");
        }
    }
}
