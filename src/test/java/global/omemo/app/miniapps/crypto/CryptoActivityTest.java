package global.omemo.app.miniapps.crypto;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.CryptoEndpoints;

import eu.pelnemex.conversations.ui.ShareWithActivity;

import global.omemo.app.policy.PolicyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;

/** The watchlist and address screens, and the rules and errors they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CryptoActivityTest {

    private static final String BTC = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq";

    private final Context ctx = RuntimeEnvironment.getApplication();
    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void addThroughDialog(CryptoActivity screen, String chain, String address) {
        screen.findViewById(R.id.fab_add_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.watch_chain_picker)).setText(chain);
        ((TextView) dialog.findViewById(R.id.watch_address_input)).setText(address);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void addDialogWatchesTheAddressAndShowsTheServersRefusalsInPlainWords() throws Exception {
        CryptoActivity screen = Robolectric.buildActivity(CryptoActivity.class).setup().get();
        addThroughDialog(screen, "BTC", BTC);
        await(() -> text(screen, R.id.crypto_header_subtitle).equals(ctx.getString(R.string.crypto_header_subtitle_fmt, 1)));

        addThroughDialog(screen, "BTC", BTC);
        await(() -> text(screen, R.id.error_banner).equals("You're already watching this address."));
        CryptoEndpoints.setChainActive(activated.portal, "ETH", false);
        addThroughDialog(screen, "ETH", "0x52908400098527886E0F7030069857D2E4169EE7");
        await(() -> text(screen, R.id.error_banner).equals("This chain isn't currently supported. Try another."));
    }

    @Test
    public void serverAlertsShowInTheBannerAndAreAcknowledgedFiveSecondsLater() throws Exception {
        CryptoClient.Watch w = CryptoClient.addWatch(ctx, "BTC", BTC, null);
        CryptoClient.updateWatch(ctx, w.id, null, false, new BigDecimal("0.1"), true, true, true);
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "1", null);
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "-1", null);
        CryptoActivity screen = Robolectric.buildActivity(CryptoActivity.class).setup().get();
        await(() -> text(screen, R.id.crypto_alert_count).equals(ctx.getString(R.string.crypto_alert_count_fmt, 2)));
        assertTrue(text(screen, R.id.crypto_threshold_summary).endsWith("drained 1 BTC"));

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        await(() -> CryptoClient.listAlerts(ctx, null, true, 50).isEmpty());
        assertEquals(2, CryptoClient.listAlerts(ctx, null, false, 50).size());
    }

    @Test
    public void scannedPaymentLinksFillTheAddressAndPickTheirChain() {
        CryptoActivity screen = Robolectric.buildActivity(CryptoActivity.class).setup().get();
        screen.findViewById(R.id.fab_add_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String eth = "0x52908400098527886E0F7030069857D2E4169EE7";
        screen.onQrCodeScanned("ethereum:pay-" + eth + "@1/transfer?value=1");
        assertEquals(eth, text(dialog, R.id.watch_address_input));
        assertEquals("ETH", text(dialog, R.id.watch_chain_picker));
        screen.onQrCodeScanned("bitcoin:" + BTC + "?amount=0.1");
        assertEquals(BTC, text(dialog, R.id.watch_address_input));
        assertEquals("BTC", text(dialog, R.id.watch_chain_picker));
        screen.onQrCodeScanned("hello world");
        assertEquals(BTC, text(dialog, R.id.watch_address_input));
    }

    @Test
    public void anUpperCaseBitcoinQrCodeIsWatchedInItsLowerCaseForm() throws Exception {
        CryptoActivity screen = Robolectric.buildActivity(CryptoActivity.class).setup().get();
        screen.findViewById(R.id.fab_add_address).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.watch_chain_picker)).setText("SOL");
        screen.onQrCodeScanned("BITCOIN:" + BTC.toUpperCase(java.util.Locale.US));
        assertEquals("BTC", text(dialog, R.id.watch_chain_picker));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> !CryptoClient.listWatches(ctx).isEmpty());
        assertEquals(BTC, CryptoClient.listWatches(ctx).get(0).address);
    }

    @Test
    public void aBalanceArrivingAfterTheScreenClosedLeavesItsAlertForTheNextVisit() throws Exception {
        String eth = "0x52908400098527886E0F7030069857D2E4169EE7";
        CryptoClient.Watch quiet = CryptoClient.addWatch(ctx, "BTC", BTC, null);
        CryptoClient.Watch loud = CryptoClient.addWatch(ctx, "ETH", eth, null);
        CryptoClient.updateWatch(ctx, loud.id, null, false, new BigDecimal("0.1"), true, false, false);
        new CryptoAlertCache(ctx).put(quiet.id, BigDecimal.ZERO);
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "1", null);
        CryptoEndpoints.recordTransfer(activated.portal, "ETH", eth, "1", null);
        ActivityController<CryptoActivity> c = Robolectric.buildActivity(CryptoActivity.class).create();
        androidx.recyclerview.widget.RecyclerView rv = c.get().findViewById(R.id.crypto_list);
        ((android.view.ViewGroup) rv.getParent()).removeView(rv); // rows bind only when the test lays them out
        c.start().postCreate(null).resume().visible();
        String one = ctx.getString(R.string.crypto_alert_count_fmt, 1);
        await(() -> text(c.get(), R.id.crypto_alert_count).equals(one));
        rv.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(2000, android.view.View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 2000); // both rows fetch their balances
        Thread.sleep(1000);
        c.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(one, text(c.get(), R.id.crypto_alert_count));
        assertEquals(0, new CryptoAlertCache(ctx).get(quiet.id).balance.signum());
    }

    private static String text(android.app.Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void clientErrorsCarryTheServersWordOrNotActivated() {
        CryptoClient.addWatch(ctx, "BTC", BTC, null);
        try {
            CryptoClient.addWatch(ctx, "BTC", BTC, null);
            fail();
        } catch (Exception e) {
            assertEquals("http_409: already_watched", e.getMessage());
        }
        try {
            CryptoClient.addWatch(ctx, "ETH", "0x123", null);
            fail();
        } catch (Exception e) {
            assertEquals("http_400: invalid_address", e.getMessage());
        }
        new PolicyManager(ctx).clear();
        try {
            CryptoClient.listWatches(ctx);
            fail();
        } catch (Exception e) {
            assertEquals("not_activated", e.getMessage());
        }
    }

    @Test
    public void addressDetailShowsTheBalanceRenamesSetsAlertsSharesAndStopsWatching() throws Exception {
        CryptoClient.Watch w = CryptoClient.addWatch(ctx, "BTC", BTC, "Old name");
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "1.25", "Coinbase");
        Intent open = new Intent(ctx, CryptoAddressDetailActivity.class)
                .putExtra("watch_id", w.id).putExtra("chain", "BTC").putExtra("address", BTC).putExtra("label", "Old name");
        CryptoAddressDetailActivity screen = Robolectric.buildActivity(CryptoAddressDetailActivity.class, open).setup().get();
        await(() -> text(screen, R.id.detail_balance).contains("1.25"));

        shadowOf(screen).clickMenuItem(R.id.action_rename_address);
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        android.widget.EditText name = findEditText(rename.getWindow().getDecorView());
        name.setText("Treasury");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "Treasury".equals(CryptoClient.listWatches(ctx).get(0).label));

        ((TextView) screen.findViewById(R.id.detail_alert_threshold)).setText("-1");
        screen.findViewById(R.id.detail_save_alert_settings).performClick();
        assertEquals(ctx.getString(R.string.crypto_detail_threshold_negative), text(screen, R.id.detail_alert_status));
        ((TextView) screen.findViewById(R.id.detail_alert_threshold)).setText("0.5");
        ((android.widget.CompoundButton) screen.findViewById(R.id.detail_alert_on_drain)).setChecked(true);
        screen.findViewById(R.id.detail_save_alert_settings).performClick();
        await(() -> CryptoClient.listWatches(ctx).get(0).alertOnDrain);
        assertEquals(0, new BigDecimal("0.5").compareTo(CryptoClient.listWatches(ctx).get(0).alertThreshold));

        shadowOf(screen).clickMenuItem(R.id.action_share_address);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(ShareWithActivity.class.getName(), share.getComponent().getClassName());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(BTC));

        shadowOf(screen).clickMenuItem(R.id.action_stop_watching);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(screen::isFinishing);
        assertTrue(CryptoClient.listWatches(ctx).isEmpty());
    }

    private static android.widget.EditText findEditText(android.view.View v) {
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                android.widget.EditText found = findEditText(g.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void localAlertFiresPastTheThresholdAndOnDrainOnlyWhenAskedAndFresh() {
        long now = System.currentTimeMillis();
        CryptoAlertCache.Entry prior = new CryptoAlertCache.Entry(new BigDecimal("2"), now);
        BigDecimal half = new BigDecimal("0.5");
        assertEquals(CryptoAlertDetector.Severity.ALERT, CryptoAlertDetector.detect(new BigDecimal("2.6"), prior, "BTC", half, false).severity);
        assertEquals(CryptoAlertDetector.Severity.NONE, CryptoAlertDetector.detect(new BigDecimal("2.5"), prior, "BTC", half, false).severity);
        assertEquals(CryptoAlertDetector.Severity.NONE, CryptoAlertDetector.detect(new BigDecimal("1"), prior, "BTC", half, false).severity);
        assertEquals(CryptoAlertDetector.Severity.ALERT, CryptoAlertDetector.detect(new BigDecimal("1"), prior, "BTC", half, true).severity);
        CryptoAlertCache.Entry stale = new CryptoAlertCache.Entry(new BigDecimal("2"), now - 8L * 24 * 3600 * 1000);
        assertEquals(CryptoAlertDetector.Severity.NONE, CryptoAlertDetector.detect(new BigDecimal("9"), stale, "BTC", half, false).severity);
        assertEquals(CryptoAlertDetector.Severity.NONE, CryptoAlertDetector.detect(new BigDecimal("9"), null, "BTC", half, false).severity);
    }
}
