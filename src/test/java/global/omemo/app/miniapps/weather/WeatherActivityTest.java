package global.omemo.app.miniapps.weather;

import static global.omemo.app.miniapps.MiniAppTesting.activatedPortal;
import static global.omemo.app.miniapps.MiniAppTesting.context;
import static global.omemo.app.miniapps.MiniAppTesting.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import co.silento.chat.R;
import co.silento.stubs.PortalStub;
import co.silento.stubs.WeatherEndpoints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WeatherActivityTest {

    private PortalStub portal;
    private ActivityController<WeatherActivity> controller;

    @Before
    public void setUp() throws Exception {
        portal = activatedPortal();
        WorkManagerTestInitHelper.initializeTestWorkManager(context());
        WeatherPrefs.savePlace(context(), new WeatherPrefs.Place(38.722, -9.139, "Lisbon, Portugal"));
    }

    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        portal.stop();
    }

    /** Opens the home screen as its tile does and waits for the forecast. */
    private WeatherActivity open() throws Exception {
        controller = Robolectric.buildActivity(WeatherActivity.class,
                new Intent(context(), WeatherActivity.class)).setup();
        final WeatherActivity activity = controller.get();
        waitFor(() -> activity.findViewById(R.id.weather_status).getVisibility() == View.GONE);
        return activity;
    }

    @Test
    public void homeShowsTheForecastAndWarningsForTheSavedPlace() throws Exception {
        WeatherEndpoints.addAlert(portal, "pt-1", "Heat", "severe", "Extreme heat warning", 38.7, -9.1, 50);
        final WeatherActivity activity = open();
        assertEquals("Lisbon, Portugal", ((TextView) activity.findViewById(R.id.weather_place)).getText().toString());
        assertTrue(((TextView) activity.findViewById(R.id.weather_temp)).getText().toString().matches("-?\\d+°"));
        assertEquals(12, ((LinearLayout) activity.findViewById(R.id.weather_hourly)).getChildCount());
        assertEquals(6, ((LinearLayout) activity.findViewById(R.id.weather_days)).getChildCount());
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.weather_chips)).getChildCount());
        final LinearLayout alerts = activity.findViewById(R.id.weather_alerts);
        assertEquals(1, alerts.getChildCount());
        assertEquals("Extreme heat warning", ((TextView) alerts.getChildAt(0)).getText().toString());
    }

    @Test
    public void armingAlertsStoresTheBaselineAndSchedulesTheWorker() throws Exception {
        WeatherEndpoints.addAlert(portal, "pt-2", "Storm", "extreme", "Storm warning", 38.7, -9.1, 50);
        final WeatherActivity activity = open();
        activity.findViewById(R.id.weather_alert_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !WeatherAlertPrefs.baseline(context(), WeatherAlertPrefs.siteKey(38.722, -9.139)).isEmpty());
        assertTrue(WeatherAlertPrefs.load(context()).enabled);
        assertEquals("[warning:pt-2]",
                WeatherAlertPrefs.baseline(context(), WeatherAlertPrefs.siteKey(38.722, -9.139)).toString());
        final List<WorkInfo> work = WorkManager.getInstance(context()).getWorkInfosForUniqueWork("weather_alerts").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertEquals("Weather alerts on", ((TextView) activity.findViewById(R.id.weather_alert_title)).getText().toString());
    }
}
