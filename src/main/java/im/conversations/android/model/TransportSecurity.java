package im.conversations.android.model;

import com.google.common.base.Preconditions;

/**
 * Cryptographic parameters for transport encryption.
 *
 * @param key 32 byte key
 * @param iv 12 byte initialisation vector
 */
public record TransportSecurity(byte[] key, byte[] iv) {

    /**
     * Input must be exactly 44 bytes, the 12-byte IV first and then the 32-byte key; any other
     * length throws.
     */
    public static TransportSecurity ofKeyAndIv(final byte[] keyAndIv) {
        Preconditions.checkArgument(keyAndIv.length == 44);
        final var key = new byte[32];
        final var iv = new byte[12];
        System.arraycopy(keyAndIv, 0, iv, 0, 12);
        System.arraycopy(keyAndIv, 12, key, 0, 32);
        return new TransportSecurity(key, iv);
    }
}
