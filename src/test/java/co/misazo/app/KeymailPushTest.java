package co.misazo.app;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.EditText;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.PushedDevice;
import co.silento.stubs.AndroidKeyStoreStandIn;

import global.omemo.app.notify.PushDistributorTest;

import org.json.JSONArray;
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

/** New mail to the device's KeyMail mailbox reaches it through its push endpoint. */
@RunWith(RobolectricTestRunner.class)
public class KeymailPushTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
    }

    private static JSONObject call(String url, String token, JSONObject body) throws Exception {
        okhttp3.Request.Builder req = new okhttp3.Request.Builder().url(url)
                .post(okhttp3.RequestBody.create(body.toString(), okhttp3.MediaType.get("application/json")));
        if (token != null) req.header("Authorization", "Bearer " + token);
        try (okhttp3.Response r = new okhttp3.OkHttpClient().newCall(req.build()).execute()) {
            String answer = r.body().string();
            return answer.isEmpty() ? new JSONObject() : new JSONObject(answer);
        }
    }

    @Test
    public void aNewMailToTheDevicesMailboxPostsAContentlessNoticeThatOpensTheInbox() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        String code = MailScreenTest.activationCode("alice");
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        MainActivity mail = first.get();
        await(() -> MailScreenTest.find(mail.content, EditText.class) != null);
        MailScreenTest.find(mail.content, EditText.class).setText(code);
        MailScreenTest.text(mail.content, "Activate").performClick();
        await(() -> MailScreenTest.text(mail.content, "I saved it") != null);
        MailScreenTest.text(mail.content, "I saved it").performClick();
        first.pause().stop().destroy();
        PushedDevice.online(activated);

        // bob, on a device of his own, writes to alice
        String base = activated.portal.baseUrl();
        String bobCode = call(base + "/api/v1/keymail/provision", activated.portal.issueDeviceToken(),
                new JSONObject().put("localpart", "bob").put("domain", "keymail.test")).getString("activationToken");
        String bob = call(base + "/provision/activate", null, new JSONObject().put("activationToken", bobCode)).getString("deviceSessionToken");
        call(base + "/provision/complete", bob, new JSONObject().put("publicKey", "k").put("encryptedPrivateKey", "k")
                .put("fingerprint", "f").put("wrapSalt", "s"));
        call(base + "/api/messages", bob, new JSONObject().put("to", new JSONArray().put("alice@keymail.test"))
                .put("subject", "Lunch").put("armored", "-----BEGIN PGP MESSAGE-----\nx\n-----END PGP MESSAGE-----"));

        await(() -> PushDistributorTest.notifications().size() == 1);
        Notification notice = PushDistributorTest.notifications().get(0);
        assertEquals("New KeyMail message", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        MainActivity inbox = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        await(() -> MailScreenTest.text(inbox.content, "alice@keymail.test") != null);
    }
}
