package co.misazo.app;

import static co.misazo.app.MailLockTest.fields;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.SpannableStringBuilder;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2 of the mail client: several mailboxes on one device, added, switched and restored with the backup code. */
@RunWith(RobolectricTestRunner.class)
public class MailboxesTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    @Rule public final MailRule mail = new MailRule();

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    private void addMailboxForm(String localpart, String button) {
        text(mail.activity.content, "mia@keymail.test").performClick();
        mail.dialogClick("Add another mailbox");
        fields(mail.activity.content).get(0).setText(localpart);
        text(mail.activity.content, button).performClick();
    }

    @Test
    public void anotherMailboxIsAddedSwitchedToAndAnExistingOneRestoredWithItsBackupCode() throws Exception {
        final String backup = mail.activate("mia");

        addMailboxForm("Bad name!", "Create mailbox");
        assertTrue(mail.activity.status.getText().toString().startsWith("Mailbox not added"));
        fields(mail.activity.content).get(0).setText("mia2");
        text(mail.activity.content, "Create mailbox").performClick();
        await(() -> text(mail.activity.content, "I saved it") != null);
        // An added mailbox has its first run too: here its mail stays on the device, and a passphrase is set.
        text(mail.activity.content, "I saved it").performClick();
        text(mail.activity.content, "This device only").performClick();
        mail.dialogClick("Use device-only");
        fields(mail.activity.content).get(0).setText("correct horse 42");
        fields(mail.activity.content).get(1).setText("correct horse 42");
        text(mail.activity.content, "Set passphrase").performClick();
        await(() -> text(mail.activity.content, "No messages yet.") != null && text(mail.activity.content, "mia2@keymail.test") != null);
        assertTrue(mail.activity.deviceOnlyMail());
        assertTrue(activated.portal.<Map<String, JSONObject>>state("mail.keys", ConcurrentHashMap::new).get("mia2@keymail.test").has("passSalt"));

        text(mail.activity.content, "mia2@keymail.test").performClick();
        mail.dialogClick("mia@keymail.test");
        await(() -> text(mail.activity.content, "mia@keymail.test") != null);

        // The same address again: it has keys, so it opens only with its backup code.
        addMailboxForm("mia", "Restore an existing mailbox");
        await(() -> text(mail.activity.content, "Restore your mailbox") != null);
        fields(mail.activity.content).get(0).setText("AAAAABBBBCCCCDDDD");
        text(mail.activity.content, "Restore mailbox").performClick();
        await(() -> mail.dialogText("Wrong backup code.*") != null);
        mail.dialogClick("Back to backup code");
        final android.widget.EditText code = fields(mail.activity.content).get(0);
        code.setText("");
        code.append(backup.replace("-", "").toLowerCase());
        text(mail.activity.content, "Restore mailbox").performClick();
        await(() -> text(mail.activity.content, "Compose") != null && text(mail.activity.content, "mia@keymail.test") != null);
        assertNotNull(mail.activity.getSession());
        assertEquals("mia@keymail.test", mail.activity.getSession().address);
    }

    @Test
    public void aKeyMailAddressIsCreatedAtThePortalWithNoCodeToType() throws Exception {
        MailScreenTest.activationCode("quinn");
        mail.open();
        await(() -> text(mail.activity.content, "Create a KeyMail address") != null);
        text(mail.activity.content, "Create a KeyMail address").performClick();
        await(() -> mail.dialogText("@keymail.test") != null);
        // A taken address is refused by the portal; another one is activated on this device.
        fields(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).setText("quinn");
        mail.dialogClick("Create");
        await(() -> "keymail_address_taken".equals(mail.activity.status.getText().toString()));
        text(mail.activity.content, "Create a KeyMail address").performClick();
        await(() -> mail.dialogText("@keymail.test") != null);
        fields(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0).setText("quinn2");
        mail.dialogClick("Create");
        await(() -> text(mail.activity.content, "I saved it") != null);
        MailRule.firstRun(mail.activity);
        assertNotNull(text(mail.activity.content, "quinn2@keymail.test"));
    }

    /** The backup code field shows XXXXX-XXXX-XXXX-XXXX (17 letters and digits) as it is typed, whatever is pasted. */
    @Test
    public void theBackupCodeIsFormattedAsItIsTyped() {
        final android.widget.EditText field = new android.widget.EditText(org.robolectric.RuntimeEnvironment.getApplication());
        field.addTextChangedListener(new CodeFormattingWatcher(field));
        field.setText("abcde fghj-kmnp qrstvwxyz");
        assertEquals("ABCDE-FGHJ-KMNP-QRST", field.getText().toString());
    }
}
