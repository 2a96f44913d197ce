package eu.pelnemex.conversations.crypto.axolotl;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.common.io.BaseEncoding;

import eu.pelnemex.conversations.Config;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.entities.Conversational;
import eu.pelnemex.conversations.entities.MucOptions;
import eu.pelnemex.conversations.xml.Element;
import eu.pelnemex.conversations.xmpp.Jid;
import eu.pelnemex.conversations.xmpp.XmppConnection;

import global.omemo.app.notify.NewDeviceNotifier;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.SessionBuilder;
import org.whispersystems.libsignal.SessionCipher;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.protocol.CiphertextMessage;
import org.whispersystems.libsignal.protocol.PreKeySignalMessage;
import org.whispersystems.libsignal.protocol.SignalMessage;
import org.whispersystems.libsignal.state.PreKeyBundle;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * An account's OMEMO (axolotl) side on this device: the identity key, pre-keys and sessions kept in
 * {@link AxolotlStore}; this device's id in the account's device list and its bundle, published
 * through the server's PEP; the device lists and bundles of the peers, fetched when needed; the
 * encryption of a message for every device of its recipients and of the own account, and the
 * decryption of one that names this device.
 */
public class AxolotlService {

    public static final String PEP_PREFIX = "eu.siacs.conversations.axolotl";
    public static final String PEP_DEVICE_LIST = PEP_PREFIX + ".devicelist";
    public static final String PEP_BUNDLES = PEP_PREFIX + ".bundles";
    private static final String NS_PUBSUB = "http://jabber.org/protocol/pubsub";
    private static final long FETCH_TIMEOUT_SECONDS = 10;

    /** Told once the device list of {@code jid} was fetched (or could not be). */
    public interface OnDeviceIdsFetched {
        void fetched(Jid jid);
    }

    /** A decrypted message: its text, and whether it came from a device of the sender's list. */
    public static final class Decrypted {
        public final String body;
        public final boolean trusted;

        Decrypted(String body, boolean trusted) {
            this.body = body;
            this.trusted = trusted;
        }
    }

    public final Account account;
    private final Context context;
    private final AxolotlStore store;
    private volatile Set<Integer> ownDeviceIds;
    /** Whether the device list of an address was fetched (true) or its fetch failed (false). */
    public final Map<Jid, Boolean> fetchDeviceListStatus = new ConcurrentHashMap<>();
    /** The callbacks waiting for a device list fetch in flight, by address. */
    public final Map<Jid, List<OnDeviceIdsFetched>> fetchDeviceIdsMap = new HashMap<>();
    private final Map<Jid, Set<Integer>> deviceIds = new ConcurrentHashMap<>();
    private final Map<String, Consumer<Element>> pendingIqs = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public AxolotlService(Context context, Account account) {
        this.context = context;
        this.account = account;
        this.store = new AxolotlStore(context, account);
        this.ownDeviceIds = Collections.singleton(store.getLocalRegistrationId());
    }

    public static String getLogprefix(Account account) {
        return account.getJid().asBareJid() + ": omemo: ";
    }

    public AxolotlStore getAxolotlStore() {
        return store;
    }

    /** The public identity key in hex; its first byte is the key type (0x05). */
    public String getOwnFingerprint() {
        return BaseEncoding.base16().lowerCase().encode(store.getIdentityKeyPair().getPublicKey().serialize());
    }

    /** The device ids of the account's device list, this device's among them. */
    public Set<Integer> getOwnDeviceIds() {
        return ownDeviceIds;
    }

    /** The known device ids of {@code jid}; empty when none were fetched or it has none. */
    public Set<Integer> getDeviceIds(Jid jid) {
        final Set<Integer> ids = deviceIds.get(jid.asBareJid());
        return ids == null ? Collections.emptySet() : ids;
    }

    /**
     * A device list arrived for {@code from}. The account's own list replaces the known one (a
     * device that joins it is announced by {@link NewDeviceNotifier}), and this device is published
     * into it when it is missing; another address's list is kept for encrypting to it.
     */
    public void registerDevices(Jid from, Set<Integer> deviceIds) {
        if (!account.getJid().asBareJid().equals(from.asBareJid())) {
            this.deviceIds.put(from.asBareJid(), Collections.unmodifiableSet(new HashSet<>(deviceIds)));
            return;
        }
        final int own = store.getLocalRegistrationId();
        final Set<Integer> ids = new HashSet<>(deviceIds);
        final boolean listed = ids.contains(own);
        ids.add(own);
        ownDeviceIds = Collections.unmodifiableSet(ids);
        NewDeviceNotifier.onOwnDeviceListChanged(context, account.getJid().asBareJid().toString(), deviceIds, own, listed);
        if (!listed) publishDeviceList(ids);
    }

