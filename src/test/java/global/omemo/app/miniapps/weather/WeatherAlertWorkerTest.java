package global.omemo.app.miniapps.weather;

import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestListenableWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import co.silento.stubs.PortalStub;
import co.silento.stubs.WeatherEndpoints;

import global.omemo.app.miniapps.MiniAppTesting;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherAlertWorkerTest {

    private static ListenableWorker.Result runWorker() {
        return TestListenableWorkerBuilder.from(context(), WeatherAlertWorker.class).build().doWork();
    }

    private static List<String> notificationTitles() {
        final List<String> titles = new ArrayList<>();
        final NotificationManager nm = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            titles.add(n.extras.getString(Notification.EXTRA_TITLE));
        }
        Collections.sort(titles);
        return titles;
    }

    @Test
    public void notifiesOnceAboutNewWarningsAndStormsNearThePlace() throws Exception {
        final PortalStub portal = activatedPortal();
        try {
            WorkManagerTestInitHelper.initializeTestWorkManager(context());
            WeatherPrefs.savePlace(context(), new WeatherPrefs.Place(25.762, -80.192, "Miami"));
            final WeatherAlertPrefs.Preference pref = new WeatherAlertPrefs.Preference(true, true, true, false, true);
            WeatherAlertPrefs.save(context(), pref);
            WeatherAlertWorker.establishBaseline(context(), null, null, pref, "Miami", 25.762, -80.192);

            WeatherEndpoints.addAlert(portal, "fl-1", "Hurricane Warning", "extreme", "Hurricane warning for Miami", 25.7, -80.2, 100);
            WeatherEndpoints.addStorm(portal, "al09", "Ida", "hurricane", 24.0, -78.0, 50);
            assertEquals(ListenableWorker.Result.success(), runWorker());
            assertEquals(List.of("Hurricane Ida", "Hurricane Warning"), notificationTitles());

            // The next run finds the same alerts in its baseline and stays quiet.
            assertEquals(ListenableWorker.Result.success(), runWorker());
            assertEquals(2, notificationTitles().size());

            portal.revokeDeviceToken(MiniAppTesting.token());
            assertEquals(ListenableWorker.Result.retry(), runWorker());
        } finally {
            portal.stop();
        }
    }

    @Test
    public void candidatesKeepSevereCoveredWarningsAndSelectedStormsWithin1500Km() throws Exception {
        final JSONObject json = new JSONObject().put("alertsCovered", true).put("alerts", new JSONArray()
                .put(new JSONObject().put("id", "a").put("event", "Flood").put("severity", "severe"))
                .put(new JSONObject().put("id", "b").put("event", "Fog").put("severity", "moderate")));
        final WeatherClient.Report covered = new WeatherClient.Report(json);
        final WeatherClient.Report uncovered = new WeatherClient.Report(json.put("alertsCovered", false));
        final WeatherClient.StormWatch storms = new WeatherClient.StormWatch(true, List.of(
                storm("near", "hurricane", 26.0, -80.0),
                storm("far", "hurricane", 40.0, -40.0),
                storm("dep", "depression", 25.0, -80.0)));
        final WeatherAlertPrefs.Preference defaults = WeatherAlertPrefs.load(context());
        assertEquals(List.of("storm:near:hurricane", "warning:a"),
                keys(WeatherAlertRules.candidates(covered, storms, defaults, "", 25.762, -80.192)));
        assertEquals(List.of("storm:near:hurricane"),
                keys(WeatherAlertRules.candidates(uncovered, storms, defaults, "", 25.762, -80.192)));
        final WeatherAlertPrefs.Preference depressionsOnly = new WeatherAlertPrefs.Preference(true, false, false, true, false);
        assertEquals(List.of("storm:dep:depression"),
                keys(WeatherAlertRules.candidates(covered, storms, depressionsOnly, "", 25.762, -80.192)));
    }

    private static WeatherClient.Storm storm(String id, String category, double lat, double lon) {
        return new WeatherClient.Storm(id, id, "AL", category, category, lat, lon, null, List.of(), List.of());
    }

    private static List<String> keys(List<WeatherAlertRules.Candidate> candidates) {
        final List<String> out = new ArrayList<>();
        for (WeatherAlertRules.Candidate c : candidates) out.add(c.key);
        return out;
    }

    @Test
    public void clientErrorsBeforeActivationAndWhenRefused() throws Exception {
        try {
            WeatherClient.fetch(context(), 1, 2);
            throw new AssertionError("expected not_activated");
        } catch (java.io.IOException e) {
            assertEquals("not_activated", e.getMessage());
        }
        final PortalStub portal = activatedPortal();
        try {
            portal.revokeDeviceToken(MiniAppTesting.token());
            WeatherClient.search(context(), "Lisbon");
            throw new AssertionError("expected http_401");
        } catch (java.io.IOException e) {
            assertEquals("http_401", e.getMessage());
        } finally {
            portal.stop();
        }
    }
}
