package eu.pelnemex.conversations.services;

import android.app.Service;
import android.net.Uri;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.utils.PttBridge;
import eu.pelnemex.conversations.utils.SecureVideoBridge;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.PttCapability;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.RtpEndUserState;
import eu.pelnemex.conversations.xmpp.manager.ExternalServiceDiscoveryManager;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;
import eu.pelnemex.conversations.xmpp.manager.PresenceManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import global.omemo.app.policy.PolicyPoller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * The backend the screens bind to: keeps the accounts logged in to their servers, their rosters,
 * presence and conversations, and stores them in the {@code history} database.
 */
public class XmppConnectionService extends Service implements XmppConnection.Listener {

    /** Told on the main thread whenever accounts, rosters or conversations changed. */
    public interface OnUpdate {
        void onBackendUpdate();
    }

    public class XmppConnectionBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }

    private static final String NS_ROSTER = "jabber:iq:roster";
    private static final long RECONNECT_DELAY_MS = 10000;

    public DatabaseBackend databaseBackend;
    public final List<Account> accounts = new CopyOnWriteArrayList<>();
    public final List<Conversation> conversations = new CopyOnWriteArrayList<>();
    public final AvatarService mAvatarService = new AvatarService();
    /** Push-to-talk control messages awaiting their outcome, by message uuid: told true once sent, false if refused. */
    public final Map<String, Consumer<Boolean>> pttControlSendCallbacks = new ConcurrentHashMap<>();
    public final UnifiedPushDistributor unifiedPushDistributor = new UnifiedPushDistributor(this);
    private final Set<OnUpdate> listeners = new CopyOnWriteArraySet<>();
    private final ExecutorService connections = Executors.newCachedThreadPool();
    /** Sends one message after the other, in the order they were written (encrypting may wait for keys). */
    private final ExecutorService sending = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final IBinder binder = new XmppConnectionBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        databaseBackend = DatabaseBackend.getInstance(this);
        for (Account account : databaseBackend.getAccounts()) {
            databaseBackend.readRoster(account);
            conversations.addAll(databaseBackend.getConversations(account));
            accounts.add(account);
            connect(account);
        }
        PolicyPoller.checkInBackground(this);
        global.omemo.app.updater.UpdateChecker.checkInBackground(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        for (Account account : accounts) {
            if (account.xmppConnection != null) account.xmppConnection.disconnect();
        }
        main.removeCallbacksAndMessages(null);
        connections.shutdownNow();
        sending.shutdownNow();
        super.onDestroy();
    }

    public void addListener(OnUpdate listener) {
        listeners.add(listener);
    }

    public void removeListener(OnUpdate listener) {
        listeners.remove(listener);
    }

    private void updated() {
        main.post(() -> {
            for (OnUpdate listener : listeners) listener.onBackendUpdate();
        });
    }

    public List<Account> getAccounts() {
        return accounts;
    }

    public Account findAccountByJid(Jid jid) {
        for (Account account : accounts) {
            if (account.jid.asBareJid().equals(jid.asBareJid())) return account;
        }
        return null;
    }

    public void createAccount(Account account) {
        databaseBackend.createAccount(account);
        accounts.add(account);
        connect(account);
        updated();
    }

    public void updateAccount(Account account) {
        databaseBackend.updateAccount(account);
        updated();
    }

    /** Logs the account out and removes it with its contacts, chats and messages. */
    public void deleteAccount(Account account) {
        accounts.remove(account);
        if (account.xmppConnection != null) account.xmppConnection.disconnect();
        conversations.removeIf(conversation -> conversation.account == account);
        databaseBackend.deleteAccount(account);
        updated();
    }

    public void reconnectAccountInBackground(Account account) {
        connect(account);
    }

    private void connect(Account account) {
        final XmppConnection previous = account.xmppConnection;
        if (previous != null) previous.disconnect();
        account.xmppConnection = new XmppConnection(account, this);
        connections.execute(account.xmppConnection);
    }

    /** The conversations, the latest activity first. */
    public List<Conversation> getConversations() {
        final List<Conversation> list = new ArrayList<>(conversations);
        list.sort((a, b) -> Long.compare(b.getLastActivity(), a.getLastActivity()));
        return list;
    }

    public Conversation findConversationByUuid(String uuid) {
        for (Conversation conversation : conversations) {
            if (conversation.getUuid().equals(uuid)) return conversation;
        }
        return null;
    }

    public synchronized Conversation findOrCreateConversation(Account account, Jid jid) {
        for (Conversation conversation : conversations) {
            if (conversation.account == account && conversation.contactJid.equals(jid.asBareJid())) return conversation;
        }
        final Conversation conversation = new Conversation(account, jid);
        databaseBackend.createConversation(conversation);
        conversations.add(conversation);
        updated();
        return conversation;
    }

    /** Moves the conversation to the archive: it leaves the chats list, its messages stay stored. */
    public void archiveConversation(Conversation conversation) {
        conversation.setStatus(Conversation.STATUS_ARCHIVED);
        databaseBackend.updateConversation(conversation);
        conversations.remove(conversation);
        updated();
    }

    public static final String NS_REACTIONS = "urn:xmpp:reactions:0";

    /** Sends the account's whole new reaction set to the message (XEP-0444), replacing its previous one. */
    public void sendReactions(Message message, java.util.Collection<String> reactions) {
        final Account account = message.conversation.account;
        message.setReactions(account.jid.asBareJid().toString(), reactions);
        updated();
        final Element stanza = new Element("message").setAttribute("type", "chat")
                .setAttribute("to", message.conversation.contactJid.toString())
                .setAttribute("id", java.util.UUID.randomUUID().toString());
        final Element set = stanza.addChild("reactions", NS_REACTIONS).setAttribute("id", message.getReactionTarget());
        for (String reaction : reactions) set.addChild("reaction", null).setContent(reaction);
        final XmppConnection connection = account.xmppConnection;
        if (connection != null) connections.execute(() -> connection.sendStanza(stanza));
    }

    private void onReactions(Account account, Jid from, Element set) {
        final String target = set.getAttribute("id");
        final Conversation conversation = findOrCreateConversation(account, from);
        for (Message message : conversation.getMessages()) {
            if (target == null || !target.equals(message.getReactionTarget())) continue;
            final List<String> emojis = new ArrayList<>();
            for (Element reaction : set.getChildren()) {
                if ("reaction".equals(reaction.getName()) && reaction.getContent() != null) emojis.add(reaction.getContent());
            }
            message.setReactions(from.asBareJid().toString(), emojis);
            updated();
            return;
        }
    }

    /** Stores the message and sends it now, or when its account is next online. */
    public void sendMessage(Message message) {
        message.conversation.add(message);
        databaseBackend.createMessage(message);
        updated();
        sending.execute(() -> transmit(message));
    }

    public void sendMessage(Message message, boolean resend, boolean delay, boolean silent) {
        sendMessage(message);
    }

    /** Tells the screens that a conversation's settings changed. */
    public void updateConversation(Conversation conversation) {
        updated();
    }

    public void updateConversationUi() {
        updated();
    }

    /** Sends a file into a conversation; this backend has no file upload yet, so the future fails. */
    public ListenableFuture<Void> attachFileToConversation(Conversation conversation, Uri uri, String mime,
                                                           Object callback, int encryption) {
        return Futures.immediateFailedFuture(new UnsupportedOperationException("no file upload on this backend"));
    }

    /** The call in progress on any account (ringing, connecting or connected), or null. */
    public JingleRtpConnection getOngoingRtpConnection() {
        for (Account account : accounts) {
            final XmppConnection connection = account.xmppConnection;
            final JingleRtpConnection rtp = connection == null ? null
                    : connection.getManager(JingleManager.class).getOngoingRtpConnection();
            if (rtp != null) return rtp;
        }
        return null;
    }

    /** Tells the screens that a call moved on. */
    public void notifyJingleRtpConnectionUpdate(Account account, Jid with, String sessionId, RtpEndUserState state) {
        updated();
    }

    /** Sends an unsent message once: sendMessage's task and onOnline's resend can reach it together. */
    private void transmit(Message message) {
        final XmppConnection connection = message.conversation.account.xmppConnection;
        final Element stanza = new Element("message").setAttribute("type", "chat")
                .setAttribute("to", message.conversation.contactJid.toString()).setAttribute("id", message.uuid);
        synchronized (message) {
            if (message.status != Message.STATUS_UNSEND) return;
            if (message.encryption == Message.ENCRYPTION_AXOLOTL) {
                if (connection == null || !connection.isOnline()) return;
                final Element encrypted = connection.getAxolotlService()
                        .encrypt(message.body, AxolotlService.recipientsOf(message.conversation));
                if (encrypted == null) {
                    // The peer has no OMEMO device: an encrypted message is never sent as plain text.
                    message.status = Message.STATUS_SEND_FAILED;
                    databaseBackend.updateMessageStatus(message);
                    pttControlSent(message, false);
                    updated();
                    return;
                }
                stanza.addChild(encrypted);
                stanza.addChild("store", "urn:xmpp:hints");
            } else {
                stanza.addChild("body", null).setContent(message.body);
            }
            if (connection != null && connection.sendStanza(stanza)) {
                message.status = Message.STATUS_SEND;
                databaseBackend.updateMessageStatus(message);
                pttControlSent(message, true);
                updated();
            }
        }
    }

    private void pttControlSent(Message message, boolean sent) {
        final Consumer<Boolean> callback = pttControlSendCallbacks.remove(message.uuid);
        if (callback != null) callback.accept(sent);
    }

    /** Adds {@code jid} to the account's roster on the server and asks to see its presence. */
    public void createContact(Contact contact) {
        contact.inRoster = true;
        databaseBackend.writeContact(contact);
        final XmppConnection connection = contact.account.xmppConnection;
        if (connection != null) {
            final Element iq = new Element("iq").setAttribute("type", "set").setAttribute("id", connection.nextId());
            iq.addChild("query", NS_ROSTER).addChild("item", null).setAttribute("jid", contact.jid.toString());
            connections.execute(() -> {
                connection.sendStanza(iq);
                connection.sendStanza(new Element("presence").setAttribute("to", contact.jid.toString())
                        .setAttribute("type", "subscribe"));
            });
        }
        updated();
    }

    @Override
    public void onStatusChanged(Account account) {
        final XmppConnection connection = account.xmppConnection;
        if (account.status != Account.STATUS_OFFLINE && account.status != Account.STATUS_SERVER_NOT_FOUND
                || connection == null || connection.isClosed()) {
            updated();
            return;
        }
        // A lost or refused connection is tried again later, unless it was replaced or closed meanwhile.
        main.postDelayed(() -> {
            if (accounts.contains(account) && account.xmppConnection == connection && !connection.isClosed()) {
                connect(account);
            }
        }, RECONNECT_DELAY_MS);
        updated();
    }

    @Override
    public void onOnline(Account account) {
        final XmppConnection connection = account.xmppConnection;
        final Element rosterGet = new Element("iq").setAttribute("type", "get").setAttribute("id", connection.nextId());
        rosterGet.addChild("query", NS_ROSTER);
        connection.sendStanza(rosterGet);
        connection.getManager(PresenceManager.class).available();
        connection.getAxolotlService().publishBundlesIfNeeded();
        PolicyPoller.checkInBackground(this);
        for (Conversation conversation : conversations) {
            if (conversation.account != account) continue;
            for (Message message : conversation.getMessages()) {
                // off the connection's own thread, which must go on reading while OMEMO fetches keys
                if (message.status == Message.STATUS_UNSEND) sending.execute(() -> transmit(message));
            }
        }
        unifiedPushDistributor.onOnline(account);
    }

    @Override
    public void onStanza(Account account, Element stanza) {
        try {
            switch (stanza.getName()) {
                case "iq": onIq(account, stanza); break;
                case "presence": onPresence(account, stanza); break;
                case "message": onMessage(account, stanza); break;
                default: break;
            }
        } catch (IllegalArgumentException e) {
            Log.d(Config.LOGTAG, account.jid + ": dropped stanza with a bad address");
        }
    }

    private void onIq(Account account, Element iq) {
        if (account.xmppConnection.getManager(ExternalServiceDiscoveryManager.class).onIqResponse(iq)) return;
        if (unifiedPushDistributor.onIqResponse(account, iq)) return;
        if (account.xmppConnection.getManager(JingleManager.class).deliverIq(iq)) return;
        if (account.xmppConnection.getAxolotlService().onIqResponse(iq)) return;
        final Element query = iq.findChild("query", NS_ROSTER);
        final String type = iq.getAttribute("type");
        if ("get".equals(type) && iq.hasChild("query", PresenceManager.NS_DISCO_INFO)) {
            // what the presence's capabilities stand for: the server sends OMEMO device list changes
            final Element result = new Element("iq").setAttribute("type", "result").setAttribute("id", iq.getAttribute("id"))
                    .setAttribute("to", iq.getAttribute("from"));
            result.addChild(PresenceManager.discoInfo(iq.findChild("query").getAttribute("node")));
            account.xmppConnection.sendStanza(result);
            return;
        }
        if (query != null && ("result".equals(type) || "set".equals(type))) {
            final String from = iq.getAttribute("from");
            if (from != null && !Jid.of(from).asBareJid().equals(account.jid.asBareJid())) return;
            for (Element item : query.getChildren()) {
                final Contact contact = account.getRoster().getContact(Jid.of(item.getAttribute("jid")));
                contact.subscription = item.getAttribute("subscription");
                contact.serverName = item.getAttribute("name");
                contact.inRoster = !"remove".equals(contact.subscription);
                if (contact.inRoster) databaseBackend.writeContact(contact); else databaseBackend.deleteContact(contact);
            }
            if ("set".equals(type)) {
                account.xmppConnection.sendStanza(new Element("iq").setAttribute("type", "result")
                        .setAttribute("id", iq.getAttribute("id")));
            }
            updated();
        } else if ("get".equals(type) || "set".equals(type)) {
            final Element error = new Element("iq").setAttribute("type", "error").setAttribute("id", iq.getAttribute("id"))
                    .setAttribute("to", iq.getAttribute("from"));
            error.addChild("error", null).setAttribute("type", "cancel")
                    .addChild("service-unavailable", "urn:ietf:params:xml:ns:xmpp-stanzas");
            account.xmppConnection.sendStanza(error);
        }
    }

    private void onPresence(Account account, Element presence) {
        final String from = presence.getAttribute("from");
        if (from == null) return;
        final Jid jid = Jid.of(from);
        final String type = presence.getAttribute("type");
        if ("subscribe".equals(type)) {
            // A request from someone in the roster is approved, so contacts added on both sides see each other.
            final Contact contact = account.getRoster().getContact(jid);
            if (contact.inRoster) {
                account.xmppConnection.sendStanza(new Element("presence").setAttribute("to", jid.asBareJid().toString())
                        .setAttribute("type", "subscribed"));
            }
            return;
        }
        account.getRoster().getContact(jid).online = type == null;
        PttCapability.onPresence(jid, type == null, presence.hasChild("ptt", PttCapability.NAMESPACE));
        updated();
    }

    private void onMessage(Account account, Element stanza) {
        if (unifiedPushDistributor.onMessage(account, stanza)) return;
        if (account.xmppConnection.getManager(JingleManager.class).deliverMessage(stanza)) return;
        final String body = stanza.findChildContent("body");
        final String from = stanza.getAttribute("from");
        if (from == null || "error".equals(stanza.getAttribute("type"))) return;
        final Element reactions = stanza.findChild("reactions", NS_REACTIONS);
        if (reactions != null) {
            onReactions(account, Jid.of(from), reactions);
            return;
        }
        final Element event = stanza.findChild("event", "http://jabber.org/protocol/pubsub#event");
        if (event != null) {
            account.xmppConnection.getAxolotlService().onPepEvent(Jid.of(from), event);
            return;
        }
        final Element encrypted = stanza.findChild("encrypted", AxolotlService.PEP_PREFIX);
        if (encrypted != null) {
            // the sender's device list says whether the sending device is one of theirs
            final AxolotlService axolotl = account.xmppConnection.getAxolotlService();
            axolotl.whenDeviceListKnown(Jid.of(from), () -> {
                final AxolotlService.Decrypted decrypted = axolotl.decrypt(Jid.of(from), encrypted);
                // not for this device, from a device whose key changed, or broken: nothing to show
                if (decrypted != null) {
                    deliver(account, stanza, decrypted.body, Message.ENCRYPTION_AXOLOTL, decrypted.trusted);
                }
            });
        } else if (body != null) {
            deliver(account, stanza, body, Message.ENCRYPTION_NONE, false);
        }
    }

    /** A received message goes to the radio, the secure video or, when neither takes it, the chat. */
    private void deliver(Account account, Element stanza, String body, int encryption, boolean trusted) {
        final Jid counterpart = Jid.of(stanza.getAttribute("from"));
        final Conversation conversation = findOrCreateConversation(account, counterpart);
        final Message message = new Message(conversation, body, encryption, Message.STATUS_RECEIVED);
        message.trusted = trusted;
        message.counterpart = counterpart;
        message.remoteMsgId = stanza.getAttribute("id");
        if (PttBridge.maybeHandleIncoming(this, this, message)) return;
        if (SecureVideoBridge.maybeHandleIncoming(this, this, message)) return;
        conversation.add(message);
        databaseBackend.createMessage(message);
        updated();
    }
}
