package eu.pelnemex.conversations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PttWireTest {

    private static String b64(int len) {
        return Base64.encodeToString(new byte[len], Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static JSONObject announce() throws Exception {
        return new JSONObject()
                .put("v", 1).put("tok", b64(16)).put("burst", b64(16)).put("key", b64(32))
                .put("spub", b64(32)).put("phash", b64(32)).put("relay", "wss://relay.example/ptt")
                .put("codec", "opus").put("sr", 16000).put("fr", 20).put("ts", 1000).put("exp", 61000);
    }

    private static String body(String kind, JSONObject value) {
        return "[OMEMO_PTT/1] " + kind + " " + PttWire.b64Utf8(value.toString()) + "\nfallback text";
    }

    @Test
    public void announceParsesOnlyWhenEveryRequiredFieldIsRight() throws Exception {
        final PttWire.Announce parsed = PttWire.parseAnnounce(body("announce", announce()));
        assertNotNull(parsed);
        assertFalse(parsed.prio);
        assertEquals(16000, parsed.sampleRate);
        assertTrue(PttWire.parseAnnounce(body("announce", announce().put("prio", true))).prio);
        assertTrue(PttWire.isTransientControl(body("announce", announce())));

        assertNull(PttWire.parseAnnounce(body("announce", announce().put("v", 2))));
        assertNull(PttWire.parseAnnounce(body("announce", announce().put("key", b64(31)))));
        final JSONObject noCodec = announce();
        noCodec.remove("codec");
        assertNull(PttWire.parseAnnounce(body("announce", noCodec)));
        assertNull(PttWire.parseAnnounce("[OMEMO_PTT/1] announce ***"));
        assertNull(PttWire.parseAnnounce("[OMEMO_PTT/1] announce"));
        assertNull(PttWire.parseAnnounce(null));
    }

    @Test
    public void groupConfigRoundTripsAndNeedsATimestampAndAKey() throws Exception {
        final PttWire.GroupConfig on = PttWire.parseGroupConfig(PttWire.encodeGroupConfig(5, true));
        assertTrue(on.hasEnabled && on.enabled);
        assertFalse(on.hasPresence);
        assertEquals("Secure Radio was turned on by a group admin", on.fallback);
        final PttWire.GroupConfig presence = PttWire.parseGroupConfig(PttWire.encodePresenceConfig(5, true));
        assertTrue(presence.hasPresence && presence.presenceDisabled);
        assertFalse(presence.hasEnabled);

        assertNull(PttWire.parseGroupConfig(PttWire.encodeGroupConfig(0, true)));
        assertNull(PttWire.parseGroupConfig(body("config", new JSONObject().put("v", 1).put("ts", 5))));
        assertEquals("", PttWire.parseGroupConfig(body("config", new JSONObject().put("v", 1).put("ts", 5).put("pd", false)).split("\n")[0]).fallback);
    }

    @Test
    public void pageDefaultsAndGating() throws Exception {
        final PttWire.Page page = PttWire.parsePage(body("page", new JSONObject().put("v", 1)));
        assertFalse(page.urgent);
        assertEquals("", page.from);
        assertTrue(PttWire.parsePage(body("page", new JSONObject().put("v", 1).put("u", true))).urgent);
        assertTrue(PttWire.isCapabilityGatedControl(body("page", new JSONObject().put("v", 1))));
        assertTrue(PttWire.isCapabilityGatedControl(body("presence", new JSONObject().put("v", 1))));
        assertFalse(PttWire.isCapabilityGatedControl("[OMEMO_PTT/1] page garbage"));
        assertFalse(PttWire.isCapabilityGatedControl("hello"));
    }
}
