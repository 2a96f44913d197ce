package global.omemo.app.miniapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.activity.SettingsActivity;
import eu.pelnemex.conversations.ui.fragment.settings.MainSettingsFragment;

import global.omemo.app.calls.CallHistoryActivity;
import global.omemo.app.miniapps.oncall.OnCallScheduleActivity;
import global.omemo.app.policy.PolicyManager;
import global.omemo.app.settings.WireGuardSettingsFragment;
import global.omemo.app.wireguard.WireGuardManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelecomManager;

/** The hub's jobs from its bottom navigation: the Apps grid, the settings pages, the call history. */
@RunWith(RobolectricTestRunner.class)
public class AppsHubJobsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** Taps the hub's tab and opens the screen it starts. */
    static <T extends Activity> T openTab(int item, Class<T> screen) throws Exception {
        final Activity hub = Screens.launch();
        ((BottomNavigationView) hub.findViewById(R.id.bottom_nav)).setSelectedItemId(item);
        final Intent started = shadowOf(hub).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup().get();
    }

    static View row(Activity a, int list, int position) {
        final RecyclerView rv = a.findViewById(list);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 4000);
        return rv.getChildAt(position);
    }

    @Test
    public void appsTabListsTheRegistryTilesAndATileOpensItsApp() throws Exception {
        final AppsActivity apps = openTab(R.id.nav_apps, AppsActivity.class);
        final RecyclerView grid = apps.findViewById(R.id.apps_grid);
        assertEquals(MiniAppRegistry.active(ctx).size(), grid.getAdapter().getItemCount());
        int onCall = -1;
        for (int i = 0; i < MiniAppRegistry.active(ctx).size(); i++) {
            if ("oncall".equals(MiniAppRegistry.active(ctx).get(i).id())) onCall = i;
        }
        final View tile = row(apps, R.id.apps_grid, onCall);
        assertEquals(ctx.getString(R.string.miniapp_oncall_label),
                ((TextView) tile.findViewById(R.id.miniapp_label)).getText().toString());
        tile.performClick();
        assertEquals(OnCallScheduleActivity.class.getName(),
                shadowOf(apps).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingsTabOpensTheSettingsPagesAndBackReturns() throws Exception {
        final SettingsActivity settings = openTab(R.id.nav_settings, SettingsActivity.class);
        final PreferenceFragmentCompat main = (PreferenceFragmentCompat) page(settings);
        assertTrue(main instanceof MainSettingsFragment);
        main.findPreference("wireguard").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final WireGuardSettingsFragment wg = (WireGuardSettingsFragment) page(settings);
        // No wireguard_enabled policy: the tunnel switch is off and says so.
        assertEquals(ctx.getString(R.string.wg_pref_enabled_summary_policy_off),
                wg.findPreference("wg_enabled").getSummary().toString());
        settings.findViewById(R.id.back_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page(settings) instanceof MainSettingsFragment);
        settings.findViewById(R.id.back_button).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void wireGuardModeChangeEndingAfterThePageClosedStillApplies() throws Exception {
        final SettingsActivity settings = openTab(R.id.nav_settings, SettingsActivity.class);
        new PolicyManager(ctx).applyJson(1, new JSONObject().put("wireguard_enabled", true));
        ((PreferenceFragmentCompat) page(settings)).findPreference("wireguard").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final Preference only = ((PreferenceFragmentCompat) page(settings)).findPreference("wg_only");
        settings.getSupportFragmentManager().popBackStackImmediate();
        // The worker takes the change only after the page has closed.
        only.getOnPreferenceChangeListener().onPreferenceChange(only, true);
        ChatBackend.await(() -> WireGuardManager.get(ctx).getMode() == WireGuardManager.RoutingMode.FULL_TUNNEL);
    }

    private static Fragment page(SettingsActivity settings) {
        return settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void callsTabListsPastCallsAndATapCallsBack() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        try {
            final Account account = ChatBackend.newAccount(service);
            DatabaseBackend.getInstance(ctx).getWritableDatabase().execSQL(
                    "INSERT INTO messages (uuid, conversationUuid, counterpart, timeSent, status, type) VALUES (?, ?, ?, ?, ?, ?)",
                    new Object[]{"c1", "conv", "bob@chat.local", 1_700_000_000_000L, 2, 6});
            final CallHistoryActivity calls = openTab(R.id.nav_calls, CallHistoryActivity.class);
            ChatBackend.await(() -> calls.xmppConnectionServiceBound);
            final View call = row(calls, R.id.calls_list, 0);
            assertEquals("bob@chat.local", ((TextView) call.findViewById(R.id.call_counterpart)).getText().toString());
            assertEquals(ctx.getString(R.string.call_history_outgoing), ((TextView) call.findViewById(R.id.call_meta)).getText().toString());
            call.performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            final ShadowTelecomManager telecom = shadowOf(ctx.getSystemService(TelecomManager.class));
            final ShadowTelecomManager.OutgoingCallRecord placed = telecom.getOnlyOutgoingCall();
            assertEquals("bob@chat.local", placed.address.getSchemeSpecificPart());
            assertEquals(account.uuid, ((android.telecom.PhoneAccountHandle) placed.extras
                    .getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE)).getId());
        } finally {
            ChatBackend.shutdown();
        }
    }
}
