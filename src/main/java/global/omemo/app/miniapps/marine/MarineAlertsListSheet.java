/*
 * Shows a bottom sheet listing maritime alerts, reusing the aviation alert layouts with marine
 * titles and labels. Each row shows the vessel name or an MMSI-based fallback, a kind label, the
 * summary and the time since the alert was first seen. Tapping a row closes the sheet and hands
 * the alert to the selection callback. A row's dismiss control reports the alert to the dismiss
 * callback, removes the row and updates the count, closing the sheet once no rows remain. Either
 * callback may be null, and storing a dismissal is left to the caller.
 */
package global.omemo.app.miniapps.marine;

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
 * Compact list sheet for maritime watch alerts.
 */
final class MarineAlertsListSheet {

    /**
     * Static-only helper; no instances.
     */
    private MarineAlertsListSheet() {}

    public interface OnAlertSelected {
        void onAlert(VesselDeviationDetector.Alert alert);
    }

    public interface OnAlertDismissed {
        void onAlertDismissed(VesselDeviationDetector.Alert alert);
    }

    public static void show(Activity activity, List<VesselDeviationDetector.Alert> alerts,
                            OnAlertSelected callback, OnAlertDismissed dismissCallback) {
        // A null or empty list opens nothing, so no sheet ever starts with zero rows.
        if (alerts == null || alerts.isEmpty()) return;
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_aviation_alerts, null, false);

        TextView title = view.findViewById(R.id.aviation_alerts_title);
        TextView count = view.findViewById(R.id.aviation_alerts_count);
        TextView subtitle = view.findViewById(R.id.aviation_alerts_subtitle);
        LinearLayout list = view.findViewById(R.id.aviation_alerts_list);
        MaterialButton close = view.findViewById(R.id.aviation_alerts_close);

        title.setText(R.string.marine_alerts_title);
        count.setText(activity.getResources()
                .getQuantityString(R.plurals.alerts_active_count_fmt, alerts.size(), alerts.size()));
        subtitle.setText(R.string.marine_alerts_subtitle);

        // One timestamp taken before the loop means every row's age is measured from the same
        // moment.
        long now = System.currentTimeMillis();
        for (VesselDeviationDetector.Alert alert : alerts) {
            View row = LayoutInflater.from(activity).inflate(R.layout.item_aviation_alert_row, list, false);
            TextView vesselName = row.findViewById(R.id.alert_row_callsign);
            // A null name falls back to a formatted string built from the MMSI.
            String name = alert.name != null
                    ? alert.name
                    : activity.getString(R.string.marine_alert_mmsi_fallback_fmt, alert.mmsi);
            vesselName.setText(name);
            ((TextView) row.findViewById(R.id.alert_row_kind)).setText(kindLabel(activity, alert.kind));
            ((TextView) row.findViewById(R.id.alert_row_summary)).setText(alert.summary);
            ((TextView) row.findViewById(R.id.alert_row_age)).setText(formatAge(now - alert.firstSeenMillis));
            row.setOnClickListener(v -> {
                // The sheet closes before the callback runs, so the callback can open other UI
                // without the sheet on top.
                dialog.dismiss();
                if (callback != null) callback.onAlert(alert);
            });
            View dismiss = row.findViewById(R.id.alert_row_dismiss);
            dismiss.setContentDescription(activity.getString(R.string.marine_alert_dismiss));
            dismiss.setOnClickListener(v -> {
                // The callback runs before the row is removed; the sheet itself keeps no record of
                // the dismissal.
                if (dismissCallback != null) dismissCallback.onAlertDismissed(alert);
                list.removeView(row);
                // The count comes from the rows left, not the original list: 3 alerts with one
                // dismissed shows a count of 2.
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
        dialog.setContentView(view);
        dialog.show();
    }

    private static String kindLabel(Context context, VesselDeviationDetector.Kind kind) {
        // Any kind other than the three named cases gets the generic deviation label.
        switch (kind) {
            case AIS_OFF_UNDERWAY:
                return context.getString(R.string.marine_alert_kind_ais_off);
            case LOSS_OF_SIGNAL:
                return context.getString(R.string.alert_kind_loss_of_signal);
            case SPEED_ANOMALY:
                return context.getString(R.string.marine_alert_kind_speed);
            default:
                return context.getString(R.string.alert_kind_deviation);
        }
    }

    private static String formatAge(long elapsedMs) {
        // Negative elapsed time, from a first-seen time ahead of the clock, shows as "0s".
        long seconds = Math.max(0L, elapsedMs / 1000L);
        if (seconds < 60L) return seconds + "s";
        // Units are truncated with no days: 125,000 ms gives 125 s, then 2 min, shown as "2m";
        // 7,300,000 ms gives 121 min, shown as "2h".
        long minutes = seconds / 60L;
        if (minutes < 60L) return minutes + "m";
        return (minutes / 60L) + "h";
    }
}
