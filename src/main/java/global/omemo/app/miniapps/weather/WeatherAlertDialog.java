/*
 * Builds and shows the severe-weather alert settings dialog, starting from the preference stored
 * by WeatherAlertPrefs. show lays out an intro note, four checkbox rows built by choice, and a
 * caveat note in a scrolling column. The positive and neutral buttons hand a new Preference to the
 * Listener, and the dialog itself stores nothing. The positive button is wired in the show
 * listener so it can be enabled or disabled from the checkboxes.
 */
package global.omemo.app.miniapps.weather;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import co.silento.chat.R;

import global.omemo.app.brand.BrandPalette;

/**
 * Dialog with a per-severity opt-in for the tropical-storm and weather-warning
 * alerts. The positive button stays disabled while no severity is checked.
 */
final class WeatherAlertDialog {

    private WeatherAlertDialog() {}

    /** Receives the chosen preference when the user saves, turns the alerts on, or turns them off. */
    public interface Listener {
        void onSaved(WeatherAlertPrefs.Preference next);
    }

    public static void show(Activity activity, Listener listener) {
        // The checkboxes start from the stored choices, so on first use load's defaults apply:
        // hurricanes, storms and warnings checked, and depressions unchecked.
        WeatherAlertPrefs.Preference p = WeatherAlertPrefs.load(activity);
        android.widget.LinearLayout root = new android.widget.LinearLayout(activity);
        root.setOrientation(android.widget.LinearLayout.VERTICAL);
        int pad = dp(activity, 22);
        root.setPadding(pad, dp(activity, 8), pad, 0);

        root.addView(note(activity, activity.getString(R.string.weather_alert_dialog_intro),
                13f, BrandPalette.textPrimary()));

        // choice appends both the checkbox and its caption to root, so the order of these four
        // calls sets the order on screen.
        CheckBox hurricanes = choice(activity, root,
                R.string.weather_alert_hurricanes,
                R.string.weather_alert_hurricanes_detail, p.hurricanes);
        CheckBox storms = choice(activity, root,
                R.string.weather_alert_tropical_storms,
                R.string.weather_alert_tropical_storms_detail, p.tropicalStorms);
        CheckBox depressions = choice(activity, root,
                R.string.weather_alert_depressions,
                R.string.weather_alert_depressions_detail, p.depressions);
        CheckBox warnings = choice(activity, root,
                R.string.weather_alert_warnings,
                R.string.weather_alert_warnings_detail, p.warnings);

        root.addView(note(activity,
                activity.getString(R.string.weather_alert_dialog_caveat),
                11f, BrandPalette.textSecondary()));

        // Wrapping in a ScrollView lets the column scroll when it is taller than the dialog, as
        // with large font scales or short screens.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);

        androidx.appcompat.app.AlertDialog.Builder builder =
                new androidx.appcompat.app.AlertDialog.Builder(activity);
        builder.setTitle(R.string.weather_alert_dialog_title);
        builder.setView(scroll);
        // With a null click listener, Cancel only dismisses, so the listener is never called and
        // the stored preference is untouched.
        builder.setNegativeButton(R.string.cancel, null);
        // Positive button says "Save" when the alerts are already on and
        // "Turn on" when they are being enabled.
        builder.setPositiveButton(p.enabled ? R.string.save : R.string.weather_alert_turn_on,
                (d, w) -> listener.onSaved(new WeatherAlertPrefs.Preference(true,
                        hurricanes.isChecked(), storms.isChecked(),
                        depressions.isChecked(), warnings.isChecked())));
        // Turn off is offered only while alerts are on. It passes enabled=false but keeps the
        // current ticks, so they survive if the listener saves them.
        if (p.enabled) {
            builder.setNeutralButton(R.string.weather_alert_turn_off,
                    (d, w) -> listener.onSaved(new WeatherAlertPrefs.Preference(false,
                            hurricanes.isChecked(), storms.isChecked(),
                            depressions.isChecked(), warnings.isChecked())));
        }
        androidx.appcompat.app.AlertDialog dialog = builder.create();
        // getButton returns the button only once the dialog has been created, which dialog.show()
        // triggers, so the wiring must wait for this callback.
        dialog.setOnShowListener(dlg -> {
            android.widget.Button ok = dialog.getButton(
                    androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
            Runnable update = () -> updateEnabledState(
                    ok, hurricanes, storms, depressions, warnings);
            for (CheckBox cb : new CheckBox[]{hurricanes, storms, depressions, warnings}) {
                cb.setOnCheckedChangeListener((v, c) -> update.run());
            }
            // The first run matches the button to the loaded choices: with all four stored as
            // false, Turn on starts disabled. The neutral button is never disabled this way.
            update.run();
        });
        dialog.show();
    }

    /** Inline checkbox + small caption row used inside the alert dialog. */
    private static CheckBox choice(Context ctx, android.widget.LinearLayout parent,
                                   int labelRes, int detailRes, boolean checked) {
        CheckBox cb = new CheckBox(ctx);
        cb.setText(ctx.getString(labelRes));
        cb.setChecked(checked);
        cb.setTextSize(14f);
        parent.addView(cb);
        TextView detail = new TextView(ctx);
        detail.setText(detailRes);
        detail.setTextSize(11f);
        detail.setTextColor(BrandPalette.textSecondary());
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        // The left margin indents the caption relative to its checkbox, and the bottom margin
        // separates it from the next row.
        lp.leftMargin = dp(ctx, 34);
        lp.bottomMargin = dp(ctx, 8);
        detail.setLayoutParams(lp);
        parent.addView(detail);
        // The checkbox is returned so the button handlers in show can read isChecked when pressed.
        return cb;
    }

    /** Text block with the dialog's common padding. */
    private static TextView note(Context ctx, String text, float sp, int color) {
        TextView t = new TextView(ctx);
        t.setText(text);
        t.setTextSize(sp);
        t.setTextColor(color);
        // START follows the layout direction, so the text aligns to the right in right-to-left
        // locales.
        t.setGravity(android.view.Gravity.START);
        android.widget.LinearLayout.LayoutParams lp =
                new android.widget.LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(ctx, 10);
        t.setLayoutParams(lp);
        return t;
    }

    private static int dp(Context ctx, int dp) {
        // Converts dp to pixels and rounds to the nearest pixel: 22 dp at density 1.5 is 33 px,
        // and 8 dp at density 1.75 is 14 px.
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    // Enables the positive button only while at least one checkbox is checked.
    private static void updateEnabledState(View positive, CheckBox h, CheckBox st, CheckBox dp, CheckBox w) {
        positive.setEnabled(h.isChecked() || st.isChecked() || dp.isChecked() || w.isChecked());
    }
}
