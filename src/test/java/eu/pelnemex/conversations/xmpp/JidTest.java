package eu.pelnemex.conversations.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import org.junit.Test;

/** The address rules that links, the contact dialog and activation rest on. */
public class JidTest {

    @Test
    public void partsAndBareForm() {
        final Jid full = Jid.of("Alice@Chat.Local/phone");
        assertEquals("alice", full.getLocal());
        assertEquals("chat.local", full.getDomain());
        assertEquals("phone", full.getResource());
        assertFalse(full.isBareJid());
        assertEquals(Jid.of("alice@chat.local"), full.asBareJid());
        assertTrue(full.asBareJid().isBareJid());
        assertNull(Jid.of("chat.local").getLocal());
        assertEquals(Jid.of("bob@chat.local"), Jid.ofUserInput("  xmpp:bob@chat.local "));
    }

    @Test
    public void refusesWhatIsNoAddress() {
        for (String bad : new String[]{"", "@chat.local", "a b@chat.local", "bob@", "bob@chat..local",
                "bob@chat.local/", "x<y@chat.local", "bob@@chat.local"}) {
            try {
                Jid.of(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // refused
            }
        }
    }
}
