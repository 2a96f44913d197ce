package global.omemo.app.miniapps.stocks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import co.silento.chat.R;
import co.silento.stubs.PortalStub;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import global.omemo.app.policy.PolicyManager;

import java.math.BigDecimal;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Each job of the Markets mini-app, from the screen its tile opens, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StocksJobsTest {

    private PortalStub portal;
    private Context ctx;

    @Before
    public void activate() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        portal = PortalStub.start();
        new PolicyManager(ctx).saveActivation(portal.baseUrl(), portal.issueDeviceToken(), 0, new JSONObject());
    }

    @After
    public void stop() {
        portal.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    static int count(Activity a, int list) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) a.findViewById(list)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the dialog's text field and presses a button. */
    static void answer(String input, int button) {
        AlertDialog d = dialog();
        EditText field = findEditText(d.getWindow().getDecorView());
        field.setText(input);
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pick(int position) {
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private StocksActivity openTile() {
        return Robolectric.buildActivity(StocksActivity.class, new Intent(ctx, StocksActivity.class)).setup().get();
    }

    private static void tab(StocksActivity a, int item) {
        ((BottomNavigationView) a.findViewById(R.id.markets_bottom_nav)).setSelectedItemId(item);
    }

    @Test
    public void marketsTabShowsTheChosenMarketsAndCustomizingChangesThem() throws Exception {
        StocksActivity a = openTile();
        await(() -> count(a, R.id.dashboard_list) == 4);
        assertEquals(View.VISIBLE, a.findViewById(R.id.dashboard_pane).getVisibility());

        a.findViewById(R.id.fab_primary).performClick();
        pick(0);
        pick(4);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> count(a, R.id.dashboard_list) == 5);
        assertEquals("ftse100", MarketDashboardPreferences.load(a).get(4));
    }

    @Test
    public void cryptoTabListsCoinsAndAddsOneToANewWatchlist() throws Exception {
        StocksActivity a = openTile();
        tab(a, R.id.markets_tab_crypto);
        await(() -> count(a, R.id.crypto_list) == 4);

        a.findViewById(R.id.fab_primary).performClick();
        answer(" eth ", DialogInterface.BUTTON_POSITIVE);
        answer("Coins", DialogInterface.BUTTON_POSITIVE);
        await(() -> count(a, R.id.watchlists_list) == 1);
        String id = StocksClient.listWatchlists(ctx).get(0).id;
        assertEquals("ETH-USD", StocksClient.getWatchlist(ctx, id).stocks.get(0).symbol);
    }

    @Test
    public void watchlistIsCreatedOpenedAndFilledWithAPricedSymbol() throws Exception {
        StocksActivity a = openTile();
        tab(a, R.id.markets_tab_watchlists);
        a.findViewById(R.id.fab_primary).performClick();
        answer("Tech", DialogInterface.BUTTON_POSITIVE);
        await(() -> count(a, R.id.watchlists_list) == 1);

        RecyclerView list = a.findViewById(R.id.watchlists_list);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        WatchlistDetailActivity detail = Robolectric.buildActivity(WatchlistDetailActivity.class, open).setup().get();
        await(() -> View.VISIBLE == detail.findViewById(R.id.empty_state).getVisibility());

        detail.findViewById(R.id.fab_add_stock).performClick();
        answer("msft", DialogInterface.BUTTON_POSITIVE);
        await(() -> count(detail, R.id.stocks_list) == 1);
        RecyclerView rows = detail.findViewById(R.id.stocks_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals("MSFT", ((TextView) rows.getChildAt(0).findViewById(R.id.stock_symbol)).getText().toString());
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.stock_price)).getText().toString().startsWith("$"));
    }

    @Test
    public void priceAlertSetOnAWatchedSymbolFiresInTheBannerAndIsAcknowledged() throws Exception {
        String wid = StocksClient.createWatchlist(ctx, "Alerts").id;
        StocksClient.StockRow row = StocksClient.addStock(ctx, wid, "NVDA", null);
        WatchlistDetailActivity detail = Robolectric.buildActivity(WatchlistDetailActivity.class,
                new Intent(ctx, WatchlistDetailActivity.class).putExtra("watchlistId", wid)).setup().get();
        await(() -> count(detail, R.id.stocks_list) == 1);
        RecyclerView rows = detail.findViewById(R.id.stocks_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.getChildAt(0).performLongClick();
        pick(0);
        answer(String.valueOf(row.price - 1), DialogInterface.BUTTON_POSITIVE);
        await(() -> {
            try {
                return "ABOVE".equals(StocksClient.listAlerts(ctx, null, true, 50).get(0).direction);
            } catch (Exception e) {
                return false;
            }
        });

        StocksActivity a = openTile();
        TextView banner = a.findViewById(R.id.stocks_alert_banner);
        await(() -> banner.getVisibility() == View.VISIBLE);
        assertTrue(banner.getText().toString().startsWith("⚡ NVDA ↑"));
        banner.performClick();
        await(() -> {
            try {
                return StocksClient.listAlerts(ctx, null, true, 50).isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    public void portfolioTransactionAddedFromTheTabShowsAsAPosition() throws Exception {
        StocksActivity a = openTile();
        tab(a, R.id.markets_tab_portfolio);
        a.findViewById(R.id.fab_primary).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        AddTransactionActivity add = Robolectric.buildActivity(AddTransactionActivity.class, open).setup().get();
        ((EditText) add.findViewById(R.id.add_tx_symbol)).setText("aapl");
        ((EditText) add.findViewById(R.id.add_tx_shares)).setText("10");
        ((EditText) add.findViewById(R.id.add_tx_price)).setText("100");
        ((EditText) add.findViewById(R.id.add_tx_fee)).setText("1");
        add.findViewById(R.id.add_tx_save).performClick();
        await(add::isFinishing);

        StocksActivity again = openTile();
        tab(again, R.id.markets_tab_portfolio);
        await(() -> count(again, R.id.positions_list) == 1);
        StocksClient.Position p = StocksClient.getPortfolio(ctx).positions.get(0);
        assertEquals("AAPL", p.symbol);
        assertEquals(0, new BigDecimal("100.1").compareTo(p.avgCost));
        assertTrue(text(again, R.id.totals_realized).endsWith("+$0.00000000"));
    }

    @Test
    public void stockDetailShowsQuoteChartPositionTransactionsAndNewsAndDeletesATransaction() throws Exception {
        StocksClient.addTransaction(ctx, "AMZN", "BUY", new BigDecimal("2"), new BigDecimal("50"), null,
                "2025-01-02T10:00:00.000Z", null);
        StockDetailActivity d = Robolectric.buildActivity(StockDetailActivity.class,
                new Intent(ctx, StockDetailActivity.class).putExtra("symbol", "AMZN")).setup().get();
        await(() -> count(d, R.id.stock_news_list) == 3 && count(d, R.id.transactions_list) == 1
                && text(d, R.id.chart_status).equals("78 points") && text(d, R.id.quote_price).startsWith("$"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.position_card).getVisibility());
        assertEquals("2 shares @ $50.00", text(d, R.id.position_shares_avg));

        d.findViewById(R.id.chart_range_1y).performClick();
        await(() -> text(d, R.id.chart_status).equals("252 points"));

        RecyclerView txs = d.findViewById(R.id.transactions_list);
        txs.getChildAt(0).performLongClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> d.findViewById(R.id.position_card).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, d.findViewById(R.id.transactions_empty).getVisibility());
    }

    @Test
    public void fullScreenChartLoadsRangesAndKeepsTheChosenStyle() throws Exception {
        StockDetailActivity d = Robolectric.buildActivity(StockDetailActivity.class,
                new Intent(ctx, StockDetailActivity.class).putExtra("symbol", "TSLA")).setup().get();
        d.findViewById(R.id.chart_fullscreen).performClick();
        Intent open = shadowOf(d).getNextStartedActivity();
        StockChartFullscreenActivity f = Robolectric.buildActivity(StockChartFullscreenActivity.class, open).setup().get();
        await(() -> text(f, R.id.fullscreen_chart_status).equals("78 points"));
        assertEquals("TSLA", text(f, R.id.fullscreen_chart_title));

        f.findViewById(R.id.fullscreen_range_3m).performClick();
        await(() -> text(f, R.id.fullscreen_chart_status).equals("64 points"));
        f.findViewById(R.id.fullscreen_chart_style_candles).performClick();
        assertTrue(StockChartPreferences.useCandlesticks(f));
    }
}
