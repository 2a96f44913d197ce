package eu.pelnemex.conversations.utils;

import static org.junit.Assert.assertEquals;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XEP0392HelperTest {

    @Test
    public void anglesGiveTheHsluvColoursAtFullSaturationAndHalfLightness() {
        // reference values: hsluv's hsluvToHex(h, 100, 50)
        assertEquals(0xFFEA0064, XEP0392Helper.rgbFromAngle(0));
        assertEquals(0xFF777C00, XEP0392Helper.rgbFromAngle(90));
        assertEquals(0xFF00867C, XEP0392Helper.rgbFromAngle(180));
        assertEquals(0xFF7959FF, XEP0392Helper.rgbFromAngle(270));
    }

    @Test
    public void nickAngleComesFromTheFirstTwoSha1BytesLittleEndian() {
        final byte[] d = Hashing.sha1().hashString("juliet", StandardCharsets.UTF_8).asBytes();
        final double angle = ((d[0] & 0xFF) + (d[1] & 0xFF) * 256) / 65536.0 * 360.0;
        assertEquals(XEP0392Helper.rgbFromAngle(angle), XEP0392Helper.rgbFromNick("juliet"));
    }
}
