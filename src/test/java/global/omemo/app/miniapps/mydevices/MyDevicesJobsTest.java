package global.omemo.app.miniapps.mydevices;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.PolicyEndpoints;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import global.omemo.app.miniapps.MiniAppRegistry;
import global.omemo.app.policy.PolicyPoller;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Each job of the My devices mini-app, from the screen its tile opens, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyDevicesJobsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void pick(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(Activity a, int list, int position) {
        RecyclerView rv = a.findViewById(list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        return rv.getChildAt(position);
    }

    private static String title(View row) {
        return ((TextView) row.findViewById(R.id.device_title)).getText().toString();
    }

    private MyDevicesActivity openTile() throws Exception {
        PolicyEndpoints.setManagement(activated.portal, activated.token, "RESELLER", false, "c1", "c2");
        MyDevicesActivity a = Robolectric.buildActivity(MyDevicesActivity.class, new Intent(ctx, MyDevicesActivity.class)).setup().get();
        await(() -> ((RecyclerView) a.findViewById(R.id.devices_list)).getAdapter().getItemCount() == 3);
        return a;
    }

    private PeerDetailActivity openPeer(MyDevicesActivity a, int position) {
        row(a, R.id.devices_list, position).performClick();
        return Robolectric.buildActivity(PeerDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theAdminSideMakesADeviceAResellersAndAPolicyPollShowsItsTileAndPeers() throws Exception {
        assertEquals("NONE", MyDevicesClient.list(ctx).scope);
        assertTrue(MyDevicesClient.list(ctx).peers.isEmpty());
        Request admin = new Request.Builder().url(activated.portal.baseUrl() + "/webhooks/devices/" + activated.token + "/management")
                .post(RequestBody.create("{\"peer_management_scope\":\"RESELLER\",\"customers\":[\"c2\"]}",
                        MediaType.get("application/json"))).build();
        try (Response r = new OkHttpClient().newCall(admin).execute()) {
            assertTrue(r.isSuccessful());
        }
        PolicyPoller.checkInBackground(ctx);
        await(() -> MiniAppRegistry.active(ctx).stream().anyMatch(app -> "my_devices".equals(app.id())));
        MyDevicesClient.PeerListResponse mine = MyDevicesClient.list(ctx);
        assertEquals("RESELLER", mine.scope);
        assertEquals(1, mine.peers.size());
        assertEquals("cai@birch.example", mine.peers.get(0).jid);
    }

    @Test
    public void listFiltersByCustomerSearchesAndSorts() throws Exception {
        MyDevicesActivity a = openTile();
        assertEquals(a.getString(R.string.my_devices_subtitle_reseller), ((MaterialToolbar) a.findViewById(R.id.toolbar)).getSubtitle());
        assertEquals(View.VISIBLE, a.findViewById(R.id.filter_bar).getVisibility());
        assertEquals("Cai Berg", title(row(a, R.id.devices_list, 2)));

        ChipGroup chips = a.findViewById(R.id.customer_chips);
        chips.check(chips.getChildAt(2).getId());
        assertEquals(1, ((RecyclerView) a.findViewById(R.id.devices_list)).getAdapter().getItemCount());
        chips.check(chips.getChildAt(0).getId());
        ((EditText) a.findViewById(R.id.search_field)).setText("ACME");
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.devices_list)).getAdapter().getItemCount());

        ((MaterialToolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.sort_name, 0);
        assertEquals("Ana Ruiz", title(row(a, R.id.devices_list, 0)));
        assertEquals("ben@acme.example", title(row(a, R.id.devices_list, 1)));
    }

    @Test
    public void peerDetailShowsEsimsAndSetsAPolicy() throws Exception {
        MyDevicesClient.createPolicy(ctx, "Field staff", new JSONObject());
        PeerDetailActivity d = openPeer(openTile(), 1);
        await(() -> text(d, R.id.peer_detail_current_esim).contains("ICCID: 8901000000000000001"));
        assertEquals("(customer default)", text(d, R.id.peer_detail_policy));

        d.findViewById(R.id.peer_detail_set_policy).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        pick(4);
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(d, R.id.peer_detail_status).equals(d.getString(R.string.peer_detail_policy_updated)));
        assertEquals("Field staff", text(d, R.id.peer_detail_policy));
        assertEquals("Field staff", MyDevicesClient.list(ctx).peers.get(0).policyName);
    }

    @Test
    public void reissueShowsTheNewActivationAndSignsOutTheDevices() throws Exception {
        PeerDetailActivity d = openPeer(openTile(), 1);
        d.findViewById(R.id.peer_detail_reissue).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        await(() -> text(d, R.id.peer_detail_status).equals("2 devices signed out"));
        TextView message = dialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("activate:ana@acme.example:"));
        assertEquals(0, MyDevicesClient.list(ctx).peers.get(0).deviceCount);
    }

    @Test
    public void reissueAnsweredAfterARotationShowsTheNewActivationOnTheRotatedScreen() throws Exception {
        MyDevicesActivity a = openTile();
        row(a, R.id.devices_list, 1).performClick();
        ActivityController<PeerDetailActivity> c = Robolectric.buildActivity(PeerDetailActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        c.get().findViewById(R.id.peer_detail_reissue).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        RuntimeEnvironment.setQualifiers("+land");
        PeerDetailActivity d = c.configurationChange().get();
        await(() -> text(d, R.id.peer_detail_status).equals("2 devices signed out"));
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().contains("activate:ana@acme.example:"));
    }

    @Test
    public void wipeNeedsTheUsersNameTypedBack() throws Exception {
        PeerDetailActivity d = openPeer(openTile(), 1);
        d.findViewById(R.id.peer_detail_wipe).performClick();
        typeAndConfirm("Ana");
        assertEquals(d.getString(R.string.peer_detail_wipe_mismatch), text(d, R.id.peer_detail_status));

        d.findViewById(R.id.peer_detail_wipe).performClick();
        typeAndConfirm(" ana ruiz ");
        await(() -> text(d, R.id.peer_detail_status).equals("Wipe queued for 2 devices"));
    }

    @Test
    public void wipeOfAUserWithAnEmptyLabelIsNotQueuedOnAnEmptyField() throws Exception {
        MyDevicesActivity a = openTile();
        row(a, R.id.devices_list, 1).performClick();
        PeerDetailActivity d = Robolectric.buildActivity(PeerDetailActivity.class,
                shadowOf(a).getNextStartedActivity().putExtra(PeerDetailActivity.EXTRA_USER_LABEL, "")).setup().get();
        d.findViewById(R.id.peer_detail_wipe).performClick();
        typeAndConfirm("");
        assertEquals(d.getString(R.string.peer_detail_wipe_mismatch), text(d, R.id.peer_detail_status));
    }

    @Test
    public void policyListAnsweredAfterTheListClosedShowsNoPicker() throws Exception {
        MyDevicesActivity a = openTile();
        ((MaterialToolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_modify_policy, 0);
        a.finish();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    private static void typeAndConfirm(String typed) {
        AlertDialog dlg = dialog();
        ((EditText) find(dlg.getWindow().getDecorView(), EditText.class)).setText(typed);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void createPolicyFromTheMenuSendsOnlyTheChangedValues() throws Exception {
        MyDevicesActivity a = openTile();
        ((MaterialToolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_create_policy, 0);
        CreatePolicyActivity c = Robolectric.buildActivity(CreatePolicyActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
        await(() -> c.findViewById(R.id.policy_save).isEnabled());
        ViewGroup fields = c.findViewById(R.id.policy_fields);
        ((MaterialSwitch) fields.findViewWithTag("apps_stocks_disabled")).setChecked(true);
        ((EditText) c.findViewById(R.id.policy_name_input)).setText("No markets");
        c.findViewById(R.id.policy_save).performClick();
        await(c::isFinishing);

        Intent result = shadowOf(c).getResultIntent();
        assertEquals("No markets", result.getStringExtra("policy_name"));
        JSONObject values = MyDevicesClient.getPolicy(ctx, result.getStringExtra("policy_id")).values;
        assertEquals("{\"apps_stocks_disabled\":true}", values.toString());
    }

    @Test
    public void editPolicyFromTheMenuStartsFromItsValuesAndSavesChanges() throws Exception {
        String id = MyDevicesClient.createPolicy(ctx, "Field staff", new JSONObject().put("wireguard_enabled", false)).id;
        MyDevicesActivity a = openTile();
        ((MaterialToolbar) a.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_modify_policy, 0);
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(id, open.getStringExtra("edit_policy_id"));

        CreatePolicyActivity c = Robolectric.buildActivity(CreatePolicyActivity.class, open).setup().get();
        await(() -> c.findViewById(R.id.policy_save).isEnabled());
        MaterialSwitch vpn = c.findViewById(R.id.policy_fields).findViewWithTag("wireguard_enabled");
        assertFalse(vpn.isChecked());
        assertEquals("Field staff", text(c, R.id.policy_name_input));
        vpn.setChecked(true);
        ((EditText) c.findViewById(R.id.policy_fields).findViewWithTag("ptt_relay_url")).setText("wss://relay.example");
        c.findViewById(R.id.policy_save).performClick();
        await(c::isFinishing);
        JSONObject values = MyDevicesClient.getPolicy(ctx, id).values;
        assertEquals(1, values.length());
        assertEquals("wss://relay.example", values.getString("ptt_relay_url"));
    }
}
