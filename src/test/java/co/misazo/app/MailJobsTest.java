package co.misazo.app;

import static co.misazo.app.MailScreenTest.activationCode;
import static co.misazo.app.MailScreenTest.find;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The mail jobs on an activated mailbox: compose and send, the mailbox lists, reading. */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the mail screen as the Apps tile does and activates a new mailbox through it. */
    private void activate(String localpart) throws Exception {
        final String code = activationCode(localpart);
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
        await(() -> find(activity.content, EditText.class) != null);
        find(activity.content, EditText.class).setText(code);
        text(activity.content, "Activate").performClick();
        await(() -> text(activity.content, "I saved it") != null);
        MailRule.firstRun(activity);
    }

    private void compose(String to, String subject, String body) {
        text(activity.content, "Compose").performClick();
        MailRule.field(activity.content, "Add recipient").setText(to);
        text(activity.content, "Add").performClick();
        MailRule.field(activity.content, "Subject").setText(subject);
        MailRule.field(activity.content, "Message").setText(body);
        text(activity.content, "Send").performClick();
    }

    @Test
    public void aMessageIsSentEncryptedListedInTheInboxAndReadSigned() throws Exception {
        activate("carol");
        compose("carol@keymail.test", "Lunch", "Noon at the usual place?");
        await(() -> activity.status.getText().toString().contains("sent to 1 recipient"));
        MailRule.sent(activity);
        await(() -> text(activity.content, "Sent") != null && text(activity.content, "Lunch") != null);

        final List<JSONObject> box = activated.portal.<Map<String, List<JSONObject>>>state("mail.boxes", ConcurrentHashMap::new).get("carol@keymail.test");
        for (JSONObject m : box) assertFalse(m.getString("raw").contains("Noon"));

        text(activity.content, "Inbox").performClick();
        await(() -> text(activity.content, "Lunch") != null);
        ((android.view.View) text(activity.content, "Lunch").getParent()).performClick();
        await(() -> text(activity.content, "Noon at the usual place?") != null);
        assertNotNull(text(activity.content, "Signed by the sender's key."));
    }

    @Test
    public void aRecipientWithoutAKeyIsNotSentTo() throws Exception {
        activate("dave");
        compose("nobody@elsewhere.test", "Hi", "Plain words");
        await(() -> "no_key".equals(activity.status.getText().toString()));
        assertNotNull(text(activity.content, "Send"));
        assertTrue(activated.portal.<Map<String, List<JSONObject>>>state("mail.boxes", ConcurrentHashMap::new)
                .getOrDefault("dave@keymail.test", List.of()).isEmpty());
    }
}
