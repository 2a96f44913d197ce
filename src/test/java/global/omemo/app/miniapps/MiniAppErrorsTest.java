package global.omemo.app.miniapps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MiniAppErrorsTest {

    @Test
    public void rawKeysMapToCopyFirstMatchWinning() {
        final String generic = "Couldn't load right now. Please try again.";
        final String offline = "Couldn't load right now. Check your connection and try again.";
        assertEquals(offline, MiniAppErrors.friendly(null));
        assertEquals(offline, MiniAppErrors.friendly(""));
        assertEquals(MiniAppErrors.friendly("not_activated"), MiniAppErrors.friendly("not_activated http_401"));
        assertEquals(MiniAppErrors.friendly("http_401"), MiniAppErrors.friendly("http_403"));
        assertEquals("That isn't available any more.", MiniAppErrors.friendly("http_404"));
        assertEquals("Too many requests just now. Try again in a moment.", MiniAppErrors.friendly("http_429"));
        assertEquals("The server is having trouble. Try again shortly.", MiniAppErrors.friendly("http_503"));
        assertEquals("The server sent something unexpected. Try again shortly.", MiniAppErrors.friendly("malformed_response"));
        final String unreachable = "Couldn't reach the server. Check your connection.";
        assertEquals(unreachable, MiniAppErrors.friendly("java.net.SocketTimeoutException: timeout"));
        assertEquals(unreachable, MiniAppErrors.friendly("Unable to resolve host \"x\""));
        assertEquals(unreachable, MiniAppErrors.friendly("Failed to connect to /127.0.0.1"));
        assertEquals(generic, MiniAppErrors.friendly("Timeout")); // case-sensitive
        assertEquals(generic, MiniAppErrors.friendly("http_400"));
    }
}
