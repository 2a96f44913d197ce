package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.mam.MamReference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/** A one-to-one chat of an account with a contact, and its messages in time order. */
public class Conversation implements Conversational, Blockable {

    public static final int STATUS_AVAILABLE = 0;
    public static final int STATUS_ARCHIVED = 1;

    public String uuid;
    public Account account;
    /** The account's uuid as stored, for a conversation read without its account. */
    public String accountUuid;
    private int status = STATUS_AVAILABLE;
    public final Jid contactJid;
    /** A new chat is end-to-end encrypted (the hub's E2EE pill) until the user falls back to plain text. */
    private int nextEncryption = Message.ENCRYPTION_AXOLOTL;
    private final List<Message> messages = new ArrayList<>();
    private int mode = MODE_SINGLE;
    private final MucOptions mucOptions = new MucOptions();
    /** Per-conversation settings (push-to-talk's among them), by name. */
    private final JSONObject attributes = new JSONObject();
    /** Whether the server's archive may hold messages that this chat doesn't (until a history query ends). */
    public boolean messagesLeftOnServer;
    /** An archive position of the chat's history; fetching the history again drops it, to start anew. */
    public MamReference mFirstMamReference;
    public final AtomicBoolean messagesLoaded = new AtomicBoolean();
    /** The time of the latest received message seen in this chat. */
    public long lastRead;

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

    public void setAccount(Account account) {
        this.account = account;
    }

    public String getAccountUuid() {
        return account == null ? accountUuid : account.uuid;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** The chat partner's or the room's bare address. */
    public Jid getJid() {
        return contactJid;
    }

    public Jid getContactJid() {
        return contactJid;
    }

    public MucOptions getMucOptions() {
        return mucOptions;
    }

    /** A group chat whose occupants are members only and see each other's real addresses. */
    public boolean isPrivateAndNonAnonymous() {
        return mode == MODE_MULTI && mucOptions.membersOnly && mucOptions.nonAnonymous;
    }

    public boolean getBooleanAttribute(String key, boolean defaultValue) {
        synchronized (attributes) {
            return attributes.optBoolean(key, defaultValue);
        }
    }

    public String getStringAttribute(String key) {
        synchronized (attributes) {
            return attributes.optString(key, null);
        }
    }

    public long getLongAttribute(String key) {
        synchronized (attributes) {
            return attributes.optLong(key, 0);
        }
    }

    public void setAttribute(String key, Object value) {
        synchronized (attributes) {
            try {
                attributes.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(key, e);
            }
        }
    }

    /** The settings as stored. */
    public String getAttributesJson() {
        synchronized (attributes) {
            return attributes.toString();
        }
    }

    /** Takes the stored settings. */
    public void setAttributesJson(String json) {
        if (json == null) return;
        try {
            final JSONObject stored = new JSONObject(json);
            for (java.util.Iterator<String> keys = stored.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                setAttribute(key, stored.get(key));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(json, e);
        }
    }

    /** Takes a group admin's radio on/off setting unless a newer one was already taken. */
    public boolean applyPttGroupSetting(long timestamp, boolean enabled) {
        return applyNewer("ptt_group_config_timestamp", timestamp, "ptt_group_enabled", enabled);
    }

    /** Takes a group admin's listening-presence setting unless a newer one was already taken. */
    public boolean applyPttPresenceSetting(long timestamp, boolean disabled) {
        return applyNewer("ptt_presence_config_timestamp", timestamp, "ptt_presence_disabled", disabled);
    }

    public boolean isPttPresenceDisabled() {
        return getBooleanAttribute("ptt_presence_disabled", false);
    }

    private boolean applyNewer(String timestampKey, long timestamp, String key, boolean value) {
        synchronized (attributes) {
            if (timestamp <= getLongAttribute(timestampKey)) return false;
            setAttribute(timestampKey, timestamp);
            setAttribute(key, value);
            return true;
        }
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

    /** Puts a message fetched from the archive among the others by its time (after those of the same time). */
    public void addArchived(Message message) {
        synchronized (messages) {
            int i = messages.size();
            while (i > 0 && messages.get(i - 1).timestamp > message.timestamp) i--;
            messages.add(i, message);
        }
    }

    /** Forgets every message (the history was cleared on this device). */
    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }

    /** The latest message that was sent or received; one of time 0 when there is none. */
    public Message getLastMessageTransmitted() {
        synchronized (messages) {
            for (int i = messages.size() - 1; i >= 0; i--) {
                final int status = messages.get(i).status;
                if (status == Message.STATUS_RECEIVED || status == Message.STATUS_SEND) return messages.get(i);
            }
        }
        final Message none = new Message(this, null, Message.ENCRYPTION_NONE, Message.STATUS_RECEIVED);
        none.timestamp = 0;
        return none;
    }

    /** A copy of the messages, oldest first. */
    public List<Message> getMessages() {
        synchronized (messages) {
            return new ArrayList<>(messages);
        }
    }

    /** Received messages newer than {@link #lastRead}. */
    public int unreadCount() {
        int count = 0;
        for (Message message : getMessages()) if (message.isReceived() && message.timestamp > lastRead) count++;
        return count;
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

    public void remove(Message message) {
        synchronized (messages) {
            messages.remove(message);
        }
    }

    @Override
    public Jid getBlockedJid() {
        return contactJid;
    }

    @Override
    public boolean isBlocked() {
        return getContact().isBlocked();
    }
}