    // ---- PEP: this device's list entry and bundle, the others' lists and bundles ----

    private XmppConnection connection() {
        return account.getXmppConnection();
    }

    private void sendIq(Element iq, Consumer<Element> callback) {
        final XmppConnection connection = connection();
        final String id = connection == null ? "none" : connection.nextId();
        iq.setAttribute("id", id);
        pendingIqs.put(id, callback);
        if (connection == null || !connection.sendStanza(iq)) {
            pendingIqs.remove(id);
            callback.accept(new Element("iq").setAttribute("type", "error"));
        }
    }

    /** The stream ended: the requests it will not answer now get the error result of one that could not go out. */
    public void onStreamEnded() {
        for (String id : pendingIqs.keySet()) {
            final Consumer<Element> callback = pendingIqs.remove(id);
            if (callback != null) callback.accept(new Element("iq").setAttribute("type", "error"));
        }
    }

    /** Takes the answer to a request of ours; false for any other stanza. */
    public boolean onIqResponse(Element iq) {
        final String type = iq.getAttribute("type");
        if (!"result".equals(type) && !"error".equals(type)) return false;
        final Consumer<Element> callback = pendingIqs.remove(String.valueOf(iq.getAttribute("id")));
        if (callback == null) return false;
        callback.accept(iq);
        return true;
    }

    private static Element publish(String node, Element payload) {
        final Element iq = new Element("iq").setAttribute("type", "set");
        final Element pubsub = iq.addChild("pubsub", NS_PUBSUB);
        pubsub.addChild("publish", null).setAttribute("node", node).addChild("item", null)
                .setAttribute("id", "current").addChild(payload);
        // Peers that share no presence subscription with the account read its keys too.
        final Element form = pubsub.addChild("publish-options", null).addChild("x", "jabber:x:data")
                .setAttribute("type", "submit");
        form.addChild("field", null).setAttribute("var", "FORM_TYPE").setAttribute("type", "hidden")
                .addChild("value", null).setContent(NS_PUBSUB + "#publish-options");
        form.addChild("field", null).setAttribute("var", "pubsub#access_model").addChild("value", null).setContent("open");
        return iq;
    }

    private static Element items(Jid jid, String node) {
        final Element iq = new Element("iq").setAttribute("type", "get").setAttribute("to", jid.asBareJid().toString());
        iq.addChild("pubsub", NS_PUBSUB).addChild("items", null).setAttribute("node", node);
        return iq;
    }

    /** The payload of the first item of a pubsub result or event, or null. */
    private static Element firstItem(Element parent) {
        final Element items = parent == null ? null : parent.findChild("items");
        final Element item = items == null ? null : items.findChild("item");
        return item == null || item.getChildren().isEmpty() ? null : item.getChildren().get(0);
    }

    private static Set<Integer> deviceIds(Element list) {
        final Set<Integer> ids = new LinkedHashSet<>();
        if (list == null || !"list".equals(list.getName())) return ids;
        for (Element device : list.getChildren()) {
            try {
                if ("device".equals(device.getName())) ids.add(Integer.parseInt(device.getAttribute("id")));
            } catch (NumberFormatException e) {
                // a malformed entry is left out
            }
        }
        return ids;
    }

    /** Once online: the account's device list read (this device added to it if missing) and the bundle published. */
    public void publishBundlesIfNeeded() {
        store.ensurePreKeys();
        sendIq(items(account.getJid(), PEP_DEVICE_LIST), iq -> {
            final Set<Integer> ids = deviceIds(firstItem(iq.findChild("pubsub", NS_PUBSUB)));
            Log.d(Config.LOGTAG, getLogprefix(account) + "retrieved own device list: " + ids);
            registerDevices(account.getJid().asBareJid(), ids);
        });
        publishBundle();
    }

