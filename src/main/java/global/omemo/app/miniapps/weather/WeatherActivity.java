/*
 * Shows a weather forecast for one place, resolved from stored preferences each time the screen
 * resumes. With no place, the screen is cleared and the user is asked to choose one. Otherwise a
 * report is fetched on a single background thread and posted back to the main thread, where render
 * fills current conditions, chips, hourly tiles, day rows and official alerts. The alert dialog
 * either arms alerts or cancels the worker and clears stored baselines. Arming runs a storm lookup
 * in the background, then sets the baseline and schedule on the main thread. The fields current
 * and lastReport carry state between these steps, and load resets both.
 */
package global.omemo.app.miniapps.weather;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import co.silento.chat.R;

import global.omemo.app.brand.BrandPalette;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Weather home screen: current conditions, condition chips, hourly and daily forecast,
 * official alerts and the alert-settings card for the resolved place. The forecast is
 * fetched only when a place can be resolved.
 */
public class WeatherActivity extends AppCompatActivity {

    /**
     * Runs queued tasks one at a time in submission order, so forecast fetches and storm lookups
     * never overlap each other.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper; background tasks post their results through it because views may
     * only be changed on the main thread.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private TextView place;
    private TextView placeSource;
    private TextView status;
    private TextView glyph;
    private TextView temp;
    private TextView summary;
    private TextView feels;
    private TextView privacyState;
    private LinearLayout chips;
    private LinearLayout hourly;
    private View hourlyCard;
    private View nowBlock;
    private LinearLayout days;
    private LinearLayout alerts;

    /** Alert-card views, refreshed by {@link #renderAlertCard()}. */
    private TextView alertTitle;
    private TextView alertDetail;

    /** Last report rendered (for alert baseline seeding). */
    private WeatherClient.Report lastReport;

