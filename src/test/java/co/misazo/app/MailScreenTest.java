package co.misazo.app;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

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

@RunWith(RobolectricTestRunner.class)
public class MailScreenTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Opens the mail screen as the Apps tile does. */
    static MainActivity open(MailScreenTest test) {
        test.controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        return test.controller.get();
    }

    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The text view (or button) showing exactly this text, or null. */
    static TextView text(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final TextView found = text(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** An activation code for a new address, from the portal's zero-touch provisioning. */
    static String activationCode(String localpart) throws Exception {
        final JSONObject answer = KeymailZeroTouch.send(RuntimeEnvironment.getApplication(), new Request.Builder()
                .url(KeymailZeroTouch.url(RuntimeEnvironment.getApplication(), "/api/v1/keymail/provision"))
                .post(RequestBody.create(new JSONObject().put("localpart", localpart).put("domain", "keymail.test").toString(),
                        MediaType.parse("application/json"))));
        return answer.getString("activationToken");
    }

    @Test
    public void activatesANewMailboxWithKeysMadeOnTheDeviceAndResumesItOnTheNextStart() throws Exception {
        final String code = activationCode("alice");
        MainActivity activity = open(this);
        final MainActivity first = activity;
        await(() -> find(first.content, EditText.class) != null);
        find(activity.content, EditText.class).setText(code);
        text(activity.content, "Activate").performClick();
        await(() -> text(first.content, "I saved it") != null);
        // The first run: backup code, where mail lives, the passphrase offer (skipped here), the inbox.
        text(activity.content, "I saved it").performClick();
        assertNotNull(text(activity.content, "Where should your mail live?"));
        text(activity.content, "Device and server").performClick();
        assertNotNull(text(activity.content, "Set a passphrase"));
        text(activity.content, "Not now").performClick();
        await(() -> text(first.content, "No messages yet.") != null);
        assertNotNull(text(activity.content, "alice@keymail.test"));
        assertFalse(activity.deviceOnlyMail());
        final Map<String, JSONObject> keys = activated.portal.state("mail.keys", java.util.concurrent.ConcurrentHashMap::new);
        assertTrue(keys.get("alice@keymail.test").getString("publicKey").contains("BEGIN PGP PUBLIC KEY BLOCK"));

        controller.pause().stop().destroy();
        activity = open(this);
        final MainActivity second = activity;
        await(() -> text(second.content, "alice@keymail.test") != null);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void anUnknownActivationCodeIsRefusedOnTheActivationScreen() throws Exception {
        final MainActivity activity = open(this);
        await(() -> find(activity.content, EditText.class) != null);
        find(activity.content, EditText.class).setText("act_0000");
        text(activity.content, "Activate").performClick();
        await(() -> "unknown_activation_token".equals(activity.status.getText().toString()));
        assertNotNull(text(activity.content, "Activate"));
    }
}
