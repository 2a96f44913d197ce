package co.misazo.app;

import static co.misazo.app.MailScreenTest.find;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 3 and 4 of the mail client: the mailbox lists and the actions on a message. */
@RunWith(RobolectricTestRunner.class)
public class MailListsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    @Rule public final MailRule mail = new MailRule();

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    private JSONObject onServer(String address, String subject, String direction) {
        final List<JSONObject> box = activated.portal.<Map<String, List<JSONObject>>>state("mail.boxes", ConcurrentHashMap::new).get(address);
        for (JSONObject m : box) if (subject.equals(m.optString("subject")) && direction.equals(m.optString("direction"))) return m;
        return null;
    }

    /** Opens the inbox as its link does (also when it is the list on screen). */
    private void inbox() throws Exception {
        mail.activity.showMailbox(2, false, false);
        await(() -> text(mail.activity.content, "Compose") != null && mail.activity.status.getVisibility() != android.view.View.VISIBLE);
    }

    /** Waits for the server's copy to change and the list the action returns to. */
    private void awaitServer(java.util.function.BooleanSupplier state) throws Exception {
        await(state);
        await(() -> text(mail.activity.content, "Compose") != null);
    }

    @Test
    public void theInboxSearchesSelectsAndSyncsAfterTwoMinutes() throws Exception {
        mail.activate("olga");
        mail.send("olga@keymail.test", "Lunch plans", "Noon?");
        mail.send("olga@keymail.test", "Invoice 7", "Attached.");
        mail.activity.showMailbox(2, false, true);
        await(() -> text(mail.activity.content, "Lunch plans") != null && text(mail.activity.content, "Invoice 7") != null);

        text(mail.activity.content, "Search").performClick();
        final EditText search = find(mail.activity.content, EditText.class);
        search.setText("invoice");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> text(mail.activity.content, "Invoice 7") != null);
        assertNull(text(mail.activity.content, "Lunch plans"));
        text(mail.activity.content, "Clear").performClick();
        await(() -> text(mail.activity.content, "Lunch plans") != null);

        // A long press selects; the header marks the selection read on the device and then on the server.
        mail.row("Lunch plans").performLongClick();
        assertNotNull(text(mail.activity.content, "1 selected"));
        text(mail.activity.content, "Mark read").performClick();
        awaitServer(() -> onServer("olga@keymail.test", "Lunch plans", "inbound").optBoolean("seen"));
        text(mail.activity.content, "☐ Unread").performClick();
        await(() -> text(mail.activity.content, "☑ Unread") != null && text(mail.activity.content, "Invoice 7") != null);
        assertNull(text(mail.activity.content, "Lunch plans"));
        text(mail.activity.content, "☑ Unread").performClick();

        // Mail that arrives on the server shows after the next sync, which waits 120 s after the last one.
        final JSONObject copy = new JSONObject(onServer("olga@keymail.test", "Invoice 7", "inbound").toString()).put("id", "m_late").put("subject", "Late news");
        activated.portal.<Map<String, List<JSONObject>>>state("mail.boxes", ConcurrentHashMap::new).get("olga@keymail.test").add(copy);
        inbox();
        assertNull(text(mail.activity.content, "Late news"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        inbox();
        await(() -> text(mail.activity.content, "Late news") != null);

        // Bulk delete moves the selection to Trash.
        mail.row("Late news").performLongClick();
        text(mail.activity.content, "Delete").performClick();
        awaitServer(() -> "trash".equals(onServer("olga@keymail.test", "Late news", "inbound").optString("state")));
        text(mail.activity.content, "Trash").performClick();
        await(() -> text(mail.activity.content, "Late news") != null);
    }

    @Test
    public void aMessageIsStarredArchivedRestoredAndDeletedForever() throws Exception {
        mail.activate("petra");
        mail.send("petra@keymail.test", "Quarterly", "Numbers inside.");
        inbox();
        await(() -> text(mail.activity.content, "Quarterly") != null);
        mail.row("Quarterly").performClick();
        await(() -> text(mail.activity.content, "Numbers inside.") != null);
        await(() -> onServer("petra@keymail.test", "Quarterly", "inbound").optBoolean("seen"));

        // The mail API's PATCH reaches the server (the HTTP client posts it with a method override).
        text(mail.activity.content, "Star").performClick();
        await(() -> onServer("petra@keymail.test", "Quarterly", "inbound").optBoolean("starred") && text(mail.activity.content, "Unstar") != null);
        text(mail.activity.content, "Mark unread").performClick();
        awaitServer(() -> !onServer("petra@keymail.test", "Quarterly", "inbound").optBoolean("seen"));
        await(() -> text(mail.activity.content, "Quarterly") != null);
        mail.row("Quarterly").performClick();
        await(() -> text(mail.activity.content, "Archive") != null);
        text(mail.activity.content, "Archive").performClick();
        awaitServer(() -> "archive".equals(onServer("petra@keymail.test", "Quarterly", "inbound").optString("state")));
        text(mail.activity.content, "Archive").performClick();
        await(() -> text(mail.activity.content, "Quarterly") != null);
        mail.row("Quarterly").performClick();
        await(() -> text(mail.activity.content, "Restore") != null);
        text(mail.activity.content, "Restore").performClick();
        awaitServer(() -> "normal".equals(onServer("petra@keymail.test", "Quarterly", "inbound").optString("state")));
        assertNull(text(mail.activity.content, "Quarterly"));

        inbox();
        await(() -> text(mail.activity.content, "Quarterly") != null);
        mail.row("Quarterly").performClick();
        await(() -> text(mail.activity.content, "Trash") != null && text(mail.activity.content, "Numbers inside.") != null);
        text(mail.activity.content, "Trash").performClick();
        awaitServer(() -> "trash".equals(onServer("petra@keymail.test", "Quarterly", "inbound").optString("state")));
        text(mail.activity.content, "Trash").performClick();
        await(() -> text(mail.activity.content, "Quarterly") != null);
        mail.row("Quarterly").performClick();
        await(() -> text(mail.activity.content, "Delete forever") != null);
        text(mail.activity.content, "Delete forever").performClick();
        mail.dialogClick("Delete");
        await(() -> onServer("petra@keymail.test", "Quarterly", "inbound") == null);
        assertNotNull(onServer("petra@keymail.test", "Quarterly", "outbound"));

        // Reply all answers the sender and the other recipients, never oneself.
        mail.activity.showReply(mail.activity.localMessages().get(0), true);
        assertEquals("", mail.activity.composeToDraft);
        assertTrue(text(mail.activity.content, "New message") != null);
    }

    /** A selection marked read while the server refuses the session: the failure stays off the app's crash handler. */
    @Test
    public void aSelectionMarkedReadWhileTheServerFailsCrashesNothing() throws Exception {
        mail.activate("tara");
        mail.send("tara@keymail.test", "Minutes", "Attached.");
        inbox();
        await(() -> text(mail.activity.content, "Minutes") != null);
        mail.row("Minutes").performLongClick();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        final Throwable[] crash = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        mail.activity.getApi().setToken("expired");
        text(mail.activity.content, "Mark read").performClick();
        await(() -> !mail.activity.getSelectionMode());
        for (Thread t : Thread.getAllStackTraces().keySet()) if ("keymail-bulk-seen".equals(t.getName())) t.join();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        assertNull(crash[0]);
    }

    @Test
    public void moreActionsMarkUnreadLeavesTheMessageUnreadInItsList() throws Exception {
        mail.activate("rhea");
        mail.send("rhea@keymail.test", "Agenda", "Item one.");
        inbox();
        await(() -> text(mail.activity.content, "Agenda") != null);
        mail.row("Agenda").performClick();
        await(() -> text(mail.activity.content, "Item one.") != null && onServer("rhea@keymail.test", "Agenda", "inbound").optBoolean("seen"));
        text(mail.activity.content, "More").performClick();
        mail.dialogClick("Mark unread");
        // The list comes back, the message not opened (and so marked read) again.
        awaitServer(() -> !onServer("rhea@keymail.test", "Agenda", "inbound").optBoolean("seen"));
        await(() -> text(mail.activity.content, "Agenda") != null);
        for (NativeModels.MessageEnvelope m : mail.activity.localMessages()) assertFalse("inbound".equals(m.direction) && m.seen);
        assertFalse(onServer("rhea@keymail.test", "Agenda", "inbound").optBoolean("seen"));
    }

    @Test
    public void aBodySearchLeavesUnreadMailUnreadAndTheCountsLineFollowsTheSync() throws Exception {
        mail.activate("sina");
        mail.send("sina@keymail.test", "Notes", "The blue folder.");
        mail.send("sina@keymail.test", "Other", "Nothing here.");
        mail.activity.showMailbox(2, true, false);
        await(() -> text(mail.activity.content, "Notes") != null && text(mail.activity.content, "Other") != null && !mail.activity.getMailSyncInProgress());
        await(() -> mail.activity.getSidebarCountsView().getText().toString().startsWith("Inbox 2 unread"));

        text(mail.activity.content, "Search").performClick();
        find(mail.activity.content, EditText.class).setText("blue");
        text(mail.activity.content, "☐ Search bodies").performClick();
        await(() -> text(mail.activity.content, "Notes") != null && text(mail.activity.content, "Other") == null);
        await(() -> mail.activity.getSidebarCountsView().getText().toString().startsWith("Inbox 2 unread"));
        for (NativeModels.MessageEnvelope m : mail.activity.localMessages()) assertFalse(m.subject, "inbound".equals(m.direction) && m.seen);
        assertFalse(onServer("sina@keymail.test", "Notes", "inbound").optBoolean("seen"));
    }
}