    /**
     * Null when no place could be resolved; the radar button, alert settings, placeLabel and the
     * alert card all check for that case.
     */
    private WeatherPrefs.Place current;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);

        Toolbar toolbar = findViewById(R.id.weather_toolbar);
        ((TextView) findViewById(R.id.weather_subtitle)).setText(R.string.weather_private_forecast);

        findViewById(R.id.weather_back).setOnClickListener(v -> finish());

        place = findViewById(R.id.weather_place);
        placeSource = findViewById(R.id.weather_place_source);
        status = findViewById(R.id.weather_status);
        glyph = findViewById(R.id.weather_glyph);
        temp = findViewById(R.id.weather_temp);
        summary = findViewById(R.id.weather_summary);
        feels = findViewById(R.id.weather_feels);
        privacyState = findViewById(R.id.weather_privacy_state);
        chips = findViewById(R.id.weather_chips);
        hourly = findViewById(R.id.weather_hourly);
        hourlyCard = findViewById(R.id.weather_hourly_card);
        nowBlock = findViewById(R.id.weather_now_conditions);
        days = findViewById(R.id.weather_days);
        alerts = findViewById(R.id.weather_alerts);

        // Returning from the location or privacy screen triggers onResume, which calls load again
        // and picks up any change.
        findViewById(R.id.weather_location_card).setOnClickListener(
                v -> startActivity(new Intent(this, WeatherLocationActivity.class)));
        findViewById(R.id.weather_privacy_row).setOnClickListener(
                v -> startActivity(new Intent(this, WeatherPrivacyActivity.class)));

        /* Alert entry point. Always tappable; without a place it opens the place
         * chooser instead of the alert dialog. */
        alertTitle = findViewById(R.id.weather_alert_title);
        alertDetail = findViewById(R.id.weather_alert_detail);
        findViewById(R.id.weather_alert_action).setOnClickListener(v -> openAlertSettings());

        // Does nothing without a place; otherwise opens the radar screen by class name, passing
        // the coordinates and the on-screen label as extras.
        findViewById(R.id.weather_radar_action).setOnClickListener(v -> {
            if (current == null) return;
            Intent radar = new Intent().setClassName(this, "global.omemo.app.miniapps.weather.WeatherRadarActivity");
            radar.putExtra("lat", current.lat);
            radar.putExtra("lon", current.lon);
            radar.putExtra("label", placeLabel());
            startActivity(radar);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so each return to this screen resolves
        // the place again and refetches.
        load();
    }

    @Override
    public void onDestroy() {
        // shutdown accepts no new work but lets queued tasks finish, so alerts armed just before
        // leaving still get their baseline and schedule.
        io.shutdown();
        super.onDestroy();
    }

    /**
     * True only when the mode is device position and a device location is actually available; an
     * unavailable device location counts as not following.
     */
    private boolean followingDevice() {
        return WeatherPrefs.mode(this) == WeatherPrefs.Mode.DEVICE_POSITION
                && WeatherPrefs.deviceLocationAvailable(this);
    }

    private void load() {
        current = WeatherPrefs.resolve(this);
        // Cleared so that arming alerts before this fetch finishes seeds with no report, rather
        // than with a report for a previously shown place.
        lastReport = null;

        privacyState.setText(followingDevice()
                ? R.string.weather_location_following : R.string.weather_location_off);

        /* No place resolved: clear the screen and prompt for one. No network. */
        if (current == null) {
            place.setText(R.string.weather_no_location);
            placeSource.setText(R.string.weather_tap_to_choose);
            showStatus(getString(R.string.weather_pick_a_place));
            temp.setText("");
            glyph.setText("");
            summary.setText("");
            feels.setText("");
            chips.removeAllViews();
            hourly.removeAllViews();
            days.removeAllViews();
            alerts.setVisibility(View.GONE);
            setCardsVisible(false);
            renderAlertCard();
            return;
        }

        // Cards and alerts stay hidden until render runs, so a failed fetch leaves only the status
        // message visible.
        setCardsVisible(false);
        alerts.setVisibility(View.GONE);
        renderAlertCard();
        place.setText(placeLabel());
        placeSource.setText(followingDevice()
                ? R.string.weather_source_device : R.string.weather_source_you);
        showStatus(getString(R.string.weather_loading));

        // Captures the place resolved by this call, so the background fetch uses these coordinates
        // even if current is replaced by a later load.
        final WeatherPrefs.Place at = current;
        io.execute(() -> {
            try {
                WeatherClient.Report report = WeatherClient.fetch(this, at.lat, at.lon);
                // Both the result and the failure message are posted to the main thread; only an
                // IOException is turned into the unavailable message.
                ui.post(() -> render(report));
            } catch (IOException e) {
                ui.post(() -> showStatus(getString(R.string.weather_unavailable)));
            }
        });
    }

    /**
     * Checks run in order: no place gives the no-location text, and following the device with a
     * null label gives the current-position text. A label that is null or empty gives the
     * saved-place text. An empty but non-null label while following the device therefore shows the
     * saved-place text.
     */
    private String placeLabel() {
        if (current == null) return getString(R.string.weather_no_location);
        if (followingDevice() && current.label == null) {
            return getString(R.string.weather_current_position);
        }
        if (TextUtils.isEmpty(current.label)) return getString(R.string.weather_saved_place);
        return current.label;
    }

    private void render(WeatherClient.Report r) {
        // Kept so a later arming step can seed its baseline from what is already on screen without
        // fetching again.
        lastReport = r;
        status.setVisibility(View.GONE);
        setCardsVisible(true);

        glyph.setText(glyphFor(r.weatherCode, r.night));
        // Missing temperatures show a dash, while a missing feels-like value leaves that line
        // empty.
        temp.setText(r.tempC == null ? "—" : fmtTemp(r.tempC));
        summary.setText(describeCode(this, r.weatherCode, r.night));
        feels.setText(r.feelsLikeC == null ? "" : getString(R.string.weather_feels_fmt, fmtTemp(r.feelsLikeC)));

        renderChips(r);
        renderHourly(r);
        renderDays(r);
        renderAlerts(r);
    }

    private String fmtTemp(double c) {
        // Math.round rounds halves upward, so 21.5 shows as 22, -0.5 as 0 and -2.5 as -2.
        return getString(R.string.weather_temp_fmt, (int) Math.round(c));
    }

    // ===== alert settings ====================================================

    /**
     * Open the per-condition alert dialog. On save the prefs are written; if any
     * condition is enabled the alerts are armed, otherwise the worker is cancelled
     * and the stored baselines are cleared.
     */
    private void openAlertSettings() {
        // The place is captured when the dialog opens, so the save callback arms alerts for that
        // place even if current changes before saving.
        final WeatherPrefs.Place place = current;
        if (place == null) {
            /* Let the user pick a place first — arming needs coordinates. */
            startActivity(new Intent(this, WeatherLocationActivity.class));
            return;
        }
        WeatherAlertDialog.show(this, saved -> {
            WeatherAlertPrefs.save(this, saved);
            // Alerts count as armed only when enabled and at least one condition is selected;
            // renderAlertCard applies the same test.
            if (saved.enabled && saved.anySelected()) {
                armAlerts(saved, place);
            } else {
                WeatherAlertWorker.cancel(this);
                WeatherAlertPrefs.clearBaselines(this);
                toast(getString(R.string.weather_alert_disabled_toast));
            }
            renderAlertCard();
        });
    }

    /**
     * Seed the alert baseline from the last rendered report and a storm lookup,
     * then sync the alert worker's schedule.
     */
    private void armAlerts(WeatherAlertPrefs.Preference pref, WeatherPrefs.Place at) {
        /* Reuse the report already on screen instead of fetching again; it may be
         * null if loading has not finished. */
        final WeatherClient.Report report = lastReport;
        // The label is taken on the main thread before the background task, because it reads
        // current, which load may replace.
        final String label = placeLabel();
        io.execute(() -> {
            // Stays null if the lookup throws an IOException, and arming goes ahead with no storm
            // data.
            WeatherClient.StormWatch storms = null;
            try {
                storms = WeatherClient.storms(this, at.lat, at.lon);
            } catch (IOException ignored) {
                /* Storm seeding is best-effort; arm without it. */
            }
            final WeatherClient.Report seededReport = report;
            final WeatherClient.StormWatch seededStorms = storms;
            // The baseline and schedule are set on the main thread, after the storm lookup and any
            // earlier queued fetch have run on the single worker thread.
            ui.post(() -> finishArming(seededReport, seededStorms, pref, label, at));
        });
    }

    private void finishArming(WeatherClient.Report report, WeatherClient.StormWatch storms,
                              WeatherAlertPrefs.Preference pref, String label,
                              WeatherPrefs.Place at) {
        // The report may be null if arming started before the forecast finished loading; storms
        // may be null if the lookup failed.
        WeatherAlertWorker.establishBaseline(this, report, storms, pref, label, at.lat, at.lon);
        WeatherAlertWorker.syncSchedule(this);
        toast(getString(R.string.weather_alert_enabled_toast, label));
    }

    /** Summarises the alert state on the alert card. */
    private void renderAlertCard() {
        WeatherAlertPrefs.Preference pref = WeatherAlertPrefs.load(this);
        boolean armed = pref.enabled && pref.anySelected();
        alertTitle.setText(armed ? R.string.weather_alert_card_on : R.string.weather_alert_card_off);
        // The place check comes first, so without a place the detail asks for one even when alerts
        // are armed.
        if (current == null) {
            alertDetail.setText(R.string.weather_alert_needs_place);
        } else if (armed) {
            alertDetail.setText(R.string.weather_alert_card_on_detail);
        } else {
            alertDetail.setText(R.string.weather_alert_card_off_detail);
        }
    }

    private void renderAlerts(WeatherClient.Report r) {
        alerts.removeAllViews();
        // With no alerts, the section is shown only when the report says alerts are not covered
        // for this area.
        if (r.alerts.isEmpty()) {
            if (!r.alertsCovered) {
                /* Only where the source can't see alerts for this area do we say so.
                 * Elsewhere the absence is the reassuring common case and stays quiet. */
                TextView none = new TextView(this);
                none.setText(R.string.weather_alerts_not_covered);
                none.setTextSize(12);
                none.setTextColor(BrandPalette.textSecondary());
                none.setPadding(4, 8, 4, 0);
                alerts.addView(none);
                alerts.setVisibility(View.VISIBLE);
            } else {
                alerts.setVisibility(View.GONE);
            }
            return;
        }
        for (WeatherClient.Alert a : r.alerts) {
            TextView chip = new TextView(this);
            // Uses the alert headline, or the event name when the headline is empty.
            chip.setText(TextUtils.isEmpty(a.headline) ? a.event : a.headline);
            chip.setTextSize(13);
            chip.setPadding(14, 12, 14, 12);
            chip.setBackgroundResource(R.drawable.bg_weather_chip);
            // Severity is matched exactly against lowercase "extreme" and "severe"; any other
            // value, including null, gets the second colour.
            boolean severe = "extreme".equals(a.severity) || "severe".equals(a.severity);
            chip.setTextColor(severe ? 0xFFFF8A80 : 0xFFFFD180);
            alerts.addView(chip);
        }
        alerts.setVisibility(View.VISIBLE);
    }

    // ===== condition chips ===================================================

    private void renderChips(WeatherClient.Report r) {
        chips.removeAllViews();
        // The AQI chip needs both an air block and a numeric AQI; each of the other chips appears
        // only when its own value is present.
        if (r.air != null && r.air.aqi != null) {
            addChip(getString(R.string.weather_chip_aqi),
                    getString(R.string.weather_chip_two_fmt, String.valueOf(r.air.aqi), describeBand(this, r.air.band)),
                    aqiColour(r.air.band));
        }
        if (r.uvIndex != null) {
            addChip(getString(R.string.weather_chip_uv),
                    getString(R.string.weather_chip_two_fmt, String.valueOf(r.uvIndex), uvBand(this, r.uvIndex)),
                    uvColour(r.uvIndex));
        }
        if (r.windMps != null) {
            // Converts metres per second to km/h and rounds: 5.0 m/s gives 18 km/h, and 2.6 m/s
            // gives 9.36, shown as 9.
            long kmh = Math.round(r.windMps * 3.6);
            addChip(getString(R.string.weather_chip_wind), getString(R.string.weather_kmh_fmt, kmh), BrandPalette.textPrimary());
        }
        if (r.humidityPct != null) {
            addChip(getString(R.string.weather_chip_humidity),
                    getString(R.string.weather_pct_fmt, r.humidityPct), BrandPalette.textPrimary());
        }
    }

    private void addChip(String label, String value, int valueColour) {
        // Inflated against chips but not attached, so the layout params fit the parent; addView
        // then adds the chip at the end.
        LinearLayout chip = (LinearLayout) getLayoutInflater().inflate(R.layout.item_weather_chip, chips, false);
        ((TextView) chip.findViewById(R.id.chip_label)).setText(label);
        TextView valueView = chip.findViewById(R.id.chip_value);
        valueView.setText(value);
        valueView.setTextColor(valueColour);
        chips.addView(chip);
    }

    // ===== hourly ============================================================

    private void renderHourly(WeatherClient.Report r) {
        hourly.removeAllViews();
        // Hour stamps are parsed as UTC with a literal Z suffix, then shown as HH:mm in the
        // device's default time zone and locale. For example, 14:00 UTC shows as 15:00 on a device
        // one hour ahead.
        SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        parse.setTimeZone(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat show = new SimpleDateFormat("HH:mm", Locale.getDefault());

        int n = 0;
        for (WeatherClient.Hour h : r.forecast) {
            // n is incremented before the check, so at most 12 tiles are added and n is 1 while
            // the first tile is built.
            if (n++ >= 12) break;
            LinearLayout tile = (LinearLayout) getLayoutInflater().inflate(R.layout.item_weather_hour, hourly, false);
            String time;
            try {
                // The first tile always reads as "now" and its timestamp is never parsed.
                time = (n == 1) ? getString(R.string.weather_now) : show.format(parse.parse(h.at));
            } catch (Exception e) {
                // If the stamp cannot be parsed, the raw string is shown instead of a formatted
                // time.
                time = h.at;
            }
            ((TextView) tile.findViewById(R.id.hour_time)).setText(time);
            ((TextView) tile.findViewById(R.id.hour_glyph)).setText(glyphFor(h.weatherCode, false));
            ((TextView) tile.findViewById(R.id.hour_temp)).setText(h.tempC == null ? "—" : fmtTemp(h.tempC));
            hourly.addView(tile);
        }
    }

    // ===== week ==============================================================

    private void renderDays(WeatherClient.Report r) {
        days.removeAllViews();

        /* Scale across the week so a narrow range still shows how it moves. */
        double lo = Double.MAX_VALUE;
        double hi = -Double.MAX_VALUE;
        for (WeatherClient.Day d : r.days) {
            if (d.minC != null) lo = Math.min(lo, d.minC);
            if (d.maxC != null) hi = Math.max(hi, d.maxC);
        }
        // If no day has a minimum or no day has a maximum, lo stays above hi and the list is left
        // empty.
        if (lo > hi) return;
        // The range is at least 1 degree, so a flat week does not inflate bar widths: lo 10 and hi
        // 10.4 give a range of 1.
        double range = Math.max(1.0, hi - lo);

        // Unlike the hourly parser, this one uses the default time zone, matching the day-name
        // formatter below it.
        SimpleDateFormat parse = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat show = new SimpleDateFormat("EEE", Locale.getDefault());

        int n = 0;
        for (WeatherClient.Day d : r.days) {
            // At most six rows, with the first labelled as today.
            if (n++ >= 6) break;
            LinearLayout row = (LinearLayout) getLayoutInflater().inflate(R.layout.item_weather_day, days, false);

            String name;
            try {
                name = (n == 1) ? getString(R.string.weather_today) : show.format(parse.parse(d.date));
            } catch (Exception e) {
                name = d.date;
            }
            ((TextView) row.findViewById(R.id.day_label)).setText(name);
            ((TextView) row.findViewById(R.id.day_glyph)).setText(glyphFor(d.weatherCode, false));
            ((TextView) row.findViewById(R.id.day_high)).setText(d.maxC == null ? "—" : fmtTemp(d.maxC));
            ((TextView) row.findViewById(R.id.day_low)).setText(d.minC == null ? "—" : fmtTemp(d.minC));

            /* Bar weight = this day's spread relative to the week's overall range,
             * with a small minimum so every bar stays visible. */
            View bar = row.findViewById(R.id.day_bar);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bar.getLayoutParams();
            // With lo 8 and hi 20 the range is 12, so a day from 12 to 18 gets weight 0.5. A day
            // from 14 to 14.5 gets 0.04, raised to 0.08. A day missing either value keeps the
            // layout's original weight.
            if (d.minC != null && d.maxC != null) {
                lp.weight = (float) Math.max(0.08, (d.maxC - d.minC) / range);
            }
            bar.setLayoutParams(lp);

            days.addView(row);
        }
    }

    // ===== helpers ===========================================================

    private void setCardsVisible(boolean visible) {
        // Each view is null-checked before use, so a layout without one of these views still
        // works. The status line and alert card are handled separately.
        int v = visible ? View.VISIBLE : View.GONE;
        if (hourlyCard != null) hourlyCard.setVisibility(v);
        if (days != null) days.setVisibility(v);
        if (nowBlock != null) nowBlock.setVisibility(v);
        if (glyph != null) glyph.setVisibility(v);
    }

    private void showStatus(String message) {
        // Also makes the status visible again; only render hides it.
        status.setText(message);
        status.setVisibility(View.VISIBLE);
    }

    private void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Weather codes are mapped through ordered checks. Zero has a night variant, and 1 and 2 share
     * one text. Because of the order, negative codes also read as partly cloudy, and anything 95
     * or higher reads as thunderstorm. Codes in gaps such as 4 to 44 return an empty string.
     */
    public static String describeCode(Context ctx, Integer code, boolean night) {
        if (code == null) return "";
        int c = code;
        if (c == 0) return ctx.getString(night ? R.string.weather_clear_night : R.string.weather_clear);
        if (c <= 2) return ctx.getString(R.string.weather_partly_cloudy);
        if (c == 3) return ctx.getString(R.string.weather_overcast);
        if (c == 45 || c == 48) return ctx.getString(R.string.weather_fog);
        if (c >= 51 && c <= 57) return ctx.getString(R.string.weather_drizzle);
        if (c >= 61 && c <= 67) return ctx.getString(R.string.weather_rain);
        if (c >= 71 && c <= 77) return ctx.getString(R.string.weather_snow);
        if (c >= 80 && c <= 82) return ctx.getString(R.string.weather_showers);
        if (c >= 85 && c <= 86) return ctx.getString(R.string.weather_snow_showers);
        if (c >= 95) return ctx.getString(R.string.weather_thunderstorm);
        return "";
    }

    /**
     * The checks run in a different order from describeCode, but they cover the same ranges. Only
     * codes 0 to 2 have a night variant. Codes in the gaps fall back to the same glyph as code 3,
     * where describeCode would return empty text.
     */
    public static String glyphFor(Integer code, boolean night) {
        if (code == null) return "";
        int c = code;
        if (c == 0) return night ? "\ud83c\udf19" : "\u2600\ufe0f";
        if (c <= 2) return night ? "\u2601\ufe0f" : "\u26c5";
        if (c == 3) return "\u2601\ufe0f";
        if (c == 45 || c == 48) return "\ud83c\udf2b";
        if (c >= 95) return "\u26c8";
        if (c >= 71 && c <= 77) return "\ud83c\udf28";
        if (c >= 51 && c <= 57) return "\ud83c\udf26";
        if (c >= 61 && c <= 67) return "\ud83c\udf27";
        if (c >= 80 && c <= 82) return "\ud83c\udf27";
        if (c >= 85 && c <= 86) return "\ud83c\udf28";
        return "\u2601\ufe0f";
    }

    /**
     * Known band names map to localized text; any other non-null band is returned unchanged.
     */
    public static String describeBand(Context ctx, String band) {
        if (band == null) return "";
        switch (band) {
            case "good": return ctx.getString(R.string.weather_aq_good);
            case "fair": return ctx.getString(R.string.weather_aq_fair);
            case "moderate": return ctx.getString(R.string.weather_aq_moderate);
            case "poor": return ctx.getString(R.string.weather_aq_poor);
            case "very-poor": return ctx.getString(R.string.weather_aq_very_poor);
            case "extremely-poor": return ctx.getString(R.string.weather_aq_extremely_poor);
            default: return band;
        }
    }

    /**
     * The upper limits are 2, 5, 7 and 10, so a UV index of 6 is high and 11 is extreme.
     */
    private static String uvBand(Context ctx, int uv) {
        if (uv <= 2) return ctx.getString(R.string.weather_uv_low);
        if (uv <= 5) return ctx.getString(R.string.weather_uv_moderate);
        if (uv <= 7) return ctx.getString(R.string.weather_uv_high);
        if (uv <= 10) return ctx.getString(R.string.weather_uv_very_high);
        return ctx.getString(R.string.weather_uv_extreme);
    }

    /**
     * Only good, fair, moderate and poor get distinct colours. The very-poor and extremely-poor
     * bands and any unknown band share the colour used for severe alerts.
     */
    private static int aqiColour(String band) {
        if (band == null) return BrandPalette.textPrimary();
        switch (band) {
            case "good": return 0xFF6BE39A;
            case "fair": return 0xFFB8E36B;
            case "moderate": return 0xFFFFD180;
            case "poor": return 0xFFFFAB70;
            default: return 0xFFFF8A80;
        }
    }

    /**
     * Uses the same limits as uvBand and the same five colours as aqiColour, from lowest to
     * highest band.
     */
    private static int uvColour(int uv) {
        if (uv <= 2) return 0xFF6BE39A;
        if (uv <= 5) return 0xFFB8E36B;
        if (uv <= 7) return 0xFFFFD180;
        if (uv <= 10) return 0xFFFFAB70;
        return 0xFFFF8A80;
    }
}
