package global.omemo.app.ptt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PttRelayProtocolTest {

    @Test
    public void inboundFramesMapToTypesWithDefaults() {
        assertEquals(30, PttRelayProtocol.parse("{\"t\":\"ok\"}").ping);
        assertEquals(12, PttRelayProtocol.parse("{\"t\":\"ok\",\"ping\":12}").ping);
        final PttRelayProtocol.Msg eos = PttRelayProtocol.parse("{\"t\":\"eos\",\"tok\":\"abc\",\"advisory\":true}");
        assertEquals(PttRelayProtocol.Type.EOS, eos.type);
        assertEquals("abc", eos.token);
        assertTrue(eos.advisory);
        assertNull(PttRelayProtocol.parse("{\"t\":\"eos\"}").token);
        assertEquals("bad_token", PttRelayProtocol.parse("{\"t\":\"error\",\"error\":\"bad_token\"}").error);
        assertEquals("error", PttRelayProtocol.parse("{\"t\":\"error\"}").error);
        assertEquals(PttRelayProtocol.Type.BUSY, PttRelayProtocol.parse("{\"t\":\"busy\"}").type);
        for (String raw : new String[] {null, "not json", "[1]", "{}", "{\"t\":\"what\"}"}) {
            assertEquals(PttRelayProtocol.Type.UNKNOWN, PttRelayProtocol.parse(raw).type);
        }
    }

    @Test
    public void outboundFramesCarryTheirShapes() throws Exception {
        final JSONObject pub = new JSONObject(PttRelayProtocol.pub("tk", "b", null));
        assertEquals("tk", pub.getString("tok"));
        assertFalse(pub.has("psecret"));
        assertEquals("s", new JSONObject(PttRelayProtocol.pub("tk", "b", "s")).getString("psecret"));
        assertEquals("tk", new JSONObject(PttRelayProtocol.sub("tk")).getJSONArray("tok").getString(0));
        assertEquals(1, new JSONObject(PttRelayProtocol.hello("tk")).getInt("proto"));
        final byte[] raw = new byte[16];
        raw[0] = (byte) 0xFB;
        final String token = PttRelayProtocol.encodeToken(raw);
        assertEquals(22, token.length());
        assertArrayEquals(raw, PttRelayProtocol.decodeToken(token));
        assertNull(PttRelayProtocol.decodeToken("*not base64*"));
    }
}
