package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** One chat message of a conversation. */
public class Message implements eu.pelnemex.conversations.services.AvatarService.Avatar {

    public static final int STATUS_RECEIVED = 0;
    public static final int STATUS_UNSEND = 1;
    public static final int STATUS_SEND = 2;
    public static final int STATUS_SEND_FAILED = 3;

    /** A message carrying a picture or another file (its body is the file's address). */
    public static final int TYPE_IMAGE = 1;
    public static final int TYPE_FILE = 2;
    /** Not a message but the chat's status row (older history to fetch from the server). */
    public static final int TYPE_STATUS = 3;
    /** A call's row: its body says how the call went (JingleRtpConnection). */
    public static final int TYPE_RTP_SESSION = 6;

    public static final int ENCRYPTION_NONE = 0;
    /** OpenPGP (XEP-0027) through the provider app; once encrypted, {@link #encryptedBody} holds what goes out. */
    public static final int ENCRYPTION_PGP = 1;
    public static final int ENCRYPTION_DECRYPTED = 3;
    public static final int ENCRYPTION_AXOLOTL = 5;

    public String uuid;
    public final Conversation conversation;
    public String body;
    /** The OpenPGP message of the body, without its armor. */
    public String encryptedBody;
    public int encryption;
    public int status;
    /** 0 for text, TYPE_IMAGE or TYPE_FILE for a file, TYPE_RTP_SESSION for a call's row. */
    public int type;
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

    /** Each reacting account's (bare address) current reactions (XEP-0444), in the order they came. */
    private final Map<String, Set<String>> reactions = new LinkedHashMap<>();

    /** The stanza id that reactions to this message name: the sender's id of a received one, ours of a sent one. */
    public String getReactionTarget() {
        return isReceived() ? remoteMsgId : uuid;
    }

    /** Takes {@code from}'s new reaction set in place of its previous one; an empty set withdraws its reactions. */
    public void setReactions(String from, Collection<String> emojis) {
        synchronized (reactions) {
            reactions.remove(from);
            if (!emojis.isEmpty()) reactions.put(from, new LinkedHashSet<>(emojis));
        }
    }

    public Set<String> getReactionsOf(String from) {
        synchronized (reactions) {
            final Set<String> own = reactions.get(from);
            return own == null ? new LinkedHashSet<>() : new LinkedHashSet<>(own);
        }
    }

    /** Who reacted with each emoji, the most chosen emoji first (ties in the order they first came). */
    public Map<String, List<String>> getAggregatedReactions() {
        final Map<String, List<String>> byEmoji = new LinkedHashMap<>();
        synchronized (reactions) {
            for (Map.Entry<String, Set<String>> entry : reactions.entrySet()) {
                for (String emoji : entry.getValue()) {
                    byEmoji.computeIfAbsent(emoji, e -> new ArrayList<>()).add(entry.getKey());
                }
            }
        }
        final List<Map.Entry<String, List<String>>> sorted = new ArrayList<>(byEmoji.entrySet());
        sorted.sort((a, b) -> Integer.compare(b.getValue().size(), a.getValue().size()));
        final Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> entry : sorted) result.put(entry.getKey(), entry.getValue());
        return result;
    }

    /**
     * Addresses a room message to the one occupant the composer writes to privately; this program
     * has no private room messages yet, so the message stays addressed to the whole conversation.
     */
    public static boolean configurePrivateMessage(Message message, boolean isFile) {
        return false;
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
    /** When the message burns (milliseconds since the epoch) once its burn started; 0 before or without one. */
    public long burnAt;
}
