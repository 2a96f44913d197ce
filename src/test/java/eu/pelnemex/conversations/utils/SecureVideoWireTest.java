package eu.pelnemex.conversations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SecureVideoWireTest {

    private static SecureVideoWire.Signal signal(SecureVideoWire.Kind kind, String to, String sdp,
                                                 String candidate, int mline, long ts, long exp) {
        return new SecureVideoWire.Signal(kind, "room@muc.example", "alice", to, true, sdp, candidate,
                null, mline, ts, exp);
    }

    private static JSONObject payload(String body) throws Exception {
        final String line = body.split("\n")[0];
        return new JSONObject(new String(Base64.decode(line.split(" ")[2], Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    @Test
    public void lifetimeMustBePositiveAndAtMostTwoMinutes() {
        assertTrue(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.HELLO, null, null, null, -1, 1000, 121000)));
        assertFalse(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.HELLO, null, null, null, -1, 1000, 121001)));
        assertFalse(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.HELLO, null, null, null, -1, 1000, 1000)));
        assertFalse(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.HELLO, null, null, null, -1, 0, 1000)));
        assertFalse(SecureVideoWire.isValid(new SecureVideoWire.Signal(SecureVideoWire.Kind.LEAVE, "r",
                "x".repeat(81), null, false, null, null, null, -1, 1, 2)));
    }

    @Test
    public void eachKindCarriesOnlyItsOwnFields() {
        final String sdp = "v=0";
        assertFalse(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.HELLO, null, sdp, null, -1, 1, 2)));
        assertTrue(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.OFFER, "bob", sdp, null, -1, 1, 2)));
        assertFalse(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.OFFER, null, sdp, null, -1, 1, 2)));
        assertFalse(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.ANSWER, "bob", "x".repeat(96 * 1024 + 1), null, -1, 1, 2)));
        assertTrue(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.ICE, "bob", null, "candidate:1", 31, 1, 2)));
        assertFalse(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.ICE, "bob", null, "candidate:1", 32, 1, 2)));
        assertFalse(SecureVideoWire.isValid(signal(SecureVideoWire.Kind.ICE, "bob", null, "", 0, 1, 2)));
    }

    @Test
    public void encodeWritesOnlyTheKeysAKindUsesAndRefusesInvalidSignals() throws Exception {
        final String hello = SecureVideoWire.encode(signal(SecureVideoWire.Kind.HELLO, null, null, null, -1, 1, 2));
        assertTrue(SecureVideoWire.isControl(hello));
        assertTrue(hello.startsWith("[OMEMO_VIDEO/1] hello "));
        final JSONObject helloJson = payload(hello);
        assertTrue(helloJson.getBoolean("broadcasting"));
        assertFalse(helloJson.has("mline"));
        assertFalse(helloJson.has("to"));
        final JSONObject offer = payload(SecureVideoWire.encode(signal(SecureVideoWire.Kind.OFFER, "bob", "v=0", null, -1, 1, 2)));
        assertFalse(offer.has("broadcasting"));
        assertEquals("bob", offer.getString("to"));
        assertEquals(3, payload(SecureVideoWire.encode(signal(SecureVideoWire.Kind.ICE, "bob", null, "c", 3, 1, 2))).getInt("mline"));
        assertNull(SecureVideoWire.encode(signal(SecureVideoWire.Kind.OFFER, null, "v=0", null, -1, 1, 2)));
    }
}
