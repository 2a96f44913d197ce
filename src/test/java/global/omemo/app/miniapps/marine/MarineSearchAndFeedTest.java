package global.omemo.app.miniapps.marine;

import static co.silento.chat.ChatBackend.await;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;

import co.silento.chat.ActivatedPortal;
import co.silento.stubs.MarineEndpoints;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MarineSearchAndFeedTest {

    @Rule public final ActivatedPortal activated = new ActivatedPortal();

    @After
    public void tearDown() {
        System.clearProperty(NominatimGeocoder.ORIGIN_PROPERTY);
    }

    @Test
    public void placeSearchGoesToTheConfiguredGeocoderAndReturnsItsBox() throws Exception {
        System.setProperty(NominatimGeocoder.ORIGIN_PROPERTY, activated.portal.baseUrl());
        final AtomicReference<Object> out = new AtomicReference<>();
        final NominatimGeocoder geocoder = new NominatimGeocoder();
        geocoder.search("gibraltar", new NominatimGeocoder.Callback() {
            @Override public void onResult(NominatimGeocoder.GeocodeResult result) { out.set(result); }
            @Override public void onError(String message) { out.set(message); }
        });
        await(() -> out.get() != null);
        final NominatimGeocoder.GeocodeResult hit = (NominatimGeocoder.GeocodeResult) out.get();
        assertEquals("Strait of Gibraltar", hit.displayName);
        assertEquals(35.8, hit.southLat, 1e-9);
        assertEquals(-5.2, hit.eastLon, 1e-9);

        out.set(null);
        geocoder.search("atlantis", new NominatimGeocoder.Callback() {
            @Override public void onResult(NominatimGeocoder.GeocodeResult result) { out.set(result); }
            @Override public void onError(String message) { out.set(message); }
        });
        await(() -> out.get() != null);
        assertEquals("No matching place", out.get());
    }

    @Test
    public void feedHoldsTheFreshVesselsInTheBox() throws Exception {
        final Instant now = Instant.now();
        MarineEndpoints.report(activated.portal, 224000001L, "ALPHA", 36.0, -5.4, 12.5, 80.0, now.minusSeconds(60));
        MarineEndpoints.report(activated.portal, 224000002L, "BRAVO", 36.1, -5.3, 0.0, null, now.minusSeconds(3600));
        MarineEndpoints.report(activated.portal, 224000003L, "CHARLIE", 40.0, -5.3, 3.0, 10.0, now);
        final MarineCacheClient.Result result =
                MarineCacheClient.fetch(context(), new MarineCacheClient.Bbox(35.5, -6.0, 36.5, -5.0), 30);
        assertEquals(1, result.vessels.size());
        final VesselUpdate v = result.vessels.get(0);
        assertEquals(224000001L, v.mmsi);
        assertEquals("ALPHA", v.name);
        assertEquals(12.5, v.sog, 1e-9);
        assertEquals(now.minusSeconds(60).toEpochMilli() / 1000, v.timestampMillis / 1000);
    }
}
