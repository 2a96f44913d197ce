package eu.pelnemex.conversations.entities;

import eu.pelnemex.conversations.xmpp.Jid;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
