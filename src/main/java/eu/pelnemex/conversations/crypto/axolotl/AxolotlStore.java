package eu.pelnemex.conversations.crypto.axolotl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import eu.pelnemex.conversations.entities.Account;

import org.whispersystems.libsignal.IdentityKey;
import org.whispersystems.libsignal.IdentityKeyPair;
import org.whispersystems.libsignal.InvalidKeyException;
import org.whispersystems.libsignal.ecc.Curve;
import org.whispersystems.libsignal.util.KeyHelper;

/**
 * This device's OMEMO identity for one account: a Curve25519 identity key pair and the
 * registration id (the device id), made on first use and kept in the account's own preferences.
 */
public class AxolotlStore {

    private final SharedPreferences prefs;
    private IdentityKeyPair identityKeyPair;

    AxolotlStore(Context context, Account account) {
        this.prefs = context.getSharedPreferences("axolotl_" + account.uuid, Context.MODE_PRIVATE);
    }

    public synchronized int getLocalRegistrationId() {
        int id = prefs.getInt("registration_id", 0);
        if (id == 0) {
            id = KeyHelper.generateRegistrationId(false);
            prefs.edit().putInt("registration_id", id).apply();
        }
        return id;
    }

    synchronized IdentityKeyPair getIdentityKeyPair() {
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
}
