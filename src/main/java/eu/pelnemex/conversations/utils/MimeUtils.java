package eu.pelnemex.conversations.utils;

import android.content.Context;
import android.net.Uri;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** MIME types of the files a chat sends, by extension and by content URI. */
public final class MimeUtils {

    private static final Map<String, String> BY_EXTENSION = new HashMap<>();
    private static final Map<String, String> EXTENSION_OF = new HashMap<>();

    static {
        final String[][] pairs = {{"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"},
                {"gif", "image/gif"}, {"webp", "image/webp"}, {"heic", "image/heic"}, {"mp4", "video/mp4"},
                {"webm", "video/webm"}, {"m4a", "audio/mp4"}, {"ogg", "audio/ogg"}, {"opus", "audio/opus"},
                {"mp3", "audio/mpeg"}, {"pdf", "application/pdf"}, {"txt", "text/plain"}, {"zip", "application/zip"}};
        for (String[] pair : pairs) {
            BY_EXTENSION.put(pair[0], pair[1]);
            EXTENSION_OF.putIfAbsent(pair[1], pair[0]);
        }
    }

    private MimeUtils() {}

    public static String guessMimeTypeFromExtension(String extension) {
        if (extension == null) return null;
        final String type = BY_EXTENSION.get(extension.toLowerCase(Locale.ROOT));
        return type != null ? type : URLConnection.guessContentTypeFromName("x." + extension);
    }

    public static String guessExtensionFromMimeType(String mimeType) {
        return mimeType == null ? null : EXTENSION_OF.get(mimeType.toLowerCase(Locale.ROOT));
    }

    /** The extension of a path's last segment, or null when it has none. */
    public static String extractRelevantExtension(String path) {
        if (path == null) return null;
        final String name = path.substring(path.lastIndexOf('/') + 1);
        final int dot = name.lastIndexOf('.');
        return dot <= 0 || dot == name.length() - 1 ? null : name.substring(dot + 1);
    }

    /** The type a content provider gives, else the one the path's extension names. */
    public static String guessMimeTypeFromUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            final String type = context.getContentResolver().getType(uri);
            if (type != null) return type;
        }
        return guessMimeTypeFromExtension(extractRelevantExtension(uri.getPath()));
    }
}
