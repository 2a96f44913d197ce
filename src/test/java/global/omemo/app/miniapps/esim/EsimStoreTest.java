package global.omemo.app.miniapps.esim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EsimStoreTest {

    private static EsimStore.Plan plan(int dataMb, boolean unlimited, String label, int cents, String currency) {
        return new EsimStore.Plan("p", "Plan", dataMb, unlimited, 30, cents, currency, label, null);
    }

    @Test
    public void dataAllowanceWording() {
        assertEquals("Europe 10", EsimStore.describeData(plan(0, true, "Europe 10", 0, "USD")));
        assertEquals("Unlimited", EsimStore.describeData(plan(1024, true, "", 0, "USD")));
        assertEquals("", EsimStore.describeData(plan(0, false, null, 0, "USD")));
        assertEquals("500 MB", EsimStore.describeData(plan(500, false, null, 0, "USD")));
        assertEquals("2 GB", EsimStore.describeData(plan(1536, false, null, 0, "USD")));
        assertEquals("1 GB", EsimStore.describeData(plan(1500, false, null, 0, "USD")));
    }

    @Test
    public void priceWording() {
        assertEquals("$5", EsimStore.describePrice(plan(0, false, null, 500, "usd")));
        assertEquals("EUR 12.50", EsimStore.describePrice(plan(0, false, null, 1250, "EUR")));
    }
}
