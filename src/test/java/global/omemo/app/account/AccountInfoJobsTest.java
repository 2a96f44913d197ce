package global.omemo.app.account;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.ChatBackend;
import co.silento.chat.R;
import co.silento.chat.Screens;
import co.silento.stubs.PolicyEndpoints;

import eu.pelnemex.conversations.crypto.axolotl.AxolotlService;
import eu.pelnemex.conversations.entities.Account;
import eu.pelnemex.conversations.services.XmppConnectionService;
import eu.pelnemex.conversations.ui.ActivationActivity;
import eu.pelnemex.conversations.utils.CryptoHelper;

import global.omemo.app.miniapps.esim.EsimActivityTest;
import global.omemo.app.miniapps.esim.EsimStore;
import global.omemo.app.policy.PolicyManager;
import global.omemo.app.wipe.RemoteWipeActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Set;

/** The account info screen from the hub's menu and from the new-device notification. */
@RunWith(RobolectricTestRunner.class)
public class AccountInfoJobsTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();
    private final Context ctx = RuntimeEnvironment.getApplication();
    private XmppConnectionService service;
    private Account account;

    @Before
    public void signIn() throws Exception {
        service = ChatBackend.install();
        account = ChatBackend.newAccount(service);
    }

    @After
    public void signOut() throws Exception {
        ChatBackend.shutdown();
        System.clearProperty("silento.esim.store.origin");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void hubMenuOpensAccountInfoWithSubscriptionFingerprintAndItsActions() throws Exception {
        PolicyEndpoints.setUserStatus(activated.portal, activated.token, "ACTIVE", new JSONObject()
                .put("status", "ACTIVE").put("entitled", true)
                .put("current_period_start", Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(Duration.ofDays(10)).toString())
                .put("current_period_end", Instant.now().truncatedTo(ChronoUnit.SECONDS).plus(Duration.ofDays(20)).plusSeconds(3600).toString()));
        final Activity hub = Screens.launch();
        shadowOf(hub).clickMenuItem(R.id.action_account_info);
        final Intent opened = shadowOf(hub).getNextStartedActivity();
        assertEquals(AccountInfoActivity.class.getName(), opened.getComponent().getClassName());
        final AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class, opened).setup().get();

        // The policy poll the screen starts brings the subscription in.
        await(() -> ctx.getString(R.string.account_info_status_active).equals(text(info, R.id.subscription_status)));
        assertTrue(text(info, R.id.subscription_days_left).startsWith("20 days left"));
        assertTrue(text(info, R.id.account_jid).startsWith(account.getJid().asBareJid().toString()));
        final String fingerprint = account.getXmppConnection().getAxolotlService().getOwnFingerprint();
        assertEquals(CryptoHelper.prettifyFingerprint(fingerprint.substring(2)), text(info, R.id.omemo_fingerprint));
        assertTrue(text(info, R.id.omemo_fingerprint).matches("([0-9a-f]{8} ){7}[0-9a-f]{8}"));
        assertEquals(ctx.getString(R.string.account_info_app_lock_off), text(info, R.id.app_lock_status));

        ((View) info.findViewById(R.id.account_jid).getParent()).findViewWithTag("omemo_add_account_btn").performClick();
        final Intent add = shadowOf(info).getNextStartedActivity();
        assertEquals(ActivationActivity.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra("global.omemo.app.ADD_ACCOUNT", false));
        info.findViewById(R.id.remote_wipe_access).performClick();
        assertEquals(RemoteWipeActivity.class.getName(),
                shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void twoBoughtEsimsShowTheCurrentOneWithItsDatesOnAccountInfo() throws Exception {
        System.setProperty("silento.esim.store.origin", activated.portal.baseUrl());
        EsimActivityTest.pay(activated.portal, EsimStore.startCheckout(ctx, "eu-5gb-30d"));
        EsimActivityTest.pay(activated.portal, EsimStore.startCheckout(ctx, "us-1gb-7d"));
        final Activity hub = Screens.launch();
        shadowOf(hub).clickMenuItem(R.id.action_account_info);
        final AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class,
                shadowOf(hub).getNextStartedActivity()).setup().get();

        await(() -> "USA 1 GB".equals(text(info, R.id.esim_iccid)));
        final JSONObject esim = new JSONObject(new PolicyManager(ctx).getEsimJson());
        final java.text.DateFormat day = android.text.format.DateFormat.getMediumDateFormat(ctx);
        final String activatedOn = day.format(Date.from(Instant.parse(esim.getString("activated_at"))));
        final String expiresOn = day.format(Date.from(Instant.parse(esim.getString("expires_at"))));
        assertTrue(text(info, R.id.esim_expiry), text(info, R.id.esim_expiry).endsWith(
                ctx.getString(R.string.account_info_esim_activated_fmt, activatedOn) + "  ·  "
                        + ctx.getString(R.string.account_info_expires_on_fmt, expiresOn)));
    }

    @Test
    public void aNewDeviceOnTheAccountIsNotifiedAndTheNotificationOpensAccountInfo() throws Exception {
        final AxolotlService axolotl = account.getXmppConnection().getAxolotlService();
        // the lists below stand for what the server would send; its own (OMEMO's PEP) stay out
        account.getXmppConnection().disconnect();
        final int own = axolotl.getAxolotlStore().getLocalRegistrationId();
        final NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        axolotl.registerDevices(account.getJid(), Set.of(own));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        axolotl.registerDevices(account.getJid(), Set.of(own, 4242));

        final Notification alert = shadowOf(nm).getAllNotifications().get(0);
        final Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(AccountInfoActivity.class.getName(), tap.getComponent().getClassName());
        final AccountInfoActivity info = Robolectric.buildActivity(AccountInfoActivity.class, tap).setup().get();
        await(() -> info.findViewById(R.id.multidevice_notice).getVisibility() == View.VISIBLE);
        assertEquals(ctx.getString(R.string.account_info_multidevice_notice, 2), text(info, R.id.multidevice_notice));
    }
}
