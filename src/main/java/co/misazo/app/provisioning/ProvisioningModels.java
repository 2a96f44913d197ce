package co.misazo.app.provisioning;

import org.json.JSONObject;

/** What the provisioning server hands the mail client: an activation's result, and the session a mailbox opens with. */
public final class ProvisioningModels {

    private ProvisioningModels() {}

    /** An opened mailbox: its address, the device session token, its keys and the key that unwraps the private key. */
    public static final class Session {
        public String address;
        public String deviceSessionToken;
        public String publicKey;
        public String encryptedPrivateKey;
        public byte[] wrapKey;
        public boolean pqc;
    }

    /** The answer to an activation code: a new mailbox, or an existing one ("existing") with its server-held key material. */
    public static final class ActivationResult {
        public String status;
        public String address;
        public String deviceSessionToken;
        public String encryptedPrivateKey;
        public String publicKey;
        public String passphraseWrappedKey;
        public String passSalt;
        public String wrapSalt;
        public boolean pqc;

        public boolean hasPassphrase() {
            return passphraseWrappedKey != null && !passphraseWrappedKey.isEmpty()
                    && passSalt != null && !passSalt.isEmpty();
        }

        public static ActivationResult fromJson(JSONObject json) {
            final ActivationResult result = new ActivationResult();
            result.status = json.optString("status", "new");
            result.address = json.optString("address", "");
            result.deviceSessionToken = json.optString("deviceSessionToken", "");
            result.encryptedPrivateKey = json.optString("encryptedPrivateKey", null);
            result.publicKey = json.optString("publicKey", null);
            result.passphraseWrappedKey = json.optString("passphraseWrappedKey", null);
            result.passSalt = json.optString("passSalt", null);
            result.wrapSalt = json.optString("wrapSalt", null);
            result.pqc = json.optBoolean("pqc", false);
            return result;
        }
    }
}
