package co.misazo.app;

import static co.misazo.app.MailLockTest.fields;
import static co.misazo.app.MailScreenTest.find;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The mail client's message actions from the reader and the lists, the menu, the session check and the lock's password choice. */
@RunWith(RobolectricTestRunner.class)
public class MailActionsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    @Rule public final MailRule mail = new MailRule();

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    private List<JSONObject> box(String address) {
        return activated.portal.<Map<String, List<JSONObject>>>state("mail.boxes", ConcurrentHashMap::new).get(address);
    }

    private JSONObject inbound(String address, String subject) {
        for (JSONObject m : box(address)) if (subject.equals(m.optString("subject")) && "inbound".equals(m.optString("direction"))) return m;
        return null;
    }

    /** The inbox after a fresh sync (the list syncs by itself only every 120 s). */
    private void inbox(String... subjects) throws Exception {
        mail.activity.showMailbox(2, true, false);
        await(() -> { for (String s : subjects) if (text(mail.activity.content, s) == null) return false; return !mail.activity.getMailSyncInProgress(); });
    }

    @Test
    public void theListStarsTheReaderForwardsFromMoreActionsAndTheConversationTakesAQuickReply() throws Exception {
        mail.activate("uma");
        mail.send("uma@keymail.test", "Plans", "Meet at five?");
        mail.send("uma@keymail.test", "Re: Plans", "Five works.");
        inbox("Plans", "Re: Plans");

        find(mail.row("Plans"), ImageButton.class).performClick();
        await(() -> inbound("uma@keymail.test", "Plans").optBoolean("starred"));

        mail.row("Re: Plans").performClick();
        await(() -> text(mail.activity.content, "Five works.") != null);
        text(mail.activity.content, "More").performClick();
        mail.dialogClick("Forward");
        await(() -> text(mail.activity.content, "New message") != null);
        final List<EditText> f = fields(mail.activity.content);
        assertEquals("Fwd: Re: Plans", f.get(1).getText().toString());
        assertTrue(f.get(2).getText().toString().contains("Five works."));

        inbox("Plans");
        mail.row("Plans").performClick();
        await(() -> text(mail.activity.content, "Meet at five?") != null);
        text(mail.activity.content, "Conversation").performClick();
        // The conversation opens at its newest message.
        await(() -> text(mail.activity.content, "Five works.") != null);
        final int before = box("uma@keymail.test").size();
        fields(mail.activity.content).get(0).setText("See you there.");
        text(mail.activity.content, "Send reply").performClick();
        await(() -> mail.activity.status.getText().toString().equals("Encrypted message sent to 1 recipient."));
        assertEquals(before + 2, box("uma@keymail.test").size());
        // The send result opens the conversation again.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        await(() -> text(mail.activity.content, "Send reply") != null && text(mail.activity.content, "Five works.") != null);
    }

    @Test
    public void aSelectionInTrashIsDeletedForeverOnTheServerToo() throws Exception {
        mail.activate("vera");
        mail.send("vera@keymail.test", "One", "1");
        mail.send("vera@keymail.test", "Two", "2");
        inbox("One", "Two");
        mail.row("One").performLongClick();
        mail.row("Two").performClick();
        text(mail.activity.content, "Delete").performClick();
        await(() -> "trash".equals(inbound("vera@keymail.test", "One").optString("state")) && "trash".equals(inbound("vera@keymail.test", "Two").optString("state")));

        // A sync that ran before the server's change may have listed them anew: Trash is shown after a fresh one.
        mail.activity.showMailbox(7, true, false);
        await(() -> text(mail.activity.content, "One") != null && text(mail.activity.content, "Two") != null && !mail.activity.getMailSyncInProgress());
        mail.row("One").performLongClick();
        mail.row("Two").performClick();
        assertTrue(text(mail.activity.content, "2 selected") != null);
        text(mail.activity.content, "Delete forever").performClick();
        await(() -> inbound("vera@keymail.test", "One") == null && inbound("vera@keymail.test", "Two") == null);
        await(() -> text(mail.activity.content, "Trash is empty.") != null);
    }

    @Test
    public void theMenuListsTheMailboxesWithTheirCounts() throws Exception {
        mail.activate("wanda");
        mail.send("wanda@keymail.test", "First", "a");
        mail.send("wanda@keymail.test", "Second", "b");
        inbox("First", "Second");
        text(mail.activity.content, "Menu").performClick();
        await(() -> {
            final android.widget.TextView inbox = text(mail.activity.content, "Inbox");
            return inbox != null && text((android.view.View) inbox.getParent(), "2") != null;
        });
        ((android.view.View) text(mail.activity.content, "Sent").getParent()).performClick();
        await(() -> text(mail.activity.content, "To: wanda@keymail.test") != null);
    }

    @Test
    public void aSessionTheServerRevokedSignsOutAtTheNextStart() throws Exception {
        mail.activate("xena");
        activated.portal.<Map<String, String>>state("mail.sessions", ConcurrentHashMap::new).clear();
        mail.reopen();
        await(() -> text(mail.activity.content, "Activate") != null);
        assertNull(mail.activity.getSession());
    }

    @Test
    public void anOlderLockOffersThePasswordChoiceAndKeepsItsPasswordUnique() throws Exception {
        mail.activate("yara");
        final AppLock lock = mail.activity.getAppLock();
        lock.setup("longpassword1".toCharArray());
        ((SharedPreferences) lock.prefs).edit().remove("password_mode").commit();
        mail.reopen();
        await(() -> text(mail.activity.content, "Unlock KeyMail") != null);
        fields(mail.activity.content).get(0).setText("longpassword2");
        text(mail.activity.content, "Unlock").performClick();
        await(() -> "Incorrect password.".equals(mail.activity.status.getText().toString()));
        fields(mail.activity.content).get(0).setText("longpassword1");
        text(mail.activity.content, "Unlock").performClick();
        await(() -> text(mail.activity.content, "Choose your password setup") != null);

        // The shared password needs a trusted provider installation, which this device lacks.
        text(mail.activity.content, "Use the shared app password").performClick();
        assertTrue(mail.activity.status.getText().toString().contains("isn't available"));
        text(mail.activity.content, "Keep my current password unique").performClick();
        await(() -> text(mail.activity.content, "Compose") != null);
        assertEquals(2, mail.activity.getAppLock().passwordMode());
    }
}
