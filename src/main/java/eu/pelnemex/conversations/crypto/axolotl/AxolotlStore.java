package eu.pelnemex.conversations.crypto.axolotl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import eu.pelnemex.conversations.entities.Account;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.InvalidKeyIdException;
import org.whispersystems.libsignal.SignalProtocolAddress;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.state.PreKeyRecord;
import org.whispersystems.libsignal.state.SessionRecord;
import org.whispersystems.libsignal.state.SignalProtocolStore;
import org.whispersystems.libsignal.state.SignedPreKeyRecord;
import org.whispersystems.libsignal.util.KeyHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This device's OMEMO state for one account, kept in the account's own preferences: the
 * Curve25519 identity key pair and the registration id (the device id), made on first use; the
 * pre-keys and signed pre-key of the published bundle; the sessions with other devices; and the
 * identity key first seen for each of them, which stays the trusted one (a changed key is not).
 */
public class AxolotlStore implements SignalProtocolStore {

    static final int SIGNED_PRE_KEY_ID = 1;
    static final int PRE_KEY_COUNT = 100;

    private final SharedPreferences prefs;
    private IdentityKeyPair identityKeyPair;

    AxolotlStore(Context context, Account account) {
        this.prefs = context.getSharedPreferences("axolotl_" + account.uuid, Context.MODE_PRIVATE);
    }

    @Override
    public synchronized int getLocalRegistrationId() {
        int id = prefs.getInt("registration_id", 0);
        if (id == 0) {
            id = KeyHelper.generateRegistrationId(false);
            prefs.edit().putInt("registration_id", id).apply();
        }
        return id;
    }

    @Override
    public synchronized IdentityKeyPair getIdentityKeyPair() {
        if (identityKeyPair != null) return identityKeyPair;
        final String pub = prefs.getString("identity_public", null);
        final String priv = prefs.getString("identity_private", null);
        if (pub != null && priv != null) {
            try {
                identityKeyPair = new IdentityKeyPair(new IdentityKey(Base64.decode(pub, Base64.NO_WRAP), 0),
                        Curve.decodePrivatePoint(Base64.decode(priv, Base64.NO_WRAP)));
                return identityKeyPair;
            } catch (InvalidKeyException e) {
                throw new IllegalStateException("stored identity key unreadable", e);
            }
        }
        identityKeyPair = KeyHelper.generateIdentityKeyPair();
        prefs.edit()
                .putString("identity_public", Base64.encodeToString(identityKeyPair.getPublicKey().serialize(), Base64.NO_WRAP))
                .putString("identity_private", Base64.encodeToString(identityKeyPair.getPrivateKey().serialize(), Base64.NO_WRAP))
                .apply();
        return identityKeyPair;
    }

    /** The signed pre-key and the pre-keys of the bundle, made once; a used pre-key is replaced by a new id. */
    synchronized void ensurePreKeys() {
        if (!containsSignedPreKey(SIGNED_PRE_KEY_ID)) {
            try {
                storeSignedPreKey(SIGNED_PRE_KEY_ID, KeyHelper.generateSignedPreKey(getIdentityKeyPair(), SIGNED_PRE_KEY_ID));
            } catch (InvalidKeyException e) {
                throw new IllegalStateException(e);
            }
        }
        int next = prefs.getInt("next_pre_key_id", 1);
        final int missing = PRE_KEY_COUNT - loadPreKeyIds().size();
        if (missing <= 0) return;
        for (PreKeyRecord record : KeyHelper.generatePreKeys(next, missing)) storePreKey(record.getId(), record);
        prefs.edit().putInt("next_pre_key_id", next + missing).apply();
    }

