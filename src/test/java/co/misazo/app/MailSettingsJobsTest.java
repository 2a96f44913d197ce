package co.misazo.app;

import static co.misazo.app.MailScreenTest.activationCode;
import static co.misazo.app.MailScreenTest.find;
import static co.misazo.app.MailScreenTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.chat.Screens;
import co.silento.stubs.AndroidKeyStoreStandIn;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import global.omemo.app.miniapps.MiniAppRegistry;
import global.omemo.app.policy.PolicyManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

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
import org.robolectric.shadows.ShadowDialog;

/** The mail client's account jobs, each from the hub's Apps tab and the KeyMail tile. */
@RunWith(RobolectricTestRunner.class)
public class MailSettingsJobsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @BeforeClass
    public static void keyStore() {
        AndroidKeyStoreStandIn.install();
    }

    @After
    public void tearDown() {
        System.clearProperty("silento.mail.diag.origin");
        if (controller != null) controller.pause().stop().destroy();
    }

    /** Hub, Apps tab, KeyMail tile: the mail screen it starts. */
    private MainActivity openFromHub() throws Exception {
        new PolicyManager(ctx).applyJson(1, new JSONObject("{\"apps_keymail_disabled\":false}"));
        final Activity hub = Screens.launch();
        ((BottomNavigationView) hub.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_apps);
        final Intent appsIntent = shadowOf(hub).getNextStartedActivity();
        final Activity apps = Robolectric.buildActivity(Class.forName(appsIntent.getComponent().getClassName()).asSubclass(Activity.class), appsIntent).setup().get();
        final RecyclerView grid = apps.findViewById(R.id.apps_grid);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 6000);
        int keymail = -1;
        for (int i = 0; i < MiniAppRegistry.active(ctx).size(); i++) {
            if ("keymail".equals(MiniAppRegistry.active(ctx).get(i).id())) keymail = i;
        }
        grid.getChildAt(keymail).performClick();
        final Intent mail = shadowOf(apps).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), mail.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, mail).setup();
        return controller.get();
    }

    /** Opens KeyMail from the hub and activates a new mailbox. */
    private void start(String localpart) throws Exception {
        final String code = activationCode(localpart);
        activity = openFromHub();
        await(() -> find(activity.content, EditText.class) != null);
        find(activity.content, EditText.class).setText(code);
        tap("Activate");
        await(() -> text(activity.content, "I saved it") != null);
        MailRule.firstRun(activity);
    }

    /** Taps the control showing this text (a title of the same text is passed over). */
    private void tap(String label) {
        View view = null;
        for (TextView t : all(activity.content, TextView.class, new ArrayList<>())) {
            if (!label.equals(t.getText().toString())) continue;
            if (view == null || t.hasOnClickListeners()) view = t;
        }
        assertNotNull(label, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) view = (View) view.getParent();
        view.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void await(java.util.function.BooleanSupplier condition) throws Exception {
        try {
            co.silento.chat.ChatBackend.await(condition);
        } catch (AssertionError e) {
            final StringBuilder shown = new StringBuilder();
            if (activity != null) for (TextView t : all(activity.content, TextView.class, new ArrayList<>())) shown.append(" | ").append(t.getText());
            throw new AssertionError("condition not met; status: " + (activity == null ? "" : status()) + "; shown:" + shown);
        }
    }

    private void waitFor(String label) throws Exception {
        await(() -> text(activity.content, label) != null);
    }

    private void openSettings(String row) throws Exception {
        tap("Menu");
        tap("Settings");
        if (row != null) tap(row);
    }

    private String status() {
        return activity.status.getText().toString();
    }

    private static <T extends View> List<T> all(View root, Class<T> type, List<T> out) {
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) all(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    /** Taps the confirming choice of the dialog on screen. */
    private static void confirmDialog(String choice) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        text(dialog.getWindow().getDecorView(), choice).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private <T> T state(String name) {
        return (T) activated.portal.state(name, ConcurrentHashMap::new);
    }

    @Test
    public void extraAddressesAreCreatedListedAndDeletedAndCatchAllNeedsAnOwnDomain() throws Exception {
        start("erin");
        openSettings("Extra addresses");
        tap("Create address");
        waitFor("New address");
        final EditText local = find(activity.content, EditText.class);
        local.setText("shop");
        final List<CheckBox> boxes = all(activity.content, CheckBox.class, new ArrayList<>());
        boxes.get(0).setChecked(true);
        tap("Create address");
        assertEquals("Catch-all is available only for your verified custom domains.", status());

        boxes.get(0).setChecked(false);
        tap("Create address");
        await(() -> text(activity.content, "shop@keymail.test") != null);
        tap("Create address");
        waitFor("New address");
        find(activity.content, EditText.class).setText("news");
        all(activity.content, CheckBox.class, new ArrayList<>()).get(1).setChecked(false);
        tap("Create address");
        await(() -> text(activity.content, "news@keymail.test") != null);
        assertNotNull(text(activity.content, "shop@keymail.test"));
        // The first carries a dedicated key made on the device, loaded into this session.
        assertNotNull(text(activity.content, "Alias  Own key  Loaded"));
        assertNotNull(text(activity.content, "Alias"));

        text((View) text(activity.content, "shop@keymail.test").getParent(), "Delete address").performClick();
        confirmDialog("Delete");
        await(() -> text(activity.content, "shop@keymail.test") == null);
        assertEquals(1, this.<Map<String, JSONObject>>state("mail.aliases").size());
        assertNull(activity.aliasKeyFor("shop@keymail.test"));
    }

    /** Writes a message from the compose screen and sends it. */
    private void send(String to, String subject, String body) throws Exception {
        tap("Compose");
        MailRule.field(activity.content, "Add recipient").setText(to);
        tap("Add");
        MailRule.field(activity.content, "Subject").setText(subject);
        if (body != null) MailRule.field(activity.content, "Message").setText(body);
        tap("Send");
        MailRule.sent(activity);
    }

    /** Closes the mail screen and opens it again from the hub. */
    private void restart() throws Exception {
        controller.pause().stop().destroy();
        activity = openFromHub();
    }

    @Test
    public void mailToTwoAliasesOpensWithTheirOwnKeysAfterASwitchAndARestart() throws Exception {
        start("nina");
        openSettings("Extra addresses");
        for (String local : new String[] {"shop", "news"}) {
            tap("Create address");
            waitFor("New address");
            find(activity.content, EditText.class).setText(local);
            tap("Create address");
            waitFor(local + "@keymail.test");
        }
        // Another mailbox on this device writes to each alias: each message is encrypted to the alias's own key.
        activity.showDefaultMailbox();
        tap("nina@keymail.test");
        confirmDialog("Add another mailbox");
        find(activity.content, EditText.class).setText("omar");
        tap("Create mailbox");
        waitFor("I saved it");
        MailRule.firstRun(activity);
        waitFor("omar@keymail.test");
        send("shop@keymail.test", "To the shop", "An order");
        send("news@keymail.test", "To the news", "A tip");

        tap("omar@keymail.test");
        confirmDialog("nina@keymail.test");
        for (int round = 0; round < 2; round++) {
            for (String[] mail : new String[][] {{"To the shop", "An order"}, {"To the news", "A tip"}}) {
                activity.showMailbox(2, true, false);
                waitFor(mail[0]);
                tap(mail[0]);
                waitFor(mail[1]);
            }
            if (round == 0) restart();
        }
        activity.showDefaultMailbox();
        openSettings("Extra addresses");
        await(() -> all(activity.content, TextView.class, new ArrayList<>()).stream().filter(t -> "Alias  Own key  Loaded".equals(t.getText().toString())).count() == 2);
    }

    @Test
    public void theProfileSurvivesARestartSignsNewMailAndTheAutoResponderAnswersOnce() throws Exception {
        start("olga");
        openSettings(null);
        List<EditText> fields = all(activity.content, EditText.class, new ArrayList<>());
        fields.get(0).setText("Olga O.");
        fields.get(1).setText("Olga, by KeyMail");
        find(activity.content, CheckBox.class).setChecked(true);
        fields.get(2).setText("Away");
        fields.get(3).setText("Back on Monday.");
        tap("Save settings");
        await(() -> "Settings saved.".equals(status()));

        restart();
        waitFor("No messages yet.");
        openSettings(null);
        fields = all(activity.content, EditText.class, new ArrayList<>());
        assertEquals("Olga O.", fields.get(0).getText().toString());
        assertEquals("Olga, by KeyMail", fields.get(1).getText().toString());
        assertTrue(find(activity.content, CheckBox.class).isChecked());
        assertEquals("Away", fields.get(2).getText().toString());
        assertEquals("Back on Monday.", fields.get(3).getText().toString());

        activity.showDefaultMailbox();
        tap("Compose");
        assertEquals("\n\nOlga, by KeyMail", MailRule.field(activity.content, "Message").getText().toString());
        activity.showDefaultMailbox();
        send("olga@keymail.test", "Plans", null);
        activity.showMailbox(2, true, false);
        waitFor("Away");
        tap("Away");
        waitFor("Back on Monday.");
        // The message went out under the display name; the auto-reply itself was not answered.
        final List<JSONObject> box = this.<Map<String, List<JSONObject>>>state("mail.boxes").get("olga@keymail.test");
        assertEquals(1, box.stream().filter(m -> "Away".equals(m.optString("subject"))).count());
        assertTrue(box.stream().anyMatch(m -> "Plans".equals(m.optString("subject")) && "Olga O.".equals(m.optString("fromName"))));
    }

    @Test
    public void inboxRulesFileMatchingNewMailIntoAFolder() throws Exception {
        start("fred");
        openSettings("Inbox rules");
        waitFor("New inbox rule");
        List<Spinner> spinners = all(activity.content, Spinner.class, new ArrayList<>());
        find(activity.content, EditText.class).setText("fred");
        spinners.get(1).setSelection(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        tap("Add rule");
        assertEquals("Create a folder before adding a folder filter.", status());

        activity.showFolders();
        final EditText name = find(activity.content, EditText.class);
        name.setText("Receipts");
        tap("Create folder");
        await(() -> text(activity.content, "Delete") != null);
        activity.showFilters();
        waitFor("New inbox rule");
        spinners = all(activity.content, Spinner.class, new ArrayList<>());
        find(activity.content, EditText.class).setText("fred");
        spinners.get(1).setSelection(3);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Receipts", spinners.get(2).getSelectedItem());
        tap("Add rule");
        await(() -> text(activity.content, "If from contains \"fred\"") != null);
        assertNotNull(text(activity.content, "Action: move to Receipts"));
        spinners = all(activity.content, Spinner.class, new ArrayList<>());
        spinners.get(0).setSelection(1);
        find(activity.content, EditText.class).setText("invoice");
        spinners.get(1).setSelection(1);
        tap("Add rule");
        await(() -> text(activity.content, "If subject contains \"invoice\"") != null);

        activity.beginCompose("fred@keymail.test", "Invoice 7", "Paid.");
        tap("Send");
        MailRule.sent(activity);
        await(() -> text(activity.content, "Sent") != null && text(activity.content, "Invoice 7") != null);
        final String folderId = this.<Map<String, Map<String, List<JSONObject>>>>state("mail.lists").get("fred@keymail.test").get("folders").get(0).getString("id");
        JSONObject delivered = null;
        for (JSONObject m : this.<Map<String, List<JSONObject>>>state("mail.boxes").get("fred@keymail.test")) {
            if ("inbound".equals(m.getString("direction"))) delivered = m;
        }
        assertEquals(folderId, delivered.getString("folderId"));
        assertTrue(delivered.getBoolean("starred"));
    }

    /** RFC 6238 code for a base32 secret, as an authenticator app shows it. */
    private static String totp(String secret) throws Exception {
        final String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        final java.io.ByteArrayOutputStream key = new java.io.ByteArrayOutputStream();
        int buffer = 0, bits = 0;
        for (char c : secret.toCharArray()) {
            buffer = (buffer << 5) | alphabet.indexOf(c);
            bits += 5;
            if (bits >= 8) { key.write((buffer >> (bits - 8)) & 0xff); bits -= 8; }
        }
        final Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        final byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30000L).array());
        final int o = h[h.length - 1] & 0xf;
        return String.format("%06d", (((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff)) % 1_000_000);
    }

    @Test
    public void securityScreenShowsTheKeyAndTwoFactorIsEnabledWithACodeAndDisabledWithARecoveryCode() throws Exception {
        start("gina");
        openSettings("Security");
        waitFor("Set up 2FA");
        await(() -> text(activity.content, "Classical OpenPGP account") != null);
        assertNotNull(text(activity.content, "Status: Off"));
        tap("Set up 2FA");
        waitFor("Enable 2FA");
        final String secret = this.<Map<String, JSONObject>>state("mail.2fa").get("gina@keymail.test").getString("pending");
        assertNotNull(text(activity.content, secret));
        find(activity.content, EditText.class).setText("000000".equals(totp(secret)) ? "111111" : "000000");
        tap("Enable 2FA");
        await(() -> "invalid_code".equals(status()));

        find(activity.content, EditText.class).setText(totp(secret));
        tap("Enable 2FA");
        waitFor("One-time recovery codes");
        final String codes = this.<Map<String, JSONObject>>state("mail.2fa").get("gina@keymail.test").getJSONArray("recoveryCodes").join("\n").replace("\"", "");
        assertNotNull(text(activity.content, codes));

        activity.showSecurity();
        waitFor("Status: On");
        find(activity.content, EditText.class).setText(codes.split("\n")[0]);
        tap("Disable 2FA");
        await(() -> text(activity.content, "Status: Off") != null);
        assertFalse(this.<Map<String, JSONObject>>state("mail.2fa").containsKey("gina@keymail.test"));
    }

    @Test
    public void aRecoveryPassphraseIsSealedOnTheServerOnlyWhenStrongAndCanBeRemoved() throws Exception {
        start("hank");
        openSettings("Security");
        waitFor("Set a passphrase");
        tap("Set a passphrase");
        final List<EditText> fields = all(activity.content, EditText.class, new ArrayList<>());
        fields.get(0).setText("short1!");
        fields.get(1).setText("short1!");
        tap("Set passphrase");
        assertEquals("Use at least 10 characters.", status());
        fields.get(0).setText("onlyletterspass");
        fields.get(1).setText("onlyletterspass");
        tap("Set passphrase");
        assertEquals("Mix letters with numbers or symbols.", status());
        fields.get(0).setText("correct horse 42");
        fields.get(1).setText("correct horse 43");
        tap("Set passphrase");
        assertEquals("The passphrases don't match.", status());

        fields.get(1).setText("correct horse 42");
        tap("Set passphrase");
        final Map<String, JSONObject> keys = state("mail.keys");
        await(() -> keys.get("hank@keymail.test").has("passSalt") && text(activity.content, "Change or remove passphrase") != null);
        assertFalse(keys.get("hank@keymail.test").getString("passphraseWrappedKey").contains("correct horse"));

        tap("Change or remove passphrase");
        tap("Remove passphrase");
        confirmDialog("Remove");
        await(() -> !keys.get("hank@keymail.test").has("passSalt") && text(activity.content, "Set a passphrase") != null);
    }

    @Test
    public void theKeyBackupFileHoldsThePublicKeyAndThePasswordProtectedPrivateKeys() throws Exception {
        start("iris");
        openSettings("Security");
        waitFor("Save key backup");
        tap("Save key backup");
        final Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("keymail-key-backup-iris_keymail.test.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        final File file = File.createTempFile("backup", ".txt");
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(() -> "Key backup saved.".equals(status()));
        final String backup = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertTrue(backup.startsWith("KeyMail encrypted key backup\nAddress: iris@keymail.test\n"));
        assertTrue(backup.contains("===== PUBLIC KEY =====\n-----BEGIN PGP PUBLIC KEY BLOCK-----"));
        assertTrue(backup.contains("===== PRIVATE KEY (password-encrypted) =====\n-----BEGIN PGP PRIVATE KEY BLOCK-----"));
        // The key in the file opens with the mailbox's own wrap key, as the one in the key store does.
        final String privateKey = backup.substring(backup.indexOf("-----BEGIN PGP PRIVATE KEY BLOCK-----"), backup.indexOf("-----END PGP PRIVATE KEY BLOCK-----") + 35);
        assertNotNull(new OpenPgpService().rewrapPrivateKey(activity.getSession().wrapKey, "x", privateKey.getBytes(StandardCharsets.UTF_8)));
    }

    private void mboxResult(int request, File file) {
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void aMailboxExportedAsMboxImportsBackIntoArchiveAndAnEmptyFileImportsNothing() throws Exception {
        start("jack");
        activity.beginCompose("jack@keymail.test", "From the past", "From now on\nline two");
        tap("Send");
        MailRule.sent(activity);
        await(() -> text(activity.content, "Sent") != null && text(activity.content, "From the past") != null);
        openSettings("Security");
        waitFor("Open import / export");
        tap("Open import / export");
        tap("Export mbox");
        final File exported = File.createTempFile("export", ".mbox");
        mboxResult(4004, exported);
        await(() -> "Mailbox exported.".equals(status()));
        final String mbox = new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8);
        assertTrue(mbox.contains("Subject: From the past\n"));
        assertTrue(mbox.contains("\n>From now on\nline two\n"));
        // Exporting reads every message but marks none of them read.
        for (JSONObject m : this.<Map<String, List<JSONObject>>>state("mail.boxes").get("jack@keymail.test")) {
            if ("inbound".equals(m.getString("direction"))) assertFalse(m.getBoolean("seen"));
        }

        tap("Import mbox");
        final File empty = File.createTempFile("empty", ".mbox");
        mboxResult(4003, empty);
        await(() -> "Imported 0 messages to Archive.".equals(status()));

        tap("Import mbox");
        mboxResult(4003, exported);
        await(() -> "Imported 2 messages to Archive.".equals(status()));
        int archived = 0;
        for (JSONObject m : this.<Map<String, List<JSONObject>>>state("mail.boxes").get("jack@keymail.test")) {
            if ("archive".equals(m.getString("state"))) {
                archived++;
                assertEquals("From the past", m.getString("subject"));
                assertFalse(m.getString("raw").contains("line two"));
            }
        }
        assertEquals(2, archived);
        // The client opens the conversations a moment after an import.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.showMailbox(5, false, false);
        await(() -> text(activity.content, "From the past") != null);
        ((View) text(activity.content, "From the past").getParent()).performClick();
        await(() -> text(activity.content, "From now on\nline two") != null);
    }

    @Test
    public void settingsKeepAppearanceProfileAndShowThePlan() throws Exception {
        this.<Map<String, String>>state("mail.plans").put("kate@keymail.test", "business_advanced");
        start("kate");
        openSettings(null);
        await(() -> text(activity.content, "Business Advanced") != null);
        final int lightText = activity.getNAVY();
        tap("Dark mode");
        assertTrue(ctx.getSharedPreferences("misazo_native", Context.MODE_PRIVATE).getBoolean("dark_mode", false));
        assertTrue(activity.getNAVY() != lightText);
        assertNotNull(text(activity.content, "On"));
        tap("Chat view");
        assertTrue(activity.getChatView());

        final List<EditText> fields = all(activity.content, EditText.class, new ArrayList<>());
        fields.get(0).setText("Kate K.");
        fields.get(1).setText("-- sent from KeyMail");
        find(activity.content, CheckBox.class).setChecked(true);
        fields.get(3).setText("Back on Monday.");
        tap("Save settings");
        await(() -> "Settings saved.".equals(status()));
        final JSONObject saved = this.<Map<String, JSONObject>>state("mail.settings").get("kate@keymail.test");
        assertEquals("Kate K.", saved.getString("displayName"));
        assertTrue(saved.getJSONObject("autoResponder").getBoolean("enabled"));
        assertEquals("Back on Monday.", activity.getUserAutoResponderMessage());
    }

    @Test
    public void deviceOnlyStorageMovesMailToTheDeviceAndRemovesTheServerCopies() throws Exception {
        start("liam");
        activity.beginCompose("liam@keymail.test", "Keep here", "Local only.");
        tap("Send");
        MailRule.sent(activity);
        await(() -> text(activity.content, "Sent") != null && text(activity.content, "Keep here") != null);
        openSettings("Mail storage");
        final Switch toggle = find(activity.content, Switch.class);
        toggle.setChecked(true);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        confirmDialog("Use device-only storage");
        final List<JSONObject> box = this.<Map<String, List<JSONObject>>>state("mail.boxes").get("liam@keymail.test");
        await(() -> box.isEmpty() && text(activity.content, "Mail is kept on this device only.") != null);
        assertTrue(activity.deviceOnlyMail());
        assertEquals(2, activity.getLocalMail().messages(activity.getSession().address, activity.getSession().wrapKey).size());

        find(activity.content, Switch.class).setChecked(false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(activity.deviceOnlyMail());
        assertNotNull(text(activity.content, "Mail is kept on this device and on the server."));
    }

    @Test
    public void theLastRunsCrashIsShownAndSentToTheDiagnosticsServerAndThePortal() throws Exception {
        System.setProperty("silento.mail.diag.origin", activated.portal.baseUrl());
        Files.write(new File(ctx.getFilesDir(), "last_crash.txt").toPath(), "java.lang.IllegalStateException: boom\n\tat co.misazo.app.X".getBytes());
        Files.write(new File(ctx.getFilesDir(), "last_step.txt").toPath(), "attach: pickAttachments".getBytes());
        activity = openFromHub();
        final List<JSONObject> crashes = activated.portal.state("mail.crashes", java.util.concurrent.CopyOnWriteArrayList::new);
        await(() -> crashes.size() == 2 && !new File(ctx.getFilesDir(), "last_crash.txt").exists());
        final android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("KeyMail problem report (last run)", shadowOf(dialog).getTitle().toString());
        for (JSONObject report : crashes) {
            if ("diag".equals(report.getString("sink"))) {
                assertEquals("attach: pickAttachments", report.getString("breadcrumb"));
                assertTrue(report.getString("trace").contains("boom"));
            } else {
                assertTrue(report.getString("stackTrace").contains("boom"));
            }
        }
        // A start with nothing kept reports nothing.
        controller.pause().stop().destroy();
        activity = openFromHub();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(2, crashes.size());
    }

    @Test
    public void theManagedBrandColourIsAppliedWhenTheRestrictionsChangeAndTheSharedPasswordNeedsATrustedApp() throws Exception {
        start("mona");
        final RestrictionsManager restrictions = (RestrictionsManager) ctx.getSystemService(Context.RESTRICTIONS_SERVICE);
        final Bundle values = new Bundle();
        values.putString("theme_primary_color", "#0A7D43");
        shadowOf(restrictions).setApplicationRestrictions(values);
        ctx.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0xFF0A7D43, activity.getBLUE());
        // The inbox on screen is redrawn in the new colour.
        assertEquals(0xFF0A7D43, ((android.graphics.drawable.ColorDrawable) text(activity.content, "Compose").getBackground()).getColor());
        values.putString("theme_primary_color", "linear-gradient(90deg, #112233, #445566)");
        shadowOf(restrictions).setApplicationRestrictions(values);
        ctx.sendBroadcast(new Intent(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0xFF112233, activity.getBLUE());

        new MainActivityClickListener(activity, 6).onClick(activity.content);
        assertTrue(status().startsWith("The shared app password isn't available on this device."));
    }
}
