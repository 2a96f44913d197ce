package eu.pelnemex.conversations.ui.util;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

/** A file waiting in the composer's media preview until the message is sent, or one of a chat's files. */
public final class Attachment {

    public enum Type { FILE, IMAGE }

    /** The message that carries the file, or null for one still in the composer. */
    public final String uuid;
    public final Uri uri;
    public final Type type;
    public final String mime;

    private Attachment(Uri uri, Type type) {
        this(null, uri, type, null);
    }

    public Attachment(String uuid, Uri uri, Type type, String mime) {
        this.uuid = uuid;
        this.uri = uri;
        this.type = type;
        this.mime = mime;
    }

    public static boolean isImage(String mime) {
        return mime != null && mime.startsWith("image/");
    }

    public static List<Attachment> of(Context context, Uri uri, Type type) {
        return Collections.singletonList(new Attachment(uri, type));
    }
}
