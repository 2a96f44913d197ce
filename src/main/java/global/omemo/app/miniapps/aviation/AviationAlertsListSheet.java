/*
 * Shows a bottom sheet with one row per alert passed in; a null or empty list shows nothing. Each
 * row shows a label, the kind, a summary and an age. Tapping a row closes the sheet and hands the
 * alert to the selection listener. The row's dismiss control calls the dismiss listener, removes
 * the row, and either updates the count or closes the sheet once no rows are left. The sheet does
 * not store dismissals itself; that is left to the dismiss listener.
 */
package global.omemo.app.miniapps.aviation;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import java.util.List;

/**
 * Bottom sheet listing all active alerts.
 */
final class AviationAlertsListSheet {

    /**
     * Either callback may be passed as null; show checks for null before calling them.
     */
    public interface OnAlertSelected { void onAlert(DeviationDetector.Alert alert); }
    public interface OnAlertDismissed { void onAlertDismissed(DeviationDetector.Alert alert); }

    private AviationAlertsListSheet() {}

    public static void show(Activity activity, List<DeviationDetector.Alert> alerts,
            OnAlertSelected listener, OnAlertDismissed dismissListener) {
        // Returning early means an empty sheet is never displayed.
        if (alerts == null || alerts.isEmpty()) return;
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View root = LayoutInflater.from(activity)
                .inflate(R.layout.dialog_aviation_alerts, null, false);
        TextView title = root.findViewById(R.id.aviation_alerts_title);
        TextView count = root.findViewById(R.id.aviation_alerts_count);
        TextView subtitle = root.findViewById(R.id.aviation_alerts_subtitle);
        final LinearLayout list = root.findViewById(R.id.aviation_alerts_list);
        MaterialButton close = root.findViewById(R.id.aviation_alerts_close);
        title.setText(R.string.aviation_alerts_title);
        // The count is passed twice: once to choose the plural form and once as the format
        // argument.
        count.setText(activity.getResources().getQuantityString(
                R.plurals.alerts_active_count_fmt, alerts.size(), alerts.size()));
        subtitle.setText(R.string.aviation_alerts_subtitle);

        // Capturing the time once gives every row the same reference point for its age.
        long now = System.currentTimeMillis();
        for (final DeviationDetector.Alert a : alerts) {
            // Inflating with the list as parent but not attaching it gives the row the list's
            // layout params; the row is added at the end of the loop.
            final View row = LayoutInflater.from(activity)
                    .inflate(R.layout.item_aviation_alert_row, list, false);
            ((TextView) row.findViewById(R.id.alert_row_callsign)).setText(
                    a.callsign != null ? a.callsign : a.icao24);
            ((TextView) row.findViewById(R.id.alert_row_kind)).setText(kindLabel(activity, a.kind));
            ((TextView) row.findViewById(R.id.alert_row_summary)).setText(a.summary);
            ((TextView) row.findViewById(R.id.alert_row_age))
                    .setText(formatAge(now - a.firstSeenMillis));
            row.setOnClickListener(v -> {
                // The sheet closes before the listener runs, so the listener can open other UI
                // without the sheet on top.
                dialog.dismiss();
                if (listener != null) listener.onAlert(a);
            });

            row.findViewById(R.id.alert_row_dismiss).setOnClickListener(v -> {
                if (dismissListener != null) dismissListener.onAlertDismissed(a);
                // Only this sheet's view is changed here; storing the dismissal depends on the
                // listener.
                list.removeView(row);
                // Counted after the removal: with 3 rows, dismissing one leaves 2 and the count
                // text is redrawn for 2.
                int remaining = list.getChildCount();
                if (remaining == 0) {
                    dialog.dismiss();
                } else {
                    count.setText(activity.getResources().getQuantityString(
                            R.plurals.alerts_active_count_fmt, remaining, remaining));
                }
            });

            list.addView(row);
        }

        close.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(root);
        dialog.show();
    }

    private static String kindLabel(Context context, DeviationDetector.Kind kind) {
        // GROUND_AT_ALTITUDE is shown with the transponder label, and any kind without its own
        // case gets the generic deviation label.
        switch (kind) {
            case LOSS_OF_SIGNAL: return context.getString(R.string.alert_kind_loss_of_signal);
            case GROUND_AT_ALTITUDE: return context.getString(R.string.aviation_alert_kind_transponder);
            case ALTITUDE_DEVIATION: return context.getString(R.string.aviation_alert_kind_altitude);
            default: return context.getString(R.string.alert_kind_deviation);
        }
    }

    private static String formatAge(long ageMs) {
        // Integer division truncates, and negative ages clamp to zero: 59,999 ms gives "59s",
        // 3,599,999 ms gives "59m", and 7,200,000 ms gives "2h".
        long totalSeconds = Math.max(0L, ageMs / 1000L);
        if (totalSeconds < 60L) return totalSeconds + "s";
        long minutes = totalSeconds / 60L;
        if (minutes < 60L) return minutes + "m";
        return (minutes / 60L) + "h";
    }
}