    private void publishDeviceList(Set<Integer> ids) {
        final Element list = new Element("list", PEP_PREFIX);
        for (int id : ids) list.addChild("device", null).setAttribute("id", String.valueOf(id));
        sendIq(publish(PEP_DEVICE_LIST, list), iq -> Log.d(Config.LOGTAG, getLogprefix(account)
                + "published own device list: " + iq.getAttribute("type")));
    }

    private void publishBundle() {
        final Element bundle = new Element("bundle", PEP_PREFIX);
        try {
            final SignedPreKeyRecord signed = store.loadSignedPreKey(AxolotlStore.SIGNED_PRE_KEY_ID);
            bundle.addChild("signedPreKeyPublic", null).setAttribute("signedPreKeyId", String.valueOf(signed.getId()))
                    .setContent(b64(signed.getKeyPair().getPublicKey().serialize()));
            bundle.addChild("signedPreKeySignature", null).setContent(b64(signed.getSignature()));
            bundle.addChild("identityKey", null).setContent(b64(store.getIdentityKeyPair().getPublicKey().serialize()));
            final Element prekeys = bundle.addChild("prekeys", null);
            for (int id : store.loadPreKeyIds()) {
                final PreKeyRecord record = store.loadPreKey(id);
                prekeys.addChild("preKeyPublic", null).setAttribute("preKeyId", String.valueOf(id))
                        .setContent(b64(record.getKeyPair().getPublicKey().serialize()));
            }
        } catch (org.whispersystems.libsignal.InvalidKeyIdException e) {
            Log.w(Config.LOGTAG, getLogprefix(account) + "no bundle to publish: " + e);
            return;
        }
        sendIq(publish(PEP_BUNDLES + ":" + store.getLocalRegistrationId(), bundle), iq -> { });
    }

    /** Fetches the device list of {@code jid}; {@code callback} is told when it arrived or failed. */
    public void fetchDeviceIds(Jid jid, OnDeviceIdsFetched callback) {
        final Jid from = jid.asBareJid();
        synchronized (fetchDeviceIdsMap) {
            final List<OnDeviceIdsFetched> waiting = fetchDeviceIdsMap.get(from);
            if (waiting != null) {
                waiting.add(callback);
                return;
            }
            fetchDeviceIdsMap.put(from, new ArrayList<>(Collections.singletonList(callback)));
        }
        sendIq(items(from, PEP_DEVICE_LIST), packet -> {
            // A result marks the list fetched and registers its devices; a failure records false.
            if ("result".equals(packet.getAttribute("type"))) {
                fetchDeviceListStatus.put(from, true);
                registerDevices(from, deviceIds(firstItem(packet.findChild("pubsub", NS_PUBSUB))));
            } else {
                fetchDeviceListStatus.put(from, false);
            }
            final List<OnDeviceIdsFetched> callbacks;
            synchronized (fetchDeviceIdsMap) {
                callbacks = fetchDeviceIdsMap.remove(from);
            }
            if (callbacks != null) {
                for (OnDeviceIdsFetched fetched : callbacks) fetched.fetched(from);
            }
        });
    }

    /** Runs {@code then} now when the device list of {@code jid} is known, else once it was fetched. */
    public void whenDeviceListKnown(Jid jid, Runnable then) {
        if (jid.asBareJid().equals(account.getJid().asBareJid()) || fetchDeviceListStatus.containsKey(jid.asBareJid())) {
            then.run();
        } else {
            fetchDeviceIds(jid, fetched -> then.run());
        }
    }

    /** A PEP notification: a device list of a contact or of the own account changed. */
    public void onPepEvent(Jid from, Element event) {
        final Element items = event.findChild("items");
        if (items == null || !PEP_DEVICE_LIST.equals(items.getAttribute("node"))) return;
        fetchDeviceListStatus.put(from.asBareJid(), true);
        registerDevices(from.asBareJid(), deviceIds(firstItem(event)));
    }

    // ---- sessions ----

    /** The addresses a message of {@code conversation} is encrypted for: the peer, or the room's members. */
    public static List<Jid> recipientsOf(Conversation conversation) {
        if (conversation.getMode() == Conversational.MODE_SINGLE) return Collections.singletonList(conversation.getJid());
        final List<Jid> members = new ArrayList<>();
        for (MucOptions.User user : conversation.getMucOptions().getUsers()) {
            if (user.realJid != null) members.add(user.realJid.asBareJid());
        }
        return members;
    }

