package eu.pelnemex.conversations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;
import co.silento.stubs.ActivationEndpoints;
import co.silento.stubs.PortalStub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.policy.PolicyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: a first run leads to activation; a link, an entered code or a scanned QR code activates. */
@RunWith(RobolectricTestRunner.class)
public class ActivationTest {

    private PortalStub portal;
    private XmppConnectionService service;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        portal = PortalStub.start();
        System.setProperty("silento.activation.origin", portal.baseUrl());
        service = ChatBackend.install();
    }

    @After
    public void tearDown() throws Exception {
        ChatBackend.shutdown();
        ScanQrCodeActivity.camera = null;
        System.clearProperty("silento.activation.origin");
        portal.stop();
    }

    private Uri link(String base, String secret) {
        return new Uri.Builder().scheme("omemo").authority("activate")
                .appendQueryParameter("base", base).appendQueryParameter("secret", secret).build();
    }

    private ActivationActivity open(Uri data) {
        final Intent intent = new Intent(context, ActivationActivity.class);
        if (data != null) intent.setAction(Intent.ACTION_VIEW).setData(data);
        return Robolectric.buildActivity(ActivationActivity.class, intent).setup().get();
    }

    private void assertActivated(ActivationActivity activity) throws Exception {
        ChatBackend.await(activity::isFinishing);
        assertEquals(ConversationsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(1, service.accounts.size());
        final Account account = service.accounts.get(0);
        assertNotNull(new PolicyManager(context).getDeviceToken());
        ChatBackend.await(() -> account.status == Account.STATUS_ONLINE);
    }

    @Test
    public void firstRunActivatesByLinkAndLandsInChats() throws Exception {
        final Activity hub = Screens.launch();
        ChatBackend.await(() -> hub.isFinishing());
        assertEquals(ActivationActivity.class.getName(),
                shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        assertActivated(open(link(portal.baseUrl(), ActivationEndpoints.createSecret(portal))));
    }

    @Test
    public void enteredCodeActivates() throws Exception {
        final ActivationActivity activity = open(null);
        activity.enterCodeButton.performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        findEditText(dialog.getWindow().getDecorView()).setText(ActivationEndpoints.createSecret(portal));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertActivated(activity);
    }

    @Test
    public void scannedQrCodeActivates() throws Exception {
        final String scanned = link(portal.baseUrl(), ActivationEndpoints.createSecret(portal)).toString();
        ScanQrCodeActivity.camera = () -> qrFrame(scanned);
        final ActivationActivity activity = open(null);
        activity.scanQrButton.performClick();
        final Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        final ScanQrCodeActivity scanner =
                Robolectric.buildActivity(ScanQrCodeActivity.class, scan).setup().get();
        ChatBackend.await(scanner::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertActivated(activity);
    }

    @Test
    public void errorsShowInActivationError() throws Exception {
        final String used = ActivationEndpoints.createSecret(portal);
        ActivationActivity.callActivate(portal.baseUrl(), used);
        assertError(link(portal.baseUrl(), used), R.string.activation_error_token_used);
        assertError(link(portal.baseUrl(), ActivationEndpoints.createSecret(portal, ActivationEndpoints.Holder.INACTIVE)),
                R.string.activation_error_subscription_inactive);
        assertError(link(portal.baseUrl(), ActivationEndpoints.createSecret(portal, ActivationEndpoints.Holder.SUSPENDED)),
                R.string.activation_error_user_suspended);
        final Uri base = Uri.parse(portal.baseUrl());
        for (String untrusted : new String[]{"https://activation.example", "http://localhost:" + base.getPort(),
                "http://127.0.0.1:" + (base.getPort() + 1)}) {
            assertError(link(untrusted, "S1"), R.string.activation_link_untrusted);
        }
        assertError(Uri.parse("omemo://activate?base=" + portal.baseUrl()), R.string.activation_link_malformed);
        for (int i = 0; i < 5; i++) {
            final Account account = new Account(Jid.of("full" + i + "@chat.local"), "x");
            account.hostname = "127.0.0.1";
            account.port = 1;
            service.createAccount(account);
        }
        final ActivationActivity capped = open(link(portal.baseUrl(), ActivationEndpoints.createSecret(portal)));
        ChatBackend.await(() -> capped.errorView.getVisibility() == View.VISIBLE);
        assertEquals(context.getString(R.string.activation_account_limit_reached), capped.errorView.getText().toString());
        assertEquals(5, service.accounts.size());
    }

    @Test
    public void originCountsTheDefaultPort() {
        assertEquals(443, ActivationActivity.effectivePort(Uri.parse("https://activation.example")));
        assertEquals(443, ActivationActivity.effectivePort(Uri.parse("https://activation.example:443/x")));
        assertEquals(80, ActivationActivity.effectivePort(Uri.parse("http://activation.example")));
        assertEquals(8443, ActivationActivity.effectivePort(Uri.parse("https://activation.example:8443")));
    }

    private void assertError(Uri data, int expected) throws Exception {
        final ActivationActivity activity = open(data);
        ChatBackend.await(() -> activity.errorView.getVisibility() == View.VISIBLE);
        final String shown = activity.errorView.getText().toString();
        assertTrue(shown, shown.contains(context.getString(expected)));
        assertEquals(0, service.accounts.size());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final EditText found = findEditText(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Bitmap qrFrame(String text) {
        try {
            final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
            final int[] pixels = new int[300 * 300];
            for (int y = 0; y < 300; y++) {
                for (int x = 0; x < 300; x++) pixels[y * 300 + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
            return Bitmap.createBitmap(pixels, 300, 300, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
