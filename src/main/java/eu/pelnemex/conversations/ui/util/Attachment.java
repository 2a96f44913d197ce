package eu.pelnemex.conversations.ui.util;

import android.content.Context;
import android.net.Uri;

import java.util.Collections;
import java.util.List;

/** A file waiting in the composer's media preview until the message is sent. */
public final class Attachment {

    public enum Type { FILE, IMAGE }

    public final Uri uri;
    public final Type type;

    private Attachment(Uri uri, Type type) {
        this.uri = uri;
        this.type = type;
    }

    public static List<Attachment> of(Context context, Uri uri, Type type) {
        return Collections.singletonList(new Attachment(uri, type));
    }
}
