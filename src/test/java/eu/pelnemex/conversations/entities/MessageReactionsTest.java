package eu.pelnemex.conversations.entities;

import static org.junit.Assert.assertEquals;

import eu.pelnemex.conversations.xmpp.Jid;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The reaction aggregation rule: each account's latest set counts once, the most chosen emoji first. */
public class MessageReactionsTest {

    private static Message message() {
        final Account account = new Account(Jid.of("me@chat.local"), "pw");
        return new Message(new Conversation(account, Jid.of("you@chat.local")), "hi", 0, Message.STATUS_RECEIVED);
    }

    @Test
    public void aNewSetReplacesTheSendersOldOneAndCountsAcrossSenders() {
        final Message message = message();
        message.setReactions("a@chat.local", Arrays.asList("👍", "❤️"));
        message.setReactions("b@chat.local", Collections.singletonList("😂"));
        message.setReactions("c@chat.local", Arrays.asList("😂", "👍"));
        message.setReactions("a@chat.local", Collections.singletonList("😂"));
        final Map<String, List<String>> aggregated = message.getAggregatedReactions();
        assertEquals(Arrays.asList("😂", "👍"), Arrays.asList(aggregated.keySet().toArray()));
        assertEquals(Arrays.asList("b@chat.local", "c@chat.local", "a@chat.local"), aggregated.get("😂"));
        assertEquals(Collections.singletonList("c@chat.local"), aggregated.get("👍"));
    }

    @Test
    public void anEmptySetWithdrawsTheSendersReactions() {
        final Message message = message();
        message.setReactions("a@chat.local", Collections.singletonList("👍"));
        message.setReactions("a@chat.local", Collections.emptyList());
        assertEquals(Collections.emptyMap(), message.getAggregatedReactions());
        assertEquals(Collections.emptySet(), message.getReactionsOf("a@chat.local"));
    }
}
