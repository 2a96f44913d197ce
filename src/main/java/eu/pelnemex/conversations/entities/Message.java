package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

import java.util.UUID;

/** One chat message of a conversation. */
public class Message {

    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_UNSEND = 1;
    public static final int STATUS_SEND = 2;
    public static final int STATUS_SEND_FAILED = 3;

    public static final int ENCRYPTION_NONE = 0;
    public static final int ENCRYPTION_AXOLOTL = 5;

    public String uuid;
    public final Conversation conversation;
    public String body;
    public int encryption;
    public int status;
    public long timestamp;
    /** The other side: the sender of a received message, the recipient of a sent one. */
    public Jid counterpart;
    /** The id of the stanza that carried it. */
    public String remoteMsgId;
    /** Whether an OMEMO message came from a device whose identity is trusted. */
    public boolean trusted;

    public Message(Conversation conversation, String body, int encryption, int status) {
        this.uuid = UUID.randomUUID().toString();
        this.conversation = conversation;
        this.body = body;
        this.encryption = encryption;
        this.status = status;
        this.timestamp = System.currentTimeMillis();
        this.counterpart = conversation.contactJid;
    }

    public String getBody() {
        return body;
    }

    public String getUuid() {
        return uuid;
    }

    public int getEncryption() {
        return encryption;
    }

    public int getStatus() {
        return status;
    }

    public boolean isTrusted() {
        return trusted;
    }

    public Jid getCounterpart() {
        return counterpart;
    }

    public Conversational getConversation() {
        return conversation;
    }

    public boolean isReceived() {
        return status == STATUS_RECEIVED;
    }

    public Contact getContact() {
        return conversation.getContact();
    }

    /** The file's download address (XEP-0066 out-of-band data), for a message that carries a file. */
    public String fileUrl;
    /** Where the file lies on this device once uploaded or downloaded. */
    public String relativeFilePath;
    /** Seconds after which the message is deleted on both sides; 0 keeps it. */
    public long burnSeconds;
}
