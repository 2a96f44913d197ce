package global.omemo.app.miniapps.crypto.sentinel;

import static co.silento.chat.ChatBackend.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import org.robolectric.RuntimeEnvironment;

import co.silento.chat.ActivatedPortal;
import co.silento.chat.R;
import co.silento.stubs.CryptoEndpoints;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import eu.pelnemex.conversations.ui.ShareWithActivity;

import global.omemo.app.miniapps.crypto.CryptoActivity;
import global.omemo.app.miniapps.crypto.CryptoClient;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The crypto tile's screen and the Sentinel screens it leads to, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SentinelShellActivityTest {

    static final String BTC = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq";
    private final Context ctx = RuntimeEnvironment.getApplication();
    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    private String watchWithLargeTransferRule() throws Exception {
        CryptoClient.Watch w = CryptoClient.addWatch(ctx, "BTC", BTC, "Cold wallet");
        CryptoClient.SentinelAlertSpec spec = new CryptoClient.SentinelAlertSpec();
        spec.largeTransfer = new java.math.BigDecimal("1");
        CryptoClient.updateSentinelAlerts(ctx, w.id, spec);
        return w.id;
    }

    private SentinelShellActivity openTile() {
        return Robolectric.buildActivity(SentinelShellActivity.class, new Intent(ctx, SentinelShellActivity.class))
                .setup().get();
    }

    @Test
    public void feedTabListsTheAlertsTheWatchRaised() throws Exception {
        watchWithLargeTransferRule();
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "2.5", "Kraken");
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "0.1", null); // below the rule: no alert

        SentinelShellActivity shell = openTile();
        LinearLayout rows = shell.findViewById(R.id.sentinel_feed_list_container);
        await(() -> rows.getChildCount() == 1);
        assertEquals("2.5 BTC", ((TextView) rows.getChildAt(0).findViewById(R.id.sentinel_alert_row_title)).getText().toString());
    }

    @Test
    public void tabsLeftBeforeTheirAlertsArriveDropThem() throws Exception {
        watchWithLargeTransferRule();
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "2.5", "Kraken");
        SentinelShellActivity shell = openTile();
        LinearLayout feed = shell.findViewById(R.id.sentinel_feed_list_container);
        await(() -> feed.getChildCount() == 1);
        BottomNavigationView nav = shell.findViewById(R.id.sentinel_bottom_nav);
        for (int tab : new int[]{R.id.sentinel_nav_alerts, R.id.sentinel_nav_feed, R.id.sentinel_nav_alerts}) {
            nav.setSelectedItemId(tab);
            shell.getSupportFragmentManager().executePendingTransactions();
            Thread.sleep(500); // the tab's load posts its alerts, which arrive after the next tab is chosen
        }
        await(() -> shell.findViewById(R.id.sentinel_alerts_hero_card).getVisibility() == View.VISIBLE);
    }

    @Test
    public void alertsTabSharesTheNewestAlertAsAChatCardAndOpensItsDetail() throws Exception {
        watchWithLargeTransferRule();
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "3", "Binance");
        SentinelShellActivity shell = openTile();
        LinearLayout feed = shell.findViewById(R.id.sentinel_feed_list_container);
        await(() -> feed.getChildCount() == 1); // the feed has loaded before the tab changes
        BottomNavigationView nav = shell.findViewById(R.id.sentinel_bottom_nav);
        nav.setSelectedItemId(R.id.sentinel_nav_alerts);
        await(() -> {
            View hero = shell.findViewById(R.id.sentinel_alerts_hero_card);
            return hero != null && hero.getVisibility() == View.VISIBLE;
        });

        shell.findViewById(R.id.sentinel_alerts_hero_share).performClick();
        Intent share = shadowOf(shell).getNextStartedActivity();
        assertEquals(ShareWithActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("MARKET_ALERT_CRYPTO"));

        shell.findViewById(R.id.sentinel_alerts_hero_view).performClick();
        Intent detailIntent = shadowOf(shell).getNextStartedActivity();
        AlertDetailActivity detail = Robolectric.buildActivity(AlertDetailActivity.class, detailIntent).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.alertdetail_amount)).getText().toString().contains("3"));
    }

    @Test
    public void addWatchSavesTheAddressWithTheChosenCategory() throws Exception {
        SentinelShellActivity shell = openTile();
        ((BottomNavigationView) shell.findViewById(R.id.sentinel_bottom_nav)).setSelectedItemId(R.id.sentinel_nav_add_watch);
        Intent add = shadowOf(shell).getNextStartedActivity();
        AddWatchActivity screen = Robolectric.buildActivity(AddWatchActivity.class, add).setup().get();
        screen.findViewById(R.id.sentinel_addwatch_whale).performClick();
        ((TextView) screen.findViewById(R.id.sentinel_addwatch_address)).setText(BTC);
        ((TextView) screen.findViewById(R.id.sentinel_addwatch_label)).setText("Whale 1");
        screen.findViewById(R.id.sentinel_addwatch_save).performClick();
        await(screen::isFinishing);

        CryptoClient.Watch saved = CryptoClient.listWatches(ctx).get(0);
        assertEquals("WHALE_ENTITY", saved.category);
        assertEquals("Whale 1", saved.label);
    }

    @Test
    public void createAlertRuleForAPickedWatch() throws Exception {
        CryptoClient.Watch w = CryptoClient.addWatch(ctx, "BTC", BTC, "Treasury");
        SentinelShellActivity shell = openTile();
        ((BottomNavigationView) shell.findViewById(R.id.sentinel_bottom_nav)).setSelectedItemId(R.id.sentinel_nav_create_alert);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        pick.getListView().performItemClick(null, 0, 0);
        Intent create = shadowOf(shell).getNextStartedActivity();
        assertEquals(w.id, create.getStringExtra(CreateAlertActivity.EXTRA_WATCH_ID));

        CreateAlertActivity screen = Robolectric.buildActivity(CreateAlertActivity.class, create).setup().get();
        screen.findViewById(R.id.sentinel_alert_kind_large_transfer).performClick();
        ((TextView) screen.findViewById(R.id.sentinel_alert_threshold_value)).setText("5");
        screen.findViewById(R.id.sentinel_alert_save).performClick();
        await(screen::isFinishing);
        assertEquals(0, new java.math.BigDecimal("5").compareTo(CryptoClient.listWatches(ctx).get(0).alertLargeTransfer));
    }

    @Test
    public void watchlistOpensFromTheShellAndShowsBalancesInDollars() throws Exception {
        CryptoEndpoints.setPrice(activated.portal, "bitcoin", 60000);
        CryptoClient.addWatch(ctx, "BTC", BTC, "Savings");
        CryptoEndpoints.recordTransfer(activated.portal, "BTC", BTC, "0.5", null);
        SentinelShellActivity shell = openTile();
        ((BottomNavigationView) shell.findViewById(R.id.sentinel_bottom_nav)).setSelectedItemId(R.id.sentinel_nav_watchlist);
        Intent open = shadowOf(shell).getNextStartedActivity();
        assertEquals(CryptoActivity.class.getName(), open.getComponent().getClassName());

        Activity list = Robolectric.buildActivity(CryptoActivity.class, open).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = list.findViewById(R.id.crypto_list);
        await(() -> {
            rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 1080, 2000);
            View row = rv.getChildCount() == 0 ? null : rv.getChildAt(0);
            return row != null && ((TextView) row.findViewById(R.id.crypto_usd)).getText().toString().contains("30,000");
        });
        assertNotNull(rv.getChildAt(0));
    }
}
