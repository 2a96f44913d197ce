package global.omemo.app.miniapps.run;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.utils.MiniAppCard;
import eu.pelnemex.conversations.xmpp.Jid;

import org.json.JSONObject;

/** The run's group chat (the server's MUC room of the run): joining it and posting cards into it. */
final class RunChat {

    private RunChat() {}

    /** Joins the room the conversation stands for, under the account's own user name. */
    static void activateConversation(XmppConnectionService service, Conversation conversation) {
        if (!conversation.getMucOptions().participating()) service.joinMuc(conversation);
    }

    /** Sends a Mini-App card (with its plain-text fallback) into the run's room, with the room's encryption. */
    static void post(XmppConnectionService service, String chatJid, String runRef, MiniAppCard.Kind kind,
                     JSONObject payload, String fallback) throws Exception {
        if (chatJid == null || chatJid.isEmpty()) throw new IllegalStateException("run " + runRef + " has no chat");
        if (service.getAccounts().isEmpty()) throw new IllegalStateException("no account");
        final Account account = service.getAccounts().get(0);
        final Conversation room = service.findOrCreateConversation(account, Jid.of(chatJid));
        // the card goes out once the room took our join
        activateConversation(service, room);
        service.sendMessage(new Message(room, MiniAppCard.encode(kind, payload, fallback),
                room.getNextEncryption(), Message.STATUS_UNSEND));
    }
}
