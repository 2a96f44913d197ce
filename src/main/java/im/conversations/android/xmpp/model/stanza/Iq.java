package im.conversations.android.xmpp.model.stanza;

import eu.pelnemex.conversations.xml.Element;

import java.util.Locale;

/** An iq stanza as read from the stream or built to be sent. */
public class Iq extends Element {

    public enum Type { GET, SET, RESULT, ERROR }

    public Iq(String namespace) {
        super("iq", namespace);
    }

    public Iq(Type type) {
        super("iq");
        setAttribute("type", type.name().toLowerCase(Locale.ROOT));
    }

    /** The stanza's type; null when it names none this knows. */
    public Type getType() {
        for (Type type : Type.values()) {
            if (type.name().equalsIgnoreCase(getAttribute("type"))) return type;
        }
        return null;
    }
}
