package global.omemo.app.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters;
import org.junit.Test;

public class PttCryptoTest {

    private final byte[] key = PttCrypto.randomKey();
    private final Ed25519PrivateKeyParameters sender = PttCrypto.newSenderKey();
    private final byte[] senderPub = PttCrypto.publicKeyBytes(sender);
    private final byte[] room = PttCrypto.roomHash("radio@muc.example");
    private final byte[] token = PttCrypto.randomBytes(16);
    private final byte[] burst = PttCrypto.randomBytes(16);
    private final byte[] opus = {1, 2, 3, 4, 5};

    private byte[] seal(long seq, int flags) {
        return PttCrypto.seal(key, sender, room, token, burst, seq, flags, opus);
    }

    @Test
    public void sealedFrameOpensToTheSameAudio() {
        final PttCrypto.Opened opened = PttCrypto.open(seal(42, PttFrame.FLAG_END_OF_BURST), key, senderPub, room);
        assertArrayEquals(opus, opened.opus);
        assertEquals(42, opened.seq);
        assertTrue(opened.isEndOfBurst());
        assertArrayEquals(burst, opened.burstId);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 42}, PttCrypto.nonce(42));
    }

    @Test
    public void tamperedOrMisaddressedFramesDoNotOpen() {
        final byte[] wire = seal(7, 0);
        final byte[] flipped = wire.clone();
        flipped[PttFrame.HEADER_LEN] ^= 1; // first ciphertext byte: the signature no longer matches
        assertNull(PttCrypto.open(flipped, key, senderPub, room));
        assertNull(PttCrypto.open(wire, key, PttCrypto.publicKeyBytes(PttCrypto.newSenderKey()), room));
        assertNull(PttCrypto.open(wire, key, new byte[31], room));
        // signature good, but the GCM tag fails under another room or key
        assertNull(PttCrypto.open(wire, key, senderPub, PttCrypto.roomHash("other@muc.example")));
        assertNull(PttCrypto.open(wire, PttCrypto.randomKey(), senderPub, room));
        assertNull(PttCrypto.open(new byte[10], key, senderPub, room));
    }

    @Test
    public void sealRejectsOutOfRangeSeqAndWrongKeyLengths() {
        assertThrows(IllegalArgumentException.class, () -> seal(-1, 0));
        assertThrows(IllegalArgumentException.class, () -> seal(PttCrypto.MAX_SEQ + 1, 0));
        assertThrows(IllegalArgumentException.class,
                () -> PttCrypto.seal(new byte[16], sender, room, token, burst, 1, 0, opus));
        assertThrows(IllegalArgumentException.class,
                () -> PttCrypto.seal(key, sender, new byte[32], token, burst, 1, 0, opus));
    }
}
