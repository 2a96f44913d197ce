package co.misazo.app;

import static co.misazo.app.MailScreenTest.activationCode;
import static co.misazo.app.MailScreenTest.find;
import static co.misazo.app.MailScreenTest.text;
import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.LinearLayout;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.AndroidKeyStoreStandIn;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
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

/** The rules the account jobs rest on: plan names and sizes, and how an mbox file is read. */
@RunWith(RobolectricTestRunner.class)
public class MailSettingsRulesTest {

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

    private void open() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        activity = controller.get();
    }

    @Test
    public void plansHaveTheirNamesAnyOtherIsStandardAndUsageIsShownAgainstTheQuota() throws Exception {
        open();
        final String[][] plans = {{"premium", "Premium"}, {"pro", "Pro"}, {"business_essential", "Business Essential"},
                {"business_advanced", "Business Advanced"}, {"business_enterprise", "Business Enterprise"},
                {"free", "Standard"}, {"family", "Standard"}};
        final LinearLayout row = new LinearLayout(activity);
        for (String[] plan : plans) {
            final NativeModels.Usage usage = new NativeModels.Usage();
            usage.plan = plan[0];
            usage.usedBytes = 1536L * 1024;
            usage.quotaBytes = 1L << 30;
            new ResultCallback(activity, 0, row).accept(usage);
            assertNotNull(plan[0], text(row, plan[1]));
        }
        assertNotNull(text(row, "1.5 MB of 1.0 GB used"));
        final NativeModels.Usage unlimited = new NativeModels.Usage();
        unlimited.plan = "pro";
        unlimited.usedBytes = 512;
        new ResultCallback(activity, 0, row).accept(unlimited);
        assertNotNull(text(row, "512 B used"));
    }

    @Test
    public void mboxMessagesSplitAtDatedFromLinesWithFoldedHeadersUnescapedBodiesAndDefaults() throws Exception {
        final String code = activationCode("nora");
        open();
        await(() -> find(activity.content, EditText.class) != null);
        find(activity.content, EditText.class).setText(code);
        text(activity.content, "Activate").performClick();
        await(() -> text(activity.content, "I saved it") != null);
        text(activity.content, "I saved it").performClick();
        final File mbox = File.createTempFile("parse", ".mbox");
        Files.write(mbox.toPath(), ("From alice@example.com Mon Jan  1 10:00:00 2024\r\n"
                + "From: Alice <alice@example.com>\r\n"
                + "To: Bob <bob@example.com>, carol@example.com\r\n"
                + "Subject: A long\r\n"
                + " folded subject\r\n"
                + "Date: Mon, 1 Jan 2024 10:00:00 +0000\r\n"
                + "\r\n"
                + ">From the start\r\n"
                + "From nowhere in particular\r\n"
                + "body end\r\n"
                + "\r\n"
                + "From bob@example.com Tue Jan  2 10:00:00 2024\r\n"
                + "Subject: No sender header\r\n"
                + "\r\n"
                + "second\r\n").getBytes(StandardCharsets.UTF_8));
        activity.onActivityResult(4003, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(mbox)));
        await(() -> "Imported 2 messages to Archive.".equals(activity.status.getText().toString()));

        final List<JSONObject> box = activated.portal.<Map<String, List<JSONObject>>>state("mail.boxes", ConcurrentHashMap::new).get("nora@keymail.test");
        assertEquals(2, box.size());
        final JSONObject first = box.get(0);
        assertEquals("A long folded subject", first.getString("subject"));
        assertEquals("Alice <alice@example.com>", first.getString("from"));
        assertEquals("[\"bob@example.com\",\"carol@example.com\"]", first.getJSONArray("to").toString());
        final JSONObject second = box.get(1);
        assertEquals("imported", second.getString("from"));
        assertEquals("[\"nora@keymail.test\"]", second.getJSONArray("to").toString());

        final List<NativeModels.MessageEnvelope> envelopes = new ArrayList<>();
        for (JSONObject m : box) envelopes.add(SecureKdf.envelopeFromJson(m.toString()));
        assertEquals("From the start\nFrom nowhere in particular\nbody end", activity.decryptMessage(envelopes.get(0)).body);
        assertTrue(activity.decryptMessage(envelopes.get(1)).body.startsWith("second"));
    }
}
