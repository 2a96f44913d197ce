package global.omemo.app.miniapps.spei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;
import co.silento.stubs.PortalStub;

import eu.pelnemex.conversations.ui.ShareWithActivity;

import global.omemo.app.policy.PolicyManager;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpeiTest {

    private static final String SENDER = clabe("00218000123456789");
    private static final String RECEIVER = clabe("01218000987654321");

    private PortalStub portal;
    private String token;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        portal = PortalStub.start();
        token = portal.issueDeviceToken();
        new PolicyManager(ctx).saveActivation(portal.baseUrl(), token, 0, new JSONObject());
    }

    @After
    public void tearDown() {
        portal.stop();
    }

    /** A CLABE with its check digit (weights 3, 7, 1, products mod 10). */
    static String clabe(String first17) {
        int sum = 0;
        int[] w = {3, 7, 1};
        for (int i = 0; i < 17; i++) sum += ((first17.charAt(i) - '0') * w[i % 3]) % 10;
        return first17 + (10 - sum % 10) % 10;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    private SpeiClient.Lookup create(String label) throws Exception {
        return SpeiClient.createLookup(ctx, "MBAN01002512150042", 123456, "2025-12-15", SENDER, RECEIVER, "40002", label);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(View root, int id, String value) {
        ((TextView) root.findViewById(id)).setText(value);
    }

    @Test
    public void listShowsLookupsAndOpensTheReceipt() throws Exception {
        SpeiClient.Lookup l = create("Rent December");
        SpeiActivity a = Robolectric.buildActivity(SpeiActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.spei_list);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("1 LOOKUP · CUSTOMER-WIDE", text(a.getWindow().getDecorView(), R.id.spei_summary));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("MXN $1,234.56", text(row, R.id.spei_row_amount));
        assertEquals("◆ FOUND", text(row, R.id.spei_row_status));
        assertEquals("Rent December", text(row, R.id.spei_row_label));
        assertTrue(text(row, R.id.spei_row_clave).startsWith("MBAN01002512150042 · "));

        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SpeiLookupDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(l.id, next.getStringExtra("lookup_id"));
    }

    @Test
    public void newLookupIsSubmittedAndItsReceiptOpens() throws Exception {
        SpeiLookupActivity a = Robolectric.buildActivity(SpeiLookupActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        AutoCompleteTextView bank = a.findViewById(R.id.spei_form_bank);
        waitFor(() -> bank.getAdapter() != null && bank.getAdapter().getCount() == 6);
        type(root, R.id.spei_form_clave, "MBAN01002512150042");
        type(root, R.id.spei_form_amount, "1234.5");
        type(root, R.id.spei_form_date, "2025-12-15");
        type(root, R.id.spei_form_sender_clabe, SENDER);
        type(root, R.id.spei_form_receiver_clabe, RECEIVER);
        bank.setText(bank.getAdapter().getItem(0).toString());
        a.findViewById(R.id.spei_form_submit).performClick();
        assertEquals("Looking up CEP at Banxico…", text(root, R.id.spei_form_status));
        waitFor(a::isFinishing);

        List<SpeiClient.Lookup> all = SpeiClient.listLookups(ctx);
        assertEquals(1, all.size());
        assertEquals("FOUND", all.get(0).status);
        assertEquals("40002", all.get(0).senderBankCode);
        assertEquals(0, new BigDecimal("1234.50").compareTo(all.get(0).amountPesos));
        assertEquals(null, all.get(0).label);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SpeiLookupDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(all.get(0).id, next.getStringExtra("lookup_id"));
    }

    @Test
    public void receiptShowsTheLookupSharesItAsACardAndOpensThePdf() throws Exception {
        SpeiClient.Lookup l = create(null);
        SpeiLookupDetailActivity a = Robolectric.buildActivity(SpeiLookupDetailActivity.class,
                new Intent(ctx, SpeiLookupDetailActivity.class).putExtra("lookup_id", l.id)).setup().get();
        View root = a.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.spei_detail_status).length() > 0);
        assertEquals("MXN $1,234.56", text(root, R.id.spei_detail_amount));
        assertEquals("(no label)", text(root, R.id.spei_detail_label));
        assertEquals(SENDER.substring(0, 4) + " " + SENDER.substring(4, 8) + " " + SENDER.substring(8, 12) + " "
                + SENDER.substring(12, 16) + " " + SENDER.substring(16), text(root, R.id.spei_detail_sender));
        assertEquals(l.cepReceiptId, text(root, R.id.spei_detail_folio));

        a.findViewById(R.id.spei_detail_share).performClick();
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(ShareWithActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        String card = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(card.startsWith("[OMEMO_CARD/1] SPEI_RECEIPT "));
        assertTrue(card.contains("\n📄 SPEI Receipt — MXN $1,234.56\nTracking key: MBAN01002512150042\n"
                + "Date: 2025-12-15\nStatus: FOUND\n" + l.cepUrl));

        a.findViewById(R.id.spei_detail_view_pdf).performClick();
        Intent pdf = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals(l.cepUrl, pdf.getDataString());
        assertTrue(l.cepUrl.startsWith("https://"));
    }

    @Test
    public void lookupFormChecksEveryFieldBeforeSending() throws Exception {
        SpeiLookupActivity a = Robolectric.buildActivity(SpeiLookupActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        View submit = a.findViewById(R.id.spei_form_submit);
        String[][] steps = {
                {"", "Clave de rastreo is required."},
                {"clave", "Amount is required."},
                {"amount", "Date must be YYYY-MM-DD."},
                {"date", "CLABE must be 18 digits."},
                {"clabes", "Pick a sender bank from the list."},
                {"bank", "Amount must be a positive number with up to 2 decimals."}};
        type(root, R.id.spei_form_amount, "");
        for (String[] step : steps) {
            switch (step[0]) {
                case "clave": type(root, R.id.spei_form_clave, "MBAN01002512150042"); break;
                case "amount": type(root, R.id.spei_form_amount, "10.005"); type(root, R.id.spei_form_date, "15/12/2025"); break;
                case "date": type(root, R.id.spei_form_date, "2025-12-15"); type(root, R.id.spei_form_sender_clabe, "0021"); break;
                case "clabes": type(root, R.id.spei_form_sender_clabe, SENDER); type(root, R.id.spei_form_receiver_clabe, RECEIVER);
                    type(root, R.id.spei_form_bank, "BANAMEX"); break;
                case "bank": type(root, R.id.spei_form_bank, "40002"); break;
                default: break;
            }
            submit.performClick();
            assertEquals(step[1], text(root, R.id.spei_form_status));
        }
        type(root, R.id.spei_form_amount, "-5");
        submit.performClick();
        assertEquals("Amount must be a positive number with up to 2 decimals.", text(root, R.id.spei_form_status));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SpeiClient.listLookups(ctx).size());
    }

    @Test
    public void failuresShowTheClientsErrorText() throws Exception {
        portal.revokeDeviceToken(token);
        SpeiActivity list = Robolectric.buildActivity(SpeiActivity.class).setup().get();
        View root = list.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.spei_summary).startsWith("Couldn't load: "));
        assertEquals("Couldn't load: http_401:{\"error\":\"unauthorized\"}", text(root, R.id.spei_summary));

        new PolicyManager(ctx).saveActivation(portal.baseUrl(), portal.issueDeviceToken(), 0, new JSONObject());
        SpeiLookupDetailActivity detail = Robolectric.buildActivity(SpeiLookupDetailActivity.class,
                new Intent(ctx, SpeiLookupDetailActivity.class).putExtra("lookup_id", "missing")).setup().get();
        View droot = detail.getWindow().getDecorView();
        waitFor(() -> text(droot, R.id.spei_detail_amount).length() > 0);
        assertEquals("Couldn't load: http_404:{\"error\":\"not_found\"}", text(droot, R.id.spei_detail_amount));
        detail.findViewById(R.id.spei_detail_share).performClick();
        assertEquals(null, shadowOf(detail).getNextStartedActivity());

        new PolicyManager(ctx).clear();
        SpeiActivity unset = Robolectric.buildActivity(SpeiActivity.class).setup().get();
        View uroot = unset.getWindow().getDecorView();
        waitFor(() -> text(uroot, R.id.spei_summary).length() > 0);
        assertEquals("Couldn't load: not_activated", text(uroot, R.id.spei_summary));

        assertTrue(Robolectric.buildActivity(SpeiLookupDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void lookupStatusesPickTheirPillAndAReceiptWithoutPdfDisablesTheButton() throws Exception {
        assertEquals(R.drawable.bg_sentinel_severity_low, SpeiActivity.statusBg("FOUND"));
        assertEquals(R.drawable.bg_sentinel_severity_high, SpeiActivity.statusBg("INVALID"));
        assertEquals(R.drawable.bg_sentinel_severity_high, SpeiActivity.statusBg("ERROR"));
        assertEquals(R.drawable.bg_sentinel_severity_medium, SpeiActivity.statusBg("NOT_FOUND"));
        assertEquals(R.drawable.bg_sentinel_severity_medium, SpeiActivity.statusBg("PENDING"));

        SpeiClient.Lookup bad = SpeiClient.createLookup(ctx, "X1", 100, "2025-12-15",
                SENDER.substring(0, 17) + ((SENDER.charAt(17) - '0' + 1) % 10), RECEIVER, "40002", null);
        assertEquals("INVALID", bad.status);
        SpeiLookupDetailActivity a = Robolectric.buildActivity(SpeiLookupDetailActivity.class,
                new Intent(ctx, SpeiLookupDetailActivity.class).putExtra("lookup_id", bad.id)).setup().get();
        View root = a.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.spei_detail_status).length() > 0);
        assertEquals("—", text(root, R.id.spei_detail_folio));
        assertFalse(a.findViewById(R.id.spei_detail_view_pdf).isEnabled());
    }
}
