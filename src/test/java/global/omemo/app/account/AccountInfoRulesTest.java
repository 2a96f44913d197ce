package global.omemo.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.R;

import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.persistance.DatabaseBackend;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.xmpp.Jid;

import global.omemo.app.notify.NewDeviceNotifier;
import global.omemo.app.policy.PolicyManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;

/** Rules under the account info jobs: which accounts can be removed and what removal does, new-device alerts, the kept identity. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoRulesTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void onlyASecondaryAccountIsRemovedAndRemovalForgetsItEverywhere() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        try {
            final Account primary = ChatBackend.newAccount(service);
            final Account second = ChatBackend.newAccount(service);
            final PolicyManager pm = new PolicyManager(ctx);
            final String secondJid = second.getJid().asBareJid().toString();
            pm.saveJid(primary.getJid().asBareJid().toString());
            pm.recordActivatedAccount(secondJid, activated.portal.baseUrl(), "dt_second", 0, new JSONObject(), null, false);

            final AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
            ChatBackend.await(() -> info.xmppConnectionServiceBound);
            final ViewGroup removable = info.findViewById(R.id.account_remove_container);
            assertEquals(1, removable.getChildCount());
            assertEquals(ctx.getString(R.string.account_info_remove_account_row, secondJid),
                    ((TextView) removable.getChildAt(0)).getText().toString());
            removable.getChildAt(0).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            assertEquals(1, service.getAccounts().size());
            assertEquals(primary, service.getAccounts().get(0));
            assertEquals(1, DatabaseBackend.getInstance(ctx).getAccounts().size());
            assertFalse(pm.getAccountJids().iterator().hasNext());
            assertEquals(0, removable.getChildCount());
        } finally {
            ChatBackend.shutdown();
        }
    }

    @Test
    public void anOnlineAccountGetsAGreenDot() throws Exception {
        final XmppConnectionService service = ChatBackend.install();
        try {
            ChatBackend.newAccount(service);
            final AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
            ChatBackend.await(() -> info.xmppConnectionServiceBound);
            final Spanned jid = (Spanned) ((TextView) info.findViewById(R.id.account_jid)).getText();
            final ForegroundColorSpan[] dot = jid.getSpans(0, jid.length(), ForegroundColorSpan.class);
            assertEquals(0xFF4CAF50, dot[0].getForegroundColor());
        } finally {
            ChatBackend.shutdown();
        }
    }

    @Test
    public void theFirstDeviceListIsABaselineAndOnlyAddedOtherDevicesAlert() {
        final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NewDeviceNotifier.onOwnDeviceListChanged(ctx, "a@chat.local", Set.of(1, 2), 1, true);
        NewDeviceNotifier.onOwnDeviceListChanged(ctx, "a@chat.local", Set.of(1), 1, true);
        // This device's own id never counts as new.
        NewDeviceNotifier.onOwnDeviceListChanged(ctx, "b@chat.local", Set.of(7), 7, true);
        NewDeviceNotifier.onOwnDeviceListChanged(ctx, "b@chat.local", Set.of(7), 7, true);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        NewDeviceNotifier.onOwnDeviceListChanged(ctx, "a@chat.local", Set.of(1, 3), 1, true);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertEquals(ctx.getString(R.string.new_device_notification_body, "a@chat.local", 2),
                shadowOf(nm).getAllNotifications().get(0).extras.getString("android.text"));
    }

    @Test
    public void eachAccountKeepsItsOwnIdentityAcrossRestarts() throws Exception {
        final Account a = new Account(Jid.of("a@chat.local"), "pw");
        final Account b = new Account(Jid.of("b@chat.local"), "pw");
        final AxolotlService first = new AxolotlService(ctx, a);
        final AxolotlService again = new AxolotlService(ctx, a);
        assertEquals(first.getOwnFingerprint(), again.getOwnFingerprint());
        assertEquals(first.getAxolotlStore().getLocalRegistrationId(), again.getAxolotlStore().getLocalRegistrationId());
        assertEquals(Set.of(first.getAxolotlStore().getLocalRegistrationId()), again.getOwnDeviceIds());
        assertNotEquals(first.getOwnFingerprint(), new AxolotlService(ctx, b).getOwnFingerprint());
        // A device list for another address leaves the account's own list alone.
        again.registerDevices(Jid.of("b@chat.local"), Set.of(5, 6));
        assertEquals(1, again.getOwnDeviceIds().size());
    }
}
