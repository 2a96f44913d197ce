package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** A one-to-one chat of an account with a contact, and its messages in time order. */
public class Conversation {

    public String uuid;
    public final Account account;
    public final Jid contactJid;
    private int nextEncryption = Message.ENCRYPTION_NONE;
    private final List<Message> messages = new ArrayList<>();

    public Conversation(Account account, Jid contactJid) {
        this.uuid = UUID.randomUUID().toString();
        this.account = account;
        this.contactJid = contactJid.asBareJid();
    }

    public String getUuid() {
        return uuid;
    }

    public Account getAccount() {
        return account;
    }

    public Contact getContact() {
        return account.getRoster().getContact(contactJid);
    }

    public String getName() {
        return getContact().getDisplayName();
    }

    public int getNextEncryption() {
        return nextEncryption;
    }

    public void setNextEncryption(int encryption) {
        this.nextEncryption = encryption;
    }

    public void add(Message message) {
        synchronized (messages) {
            messages.add(message);
        }
    }

    /** A copy of the messages, oldest first. */
    public List<Message> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    public Message getLatestMessage() {
        synchronized (messages) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    /** Time of the last message, or 0. */
    public long getLastActivity() {
        final Message latest = getLatestMessage();
        return latest == null ? 0 : latest.timestamp;
    }
}
