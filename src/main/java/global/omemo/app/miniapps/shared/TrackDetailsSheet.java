package global.omemo.app.miniapps.shared;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.silento.chat.R;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shared Track → Details bottom sheet used by the Mini Apps' map screens.
 * Shows a title, an optional subtitle, an optional photo, label/value rows,
 * and Close / Share / optional action footer buttons.
 *
 * Per-app specifics come in as a {@link Spec}; this class owns only the
 * shared look-and-feel and behavior (close, share, lazy photo URL loading,
 * live row updates) so each app's map screen doesn't have to reimplement it.
 */
public final class TrackDetailsSheet {

    /** Daemon threads that download track photos. */
    private static final ExecutorService photoLoader = Executors.newFixedThreadPool(2, r -> {
        // Daemon threads never keep the process alive, so a download still running when the app
        // exits is simply dropped. At most two photos download at once; further requests queue.
        Thread t = new Thread(r, "track-photo-loader");
        t.setDaemon(true);
        return t;
    });

    private TrackDetailsSheet() {}

    /** One label/value row of the sheet's main details list. */
    public static final class Row {
        public final String label;
        public final String value;

        public Row(String label, String value) {
            this.label = label;
            this.value = value;
        }
    }

    /** Handle returned from {@link #show}, so callers can update the sheet live. */
    public static final class Handle {
        private final Map<String, TextView> rowValues;
        private final BottomSheetDialog dialog;
        private final ImageView photo;
        private final LinearLayout body;
        private final Activity activity;
        /**
         * Text sent by the Share button. Set from {@link Spec#cardPayload} or
         * {@link Spec#shareText} at open time and replaceable via
         * {@link #setShareText}.
         */
        private final String[] sharedText = new String[1];

        private Handle(Map<String, TextView> rowValues, BottomSheetDialog dialog, ImageView photo, LinearLayout body, Activity activity) {
            this.rowValues = rowValues;
            this.dialog = dialog;
            this.photo = photo;
            this.body = body;
            this.activity = activity;

        }

        private void showPhoto(Bitmap bitmap) {
            // The download may finish after the sheet was dismissed; a closed sheet never gets its
            // photo view touched.
            if (!dialog.isShowing()) return;
            photo.setImageBitmap(bitmap);
            photo.setVisibility(View.VISIBLE);
        }

        private void loadPhoto(String url) {
            Bitmap bitmap = null;
            // Runs on a loader thread. Network failures are swallowed, and a stream that does not
            // decode as an image also leaves bitmap null, so both end quietly with no photo.
            try (InputStream in = new URL(url).openStream()) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException ignored) {
            }
            if (bitmap == null) return;
            final Bitmap loaded = bitmap;
            // Views may only be touched on the main thread, so the decoded bitmap is handed over
            // through the main looper.
            new Handler(Looper.getMainLooper()).post(() -> showPhoto(loaded));
        }

        /**
         * Loads {@code url} into the photo view while the sheet is showing.
         * Only {@code https://} URLs load; anything else (including null) is
         * ignored.
         */
        public void setPhotoUrl(String url) {
            if (!dialog.isShowing() || url == null || url.isEmpty()) return;
            if (!url.regionMatches(true, 0, "https://", 0, 8)) return;
            photoLoader.execute(() -> loadPhoto(url));
        }

        /**
         * Updates the value cell of the row with {@code label}, if the sheet is
         * still showing. A no-op once the sheet has been closed, so callers can
         * unconditionally feed it live tracking data.
         */
        public void setRowValue(String label, String value) {
            if (!dialog.isShowing()) return;
            // Rows are keyed by label. If two rows share a label, only the one added last is
            // reachable here.
            TextView cell = rowValues.get(label);
            if (cell != null) {
                cell.setText(value);
            }
        }

        /** Replaces the text shared by the footer Share button. */
        public void setShareText(String text) {
            // No isShowing check. The value is read when Share is tapped, so setting it after
            // close has no visible effect.
            sharedText[0] = text;
        }