    synchronized List<Integer> loadPreKeyIds() {
        final List<Integer> ids = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("prekey_")) ids.add(Integer.parseInt(key.substring(7)));
        }
        return ids;
    }

    private byte[] read(String key) {
        final String value = prefs.getString(key, null);
        return value == null ? null : Base64.decode(value, Base64.NO_WRAP);
    }

    private void write(String key, byte[] value) {
        prefs.edit().putString(key, Base64.encodeToString(value, Base64.NO_WRAP)).apply();
    }

    private static String name(SignalProtocolAddress address) {
        return address.getName() + "/" + address.getDeviceId();
    }

    @Override
    public synchronized boolean saveIdentity(SignalProtocolAddress address, IdentityKey identityKey) {
        if (read("identity_" + name(address)) != null) return false;
        write("identity_" + name(address), identityKey.serialize());
        return true;
    }

    @Override
    public synchronized boolean isTrustedIdentity(SignalProtocolAddress address, IdentityKey identityKey, Direction direction) {
        final IdentityKey known = getIdentity(address);
        return known == null || known.equals(identityKey);
    }

    @Override
    public synchronized IdentityKey getIdentity(SignalProtocolAddress address) {
        final byte[] key = read("identity_" + name(address));
        try {
            return key == null ? null : new IdentityKey(key, 0);
        } catch (InvalidKeyException e) {
            return null;
        }
    }

    @Override
    public synchronized PreKeyRecord loadPreKey(int preKeyId) throws InvalidKeyIdException {
        final byte[] record = read("prekey_" + preKeyId);
        if (record == null) throw new InvalidKeyIdException("no pre-key " + preKeyId);
        try {
            return new PreKeyRecord(record);
        } catch (IOException e) {
            throw new InvalidKeyIdException(e);
        }
    }

    @Override
    public synchronized void storePreKey(int preKeyId, PreKeyRecord record) {
        write("prekey_" + preKeyId, record.serialize());
    }

    @Override
    public synchronized boolean containsPreKey(int preKeyId) {
        return prefs.contains("prekey_" + preKeyId);
    }

    @Override
    public synchronized void removePreKey(int preKeyId) {
        prefs.edit().remove("prekey_" + preKeyId).apply();
    }

    @Override
    public synchronized SessionRecord loadSession(SignalProtocolAddress address) {
        final byte[] record = read("session_" + name(address));
        try {
            return record == null ? new SessionRecord() : new SessionRecord(record);
        } catch (IOException e) {
            return new SessionRecord();
        }
    }

    @Override
    public synchronized List<Integer> getSubDeviceSessions(String name) {
        final List<Integer> ids = new ArrayList<>();
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith("session_" + name + "/")) ids.add(Integer.parseInt(key.substring(key.lastIndexOf('/') + 1)));
        }
        return ids;
    }

    @Override
    public synchronized void storeSession(SignalProtocolAddress address, SessionRecord record) {
        write("session_" + name(address), record.serialize());
    }

    @Override
    public synchronized boolean containsSession(SignalProtocolAddress address) {
        return prefs.contains("session_" + name(address));
    }

    @Override
    public synchronized void deleteSession(SignalProtocolAddress address) {
        prefs.edit().remove("session_" + name(address)).apply();
    }

    @Override
    public synchronized void deleteAllSessions(String name) {
        for (int id : getSubDeviceSessions(name)) deleteSession(new SignalProtocolAddress(name, id));
    }

    @Override
    public synchronized SignedPreKeyRecord loadSignedPreKey(int signedPreKeyId) throws InvalidKeyIdException {
        final byte[] record = read("signed_prekey_" + signedPreKeyId);
        if (record == null) throw new InvalidKeyIdException("no signed pre-key " + signedPreKeyId);
        try {
            return new SignedPreKeyRecord(record);
        } catch (IOException e) {
            throw new InvalidKeyIdException(e);
        }
    }

    @Override
    public synchronized List<SignedPreKeyRecord> loadSignedPreKeys() {
        final List<SignedPreKeyRecord> records = new ArrayList<>();
        try {
            if (containsSignedPreKey(SIGNED_PRE_KEY_ID)) records.add(loadSignedPreKey(SIGNED_PRE_KEY_ID));
        } catch (InvalidKeyIdException e) {
            // none stored
        }
        return records;
    }

    @Override
    public synchronized void storeSignedPreKey(int signedPreKeyId, SignedPreKeyRecord record) {
        write("signed_prekey_" + signedPreKeyId, record.serialize());
    }

    @Override
    public synchronized boolean containsSignedPreKey(int signedPreKeyId) {
        return prefs.contains("signed_prekey_" + signedPreKeyId);
    }

    @Override
    public synchronized void removeSignedPreKey(int signedPreKeyId) {
        prefs.edit().remove("signed_prekey_" + signedPreKeyId).apply();
    }
}