    /** Builds the OMEMO sessions still missing with the devices of the conversation's members, in the background. */
    public void createSessionsIfNeeded(Conversation conversation) {
        final List<Jid> recipients = recipientsOf(conversation);
        new Thread(() -> prepare(recipients), "omemo-sessions").start();
    }

    /** Blocks until the device lists of {@code jids} (and the own account's) were fetched and their sessions built. */
    private void prepare(Collection<Jid> jids) {
        final Set<Jid> all = new LinkedHashSet<>();
        for (Jid jid : jids) all.add(jid.asBareJid());
        all.add(account.getJid().asBareJid());
        for (Jid jid : all) {
            if (!jid.equals(account.getJid().asBareJid()) && getDeviceIds(jid).isEmpty()) {
                final CountDownLatch done = new CountDownLatch(1);
                fetchDeviceIds(jid, fetched -> done.countDown());
                await(done);
            }
            for (int device : devicesOf(jid)) {
                final SignalProtocolAddress address = new SignalProtocolAddress(jid.toString(), device);
                if (!store.containsSession(address)) buildSession(address);
            }
        }
    }

    private Set<Integer> devicesOf(Jid jid) {
        final Set<Integer> ids = new HashSet<>(jid.equals(account.getJid().asBareJid()) ? ownDeviceIds : getDeviceIds(jid));
        if (jid.equals(account.getJid().asBareJid())) ids.remove(store.getLocalRegistrationId());
        return ids;
    }

