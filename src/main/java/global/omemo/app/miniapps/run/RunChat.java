package global.omemo.app.miniapps.run;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.MiniAppCard;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import org.json.JSONObject;

/** The run's group chat (the server's MUC room of the run): joining it and posting cards into it. */
final class RunChat {

    private static final String NS_MUC = "http://jabber.org/protocol/muc";

    private RunChat() {}

    /** Joins the room the conversation stands for, under the account's own user name. */
    static void activateConversation(XmppConnectionService service, Conversation conversation) {
        final XmppConnection connection = conversation.account.xmppConnection;
        if (connection == null) return;
        final Element presence = new Element("presence").setAttribute("to",
                conversation.contactJid + "/" + conversation.account.jid.getLocal());
        presence.addChild("x", NS_MUC);
        // Android refuses socket writes on the main thread.
        new Thread(() -> connection.sendStanza(presence), "run-chat-join").start();
    }

    /** Sends a Mini-App card (with its plain-text fallback) into the run's room. */
    static void post(XmppConnectionService service, String chatJid, String runRef, MiniAppCard.Kind kind,
                     JSONObject payload, String fallback) throws Exception {
        if (chatJid == null || chatJid.isEmpty()) throw new IllegalStateException("run " + runRef + " has no chat");
        if (service.getAccounts().isEmpty()) throw new IllegalStateException("no account");
        final Account account = service.getAccounts().get(0);
        final Conversation room = service.findOrCreateConversation(account, Jid.of(chatJid));
        service.sendMessage(new Message(room, MiniAppCard.encode(kind, payload, fallback),
                Message.ENCRYPTION_NONE, Message.STATUS_UNSEND));
    }
}
