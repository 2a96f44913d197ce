package co.misazo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The header and error-text rules of the mailbox import/export and the mail API. */
public class MailRulesTest {

    @Test
    public void headersStayOnOneLine() {
        assertEquals("", MailboxTransfer.safeHeader(null));
        assertEquals("Hello  world", MailboxTransfer.safeHeader(" Hello\r\nworld \n"));
        assertTrue(MailboxTransfer.YEAR_PATTERN.matcher("Tue, 3 Mar 2026 10:00").find());
        assertFalse(MailboxTransfer.YEAR_PATTERN.matcher("id 120260").find());
    }

    @Test
    public void apiErrorWithoutMessageNamesTheStatus() {
        assertEquals("request_failed_502", new ApiClient.ApiException(502, null).getMessage());
        assertEquals("request_failed_404", new ApiClient.ApiException(404, "").getMessage());
        assertEquals("key_changed", new ApiClient.ApiException(409, "key_changed").getMessage());
    }
}
