package global.omemo.app.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class PttFrameTest {

    private static byte[] filled(int len, int value) {
        final byte[] out = new byte[len];
        Arrays.fill(out, (byte) value);
        return out;
    }

    private static byte[] wire(long seq, int flags, byte[] ciphertext) {
        return new PttFrame(flags, filled(16, 1), filled(16, 2), seq, ciphertext, filled(64, 9)).toBytes();
    }

    @Test
    public void encodedFrameParsesBackWithFlagsAndFullU32Seq() {
        final PttFrame frame = PttFrame.parse(wire(0xFFFFFFFFL, PttFrame.FLAG_FIRST_FRAME, new byte[] {5, 6, 7}));
        assertEquals(0xFFFFFFFFL, frame.seq);
        assertTrue(frame.isFirstFrame());
        assertFalse(frame.isEndOfBurst());
        assertArrayEquals(new byte[] {5, 6, 7}, frame.ciphertext);
        assertArrayEquals(filled(16, 2), frame.burstId);
        assertArrayEquals(filled(64, 9), frame.signature);
        assertEquals(PttFrame.HEADER_LEN + 3 + PttFrame.SIGNATURE_LEN, frame.toBytes().length);
    }

    @Test
    public void parseRejectsShortWrongVersionAndLengthMismatch() {
        assertNull(PttFrame.parse(null));
        assertNull(PttFrame.parse(new byte[PttFrame.HEADER_LEN + PttFrame.SIGNATURE_LEN - 1]));
        final byte[] good = wire(1, 0, new byte[4]);
        final byte[] badVersion = good.clone();
        badVersion[0] = 2;
        assertNull(PttFrame.parse(badVersion));
        assertNull(PttFrame.parse(Arrays.copyOf(good, good.length + 1)));
        assertNull(PttFrame.parse(Arrays.copyOf(good, good.length - 1)));
        // an empty ciphertext is the smallest valid frame
        assertEquals(0, PttFrame.parse(wire(1, PttFrame.FLAG_END_OF_BURST, new byte[0])).ciphertext.length);
    }

    @Test
    public void replayWindowAcceptsEachSeqOnceWithin128() {
        final PttReplayWindow window = new PttReplayWindow();
        assertTrue(window.accept(300));
        assertFalse(window.accept(300));
        assertTrue(window.accept(173));
        assertFalse(window.accept(173));
        assertFalse(window.accept(172));
        assertTrue(window.accept(301));
        assertFalse(window.accept(-1));
        assertFalse(window.accept(0x1_0000_0000L));
    }

    @Test
    public void replayWindowSlidesAndResetsOnAFarJump() {
        final PttReplayWindow window = new PttReplayWindow();
        assertTrue(window.accept(10));
        assertTrue(window.accept(8));
        assertTrue(window.accept(13)); // slides over 11..13
        assertFalse(window.accept(8)); // marks inside the window survive a slide
        assertTrue(window.accept(11));
        assertTrue(window.accept(1000)); // jump of 128 or more: the window starts afresh
        assertTrue(window.accept(999));
        assertFalse(window.accept(1000));
    }
}
