package co.misazo.app;

/**
 * Armored key text is held as strings. Nothing here decrypts or checks it.
 */
public final class NativeModels$AliasKey {
    public String publicKeyArmored;
    public String address;
    public String encryptedPrivateKeyArmored;
}