    private static void await(CountDownLatch latch) {
        try {
            latch.await(FETCH_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Fetches the device's bundle and starts a session from one of its pre-keys; a bad or missing bundle leaves none. */
    private void buildSession(SignalProtocolAddress address) {
        final Element[] answer = new Element[1];
        final CountDownLatch done = new CountDownLatch(1);
        sendIq(items(Jid.of(address.getName()), PEP_BUNDLES + ":" + address.getDeviceId()), iq -> {
            answer[0] = iq;
            done.countDown();
        });
        await(done);
        final Element bundle = answer[0] == null ? null : firstItem(answer[0].findChild("pubsub", NS_PUBSUB));
        try {
            if (bundle == null) throw new IllegalArgumentException("no bundle");
            final Element signed = bundle.findChild("signedPreKeyPublic");
            final Element prekeys = bundle.findChild("prekeys");
            final List<Element> candidates = prekeys == null ? Collections.emptyList() : prekeys.getChildren();
            if (signed == null || candidates.isEmpty()) throw new IllegalArgumentException("incomplete bundle");
            final Element prekey = candidates.get(random.nextInt(candidates.size()));
            final PreKeyBundle preKeyBundle = new PreKeyBundle(0, address.getDeviceId(),
                    Integer.parseInt(prekey.getAttribute("preKeyId")), Curve.decodePoint(unb64(prekey.getContent()), 0),
                    Integer.parseInt(signed.getAttribute("signedPreKeyId")), Curve.decodePoint(unb64(signed.getContent()), 0),
                    unb64(bundle.findChildContent("signedPreKeySignature")),
                    new IdentityKey(unb64(bundle.findChildContent("identityKey")), 0));
            new SessionBuilder(store, address).process(preKeyBundle);
        } catch (Exception e) {
            Log.d(Config.LOGTAG, getLogprefix(account) + "no session with " + address + ": " + e);
        }
    }

    // ---- messages ----

    /**
     * The {@code encrypted} element of a message with {@code body} for every device of
     * {@code recipients} and the account's other devices; null when a recipient has no device with
     * a session (the message must not go out then). Blocks while lists and bundles are fetched.
     */
    public Element encrypt(String body, Collection<Jid> recipients) {
        prepare(recipients);
        final byte[] key = new byte[16];
        final byte[] iv = new byte[12];
        random.nextBytes(key);
        random.nextBytes(iv);
        final byte[] sealed;
        try {
            final Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            sealed = cipher.doFinal(body.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        final byte[] keyAndTag = new byte[32];
        System.arraycopy(key, 0, keyAndTag, 0, 16);
        System.arraycopy(sealed, sealed.length - 16, keyAndTag, 16, 16);
        final Element encrypted = new Element("encrypted", PEP_PREFIX);
        final Element header = encrypted.addChild("header", null).setAttribute("sid", String.valueOf(store.getLocalRegistrationId()));
        final Set<Jid> targets = new LinkedHashSet<>();
        for (Jid jid : recipients) targets.add(jid.asBareJid());
        targets.add(account.getJid().asBareJid());
        for (Jid jid : targets) {
            int sessions = 0;
            for (int device : devicesOf(jid)) {
                final SignalProtocolAddress address = new SignalProtocolAddress(jid.toString(), device);
                if (!store.containsSession(address)) continue;
                try {
                    final CiphertextMessage message = new SessionCipher(store, address).encrypt(keyAndTag);
                    final Element keyElement = header.addChild("key", null).setAttribute("rid", String.valueOf(device));
                    if (message.getType() == CiphertextMessage.PREKEY_TYPE) keyElement.setAttribute("prekey", "true");
                    keyElement.setContent(b64(message.serialize()));
                    sessions++;
                } catch (org.whispersystems.libsignal.UntrustedIdentityException e) {
                    Log.d(Config.LOGTAG, getLogprefix(account) + "not encrypting for untrusted " + address);
                }
            }
            if (sessions == 0 && !jid.equals(account.getJid().asBareJid())) {
                Log.d(Config.LOGTAG, getLogprefix(account) + jid + " has no OMEMO device");
                return null;
            }
        }
        header.addChild("iv", null).setContent(b64(iv));
        encrypted.addChild("payload", null).setContent(b64(Arrays.copyOf(sealed, sealed.length - 16)));
        return encrypted;
    }

    /**
     * The text of an {@code encrypted} element that {@code from} (a bare address) sent, or null when
     * it holds no key for this device, comes from a device whose identity changed, or does not
     * decrypt. A message from a device that is not in the sender's device list is not trusted.
     */
    public Decrypted decrypt(Jid from, Element encrypted) {
        final Element header = encrypted.findChild("header");
        if (header == null) return null;
        final String own = String.valueOf(store.getLocalRegistrationId());
        Element key = null;
        for (Element child : header.getChildren()) {
            if ("key".equals(child.getName()) && own.equals(child.getAttribute("rid"))) key = child;
        }
        if (key == null) {
            Log.d(Config.LOGTAG, getLogprefix(account) + "message from " + from + " not encrypted for this device");
            return null;
        }
        try {
            final int sid = Integer.parseInt(header.getAttribute("sid"));
            final SignalProtocolAddress address = new SignalProtocolAddress(from.asBareJid().toString(), sid);
            final SessionCipher cipher = new SessionCipher(store, address);
            final byte[] serialized = unb64(key.getContent());
            final boolean prekey = "true".equals(key.getAttribute("prekey")) || "1".equals(key.getAttribute("prekey"));
            final int prekeysBefore = store.loadPreKeyIds().size();
            final byte[] keyAndTag = prekey ? cipher.decrypt(new PreKeySignalMessage(serialized))
                    : cipher.decrypt(new SignalMessage(serialized));
            if (store.loadPreKeyIds().size() < prekeysBefore) {
                // A used pre-key is gone: the bundle gets a fresh one.
                store.ensurePreKeys();
                publishBundle();
            }
            final String payload = encrypted.findChildContent("payload");
            if (payload == null || keyAndTag.length < 32) return null;
            final byte[] sealedPayload = unb64(payload);
            final byte[] sealed = Arrays.copyOf(sealedPayload, sealedPayload.length + 16);
            System.arraycopy(keyAndTag, 16, sealed, sealedPayload.length, 16);
            final Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndTag, 0, 16, "AES"),
                    new GCMParameterSpec(128, unb64(header.findChildContent("iv"))));
            final String body = new String(aes.doFinal(sealed), StandardCharsets.UTF_8);
            final Set<Integer> known = from.asBareJid().equals(account.getJid().asBareJid()) ? ownDeviceIds : getDeviceIds(from);
            return new Decrypted(body, known.contains(sid));
        } catch (Exception e) {
            Log.d(Config.LOGTAG, getLogprefix(account) + "could not decrypt a message from " + from + ": " + e);
            return null;
        }
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static byte[] unb64(String data) {
        return Base64.decode(data == null ? "" : data.trim(), Base64.DEFAULT);
    }
}
