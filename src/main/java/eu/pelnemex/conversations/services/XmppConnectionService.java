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
import eu.pelnemex.conversations.crypto.PgpEngine;
import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Contact;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Message;
import eu.pelnemex.conversations.entities.MucOptions;
import eu.pelnemex.conversations.entities.PresenceTemplate;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.persistance.FileBackend;
import eu.pelnemex.conversations.ui.util.Attachment;
import eu.pelnemex.conversations.utils.PttBridge;
import eu.pelnemex.conversations.entities.Blockable;
import eu.pelnemex.conversations.utils.MimeUtils;
import eu.pelnemex.conversations.utils.SecureVideoBridge;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.BurnCapability;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.PttCapability;
import eu.pelnemex.conversations.xmpp.XmppConnection;
import eu.pelnemex.conversations.xmpp.jingle.JingleRtpConnection;
import eu.pelnemex.conversations.xmpp.jingle.RtpEndUserState;
import eu.pelnemex.conversations.xmpp.manager.BookmarkManager;
import eu.pelnemex.conversations.xmpp.manager.EasyOnboardingManager;
import eu.pelnemex.conversations.xmpp.manager.ExternalServiceDiscoveryManager;
import eu.pelnemex.conversations.xmpp.manager.JingleManager;
import eu.pelnemex.conversations.xmpp.manager.MessageArchiveManager;
import eu.pelnemex.conversations.xmpp.manager.MultiUserChatManager;
import eu.pelnemex.conversations.xmpp.manager.PresenceManager;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import global.omemo.app.policy.PolicyPoller;
import global.omemo.app.ptt.PttManager;