        /**
         * Updates the row with {@code label} in place, or appends a new row for
         * it if the open sheet hasn't shown that label yet. No-op once the
         * sheet has been closed.
         */
        public void upsertRow(String label, String value) {
            if (!dialog.isShowing()) return;
            TextView cell = rowValues.get(label);
            if (cell != null) {
                cell.setText(value);
                return;
            }
            LayoutInflater inflater = LayoutInflater.from(activity);
            // Inflating against body with attachToRoot false resolves the row's layout params from
            // body, while the row is still added explicitly below.
            View rowView = inflater.inflate(R.layout.item_track_detail_row, body, false);
            ((TextView) rowView.findViewById(R.id.row_label)).setText(label);
            TextView valueCell = rowView.findViewById(R.id.row_value);
            valueCell.setText(value);
            rowValues.put(label, valueCell);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, the same as the rows built
            // in show.
            body.addView(rowView, -1, -2);
        }
    }

    /** Run when the footer action button is tapped. */
    public interface Action {
        void run();
    }

    /** Custom Share handler; receives the current share text. */
    public interface ShareAction {
        void share(String text);
    }

    /** Everything a Mini App varies per map/screen/track category. */
    public static final class Spec {
        public final String title;
        /** Optional subtitle line; null or empty hides it. */
        public final String subtitle;
        public final List<Row> rows;
        /**
         * Text the Share button sends, unless {@link #cardPayload} is set.
         */
        public final String shareText;
        /**
         * When set, the Share button sends this payload instead of
         * {@link #shareText}.
         */
        public final String cardPayload;
        /** Optional custom Share operation; when null, the text goes to an in-app share intent. */
        public final ShareAction shareAction;
        /** Optional footer action label; null/empty hides the button. */
        public final String actionLabel;
        public final Action action;

        public Spec(String title, String subtitle, List<Row> rows, String shareText, String cardPayload,
                    ShareAction shareAction, String actionLabel, Action action) {
            this.title = title;
            this.subtitle = subtitle;
            this.rows = rows;
            this.shareText = shareText;
            this.cardPayload = cardPayload;
            this.shareAction = shareAction;
            this.actionLabel = actionLabel;
            this.action = action;
        }

        public Spec(String title, String subtitle, List<Row> rows, String shareText, String cardPayload) {
            // These shorter constructors leave the custom share handler and the footer action
            // unset, so the Share button falls back to the in-app intent and the footer button
            // stays hidden.
            this(title, subtitle, rows, shareText, cardPayload, null);
        }

        public Spec(String title, String subtitle, List<Row> rows, String shareText, String cardPayload,
                    ShareAction shareAction) {
            this(title, subtitle, rows, shareText, cardPayload, shareAction, null, null);
        }

        public Spec(String title, String subtitle, List<Row> rows, String shareText) {
            this(title, subtitle, rows, shareText, null, null);
        }
    }

    /** Sends {@code text} via ACTION_SEND, restricted to this app's own package. */
    private static void shareToOmemoContact(Activity activity, String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // Restricting the intent to this package means only this app's own activities can receive
        // the text. If none accepts ACTION_SEND text/plain, startActivity throws
        // ActivityNotFoundException.
        shareIntent.setPackage(activity.getPackageName());
        activity.startActivity(shareIntent);
    }

    /**
     * Builds and shows the Track Details sheet. The returned {@link Handle}
     * lets the caller update individual rows live.
     */
    public static Handle show(Activity activity, Spec spec) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        // A null root is used because the view is handed to the dialog by setContentView, not
        // attached here.
        View sheet = LayoutInflater.from(activity).inflate(R.layout.dialog_track_details, null, false);

        TextView titleView = sheet.findViewById(R.id.track_title);
        TextView subtitleView = sheet.findViewById(R.id.track_subtitle);
        ImageView photo = sheet.findViewById(R.id.track_photo);
        LinearLayout body = sheet.findViewById(R.id.track_details_body);
        View closeButton = sheet.findViewById(R.id.track_close);
        View shareButton = sheet.findViewById(R.id.track_share);
        TextView actionButton = sheet.findViewById(R.id.track_action);

        titleView.setText(spec.title);
        if (spec.subtitle != null && !spec.subtitle.isEmpty()) {
            subtitleView.setText(spec.subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        Map<String, TextView> rowValues = new HashMap<>();
        LayoutInflater inflater = LayoutInflater.from(activity);
        // spec.rows must be non-null. An empty list yields a sheet with no rows, which upsertRow
        // can fill later.
        for (Row row : spec.rows) {
            View rowView = inflater.inflate(R.layout.item_track_detail_row, body, false);
            ((TextView) rowView.findViewById(R.id.row_label)).setText(row.label);
            TextView valueCell = rowView.findViewById(R.id.row_value);
            valueCell.setText(row.value);
            rowValues.put(row.label, valueCell);
            body.addView(rowView, -1, -2);
        }
        Handle handle = new Handle(rowValues, dialog, photo, body, activity);
        // A non-null cardPayload wins even when it is empty. shareText is used only when
        // cardPayload is null.
        handle.sharedText[0] = (spec.cardPayload != null) ? spec.cardPayload : spec.shareText;

        // X closes the sheet.
        closeButton.setOnClickListener(v -> dialog.dismiss());
        // The footer button appears only when both a callback and a non-empty label are given;
        // either one alone hides it.
        if (spec.action != null && spec.actionLabel != null && !spec.actionLabel.isEmpty()) {
            actionButton.setText(spec.actionLabel);
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setOnClickListener(v -> {
                // The sheet is dismissed first, so the action may open another screen or sheet
                // without this one on top.
                dialog.dismiss();
                spec.action.run();
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }
        // Share hands the current text to the custom action or the in-app
        // share intent, then closes this sheet.
        shareButton.setOnClickListener(v -> {
            if (spec.shareAction != null) {
                // The text is read at tap time so any later setShareText value is sent.
                spec.shareAction.share(handle.sharedText[0]);
            } else {
                shareToOmemoContact(activity, handle.sharedText[0]);
            }
            dialog.dismiss();
        });

        // The content must be set before show(). The Handle is returned after showing, so its
        // isShowing checks pass immediately.
        dialog.setContentView(sheet);
        dialog.show();
        return handle;
    }
}
