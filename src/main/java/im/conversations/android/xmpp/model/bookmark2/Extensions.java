package im.conversations.android.xmpp.model.bookmark2;

import eu.pelnemex.conversations.xml.Element;

/** A bookmark's {@code extensions} element (XEP-0402): what other clients keep with it, passed on as it came. */
public class Extensions extends Element {

    public Extensions() {
        super("extensions", "urn:xmpp:bookmarks:1");
    }
}