import im.conversations.android.xmpp.model.muc.Affiliation;
import im.conversations.android.xmpp.model.muc.Role;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.openintents.openpgp.util.OpenPgpApi;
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

    /** A screen that shows the captcha a server asks for before it registers an account. */
    public interface OnCaptchaRequested {
        void onCaptchaRequested(Account account, im.conversations.android.xmpp.model.data.Data data, android.graphics.Bitmap captcha);
    }

    @Override
    public void onCaptchaRequested(Account account, im.conversations.android.xmpp.model.data.Data data, android.graphics.Bitmap captcha) {
        boolean shown = false;
        for (OnUpdate listener : listeners) {
            if (!(listener instanceof OnCaptchaRequested)) continue;
            ((OnCaptchaRequested) listener).onCaptchaRequested(account, data, captcha);
            shown = true;
        }
        // with no screen to answer it, the registration is given up
        if (!shown) account.xmppConnection.captchaAnswer.set(null);
    }

    public class XmppConnectionBinder extends Binder {
        public XmppConnectionService getService() {
            return XmppConnectionService.this;
        }
    }

    private static final String NS_ROSTER = "jabber:iq:roster";
    private static final String NS_MUC = "http://jabber.org/protocol/muc";
    private static final String NS_MUC_USER = NS_MUC + "#user";
    private static final String NS_DISCO_INFO = "http://jabber.org/protocol/disco#info";
    private static final long RECONNECT_DELAY_MS = 10000;

    public DatabaseBackend databaseBackend;
    public final FileBackend fileBackend = new FileBackend(this);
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
        // the burn timers that ran when the service last ended run on, archived chats' too
        for (Conversation conversation : com.google.common.collect.Iterables.concat(conversations,
                databaseBackend.getConversations(Conversation.STATUS_ARCHIVED))) {
            for (Message message : conversation.getMessages()) if (message.burnAt > 0) scheduleBurn(message);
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

    /** Removes the account from its server (XEP-0077); fails when the server refuses. */
    public ListenableFuture<Void> unregisterAccount(Account account) {
        final Element iq = new Element("iq").setAttribute("type", "set");
        iq.addChild("query", "jabber:iq:register").addChild("remove", null);
        return Futures.transformAsync(sendIq(account, iq), answer -> "result".equals(answer.getAttribute("type"))
                ? Futures.immediateVoidFuture() : Futures.immediateFailedFuture(new IOException("removal refused")),
                com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    /** Sets the account's presence and sends it; a status message is kept as a template. */
    public void changeStatus(Account account, String show, PresenceTemplate template) {
        account.presenceShow = show;
        account.presenceStatusMessage = template.statusMessage.isEmpty() ? null : template.statusMessage;
        databaseBackend.updateAccount(account);
        if (!template.statusMessage.isEmpty()) databaseBackend.insertPresenceTemplate(template);
        final XmppConnection connection = account.xmppConnection;
        if (connection != null && connection.isOnline()) {
            connections.execute(() -> connection.getManager(PresenceManager.class).available());
        }
        updated();
    }

    public List<PresenceTemplate> getPresenceTemplates() {
        return databaseBackend.getPresenceTemplates();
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
        return findOrCreateConversation(account, jid, false, false, null, false);
    }

    /**
     * The account's chat with {@code jid}, made when there is none. With {@code muc} it is a room,
     * which {@code joinAfterCreate} joins when it was none yet. The history query and {@code async}
     * that callers pass change nothing here: the chat is made at once and its join goes out on the
     * connections' threads either way.
     */
    public synchronized Conversation findOrCreateConversation(Account account, Jid jid, boolean muc, boolean joinAfterCreate,
            Object query, boolean async) {
        Conversation conversation = null;
        for (Conversation existing : conversations) {
            if (existing.account == account && existing.contactJid.equals(jid.asBareJid())) {
                conversation = existing;
                break;
            }
        }
        if (conversation == null) {
            conversation = new Conversation(account, jid);
            databaseBackend.createConversation(conversation);
            conversations.add(conversation);
            updated();
        }
        if (muc && conversation.getMode() != Conversation.MODE_MULTI) {
            if (joinAfterCreate) joinMuc(conversation); else conversation.setMode(Conversation.MODE_MULTI);
            updated();
        }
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
        final Element stanza = new Element("message")
                .setAttribute("type", message.conversation.getMode() == Conversation.MODE_MULTI ? "groupchat" : "chat")
                .setAttribute("to", message.conversation.contactJid.toString())
                .setAttribute("id", java.util.UUID.randomUUID().toString());
        final Element set = stanza.addChild("reactions", NS_REACTIONS).setAttribute("id", message.getReactionTarget());
        for (String reaction : reactions) set.addChild("reaction", null).setContent(reaction);
        final XmppConnection connection = account.xmppConnection;
        if (connection != null) connections.execute(() -> connection.sendStanza(stanza));
    }

    private void onReactions(Account account, Jid from, Element set) {
        final String target = set.getAttribute("id");
        // in a room the reactor is the occupant's own address (our own echo names none: we took ours when sending)
        final Conversation room = findMuc(account, from);
        final Jid reactor = room == null ? from : realJidOf(room, from);
        if (reactor == null) return;
        final Conversation conversation = findOrCreateConversation(account, from);
        for (Message message : conversation.getMessages()) {
            if (target == null || !target.equals(message.getReactionTarget())) continue;
            final List<String> emojis = new ArrayList<>();
            for (Element reaction : set.getChildren()) {
                if ("reaction".equals(reaction.getName()) && reaction.getContent() != null) emojis.add(reaction.getContent());
            }
            message.setReactions(reactor.asBareJid().toString(), emojis);
            updated();
            return;
        }
    }

    /** The account's group chat with that room (any resource of {@code jid}), or null. */
    public Conversation findMuc(Account account, Jid jid) {
        for (Conversation conversation : conversations) {
            if (conversation.account == account && conversation.getMode() == Conversation.MODE_MULTI
                    && conversation.contactJid.equals(jid.asBareJid())) return conversation;
        }
        return null;
    }

    /**
     * Makes the conversation a group chat and joins its room under the account's user name (again
     * each time the account comes online); the room's presences then tell us and its occupants.
     */
    public void joinMuc(Conversation conversation) {
        conversation.setMode(Conversation.MODE_MULTI);
        final Account account = conversation.account;
        final XmppConnection connection = account.xmppConnection;
        if (connection == null) return;
        final Element presence = new Element("presence")
                .setAttribute("to", conversation.contactJid + "/" + account.jid.getLocal());
        presence.addChild("x", NS_MUC);
        if (PttManager.isLocalCapabilityEnabled(this, account.jid.asBareJid().toString())) {
            presence.addChild("ptt", PttCapability.NAMESPACE);
        }
        connections.execute(() -> {
            connection.sendStanza(presence);
            requestRoomInfo(conversation);
        });
    }

    /** Asks the room for its configuration (members only, non-anonymous); the answer comes to onIq. */
    private void requestRoomInfo(Conversation room) {
        final XmppConnection connection = room.account.xmppConnection;
        final Element iq = new Element("iq").setAttribute("type", "get").setAttribute("id", connection.nextId())
                .setAttribute("to", room.contactJid.toString());
        iq.addChild("query", NS_DISCO_INFO);
        connection.sendStanza(iq);
    }

    /**
     * Stores the message and sends it now, or when its account is next online. A radio or video
     * control message, as on the receiving side, is only sent (the radio's when the radio allows it).
     */
    /** A radio or video control message: sent and taken for its moment, never a chat row. */
    private static boolean isControlBody(String body) {
        return body.startsWith("[OMEMO_PTT/1] ") || eu.pelnemex.conversations.utils.SecureVideoWire.isControl(body);
    }

    public void sendMessage(Message message) {
        if (message.body != null && isControlBody(message.body)) {
            if (PttBridge.isOutboundControlAllowed(message.body, this, message.conversation)) {
                sending.execute(() -> transmit(message));
            } else {
                pttControlSent(message, false);
            }
            return;
        }
        message.conversation.add(message);
        databaseBackend.createMessage(message);
        updated();
        sending.execute(() -> transmit(message));
    }

    public void sendMessage(Message message, boolean resend, boolean delay, boolean silent) {
        sendMessage(message);
    }

    /** Stores a conversation's changed settings and tells the screens. */
    public void updateConversation(Conversation conversation) {
        databaseBackend.updateConversation(conversation);
        updated();
    }

    /**
     * Deletes the conversation's messages on this device; the time of the clearing is kept, and
     * the server's archive still holds them.
     */
    public void clearConversationHistory(Conversation conversation) {
        conversation.clearMessages();
        databaseBackend.deleteMessages(conversation);
        conversation.setAttribute("last_clear_history", System.currentTimeMillis());
        conversation.messagesLeftOnServer = true;
        updateConversation(conversation);
    }

    /**
     * A message of the account's server archive (XEP-0313) with the conversation's contact, as it
     * was sent or received at {@code timestamp}: one that the chat holds already, that was to burn,
     * or that this device can't read (the keys of an encrypted message it read are gone) stays out.
     */
    public void onArchivedMessage(Conversation conversation, Element stanza, long timestamp) {
        final Account account = conversation.account;
        final String from = stanza.getAttribute("from");
        final Jid sender = from == null ? account.jid.asBareJid() : Jid.of(from).asBareJid();
        final boolean sent = sender.equals(account.jid.asBareJid());
        final String id = stanza.getAttribute("id");
        if (known(conversation, id) || stanza.hasChild("burn", BurnCapability.NAMESPACE)) return;
        String body = stanza.findChildContent("body");
        int encryption = Message.ENCRYPTION_NONE;
        boolean trusted = false;
        final Element encrypted = stanza.findChild("encrypted", AxolotlService.PEP_PREFIX);
        if (encrypted != null) {
            final AxolotlService.Decrypted decrypted = account.xmppConnection.getAxolotlService().decrypt(sender, encrypted);
            body = decrypted == null ? null : decrypted.body;
            encryption = Message.ENCRYPTION_AXOLOTL;
            trusted = decrypted != null && decrypted.trusted;
        }
        // radio and video control messages were for their moment only
        if (body == null || isControlBody(body)) return;
        final Message message = new Message(conversation, body, encryption, sent ? Message.STATUS_SEND : Message.STATUS_RECEIVED);
        message.timestamp = timestamp;
        message.trusted = trusted;
        if (sent && id != null) message.uuid = id;
        if (!sent) {
            message.counterpart = Jid.of(from);
            message.remoteMsgId = id;
        }
        final Element oob = stanza.findChild("x", "jabber:x:oob");
        message.fileUrl = oob == null ? null : oob.findChildContent("url");
        if (message.fileUrl != null) message.type = fileType(MimeUtils.guessMimeTypeFromExtension(MimeUtils.extractRelevantExtension(message.fileUrl)));
        conversation.addArchived(message);
        databaseBackend.createMessage(message);
        updated();
    }

    private static int fileType(String mime) {
        return Attachment.isImage(mime) ? Message.TYPE_IMAGE : Message.TYPE_FILE;
    }

    public void updateConversationUi() {
        updated();
    }

    /**
     * Sends a file into a conversation: copies it into the app's files, uploads it through the
     * server's HTTP upload service (XEP-0363) and sends its address as the message (XEP-0066).
     * The future fails with the reason when the file can't be read or uploaded.
     */
    public ListenableFuture<Void> attachFileToConversation(Conversation conversation, Uri uri, String mime,
                                                           Object callback, int encryption) {
        final SettableFuture<Void> done = SettableFuture.create();
        connections.execute(() -> {
            try {
                final Message message = new Message(conversation, "", encryption, Message.STATUS_UNSEND);
                final File file = copyIntoFiles(uri, message.uuid);
                final String url = upload(conversation.account, file,
                        mime != null ? mime : MimeUtils.guessMimeTypeFromUri(this, Uri.fromFile(file)));
                message.body = url;
                message.fileUrl = url;
                message.type = fileType(mime != null ? mime : MimeUtils.guessMimeTypeFromUri(this, Uri.fromFile(file)));
                message.relativeFilePath = file.getAbsolutePath();
                sendMessage(message);
                done.set(null);
            } catch (Exception e) {
                done.setException(e);
            }
        });
        return done;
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
        final boolean muc = message.conversation.getMode() == Conversation.MODE_MULTI;
        final Element stanza = new Element("message").setAttribute("type", muc ? "groupchat" : "chat")
                .setAttribute("to", message.conversation.contactJid.toString()).setAttribute("id", message.uuid);
        addFileAndBurnTime(message, stanza);
        synchronized (message) {
            // A room message waits until the room took our join (see onMucPresence).
            if (message.status != Message.STATUS_UNSEND || muc && !message.conversation.getMucOptions().participating()) {
                return;
            }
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
            } else if (message.encryption == Message.ENCRYPTION_PGP || message.encryption == Message.ENCRYPTION_DECRYPTED) {
                // the provider app encrypts the body; the plain text never goes out
                if (connection == null || !connection.isOnline() || !encryptWithPgp(message)) return;
                stanza.addChild("x", "jabber:x:encrypted").setContent(message.encryptedBody);
                stanza.addChild("body", null).setContent("This message is encrypted with OpenPGP");
            } else {
                stanza.addChild("body", null).setContent(message.body);
            }
            if (connection != null && connection.sendStanza(stanza)) {
                message.status = Message.STATUS_SEND;
                databaseBackend.updateMessageStatus(message);
                if (message.burnSeconds > 0) scheduleBurn(message);
                pttControlSent(message, true);
                updated();
            }
        }
    }

    private PgpEngine pgpEngine;

    public synchronized PgpEngine getPgpEngine() {
        if (pgpEngine == null) pgpEngine = new PgpEngine(new OpenPgpApi(this));
        return pgpEngine;
    }

    /** Whether the message's OpenPGP text is ready; a message the provider can't encrypt fails. */
    private boolean encryptWithPgp(Message message) {
        if (message.encryptedBody != null) return true;
        try {
            getPgpEngine().encrypt(message).get(30, TimeUnit.SECONDS);
            return true;
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            message.status = Message.STATUS_SEND_FAILED;
            databaseBackend.updateMessageStatus(message);
            updated();
            return false;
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
        fetchBlocklist(account);
        PolicyPoller.checkInBackground(this);
        for (Conversation conversation : conversations) {
            if (conversation.account != account) continue;
            if (conversation.getMode() == Conversation.MODE_MULTI) {
                // a new stream is in no room yet: its messages wait for the join
                conversation.getMucOptions().setSelf(null);
                joinMuc(conversation);
            }
            for (Message message : conversation.getMessages()) {
                // off the connection's own thread, which must go on reading while OMEMO fetches keys
                if (message.status == Message.STATUS_UNSEND) sending.execute(() -> transmit(message));
            }
        }
        unifiedPushDistributor.onOnline(account);
        connection.getManager(BookmarkManager.class).fetch();
        connection.getManager(EasyOnboardingManager.class).discoverCommands();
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
        if (onAnswerOrBlockPush(account, iq)) return;
        final Element info = iq.findChild("query", NS_DISCO_INFO);
        final Conversation room = iq.getAttribute("from") == null ? null : findMuc(account, Jid.of(iq.getAttribute("from")));
        if (info != null && room != null && "result".equals(iq.getAttribute("type"))) {
            boolean membersOnly = false;
            boolean nonAnonymous = false;
            for (Element feature : info.getChildren()) {
                membersOnly |= "muc_membersonly".equals(feature.getAttribute("var"));
                nonAnonymous |= "muc_nonanonymous".equals(feature.getAttribute("var"));
            }
            room.getMucOptions().membersOnly = membersOnly;
            room.getMucOptions().nonAnonymous = nonAnonymous;
            updated();
            return;
        }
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
        final Conversation room = findMuc(account, jid);
        if (room != null) {
            onMucPresence(room, jid, type, presence);
            return;
        }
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
        account.getRoster().getContact(jid).statusMessage = presence.findChildContent("status");
        PttCapability.onPresence(jid, type == null, presence.hasChild("ptt", PttCapability.NAMESPACE));
        BurnCapability.onPresence(jid, type == null, presence.hasChild("burn", BurnCapability.NAMESPACE));
        updated();
    }

    /**
     * An occupant's presence in a room we joined: our own (status 110) tells that the room took or
     * ended our join; another's adds, updates or (unavailable) removes that occupant with its
     * affiliation and role, and whether it advertises push-to-talk.
     */
    private void onMucPresence(Conversation room, Jid jid, String type, Element presence) {
        final MucOptions options = room.getMucOptions();
        final Element x = presence.findChild("x", NS_MUC_USER);
        if ("error".equals(type)) {
            // refused (a members-only room that has us as no member, a nick in use): not joined
            if (jid.getResource() != null) options.setSelf(null);
            updated();
            return;
        }
        if (x == null || jid.getResource() == null) return;
        final MucOptions.User user = new MucOptions.User();
        user.fullJid = jid;
        boolean self = false;
        for (Element child : x.getChildren()) {
            if ("item".equals(child.getName())) {
                final String realJid = child.getAttribute("jid");
                user.realJid = realJid == null ? null : Jid.of(realJid).asBareJid();
                user.affiliation = parse(Affiliation.class, child.getAttribute("affiliation"), Affiliation.NONE);
                user.role = parse(Role.class, child.getAttribute("role"), Role.NONE);
            } else if ("status".equals(child.getName())) {
                self |= "110".equals(child.getAttribute("code"));
            }
        }
        if ("unavailable".equals(type)) user.role = Role.NONE;
        final MultiUserChatManager manager = room.account.xmppConnection.getManager(MultiUserChatManager.class);
        synchronized (manager.pttOccupantSupport) {
            if (user.role == Role.NONE) manager.pttOccupantSupport.remove(jid);
            else manager.pttOccupantSupport.put(jid, presence.hasChild("ptt", PttCapability.NAMESPACE));
        }
        if (self) {
            options.setSelf(user.role == Role.NONE ? null : user);
            // what was written while we were not in the room goes out now
            for (Message message : room.getMessages()) {
                // off the connection's own thread, which must go on reading while OMEMO fetches keys
                if (message.status == Message.STATUS_UNSEND) sending.execute(() -> transmit(message));
            }
        } else {
            options.updateUser(user);
        }
        updated();
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String value, E fallback) {
        try {
            return value == null ? fallback : Enum.valueOf(type, value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private void onMessage(Account account, Element stanza) {
        if (unifiedPushDistributor.onMessage(account, stanza)) return;
        if (account.xmppConnection.getManager(MessageArchiveManager.class).onMessage(stanza)) return;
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
        final Jid counterpart = Jid.of(from);
        final Conversation room = findMuc(account, counterpart);
        if ("groupchat".equals(stanza.getAttribute("type"))) {
            // Only a room we joined speaks in groupchat; the room itself speaks of its settings (104: changed).
            if (room == null) return;
            final Element x = stanza.findChild("x", NS_MUC_USER);
            if (x != null && counterpart.getResource() == null) {
                for (Element status : x.getChildren()) {
                    if ("104".equals(status.getAttribute("code"))) connections.execute(() -> requestRoomInfo(room));
                }
            }
            if (counterpart.getResource() == null || known(room, stanza.getAttribute("id"))) return;
        }
        final Element encrypted = stanza.findChild("encrypted", AxolotlService.PEP_PREFIX);
        if (encrypted != null) {
            // In a room the sender's devices are those of the occupant's own address, as the room told it;
            // from an occupant it named no such address for, nothing can be read.
            final Jid sender = room == null ? counterpart : realJidOf(room, counterpart);
            if (sender == null) return;
            // the sender's device list says whether the sending device is one of theirs
            final AxolotlService axolotl = account.xmppConnection.getAxolotlService();
            axolotl.whenDeviceListKnown(sender, () -> {
                final AxolotlService.Decrypted decrypted = axolotl.decrypt(sender, encrypted);
                // not for this device, from a device whose key changed, or broken: nothing to show
                if (decrypted != null) {
                    deliver(account, room, stanza, decrypted.body, Message.ENCRYPTION_AXOLOTL, decrypted.trusted);
                }
            });
        } else if (body != null) {
            deliver(account, room, stanza, body, Message.ENCRYPTION_NONE, false);
        }
    }

    /** The real address of the room's occupant {@code occupant} (room@service/nick), or null. */
    private static Jid realJidOf(Conversation room, Jid occupant) {
        for (MucOptions.User user : room.getMucOptions().getUsers()) {
            if (occupant.equals(user.fullJid)) return user.realJid;
        }
        return null;
    }

    /** A received message goes to the radio, the secure video or, when neither takes it, the chat (or the room). */
    private void deliver(Account account, Conversation room, Element stanza, String body, int encryption, boolean trusted) {
        final Jid counterpart = Jid.of(stanza.getAttribute("from"));
        // an occupant's private message is no room message: it goes to the chat with the address the room told for it
        final boolean whisper = room != null && counterpart.getResource() != null && !"groupchat".equals(stanza.getAttribute("type"));
        final Jid realJid = whisper ? realJidOf(room, counterpart) : null;
        if (whisper && realJid == null) return;
        final Conversation conversation = whisper ? findOrCreateConversation(account, realJid)
                : room != null ? room : findOrCreateConversation(account, counterpart);
        final Message message = new Message(conversation, body, encryption, Message.STATUS_RECEIVED);
        message.trusted = trusted;
        message.counterpart = counterpart;
        message.remoteMsgId = stanza.getAttribute("id");
        if (PttBridge.maybeHandleIncoming(this, this, message)) return;
        if (SecureVideoBridge.maybeHandleIncoming(this, this, message)) return;
        takeFileAndBurnTime(stanza, message);
        conversation.add(message);
        databaseBackend.createMessage(message);
        updated();
    }

    // ---- The conversation screen's composer: file uploads and downloads, burn timers, blocking ----

    private static final String NS_UPLOAD = "urn:xmpp:http:upload:0";
    private static final String NS_BLOCKING = "urn:xmpp:blocking";
    private final Map<String, SettableFuture<Element>> pendingIqs = new ConcurrentHashMap<>();
    private final Map<String, String> uploadServices = new ConcurrentHashMap<>();
    /** Uuids of the messages whose burn time ran out. */
    private final Set<String> burned = ConcurrentHashMap.newKeySet();

    /** Sends an iq of the account and returns its answer, a result or an error. */
    public ListenableFuture<Element> sendIq(Account account, Element iq) {
        final SettableFuture<Element> answer = SettableFuture.create();
        final XmppConnection connection = account.xmppConnection;
        if (connection == null) {
            answer.setException(new IOException("offline"));
            return answer;
        }
        final String id = connection.nextId();
        iq.setAttribute("id", id);
        pendingIqs.put(account.uuid + id, answer);
        if (!connection.sendStanza(iq)) {
            pendingIqs.remove(account.uuid + id);
            answer.setException(new IOException("offline"));
        }
        return answer;
    }

    private Element query(Account account, Element iq) throws Exception {
        final Element answer = sendIq(account, iq).get(20, TimeUnit.SECONDS);
        if ("error".equals(answer.getAttribute("type"))) {
            final Element error = answer.findChild("error");
            final Element condition = error == null || error.getChildren().isEmpty() ? null : error.getChildren().get(0);
            final String text = error == null ? null : error.findChildContent("text");
            throw new IOException(text != null ? text : condition != null ? condition.getName() : "error");
        }
        return answer;
    }

    private boolean onAnswerOrBlockPush(Account account, Element iq) {
        final String type = iq.getAttribute("type");
        if ("result".equals(type) || "error".equals(type)) {
            final SettableFuture<Element> answer = pendingIqs.remove(account.uuid + iq.getAttribute("id"));
            if (answer != null) answer.set(iq);
            return answer != null;
        }
        final String from = iq.getAttribute("from");
        final Element block = iq.findChild("block", NS_BLOCKING);
        final Element unblock = iq.findChild("unblock", NS_BLOCKING);
        if (!"set".equals(type) || block == null && unblock == null
                || from != null && !Jid.of(from).asBareJid().equals(account.jid.asBareJid())) return false;
        if (unblock != null && unblock.getChildren().isEmpty()) account.blocklist.clear();
        for (Element item : (block != null ? block : unblock).getChildren()) {
            final Jid jid = Jid.of(item.getAttribute("jid"));
            if (block != null) account.blocklist.add(jid); else account.blocklist.remove(jid);
        }
        account.xmppConnection.sendStanza(new Element("iq").setAttribute("type", "result").setAttribute("id", iq.getAttribute("id")));
        updated();
        return true;
    }

    private void fetchBlocklist(Account account) {
        final Element iq = new Element("iq").setAttribute("type", "get");
        iq.addChild("blocklist", NS_BLOCKING);
        Futures.addCallback(sendIq(account, iq), new com.google.common.util.concurrent.FutureCallback<Element>() {
            @Override
            public void onSuccess(Element answer) {
                final Element list = answer.findChild("blocklist", NS_BLOCKING);
                if (list == null) return;
                account.blocklist.clear();
                for (Element item : list.getChildren()) account.blocklist.add(Jid.of(item.getAttribute("jid")));
                updated();
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(Config.LOGTAG, account.jid + ": no block list: " + t.getMessage());
            }
        }, connections);
    }

    /** Puts the address on the account's block list; a spam report names the message it concerns. */
    public void sendBlockRequest(Blockable blockable, boolean reportSpam, String serverMsgId) {
        final Element iq = new Element("iq").setAttribute("type", "set");
        final Element item = iq.addChild("block", NS_BLOCKING).addChild("item", null)
                .setAttribute("jid", blockable.getBlockedJid().asBareJid().toString());
        if (reportSpam) {
            final Element report = item.addChild("report", "urn:xmpp:reporting:1").setAttribute("reason", "urn:xmpp:reporting:spam");
            if (serverMsgId != null) report.addChild("stanza-id", "urn:xmpp:sid:0").setAttribute("id", serverMsgId);
        }
        sendBlocklistChange(blockable, iq, true);
    }

    public void sendUnblockRequest(Blockable blockable) {
        final Element iq = new Element("iq").setAttribute("type", "set");
        iq.addChild("unblock", NS_BLOCKING).addChild("item", null)
                .setAttribute("jid", blockable.getBlockedJid().asBareJid().toString());
        sendBlocklistChange(blockable, iq, false);
    }

    private void sendBlocklistChange(Blockable blockable, Element iq, boolean block) {
        final Account account = blockable.getAccount();
        connections.execute(() -> {
            try {
                query(account, iq);
                if (block) account.blocklist.add(blockable.getBlockedJid().asBareJid());
                else account.blocklist.remove(blockable.getBlockedJid().asBareJid());
                updated();
            } catch (Exception e) {
                Log.d(Config.LOGTAG, account.jid + ": block list change refused: " + e.getMessage());
            }
        });
    }

    /** Takes back the contact's permission to see this account's presence. */
    public static void stopPresenceUpdatesTo(Contact contact) {
        final XmppConnection connection = contact.account.xmppConnection;
        if (connection == null) return;
        final Element unsubscribed = new Element("presence").setAttribute("to", contact.jid.asBareJid().toString())
                .setAttribute("type", "unsubscribed");
        new Thread(() -> connection.sendStanza(unsubscribed)).start();
    }

    private File copyIntoFiles(Uri uri, String uuid) throws IOException {
        final String segment = uri.getLastPathSegment();
        final File dir = new File(getFilesDir(), "Files");
        dir.mkdirs();
        final File file = new File(dir, uuid.substring(0, 8) + "-" + (segment == null ? "file" : segment.replaceAll("[^\\w.-]", "_")));
        try (InputStream in = getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            if (in == null) throw new IOException("can't read " + uri);
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException | SecurityException e) {
            file.delete();
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
        return file;
    }

    /** The account's HTTP upload service: the first item of its server that offers {@link #NS_UPLOAD}. */
    private String findUploadService(Account account) throws Exception {
        final String known = uploadServices.get(account.uuid);
        if (known != null) return known;
        final Element items = new Element("iq").setAttribute("type", "get").setAttribute("to", account.jid.getDomain());
        items.addChild("query", "http://jabber.org/protocol/disco#items");
        for (Element item : query(account, items).findChild("query").getChildren()) {
            final Element info = new Element("iq").setAttribute("type", "get").setAttribute("to", item.getAttribute("jid"));
            info.addChild("query", "http://jabber.org/protocol/disco#info");
            final Element answer;
            try {
                answer = query(account, info);
            } catch (IOException e) {
                continue; // an item that can't answer (a component not connected) offers nothing
            }
            for (Element feature : answer.findChild("query").getChildren()) {
                if (NS_UPLOAD.equals(feature.getAttribute("var"))) {
                    uploadServices.put(account.uuid, item.getAttribute("jid"));
                    return item.getAttribute("jid");
                }
            }
        }
        throw new IOException("the server offers no file upload");
    }

    /** Uploads the file into a slot of the account's upload service and returns its download address. */
    private String upload(Account account, File file, String mime) throws Exception {
        final Element request = new Element("iq").setAttribute("type", "get").setAttribute("to", findUploadService(account));
        request.addChild("request", NS_UPLOAD).setAttribute("filename", file.getName())
                .setAttribute("size", String.valueOf(file.length())).setAttribute("content-type", mime);
        final Element slot = query(account, request).findChild("slot", NS_UPLOAD);
        final Element put = slot == null ? null : slot.findChild("put");
        final Element get = slot == null ? null : slot.findChild("get");
        if (put == null || get == null) throw new IOException("the upload service gave no slot");
        final HttpURLConnection http = (HttpURLConnection) new URL(put.getAttribute("url")).openConnection();
        http.setRequestMethod("PUT");
        http.setDoOutput(true);
        http.setFixedLengthStreamingMode(file.length());
        if (mime != null) http.setRequestProperty("Content-Type", mime);
        for (Element header : put.getChildren()) http.setRequestProperty(header.getAttribute("name"), header.getContent());
        final int code;
        try {
            try (InputStream in = new java.io.FileInputStream(file); OutputStream out = http.getOutputStream()) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            code = http.getResponseCode();
        } finally {
            http.disconnect();
        }
        if (code / 100 != 2) throw new IOException("upload refused: HTTP " + code);
        return get.getAttribute("url");
    }

    /** Adds the file's address and the chat's burn time to a message being sent; its burn starts once it is sent. */
    private void addFileAndBurnTime(Message message, Element stanza) {
        if (message.fileUrl != null) stanza.addChild("x", "jabber:x:oob").addChild("url", null).setContent(message.fileUrl);
        if (message.burnSeconds == 0) {
            message.burnSeconds = message.conversation.getLongAttribute("burn_default_seconds");
        }
        if (message.burnSeconds > 0) {
            stanza.addChild("burn", BurnCapability.NAMESPACE).setAttribute("seconds", String.valueOf(message.burnSeconds));
        }
    }

    /** Reads a received message's file address and burn time; its file is downloaded, its burn starts. */
    private void takeFileAndBurnTime(Element stanza, Message message) {
        final Element burn = stanza.findChild("burn", BurnCapability.NAMESPACE);
        if (burn != null) {
            try {
                message.burnSeconds = Long.parseLong(burn.getAttribute("seconds"));
            } catch (NumberFormatException e) {
                message.burnSeconds = 0;
            }
            if (message.burnSeconds > 0) scheduleBurn(message);
        }
        final Element oob = stanza.findChild("x", "jabber:x:oob");
        final String url = oob == null ? null : oob.findChildContent("url");
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://"))) return;
        message.fileUrl = url;
        message.type = fileType(MimeUtils.guessMimeTypeFromExtension(MimeUtils.extractRelevantExtension(url)));
        startDownload(message);
    }

    /** Downloads the message's file into the app's files, in the background; the screens are told when it is there. */
    public void startDownload(Message message) {
        final String url = message.fileUrl;
        connections.execute(() -> {
            final File dir = new File(getFilesDir(), "Files");
            dir.mkdirs();
            final File file = new File(dir, message.uuid.substring(0, 8) + "-"
                    + url.substring(url.lastIndexOf('/') + 1).replaceAll("[^\\w.-]", "_"));
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                synchronized (burned) {
                    if (burned.contains(message.uuid)) {
                        file.delete();
                    } else {
                        message.relativeFilePath = file.getAbsolutePath();
                        databaseBackend.updateMessageFile(message);
                    }
                }
            } catch (IOException e) {
                Log.d(Config.LOGTAG, "could not download " + url + ": " + e.getMessage());
                file.delete();
            }
            updated();
        });
    }

    private void scheduleBurn(Message message) {
        if (message.burnAt == 0) {
            message.burnAt = System.currentTimeMillis() + message.burnSeconds * 1000;
            databaseBackend.updateMessageStatus(message);
        }
        main.postDelayed(() -> {
            final String path;
            synchronized (burned) {
                burned.add(message.uuid);
                path = message.relativeFilePath;
            }
            message.conversation.remove(message);
            databaseBackend.deleteMessage(message);
            if (path != null) new File(path).delete();
            updated();
        }, Math.max(0, message.burnAt - System.currentTimeMillis()));
    }

    /** Whether the room's message with that id is here already: ours coming back, or one the room replays on join. */
    private static boolean known(Conversation room, String id) {
        if (id == null) return false;
        for (Message message : room.getMessages()) {
            if (id.equals(message.uuid) || id.equals(message.remoteMsgId)) return true;
        }
        return false;
    }
}
