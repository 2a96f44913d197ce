package eu.pelnemex.conversations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class VoiceChangerEffectsTest {

    @Test
    public void offAndEmptyInputPassThroughUntouched() {
        final short[] input = {1, 2, 3};
        assertSame(input, VoiceChangerEffects.apply(input, VoiceChangerMode.OFF));
        final short[] empty = {};
        assertSame(empty, VoiceChangerEffects.apply(empty, VoiceChangerMode.PITCHED_UP));
    }

    @Test
    public void pitchResamplesLinearlyAndChangesTheLength() {
        assertEquals(690, VoiceChangerEffects.apply(new short[1000], VoiceChangerMode.PITCHED_UP).length);
        assertEquals(1429, VoiceChangerEffects.apply(new short[1000], VoiceChangerMode.PITCHED_DOWN).length);
        final short[] up = VoiceChangerEffects.apply(new short[] {0, 100, 200, 300}, VoiceChangerMode.PITCHED_UP);
        assertEquals(3, up.length);
        assertEquals(145, up[1]); // halfway-ish between samples 1 and 2 at position 1.45
        assertEquals(290, up[2]); // position 2.9 reads samples 2 and 3
        final short[] loud = VoiceChangerEffects.apply(new short[] {Short.MAX_VALUE, Short.MAX_VALUE}, VoiceChangerMode.PITCHED_DOWN);
        assertEquals(Short.MAX_VALUE, loud[loud.length - 1]);
    }
}
