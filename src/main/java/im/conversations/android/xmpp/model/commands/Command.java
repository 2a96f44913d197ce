package im.conversations.android.xmpp.model.commands;

import java.util.Locale;

/** Ad-hoc commands (XEP-0050): the element's namespace and the actions a request names. */
public final class Command {

    public static final String NAMESPACE = "http://jabber.org/protocol/commands";

    public enum Action { EXECUTE, CANCEL, PREV, NEXT, COMPLETE;

        @Override
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private Command() {}
}
