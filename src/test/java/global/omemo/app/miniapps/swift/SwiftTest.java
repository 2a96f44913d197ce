package global.omemo.app.miniapps.swift;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import global.omemo.app.policy.PolicyManager;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SwiftTest {

    private static final String UETR = "3f2c1b7e-9a4d-4c21-8e0f-5b6a7c8d9e01";

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();

    private SwiftClient.Transfer create(String uetr, String valueDate) {
        return SwiftClient.createTransfer(ctx, uetr, "Banco Norte", "First Harbor Bank",
                new BigDecimal("1234.5"), "EUR", null, null, valueDate);
    }

    private SwiftTransferDetailActivity openDetail(String id) throws Exception {
        SwiftTransferDetailActivity a = Robolectric.buildActivity(SwiftTransferDetailActivity.class,
                new Intent(ctx, SwiftTransferDetailActivity.class).putExtra("transfer_id", id)).setup().get();
        TextView amount = a.findViewById(R.id.swift_detail_amount);
        await(() -> amount.getText().length() > 0);
        return a;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTransfersAndOpensTheDetail() throws Exception {
        SwiftClient.Transfer t = create(UETR, null);
        SwiftActivity a = Robolectric.buildActivity(SwiftActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.swift_list);
        await(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Banco Norte  →  First Harbor Bank", text(row, R.id.swift_banks));
        assertEquals("EUR 1,234.50", text(row, R.id.swift_amount));
        assertEquals("3f2c1b7e…", text(row, R.id.swift_subtitle));
        assertEquals("Initiated", text(row, R.id.swift_status));

        row.performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SwiftTransferDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(t.id, next.getStringExtra("transfer_id"));
    }

    @Test
    public void longPressOnARowDeletesTheTransfer() throws Exception {
        create(UETR, null);
        SwiftActivity a = Robolectric.buildActivity(SwiftActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.swift_list);
        await(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> a.findViewById(R.id.empty_state).getVisibility() == View.VISIBLE);
        assertEquals(0, SwiftClient.listTransfers(ctx).size());
    }

    @Test
    public void newTransferIsCreatedAndItsDetailOpens() throws Exception {
        NewSwiftTransferActivity a = Robolectric.buildActivity(NewSwiftTransferActivity.class).setup().get();
        a.findViewById(R.id.swift_uetr_generate).performClick();
        ((TextView) a.findViewById(R.id.swift_amount_input)).setText("250");
        ((TextView) a.findViewById(R.id.swift_sender_input)).setText("Banco Norte");
        ((TextView) a.findViewById(R.id.swift_fee_input)).setText("12.5");
        ((TextView) a.findViewById(R.id.swift_reference_input)).setText("INV-2207");
        a.findViewById(R.id.swift_submit).performClick();
        // a second tap while the first submission is under way sends nothing more
        a.findViewById(R.id.swift_submit).performClick();
        await(a::isFinishing);

        List<SwiftClient.Transfer> all = SwiftClient.listTransfers(ctx);
        assertEquals(1, all.size());
        assertEquals(text(a.getWindow().getDecorView(), R.id.swift_uetr_input), all.get(0).uetr);
        assertEquals(0, new BigDecimal("250").compareTo(all.get(0).amount));
        assertEquals("USD", all.get(0).currency);
        assertEquals("Banco Norte", all.get(0).senderBank);
        assertEquals("—", all.get(0).beneficiaryBank);
        assertEquals(0, new BigDecimal("12.5").compareTo(all.get(0).fee));
        assertEquals("INV-2207", all.get(0).reference);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SwiftTransferDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(all.get(0).id, next.getStringExtra("transfer_id"));
    }

    @Test
    public void newTransferFormRejectsBadInputBeforeSending() throws Exception {
        NewSwiftTransferActivity a = Robolectric.buildActivity(NewSwiftTransferActivity.class).setup().get();
        TextInputLayout uetr = a.findViewById(R.id.swift_uetr_layout);
        TextInputLayout amount = a.findViewById(R.id.swift_amount_layout);
        TextInputLayout currency = a.findViewById(R.id.swift_currency_layout);
        View submit = a.findViewById(R.id.swift_submit);

        submit.performClick();
        assertEquals("UETR is required.", uetr.getError().toString());
        ((TextView) a.findViewById(R.id.swift_uetr_input)).setText("not-a-uuid");
        submit.performClick();
        assertTrue(uetr.getError().toString().startsWith("UETR should be a UUID"));

        ((TextView) a.findViewById(R.id.swift_uetr_input)).setText(UETR.toUpperCase());
        assertEquals(null, uetr.getError());
        ((TextView) a.findViewById(R.id.swift_amount_input)).setText("0");
        submit.performClick();
        assertEquals(a.getString(R.string.swift_jpm_needs_amount), amount.getError().toString());
        ((TextView) a.findViewById(R.id.swift_amount_input)).setText("10");
        ((TextView) a.findViewById(R.id.swift_currency_input)).setText("US");
        submit.performClick();
        assertEquals(a.getString(R.string.swift_jpm_needs_currency), currency.getError().toString());

        // A picked value date (UTC day) makes the amount mandatory.
        Method picked = NewSwiftTransferActivity.class.getDeclaredMethod("onValueDatePicked", Long.class);
        picked.setAccessible(true);
        picked.invoke(a, 86_400_000L * 365);
        assertEquals("1971-01-01", text(a.getWindow().getDecorView(), R.id.swift_valuedate_input));
        ((TextView) a.findViewById(R.id.swift_currency_input)).setText("usd");
        ((TextView) a.findViewById(R.id.swift_amount_input)).setText("");
        submit.performClick();
        assertEquals(a.getString(R.string.swift_jpm_needs_amount), amount.getError().toString());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SwiftClient.listTransfers(ctx).size());
    }

    @Test
    public void detailShowsTheTransferAndRunsTheTracker() throws Exception {
        SwiftClient.Transfer t = create(UETR, null);
        SwiftTransferDetailActivity a = openDetail(t.id);
        View root = a.getWindow().getDecorView();
        assertEquals("EUR 1,234.50", text(root, R.id.swift_detail_amount));
        assertEquals("Initiated", text(root, R.id.swift_detail_status));
        assertEquals(UETR, text(root, R.id.swift_detail_uetr));
        assertEquals(a.getString(R.string.swift_detail_never_checked), text(root, R.id.swift_detail_tracker_checked));

        LinearLayout sources = a.findViewById(R.id.swift_detail_sources);
        a.findViewById(R.id.swift_detail_check).performClick();
        await(() -> sources.getChildCount() == 2);
        assertTrue(((TextView) sources.getChildAt(0)).getText().toString()
                .startsWith("J.P. Morgan payment tracker: needs_value_date"));
        assertTrue(((TextView) sources.getChildAt(1)).getText().toString()
                .startsWith("Santander gpi tracker: Pending · Payment initiated\nBanco Norte\nFirst Harbor Bank"));

        // A tap on one source re-checks that host alone.
        SwiftClient.addMilestone(ctx, t.id, "COMPLETED", "Credited", null);
        sources.getChildAt(1).performClick();
        await(() -> ((TextView) sources.getChildAt(1)).getText().toString().contains("Credited to beneficiary"));
        assertEquals("Completed", text(root, R.id.swift_detail_status));
    }

    @Test
    public void milestoneFromTheDialogIsRecordedAndMovesTheStatus() throws Exception {
        SwiftTransferDetailActivity a = openDetail(create(UETR, null).id);
        a.findViewById(R.id.swift_detail_add_milestone).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup kinds = findFirst(dialog.getWindow().getDecorView(), RadioGroup.class);
        ((RadioButton) kinds.getChildAt(1)).setChecked(true);
        findFirst(dialog.getWindow().getDecorView(), TextInputEditText.class).setText("At correspondent bank");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        LinearLayout milestones = a.findViewById(R.id.swift_detail_milestones);
        await(() -> milestones.getChildCount() == 1);
        assertTrue(((TextView) milestones.getChildAt(0)).getText().toString().startsWith("In transit  ·  "));
        assertTrue(((TextView) milestones.getChildAt(0)).getText().toString().endsWith("\nAt correspondent bank"));
        assertEquals("In transit", text(a.getWindow().getDecorView(), R.id.swift_detail_status));
    }

    @Test
    public void shareWithAJidAndRevokeIt() throws Exception {
        SwiftTransferDetailActivity a = openDetail(create(UETR, null).id);
        a.findViewById(R.id.swift_detail_share).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputEditText jid = findFirst(dialog.getWindow().getDecorView(), TextInputEditText.class);
        jid.setText("not a jid");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.swift_share_invalid_jid),
                findFirst(dialog.getWindow().getDecorView(), TextInputLayout.class).getError().toString());
        jid.setText("ana@example.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        LinearLayout shares = a.findViewById(R.id.swift_detail_shares);
        await(() -> shares.getChildCount() == 1);
        assertEquals("ana@example.org", ((TextView) shares.getChildAt(0)).getText().toString());
        shares.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> shares.getChildCount() == 0);
    }

    @Test
    public void deleteFromTheDetailClosesIt() throws Exception {
        SwiftTransferDetailActivity a = openDetail(create(UETR, null).id);
        a.findViewById(R.id.swift_detail_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(a::isFinishing);
        assertEquals(0, SwiftClient.listTransfers(ctx).size());
    }

    @Test
    public void portalErrorsReachTheScreensAsFriendlyCopy() throws Exception {
        SwiftClient.Transfer t = create(UETR, null);
        activated.portal.revokeDeviceToken(activated.token);
        SwiftActivity list = Robolectric.buildActivity(SwiftActivity.class).setup().get();
        TextView banner = list.findViewById(R.id.error_banner);
        await(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals(list.getString(R.string.swift_list_load_failed_fmt,
                "This device is no longer authorised. Reinstall Quillo to re-register it."), banner.getText().toString());

        new PolicyManager(ctx).saveActivation(activated.portal.baseUrl(), activated.portal.issueDeviceToken(), 0, new JSONObject());
        SwiftTransferDetailActivity other = Robolectric.buildActivity(SwiftTransferDetailActivity.class,
                new Intent(ctx, SwiftTransferDetailActivity.class).putExtra("transfer_id", t.id)).setup().get();
        TextView otherBanner = other.findViewById(R.id.error_banner);
        await(() -> otherBanner.getVisibility() == View.VISIBLE);
        assertEquals("That isn't available any more.", otherBanner.getText().toString());

        new PolicyManager(ctx).clear();
        NewSwiftTransferActivity form = Robolectric.buildActivity(NewSwiftTransferActivity.class).setup().get();
        form.findViewById(R.id.swift_uetr_generate).performClick();
        form.findViewById(R.id.swift_submit).performClick();
        TextView formBanner = form.findViewById(R.id.error_banner);
        await(() -> formBanner.getVisibility() == View.VISIBLE);
        assertEquals(form.getString(R.string.swift_new_create_failed_fmt, "not_activated"), formBanner.getText().toString());
    }

    @Test
    public void statusesMapToCopyAndPills() {
        String[][] cases = {
                {"DRAFT", "Draft"}, {"INITIATED", "Initiated"}, {"IN_TRANSIT", "In transit"},
                {"COMPLETED", "Completed"}, {"EXCEPTION", "Exception"}, {"RETURNED", "Returned"},
                {"ON_HOLD", "ON_HOLD"}};
        for (String[] c : cases) assertEquals(c[1], SwiftActivity.prettyStatus(ctx, c[0]));
        assertEquals(R.drawable.bg_book_status_accepted, SwiftActivity.statusBg("COMPLETED"));
        assertEquals(R.drawable.bg_book_status_rejected, SwiftActivity.statusBg("EXCEPTION"));
        assertEquals(R.drawable.bg_book_status_rejected, SwiftActivity.statusBg("RETURNED"));
        assertEquals(R.drawable.bg_book_status_pending, SwiftActivity.statusBg("IN_TRANSIT"));
        assertEquals("1,234,567.89", SwiftActivity.formatMoney(1234567.891));
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T findFirst(View root, Class<T> type) {
        if (type.isInstance(root)) return (T) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T found = findFirst(g.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
