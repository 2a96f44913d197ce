package global.omemo.app.ptt;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * PTT crypto primitives. One place owns GCM/Ed25519 call shapes and the byte
 * layouts both ends must agree on. Holds no keys and no state beyond a SecureRandom; every operation
 * takes its key explicitly.
 */
public final class PttCrypto {

    public static final int KEY_LEN = 32;
    public static final int GCM_NONCE_LEN = 12;
    public static final int GCM_TAG_BITS = 128;
    public static final int ROOM_HASH_LEN = 16;
    public static final long MAX_SEQ = 0xFFFF_FFFFL;

    private static final String AES_GCM = "AES/GCM/NoPadding";
    private static final SecureRandom RNG = new SecureRandom();

    private PttCrypto() {}

    /** v(1) || room_hash(16) || burst_id(16) || seq(u32 BE) || flags(1): the GCM AAD. */
    public static byte[] aad(byte[] roomHash, byte[] burstId, long seq, int flags) {
        ByteBuffer buf = ByteBuffer.allocate(38).order(ByteOrder.BIG_ENDIAN);
        buf.put((byte) 1);
        buf.put(roomHash);
        buf.put(burstId);
        buf.putInt((int) (seq & 0xFFFF_FFFFL));
        buf.put((byte) (flags & 0xFF));
        return buf.array();
    }

    /** Fresh random Ed25519 sender key. */
    public static Ed25519PrivateKeyParameters newSenderKey() {
        return new Ed25519PrivateKeyParameters(RNG);
    }

    /** Deterministic nonce: 8 zero bytes || u32_BE(seq); unique per seq under one key. */
    public static byte[] nonce(long seq) {
        ByteBuffer buf = ByteBuffer.allocate(GCM_NONCE_LEN).order(ByteOrder.BIG_ENDIAN);
        buf.putLong(0L);
        ((Buffer) buf).position(8);
        buf.putInt((int) (seq & 0xFFFF_FFFFL));
        return buf.array();
    }

    /**
     * Seal one burst frame. Returns the wire bytes: the signed prefix followed by its signature.
     *
     * @throws IllegalArgumentException when seq is outside 0..{@link #MAX_SEQ} or a key has the wrong length
     */
    public static byte[] seal(byte[] kBurst, Ed25519PrivateKeyParameters senderKey,
                              byte[] roomHash, byte[] token, byte[] burstId, long seq, int flags,
                              byte[] opus) {
        if (seq < 0 || seq > MAX_SEQ) {
            throw new IllegalArgumentException("seq out of range: " + seq);
        }
        requireLen(kBurst, KEY_LEN, "kBurst");
        requireLen(roomHash, ROOM_HASH_LEN, "roomHash");
        byte[] ciphertext = gcm(Cipher.ENCRYPT_MODE, kBurst, nonce(seq),
                aad(roomHash, burstId, seq, flags), opus);
        byte[] prefix = PttFrame.signedPrefix(flags, token, burstId, seq, ciphertext);
        byte[] signature = sign(senderKey, prefix);
        ByteBuffer out = ByteBuffer.allocate(prefix.length + 64);
        out.put(prefix).put(signature);
        return out.array();
    }

    /**
     * Open one received frame. The signature is checked BEFORE any decryption attempt.
     *
     * @return the opened audio and its flags/seq, or null on any verification failure.
     */
    public static Opened open(byte[] wire, byte[] kBurst, byte[] senderPublicKey, byte[] roomHash) {
        PttFrame frame = PttFrame.parse(wire);
        if (frame == null) {
            return null;
        }
        byte[] prefix = PttFrame.signedPrefix(
                frame.flags, frame.token, frame.burstId, frame.seq, frame.ciphertext);
        if (!verify(senderPublicKey, prefix, frame.signature)) {
            return null;
        }
        byte[] opus;
        try {
            opus = gcm(Cipher.DECRYPT_MODE, kBurst, nonce(frame.seq),
                    aad(roomHash, frame.burstId, frame.seq, frame.flags), frame.ciphertext);
        } catch (RuntimeException e) {
            return null; // bad tag, bad key length, malformed parameters
        }
        return new Opened(opus, frame.seq, frame.flags, frame.burstId);
    }

    public static byte[] publicKeyBytes(Ed25519PrivateKeyParameters key) {
        byte[] out = new byte[32];
        key.generatePublicKey().encode(out, 0);
        return out;
    }

    public static byte[] randomBytes(int len) {
        byte[] out = new byte[len];
        RNG.nextBytes(out);
        return out;
    }

    public static byte[] randomKey() {
        return randomBytes(KEY_LEN);
    }

    /** room_hash = SHA-256(UTF-8 of the given string)[0..16]. */
    public static byte[] roomHash(String groupJid) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(groupJid.getBytes(StandardCharsets.UTF_8));
            return Arrays.copyOf(digest, ROOM_HASH_LEN);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    public static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    private static void requireLen(byte[] value, int len, String name) {
        if (value == null || value.length != len) {
            throw new IllegalArgumentException(name + " must be " + len + " bytes");
        }
    }

    private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(GCM_TAG_BITS, nonce));
            cipher.updateAAD(aad);
            return cipher.doFinal(data);
        } catch (AEADBadTagException e) {
            throw new IllegalStateException("bad GCM tag", e);
        } catch (Exception e) {
            throw new IllegalStateException("GCM failure", e);
        }
    }

    private static byte[] sign(Ed25519PrivateKeyParameters key, byte[] message) {
        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, key);
        signer.update(message, 0, message.length);
        return signer.generateSignature();
    }

    private static boolean verify(byte[] publicKey, byte[] message, byte[] signature) {
        if (publicKey == null || publicKey.length != 32
                || signature == null || signature.length != 64) {
            return false;
        }
        try {
            Ed25519Signer verifier = new Ed25519Signer();
            verifier.init(false, new Ed25519PublicKeyParameters(publicKey));
            verifier.update(message, 0, message.length);
            return verifier.verifySignature(signature);
        } catch (RuntimeException e) {
            return false; // not-on-curve keys and malformed inputs: verification failure, not a crash
        }
    }

    /** A verified-and-opened burst frame. */
    public static final class Opened {
        public final byte[] opus;
        public final long seq;
        public final int flags;
        public final byte[] burstId;

        public Opened(byte[] opus, long seq, int flags, byte[] burstId) {
            this.opus = opus;
            this.seq = seq;
            this.flags = flags;
            this.burstId = burstId;
        }

        public boolean isEndOfBurst() {
            return (flags & 1) != 0;
        }
    }
}
