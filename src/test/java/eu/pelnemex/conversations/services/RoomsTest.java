package eu.pelnemex.conversations.services;

import static org.junit.Assert.assertEquals;

import co.silento.chat.ChatBackend;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;

/** Group chats: what the room's traffic may put into a conversation. */
@RunWith(RobolectricTestRunner.class)
public class RoomsTest {

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private static Element groupchat(String from, String id, String body) {
        final Element message = new Element("message").setAttribute("type", "groupchat").setAttribute("from", from)
                .setAttribute("id", id);
        message.addChild("body", null).setContent(body);
        return message;
    }

    @Test
    public void roomMessagesReachOnlyARoomWeJoinedFromAnOccupantAndOnce() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account ana = ChatBackend.newAccount(service);
        final Jid roomJid = Jid.of("r" + UUID.randomUUID().toString().substring(0, 8) + "@conference.chat.local");

        // a room we are no member of speaks: no conversation comes of it
        service.onStanza(ana, groupchat(roomJid + "/mallory", "m1", "join us"));
        assertEquals(0, service.getConversations().size());

        final Conversation room = service.findOrCreateConversation(ana, roomJid);
        service.joinMuc(room);
        ChatBackend.await(() -> room.getMucOptions().participating());
        // the room itself (no nick) is no occupant; the same message id once is enough
        service.onStanza(ana, groupchat(roomJid.toString(), "m2", "room notice"));
        service.onStanza(ana, groupchat(roomJid + "/ben", "m3", "hello"));
        service.onStanza(ana, groupchat(roomJid + "/ben", "m3", "hello"));
        assertEquals(1, room.getMessages().size());
        assertEquals("hello", room.getLatestMessage().getBody());
    }

    @Test
    public void anOccupantsPrivateMessageGoesToTheChatWithItsOwnAddressNotToTheRoom() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        final Account ana = ChatBackend.newAccount(service);
        final Account ben = ChatBackend.newAccount(service);
        final Jid roomJid = Jid.of("r" + UUID.randomUUID().toString().substring(0, 8) + "@conference.chat.local");
        final Conversation room = service.findOrCreateConversation(ana, roomJid);
        service.joinMuc(room);
        ChatBackend.await(() -> room.getMucOptions().participating());
        service.joinMuc(service.findOrCreateConversation(ben, roomJid));
        ChatBackend.await(() -> room.getMucOptions().getUsers().stream().anyMatch(u -> ben.jid.asBareJid().equals(u.realJid)));
        service.onStanza(ana, groupchat(roomJid + "/" + ben.jid.getLocal(), "p1", "just for you").setAttribute("type", "chat"));
        assertEquals(0, room.getMessages().size());
        assertEquals("just for you", service.findOrCreateConversation(ana, ben.jid).getLatestMessage().getBody());
    }
}
