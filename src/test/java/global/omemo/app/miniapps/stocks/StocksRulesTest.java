package global.omemo.app.miniapps.stocks;

import static global.omemo.app.miniapps.stocks.StocksJobsTest.await;
import static global.omemo.app.miniapps.stocks.StocksJobsTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import co.silento.chat.R;
import co.silento.stubs.PortalStub;

import com.sun.net.httpserver.HttpServer;

import global.omemo.app.policy.PolicyManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the Markets jobs rest on: money formatting, symbols, candles, chart scaling and windows, errors. */
@RunWith(RobolectricTestRunner.class)
public class StocksRulesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void moneyUsesPrecisionTiersAndSignsGoBeforeTheDollar() {
        assertEquals("$1,234.50", StocksActivity.formatMoney(1234.5));
        assertEquals("$0.5000", StocksActivity.formatMoney(0.5));
        assertEquals("$0.00012300", StocksActivity.formatMoney(0.000123));
        assertEquals("—", StocksActivity.formatMoney((Double) null));
        assertEquals("-$12.50", StocksActivity.formatSigned(-12.5));
        assertEquals("+$3.00", StocksActivity.formatSigned(3.0));
    }

    @Test
    public void cryptoSymbolsAreNormalizedToUsdPairs() {
        assertEquals("BTC-USD", StocksActivity.normalizeCryptoSymbol(" btc "));
        assertEquals("BTC-USD", StocksActivity.normalizeCryptoSymbol("BTC-USD"));
        assertNull(StocksActivity.normalizeCryptoSymbol("ETH-EUR"));
        assertNull(StocksActivity.normalizeCryptoSymbol(""));
    }

    @Test
    public void candlesAreMadeSelfConsistent() throws Exception {
        StocksClient.Candle c = new StocksClient.Candle(new JSONObject("{\"t\":1,\"o\":12,\"h\":11,\"l\":0,\"c\":10}"));
        assertEquals(12, c.o, 0);
        assertEquals(12, c.h, 0);
        assertEquals(10, c.l, 0);
    }

    @Test
    public void chartsScalePricesIntoTheBoxWithTheHighOnTop() throws Exception {
        StocksClient.Candle a = new StocksClient.Candle(new JSONObject("{\"o\":10,\"h\":12,\"l\":9,\"c\":11}"));
        StocksClient.Candle b = new StocksClient.Candle(new JSONObject("{\"o\":11,\"h\":15,\"l\":10,\"c\":14}"));
        double[] range = MarketSparklineView.priceRange(Arrays.asList(a, b), 0, 2);
        assertArrayEquals(new double[] {9, 15}, range, 0);
        assertEquals(10f, MarketSparklineView.priceToY(15, 9, 15, 10, 60), 0.001f);
        assertEquals(70f, MarketSparklineView.priceToY(9, 9, 15, 10, 60), 0.001f);
        assertEquals(40f, MarketSparklineView.priceToY(12, 12, 12, 10, 60), 0.001f);
    }

    @Test
    public void zoomWindowStaysInsideTheCandlesAndShowsAtLeastTen() {
        assertArrayEquals(new int[] {0, 100}, StockChartView.window(100, 100, 100));
        assertArrayEquals(new int[] {33, 100}, StockChartView.window(100, 67, 100));
        assertArrayEquals(new int[] {90, 100}, StockChartView.window(100, 3, 100));
        assertArrayEquals(new int[] {0, 40}, StockChartView.window(100, 40, 7));
        assertArrayEquals(new int[] {0, 5}, StockChartView.window(5, 1, 5));
        assertEquals(105.0, StockChartView.fibonacciPrice(100, 110, 0.5), 1e-9);
        assertEquals(110.0, StockChartView.fibonacciPrice(100, 110, 0), 1e-9);
    }

    @Test
    public void addTransactionRefusesBadInputAndShowsTheServersRefusal() throws Exception {
        PortalStub portal = PortalStub.start();
        try {
            new PolicyManager(ctx).saveActivation(portal.baseUrl(), portal.issueDeviceToken(), 0, new JSONObject());
            AddTransactionActivity add = Robolectric.buildActivity(AddTransactionActivity.class,
                    new Intent(ctx, AddTransactionActivity.class).putExtra("prefillSymbol", "BTC-USD")).setup().get();
            ((EditText) add.findViewById(R.id.add_tx_shares)).setText("0");
            ((EditText) add.findViewById(R.id.add_tx_price)).setText("10");
            add.findViewById(R.id.add_tx_save).performClick();
            assertEquals(add.getString(R.string.stocks_tx_shares_invalid), text(add, R.id.add_tx_status));

            ((EditText) add.findViewById(R.id.add_tx_shares)).setText("1");
            ((EditText) add.findViewById(R.id.add_tx_fee)).setText("-2");
            add.findViewById(R.id.add_tx_save).performClick();
            assertEquals(add.getString(R.string.stocks_tx_fee_invalid), text(add, R.id.add_tx_status));

            ((EditText) add.findViewById(R.id.add_tx_fee)).setText("");
            add.findViewById(R.id.add_tx_kind_sell).performClick();
            add.findViewById(R.id.add_tx_save).performClick();
            await(() -> text(add, R.id.add_tx_status).equals("Couldn't save: http_409: insufficient_shares"));
            assertEquals(View.VISIBLE, add.findViewById(R.id.add_tx_status).getVisibility());
        } finally {
            portal.stop();
        }
    }

    @Test
    public void clientErrorsNameTheStatusAndTheServersReason() throws Exception {
        assertError("not_activated", 0, null);
        assertError("http_404: gone", 404, "{\"error\":\"gone\"}");
        assertError("http_502: bad gateway", 502, "bad gateway");
        assertError("http_500", 500, "");
        assertError("non_json_response", 200, "<html>");
    }

    private void assertError(String expected, int status, String body) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        try {
            String base = body == null ? null : "http://127.0.0.1:" + server.getAddress().getPort();
            new PolicyManager(ctx).saveActivation(base, "dt_test", 0, new JSONObject());
            StocksClient.listWatchlists(ctx);
            fail("no error");
        } catch (IOException e) {
            assertEquals(expected, e.getMessage());
        } finally {
            server.stop(0);
        }
    }
}
