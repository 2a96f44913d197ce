package eu.pelnemex.conversations.xmpp.manager;

import android.content.Context;

import com.google.common.util.concurrent.ListenableFuture;

import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import im.conversations.android.xmpp.model.commands.Command;
import im.conversations.android.xmpp.model.stanza.Iq;
/** Runs ad-hoc commands (XEP-0050) that the server offers. */
public class AdHocCommandsManager extends AbstractManager {

    public AdHocCommandsManager(Context context, XmppConnection connection) {
        super(context, connection);
    }

    /** Runs {@code node} at {@code address}, in the session given (null: a new one), with the payload given; the answer. */
    public ListenableFuture<Iq> command(Jid address, String node, Command.Action action, String sessionId, Element payload) {
        final Iq iq = new Iq(Iq.Type.SET);
        iq.setAttribute("to", address.toString());
        final Element command = iq.addChild("command", Command.NAMESPACE).setAttribute("node", node)
                .setAttribute("action", action.toString()).setAttribute("sessionid", sessionId);
        if (payload != null) command.addChild(payload);
        return sendIq(iq);
    }

    /** The command element of an answer; an error answer, or one that has none, throws. */
    public static Element commandOf(Iq answer) {
        final Element command = answer.findChild("command", Command.NAMESPACE);
        if (answer.getType() != Iq.Type.RESULT || command == null) throw new IllegalStateException("command refused");
        return command;
    }
}
