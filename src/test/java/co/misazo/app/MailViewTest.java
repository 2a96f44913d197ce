package co.misazo.app;

import static co.misazo.app.MailRule.field;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The conversation view with its quick reply, and compose with attachments, formatting, self-destruct and secure links. */
@RunWith(RobolectricTestRunner.class)
public class MailViewTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    @Rule public final MailRule mail = new MailRule();

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    private List<JSONObject> box(String address) {
        return activated.portal.<Map<String, List<JSONObject>>>state("mail.boxes", ConcurrentHashMap::new).getOrDefault(address, new ArrayList<>());
    }

    /** The first text view whose text contains this. */
    private static TextView containing(View root, String part) {
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final TextView found = containing(((ViewGroup) root).getChildAt(i), part);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void tap(String label) {
        text(mail.activity.content, label).performClick();
    }

    @Test
    public void conversationsGroupMailAndAQuickReplyJoinsTheThreadButAnEmptyOneIsNotSent() throws Exception {
        mail.activate("uma");
        mail.send("uma@keymail.test", "Lunch", "Noon?");
        mail.send("uma@keymail.test", "Invoice 7", "Paid.");
        mail.activity.showSettings();
        ((View) text(mail.activity.content, "Chat view").getParent().getParent()).performClick();
        ((View) text(mail.activity.content, "Back").getParent()).performClick();
        await(() -> text(mail.activity.content, "Conversations") != null);
        tap("Conversations");
        // The second message's copies reach this device with the refresh.
        await(() -> text(mail.activity.getWindow().getDecorView(), "Refresh") != null);
        text(mail.activity.getWindow().getDecorView(), "Refresh").performClick();
        // Each message to oneself is there twice (sent and received): two conversations of two, listed again once the refresh is done.
        await(() -> mail.activity.status.getText().length() == 0 && containing(mail.activity.content, "Invoice 7") != null && containing(mail.activity.content, "Lunch") != null);
        assertNotNull(text(mail.activity.content, "uma@keymail.test  ·  2"));
        ((View) containing(mail.activity.content, "Lunch").getParent().getParent()).performClick();
        await(() -> text(mail.activity.content, "Noon?") != null);
        final int before = box("uma@keymail.test").size();

        tap("Send reply");
        assertEquals(before, box("uma@keymail.test").size());

        field(mail.activity.content, "Quick reply").setText("See you there");
        tap("Send reply");
        await(() -> mail.activity.status.getText().toString().startsWith("Encrypted message sent to 1 recipient"));
        // The send result opens the conversation again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650));
        await(() -> text(mail.activity.content, "Send reply") != null && text(mail.activity.content, "Noon?") != null);
        assertTrue(box("uma@keymail.test").stream().anyMatch(m -> "Re: Lunch".equals(m.optString("subject"))));
    }

    @Test
    public void composeAttachesFormatsAndSelfDestructsButNeedsARecipient() throws Exception {
        mail.activate("vera");
        mail.compose("", "Files", "two files");
        tap("Send");
        assertEquals("Add at least one recipient.", mail.activity.status.getText().toString());

        final EditText recipient = field(mail.activity.content, "Add recipient");
        recipient.setText("vera@keymail.test");
        tap("Add");
        tap("Cc / Bcc");
        field(mail.activity.content, "Cc").setText("vera@keymail.test");
        final EditText body = field(mail.activity.content, "Message");
        body.setSelection(0, 3);
        tap("Format");
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Bold").performClick();
        assertEquals("**two** files", body.getText().toString());

        for (String name : new String[] {"plan.txt", "notes.txt"}) {
            final File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Files.write(file.toPath(), ("contents of " + name).getBytes(StandardCharsets.UTF_8));
            tap("Attach");
            shadowOf(mail.activity).receiveResult(shadowOf(mail.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            await(() -> containing(mail.activity.content, name) != null);
        }
        tap("Options");
        ((View) text(mail.activity.content, "Self-destruct").getParent().getParent()).performClick();
        text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "1 day").performClick();
        await(() -> text(mail.activity.content, "1 day") != null);
        tap("Back to message");
        assertNotNull(text(mail.activity.content, "Self-destructs 1 day after sending"));
        tap("Send");
        await(() -> mail.activity.status.getText().toString().startsWith("Encrypted message sent to 1 recipient. Self-destruct enabled."));

        final JSONObject received = box("vera@keymail.test").stream().filter(m -> "inbound".equals(m.optString("direction"))).findFirst().get();
        assertEquals("vera@keymail.test", received.getJSONArray("cc").getString(0));
        final Instant expires = Instant.parse(received.getString("expiresAt"));
        assertTrue(expires.isAfter(Instant.now().plus(Duration.ofHours(23))) && expires.isBefore(Instant.now().plus(Duration.ofHours(25))));

        // Opened, the message shows both attachments; one is saved where the user picks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        tap("Inbox");
        await(() -> text(mail.activity.content, "Files") != null);
        mail.row("Files").performClick();
        await(() -> containing(mail.activity.content, "notes.txt") != null && text(mail.activity.content, "**two** files") != null);
        ((View) containing(mail.activity.content, "plan.txt").getParent()).performClick();
        final File saved = new File(RuntimeEnvironment.getApplication().getCacheDir(), "saved.txt");
        shadowOf(mail.activity).receiveResult(shadowOf(mail.activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(saved)));
        await(() -> "Attachment saved.".equals(mail.activity.status.getText().toString()));
        assertEquals("contents of plan.txt", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aSecureLinkNeedsALongEnoughPasswordAndIsCopied() throws Exception {
        mail.activate("wren");
        mail.compose("friend@outside.test", "Contract", "Signed copy inside.");
        tap("Secure link");
        field(mail.activity.content, "Link password").setText("short");
        tap("Send");
        assertEquals("Use a link password of at least 8 characters.", mail.activity.status.getText().toString());

        field(mail.activity.content, "Link password").setText("correct horse");
        field(mail.activity.content, "Password hint (optional)").setText("the horse");
        tap("Send");
        await(() -> text(mail.activity.content, "Secure link created") != null);
        final Map<String, JSONObject> links = activated.portal.state("mail.outside", ConcurrentHashMap::new);
        final JSONObject stored = links.values().iterator().next();
        assertEquals("friend@outside.test", stored.getString("to"));
        assertEquals("the horse", stored.getString("hint"));
        assertTrue(stored.getString("ciphertext").startsWith("-----BEGIN PGP MESSAGE-----"));
        assertFalse(stored.getString("ciphertext").contains("Signed copy"));
        tap("Copy secure link");
        final ClipboardManager clipboard = (ClipboardManager) mail.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/o/" + links.keySet().iterator().next()));
    }

    @Test
    public void formatActionsWrapTheSelectionOrStartAListLine() {
        final MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).get();
        final EditText field = new EditText(RuntimeEnvironment.getApplication());
        final String[] tags = {"bold", "italic", "underline", "bullets", "numbered"};
        field.setText("one two");
        field.setSelection(4, 7);
        new FormatAction(activity, field, tags).accept(2);
        assertEquals("one _two_", field.getText().toString());
        assertEquals(5, field.getSelectionStart());
        field.setSelection(field.length());
        new FormatAction(activity, field, tags).accept(3);
        assertEquals("one _two_\n- ", field.getText().toString());
        field.setText("");
        new FormatAction(activity, field, tags).accept(0);
        assertEquals("****", field.getText().toString());
        assertEquals(2, field.getSelectionStart());
    }

    @Test
    public void attachmentsTravelAsMixedMimeAndPlainTextStaysAsItIs() {
        final List<NativeModels.MimeAttachment> attachments = new ArrayList<>();
        attachments.add(new NativeModels.MimeAttachment("a.txt", "text/plain", "aGVsbG8=", 5));
        attachments.add(new NativeModels.MimeAttachment("b.bin", "application/octet-stream", "AAEC", 3));
        final List<NativeModels.MimeAttachment> parsed = new ArrayList<>();
        assertEquals("Body\nline two", OpenPgpService.mixedBody(PgpMime.buildMixed("Body\nline two", attachments), parsed));
        assertEquals(2, parsed.size());
        assertEquals("b.bin", parsed.get(1).filename);
        assertEquals(3, parsed.get(1).size);
        assertEquals("AAEC", parsed.get(1).dataBase64);
        assertEquals("Just text", OpenPgpService.mixedBody(PgpMime.buildMixed("Just text", new ArrayList<>()), parsed));
        // Another mail client's attachment in quoted-printable opens too.
        parsed.clear();
        assertEquals("Hi", OpenPgpService.mixedBody("Content-Type: multipart/mixed; boundary=\"b\"\n\n--b\nContent-Type: text/plain\n\nHi\n--b\n"
                + "Content-Type: text/plain; name=\"q.txt\"\nContent-Disposition: attachment; filename=\"q.txt\"\n"
                + "Content-Transfer-Encoding: quoted-printable\n\ncaf=C3=A9\n--b--\n", parsed));
        assertEquals("Y2Fmw6k=", parsed.get(0).dataBase64);
    }
}
