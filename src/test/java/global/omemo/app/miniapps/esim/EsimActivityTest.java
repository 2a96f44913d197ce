package global.omemo.app.miniapps.esim;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.euicc.EuiccManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.EsimEndpoints;
import co.silento.stubs.EuiccStandIn;
import co.silento.stubs.PortalStub;

import global.omemo.app.policy.PolicyManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EuiccStandIn.class)
public class EsimActivityTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<EsimActivity> controller;

    @Before
    public void setUp() throws Exception {
        System.setProperty("silento.esim.store.origin", activated.portal.baseUrl());
        // the portal's policy shows the tile and hands this device its eSIM app token
        new PolicyManager(ctx).saveActivation(activated.portal.baseUrl(), activated.token, 1, new JSONObject()
                .put("apps_esim_disabled", false).put("esim_app_token", EsimEndpoints.appToken(activated.portal, activated.token)));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("silento.esim.store.origin");
    }

    /** Opens the screen as its Apps tile does. */
    private EsimActivity open() {
        controller = Robolectric.buildActivity(EsimActivity.class, new Intent(ctx, EsimActivity.class)).setup();
        return controller.get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** What the payment page sends the portal once the buyer has paid the checkout at {@code url}. */
    public static void pay(PortalStub portal, String url) throws Exception {
        final String order = url.substring(url.lastIndexOf('/') + 1);
        try (Response r = new OkHttpClient().newCall(new Request.Builder().url(portal.baseUrl() + "/webhooks/esim/paid")
                .post(RequestBody.create("{\"order\":\"" + order + "\"}", MediaType.get("application/json"))).build()).execute()) {
            assertTrue(r.isSuccessful());
        }
    }

    private void ownAnEsim() throws Exception {
        pay(activated.portal, EsimStore.startCheckout(ctx, "us-1gb-7d"));
    }

    private void deviceWithEuicc() {
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_EUICC, true);
        shadowOf(ctx.getSystemService(EuiccManager.class)).setIsEnabled(true);
    }

    @Test
    public void aPlanBoughtInTheBrowserBecomesTheAccountsEsim() throws Exception {
        final EsimActivity activity = open();
        final LinearLayout plans = activity.findViewById(R.id.esim_plan_list);
        await(() -> plans.getChildCount() == 3 && !text(activity.getWindow().getDecorView(), R.id.esim_summary_title).isEmpty());
        assertEquals(activity.getString(R.string.esim_none), text(activity.getWindow().getDecorView(), R.id.esim_summary_title));
        assertEquals("$15", text(plans.getChildAt(0), R.id.esim_plan_price));
        assertEquals("5 GB · 30 days · Europe (36 countries)", text(plans.getChildAt(0), R.id.esim_plan_data));

        plans.getChildAt(0).performClick();
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://"));
        pay(activated.portal, browser.getDataString());

        controller.pause().resume();
        await(() -> "Europe 5 GB".equals(text(activity.getWindow().getDecorView(), R.id.esim_summary_title)));
        assertEquals("0 MB used of 5120 MB · 5120 MB left", text(activity.getWindow().getDecorView(), R.id.esim_summary_usage));
        final LinearLayout rows = activity.findViewById(R.id.esim_activation_list);
        assertEquals("Europe 5 GB · current", text(rows.getChildAt(0), R.id.esim_activation_label));
    }

    @Test
    public void anActivationInstallsThroughTheDevicesLpaAfterConsent() throws Exception {
        ownAnEsim();
        deviceWithEuicc();
        final EsimActivity activity = open();
        final LinearLayout rows = activity.findViewById(R.id.esim_activation_list);
        await(() -> rows.getChildCount() == 1);
        final View install = rows.getChildAt(0).findViewById(R.id.esim_activation_install);
        assertTrue(install.isEnabled());
        install.performClick();
        assertEquals(activity.getString(R.string.esim_install_working), text(activity.getWindow().getDecorView(), R.id.esim_install_status));
        assertTrue(EuiccStandIn.lastActivationCode.matches("LPA:1\\$smdp\\.127\\.0\\.0\\.1-\\d+\\$[0-9A-F]{20}"));

        EuiccStandIn.answer(EuiccStandIn.downloadCallback, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_RESOLVABLE_ERROR, null);
        await(() -> activity.getString(R.string.esim_install_finalizing).equals(text(activity.getWindow().getDecorView(), R.id.esim_install_status)));
        EuiccStandIn.answer(EuiccStandIn.resolutionCallback, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_OK, null);
        await(() -> activity.getString(R.string.esim_install_success).equals(text(activity.getWindow().getDecorView(), R.id.esim_install_status)));
    }

    @Test
    public void aFailedDownloadGivesGuidanceAndASupportCodeAndAManualCodeNeedsBothFields() throws Exception {
        deviceWithEuicc();
        final EsimActivity activity = open();
        activity.findViewById(R.id.esim_manual_button).performClick();
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        final EditText smdp = dialog.findViewById(R.id.esim_manual_smdp);
        smdp.setText("smdp.example");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.esim_manual_code)).setText("ABC-123");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("LPA:1$smdp.example$ABC-123", EuiccStandIn.lastActivationCode);

        final Intent error = new Intent()
                .putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_OPERATION_CODE, 8)
                .putExtra(EuiccManager.EXTRA_EMBEDDED_SUBSCRIPTION_ERROR_CODE, 10001);
        EuiccStandIn.answer(EuiccStandIn.downloadCallback, EuiccManager.EMBEDDED_SUBSCRIPTION_RESULT_ERROR, error);
        await(() -> text(activity.getWindow().getDecorView(), R.id.esim_install_status).contains("(support code ESIM-"));
    }

    @Test
    public void withoutAnEuiccTheInstallIsNotOffered() throws Exception {
        ownAnEsim();
        final EsimActivity activity = open();
        final LinearLayout rows = activity.findViewById(R.id.esim_activation_list);
        await(() -> rows.getChildCount() == 1);
        assertFalse(rows.getChildAt(0).findViewById(R.id.esim_activation_install).isEnabled());
        assertEquals(activity.getString(R.string.esim_install_unsupported), text(activity.getWindow().getDecorView(), R.id.esim_install_status));
    }

    @Test
    public void withoutAnEsimTokenOrPaymentsTheScreenSaysSo() throws Exception {
        new PolicyManager(ctx).saveActivation(activated.portal.baseUrl(), activated.token, 2, new JSONObject());
        EsimEndpoints.setPaymentsAvailable(activated.portal, false);
        final EsimActivity activity = open();
        assertEquals(activity.getString(R.string.esim_not_configured), text(activity.getWindow().getDecorView(), R.id.esim_summary_title));
        final LinearLayout plans = activity.findViewById(R.id.esim_plan_list);
        await(() -> plans.getChildCount() == 3);
        plans.getChildAt(1).performClick();
        await(() -> activity.findViewById(R.id.esim_error).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.esim_payments_unavailable), text(activity.getWindow().getDecorView(), R.id.esim_error));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
