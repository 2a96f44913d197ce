package co.misazo.app;

import static co.misazo.app.MailLockTest.fields;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 6 of the mail client: drafts and scheduled sends; folders, labels and contacts. */
@RunWith(RobolectricTestRunner.class)
public class MailOrganizeTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    @Rule public final MailRule mail = new MailRule();

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    private List<JSONObject> list(String address, String kind) {
        return activated.portal.<Map<String, Map<String, List<JSONObject>>>>state("mail.lists", ConcurrentHashMap::new)
                .getOrDefault(address, Map.of()).getOrDefault(kind, List.of());
    }

    private void named(String button, String name) {
        fields(mail.activity.content).get(0).setText(name);
        text(mail.activity.content, button).performClick();
    }

    @Test
    public void messagesGoIntoFoldersAndCarryLabels() throws Exception {
        mail.activate("rosa");
        mail.send("rosa@keymail.test", "Receipt 12", "Paid.");
        text(mail.activity.content, "Folders").performClick();
        await(() -> text(mail.activity.content, "No custom folders yet.") != null);
        named("Create folder", "  ");
        assertEquals("Enter a folder name.", mail.activity.status.getText().toString());
        named("Create folder", "Receipts");
        await(() -> !list("rosa@keymail.test", "folders").isEmpty() && text(mail.activity.content, "Delete") != null);

        mail.activity.showMailbox(2, false, false);
        await(() -> text(mail.activity.content, "Receipt 12") != null);
        mail.row("Receipt 12").performClick();
        await(() -> text(mail.activity.content, "Move to folder") != null);
        text(mail.activity.content, "Move to folder").performClick();
        await(() -> text(mail.activity.content, "Move to Receipts") != null);
        text(mail.activity.content, "Move to Receipts").performClick();
        await(() -> text(mail.activity.content, "Move to folder") != null && text(mail.activity.content, "Move to Receipts") == null);
        text(mail.activity.content, "Labels").performClick();
        await(() -> text(mail.activity.content, "No labels yet.") != null);

        mail.activity.showLabels();
        await(() -> text(mail.activity.content, "Create label") != null);
        named("Create label", "");
        assertEquals("Enter a label name.", mail.activity.status.getText().toString());
        named("Create label", "Work");
        // The typed name shows at once; the label's row (with its Delete) only once the server made it.
        await(() -> !list("rosa@keymail.test", "labels").isEmpty() && text(mail.activity.content, "Delete") != null);

        mail.activity.showFolders();
        await(() -> text(mail.activity.content, "Receipts") != null);
        text(mail.activity.content, "Receipts").performClick();
        await(() -> text(mail.activity.content, "Receipt 12") != null);
        mail.row("Receipt 12").performClick();
        await(() -> text(mail.activity.content, "Labels") != null && text(mail.activity.content, "Paid.") != null);
        text(mail.activity.content, "Labels").performClick();
        await(() -> text(mail.activity.content, "Add Work") != null);
        text(mail.activity.content, "Add Work").performClick();
        await(() -> text(mail.activity.content, "Remove Work") != null);

        mail.activity.showLabels();
        await(() -> text(mail.activity.content, "Work") != null);
        text(mail.activity.content, "Work").performClick();
        await(() -> text(mail.activity.content, "Receipt 12") != null);

        // Deleting the folder sends its mail back to the inbox.
        mail.activity.showFolders();
        await(() -> text(mail.activity.content, "Delete") != null);
        text(mail.activity.content, "Delete").performClick();
        mail.dialogClick("Delete");
        await(() -> text(mail.activity.content, "No custom folders yet.") != null);
        assertTrue(list("rosa@keymail.test", "folders").isEmpty());
        mail.activity.showMailbox(2, true, false);
        await(() -> text(mail.activity.content, "Receipt 12") != null && !mail.activity.getMailSyncInProgress());
    }

    @Test
    public void aMessageMovedOutAndBackIsInTheInboxAgain() throws Exception {
        mail.activate("ulla");
        mail.send("ulla@keymail.test", "Receipt 13", "Paid.");
        mail.activity.showFolders();
        await(() -> text(mail.activity.content, "No custom folders yet.") != null);
        named("Create folder", "Receipts");
        await(() -> text(mail.activity.content, "Delete") != null);
        mail.activity.showMailbox(2, false, false);
        await(() -> text(mail.activity.content, "Receipt 13") != null);
        mail.row("Receipt 13").performClick();
        for (String move : new String[] {"Move to Receipts", "Move to Inbox / Sent"}) {
            await(() -> text(mail.activity.content, "Paid.") != null);
            text(mail.activity.content, "Move to folder").performClick();
            await(() -> text(mail.activity.content, "Move to Receipts") != null || text(mail.activity.content, "Current: Receipts") != null);
            text(mail.activity.content, move).performClick();
        }
        await(() -> text(mail.activity.content, "Paid.") != null);
        mail.activity.showMailbox(2, true, false);
        await(() -> text(mail.activity.content, "Receipt 13") != null && !mail.activity.getMailSyncInProgress());
    }

    @Test
    public void contactsAreFoundPinnedRenamedAndVerified() throws Exception {
        mail.activate("sara");
        mail.activity.showContacts();
        await(() -> text(mail.activity.content, "No contacts yet.") != null);
        text(mail.activity.content, "Add contact").performClick();
        assertNotNull(text(mail.activity.content, "New contact"));
        final List<android.widget.EditText> f = fields(mail.activity.content);
        f.get(1).setText("nobody@elsewhere.test");
        text(mail.activity.content, "Add contact").performClick();
        await(() -> "no_key".equals(mail.activity.status.getText().toString()));
        f.get(0).setText("Me myself");
        f.get(1).setText("sara@keymail.test");
        text(mail.activity.content, "Add contact").performClick();
        await(() -> text(mail.activity.content, "Contacts") != null && text(mail.activity.content, "Me myself") != null);
        mail.row("Me myself").performClick();
        await(() -> text(mail.activity.content, "Mark as verified") != null);
        text(mail.activity.content, "Mark as verified").performClick();
        await(() -> text(mail.activity.content, "verified") != null);
        text(mail.activity.content, "Rename").performClick();
        fields(mail.activity.content).get(0).setText("Sara");
        text(mail.activity.content, "Save nickname").performClick();
        await(() -> text(mail.activity.content, "Write to Sara") != null);
        text(mail.activity.content, "Remove contact").performClick();
        mail.dialogClick("Remove");
        await(() -> text(mail.activity.content, "No contacts yet.") != null);
        // A pasted key is pinned under the address inside it, with the name given; no key, no import.
        text(mail.activity.content, "Import a public key").performClick();
        text(mail.activity.content, "Import key").performClick();
        assertEquals("Paste an armored public key.", mail.activity.status.getText().toString());
        final Map<String, JSONObject> keys = activated.portal.state("mail.keys", ConcurrentHashMap::new);
        fields(mail.activity.content).get(1).setText("Sara again");
        fields(mail.activity.content).get(2).setText(keys.get("sara@keymail.test").getString("publicKey"));
        text(mail.activity.content, "Import key").performClick();
        await(() -> text(mail.activity.content, "Sara again") != null);
    }

    @Test
    public void draftsSyncWithoutTheDeletedOnesAndScheduledSendsWaitUntilCancelled() throws Exception {
        mail.activate("tina");
        mail.compose("tina@keymail.test", "Half done", "To be continued");
        text(mail.activity.content, "Save draft").performClick();
        await(() -> "Draft saved.".equals(ShadowToast.getTextOfLatestToast()) && list("tina@keymail.test", "drafts").size() == 1);
        final String id = list("tina@keymail.test", "drafts").get(0).getString("id");

        // A draft deleted on the device while the server kept it stays deleted: the next sync deletes it there too.
        mail.activity.addDraftTombstone(id);
        mail.activity.getLocalMail().deleteDraft("tina@keymail.test", id);
        mail.activity.showDrafts();
        await(() -> text(mail.activity.content, "No drafts.") != null);
        assertTrue(list("tina@keymail.test", "drafts").isEmpty());
        mail.activity.showMailbox(2, false, false);

        mail.compose("tina@keymail.test", "Later", "Tomorrow morning");
        text(mail.activity.content, "Save draft").performClick();
        await(() -> list("tina@keymail.test", "drafts").size() == 1);
        // The saved draft opens again in compose, recipient, subject and text as they were.
        mail.activity.showDrafts();
        await(() -> text(mail.activity.content, "Later") != null);
        mail.row("Later").performClick();
        await(() -> MailRule.field(mail.activity.content, "Message") != null && "Tomorrow morning".equals(MailRule.field(mail.activity.content, "Message").getText().toString()));
        assertNotNull(text(mail.activity.content, "tina@keymail.test  ✕"));
        text(mail.activity.content, "Schedule").performClick();
        final Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        final DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        final TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        assertTrue(mail.activity.getComposeScheduleMillis() > System.currentTimeMillis());
        text(mail.activity.content, "Send").performClick();
        await(() -> mail.activity.status.getText().toString().startsWith("Encrypted message scheduled"));
        // Sending removes the draft it came from.
        await(() -> list("tina@keymail.test", "drafts").isEmpty());

        mail.activity.showScheduled();
        await(() -> text(mail.activity.content, "Later") != null);
        text(mail.activity.content, "Cancel send").performClick();
        mail.dialogClick("Cancel send");
        await(() -> text(mail.activity.content, "Nothing scheduled.") != null);
        mail.activity.showMailbox(2, false, true);
        await(() -> text(mail.activity.content, "No messages yet.") != null);
        assertNull(text(mail.activity.content, "Later"));
    }
}
