package eu.pelnemex.conversations.crypto.axolotl;

import android.content.Context;

import com.google.common.io.BaseEncoding;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.entities.Conversation;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.notify.NewDeviceNotifier;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * An account's OMEMO (axolotl) side on this device: the identity key and registration id kept in
 * {@link AxolotlStore}, and the account's OMEMO device list (this device and the others that
 * published themselves under the account).
 */
public class AxolotlService {

    private final Context context;
    private final Account account;
    private final AxolotlStore store;
    private volatile Set<Integer> ownDeviceIds;

    public AxolotlService(Context context, Account account) {
        this.context = context;
        this.account = account;
        this.store = new AxolotlStore(context, account);
        this.ownDeviceIds = Collections.singleton(store.getLocalRegistrationId());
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

    /**
     * A device list arrived for {@code from}. The account's own list replaces the known one, and
     * a device that joins it is announced by {@link NewDeviceNotifier}.
     */
    public void registerDevices(Jid from, Set<Integer> deviceIds) {
        if (!account.getJid().asBareJid().equals(from.asBareJid())) return;
        final int own = store.getLocalRegistrationId();
        final Set<Integer> ids = new HashSet<>(deviceIds);
        final boolean listed = ids.contains(own);
        ids.add(own);
        ownDeviceIds = Collections.unmodifiableSet(ids);
        NewDeviceNotifier.onOwnDeviceListChanged(context, account.getJid().asBareJid().toString(), deviceIds, own, listed);
    }

    /** Builds the OMEMO sessions still missing with the devices of the conversation's members. */
    public void createSessionsIfNeeded(Conversation conversation) {
        // No OMEMO session builder is in the build yet (messages go unencrypted); callers log this.
        throw new UnsupportedOperationException("omemo sessions not available");
    }
}
