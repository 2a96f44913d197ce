/*
 * Shows one vessel in a bottom sheet and offers watch, share and trail actions for it. show binds
 * the live telemetry from a VesselUpdate, hides the optional detail rows and starts a background
 * fetch of vessel details. That fetch posts back to the UI thread and fills in status, type,
 * source and destination. refresh re-binds only the name and telemetry. current and currentMmsi
 * are the state the click handlers and the detail callback share: hide clears both, which makes
 * pending detail results and button taps no-ops. Toggling the watch writes through
 * MarineWatchStore, then resyncs MarineWatchWorker and tells the host through Callbacks.
 */
package global.omemo.app.miniapps.marine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.silento.chat.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import global.omemo.app.miniapps.shared.OperationalHistoryClient;

import java.util.Locale;

/**
 * Bottom sheet summarising a single AIS vessel — name, MMSI, position, and
 * a "Watch this vessel" toggle.
 *
 * <p>The sheet renders what's passed in via {@link #show(VesselUpdate)} and
 * {@link #refresh(VesselUpdate)}; only the optional vessel details are fetched
 * in the background.
 */
final class MarineVesselSheet {

    private final Activity activity;
    private final View root;
    private final BottomSheetBehavior<View> behavior;

    private final TextView nameView;
    private final TextView subtitleView;
    private final TextView badgeView;
    private final View routeStrip;
    private final TextView originView;
    private final TextView destinationView;
    private final TextView sogView;
    private final TextView cogView;
    private final TextView latView;
    private final TextView lonView;
    private final TextView observedView;
    private final TextView statusView;

    private final View factStatus;
    private final View factType;
    private final View factContact;
    private final View factSource;
    private final TextView typeView;
    private final TextView contactView;
    private final TextView sourceView;

    private final TextView watchAction;
    private final Callbacks callbacks;

    private VesselUpdate current;
    private long currentMmsi;

    public interface Callbacks {
        void onShowTrail(VesselUpdate v);

        /** Fired whenever this sheet adds a vessel to or removes one from the watchlist. */
        void onWatchListChanged();
    }

    /**
     * Starts the sheet hidden, caches every child view once and wires the click handlers; nothing
     * is displayed until show is called.
     */
    public MarineVesselSheet(Activity activity, View root, Callbacks callbacks) {
        this.activity = activity;
        this.root = root;
        this.callbacks = callbacks;
        behavior = BottomSheetBehavior.from(root);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        nameView = root.findViewById(R.id.marine_sheet_name);
        subtitleView = root.findViewById(R.id.marine_sheet_subtitle);
        badgeView = root.findViewById(R.id.marine_sheet_badge);
        routeStrip = root.findViewById(R.id.marine_sheet_route);
        originView = root.findViewById(R.id.marine_sheet_origin);
        destinationView = root.findViewById(R.id.marine_sheet_destination);
        sogView = root.findViewById(R.id.marine_sheet_sog);
        cogView = root.findViewById(R.id.marine_sheet_cog);
        latView = root.findViewById(R.id.marine_sheet_lat);
        lonView = root.findViewById(R.id.marine_sheet_lon);
        observedView = root.findViewById(R.id.marine_sheet_observed);
        watchAction = root.findViewById(R.id.marine_sheet_watch);

        factStatus = root.findViewById(R.id.marine_sheet_fact_status);
        factType = root.findViewById(R.id.marine_sheet_fact_type);
        factContact = root.findViewById(R.id.marine_sheet_fact_contact);
        factSource = root.findViewById(R.id.marine_sheet_fact_source);
        statusView = root.findViewById(R.id.marine_sheet_status);
        typeView = root.findViewById(R.id.marine_sheet_type);
        contactView = root.findViewById(R.id.marine_sheet_contact);
        sourceView = root.findViewById(R.id.marine_sheet_source);

        watchAction.setOnClickListener(v -> toggleWatch());
        root.findViewById(R.id.marine_sheet_share_compact).setOnClickListener(v -> shareToChat());
        // The trail button is ignored while no vessel is bound, for example after hide.
        root.findViewById(R.id.marine_sheet_trail).setOnClickListener(v -> {
            if (current != null) callbacks.onShowTrail(current);
        });
        // Tapping the name is the only way this class expands the sheet beyond the collapsed state
        // that show uses.
        nameView.setOnClickListener(v -> expand());
    }

    public boolean isVisible() {
        // Collapsed and expanded states both count as visible; only STATE_HIDDEN does not.
        return behavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    public void hide() {
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        // Resetting currentMmsi to 0 makes any detail fetch still in flight drop its result,
        // because the UI-thread check no longer matches.
        current = null;
        currentMmsi = 0;
    }

    public void show(VesselUpdate v) {
        current = v;
        // currentMmsi must be set before loadDetails runs, since the fetch callback compares
        // against it to decide whether its result still applies.
        currentMmsi = v.mmsi;
        nameView.setText(displayName(v));
        subtitleView.setText(activity.getString(R.string.marine_sheet_mmsi_live_fmt,
                String.valueOf(v.mmsi)));

        bindTelemetry(v);

        // Optional rows stay hidden until the vessel details arrive. Navigation stats stay visible.
        badgeView.setVisibility(View.GONE);
        // These rows are reset on every show so details from a previously shown vessel never
        // linger while the new fetch is pending.
        routeStrip.setVisibility(View.GONE);
        factStatus.setVisibility(View.GONE);
        factType.setVisibility(View.GONE);
        factSource.setVisibility(View.GONE);

        // The label and colour are recomputed from MarineWatchStore for the new vessel.
        refreshWatchState();

        // Fetch richer metadata in the background; if none comes back the
        // live telemetry stays where it was.
        loadDetails(v.mmsi);

        root.setVisibility(View.VISIBLE);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
    }

    /** Updates the shown telemetry when a fresh record for the same vessel arrives. */
    public void refresh(VesselUpdate fresh) {
        // Records for any other vessel are ignored, and so is everything while the sheet is
        // hidden; optional rows and the watch label are left as they are.
        if (current == null || current.mmsi != fresh.mmsi) return;
        current = fresh;
        nameView.setText(displayName(fresh));
        bindTelemetry(fresh);
    }

    private void bindTelemetry(VesselUpdate v) {
        // A null speed or course shows a dash; for example, sog 12.34 gives "12.3 kn" and cog
        // 271.6 gives "272°".
        sogView.setText(v.sog == null ? "—" : String.format(Locale.US, "%.1f kn", v.sog));
        cogView.setText(v.cog == null ? "—" : String.format(Locale.US, "%.0f°", v.cog));
        latView.setText(formatLat(v.lat));
        lonView.setText(formatLon(v.lon));
        // The observed line and the contact row use the same age text from relative.
        observedView.setText(activity.getString(R.string.marine_sheet_observed_fmt,
                relative(v.timestampMillis)));

        // The contact row shows the age of the latest position report.
        factContact.setVisibility(View.VISIBLE);
        contactView.setText(relative(v.timestampMillis));
    }

    /**
     * Runs only from bindDetails; a null or blank destination leaves the route strip hidden as
     * show set it.
     */
    private void bindVoyage(OperationalHistoryClient.VesselDetails d) {
        // Only the destination is known; origin stays visibly blank rather than guessed.
        if (d.destination == null || d.destination.trim().isEmpty()) return;
        originView.setText("—");
        destinationView.setText(d.destination.trim());
        routeStrip.setVisibility(View.VISIBLE);
    }

    private String displayName(VesselUpdate v) {
        // Falls back to the formatted MMSI string when the name is null or only whitespace;
        // otherwise the name is shown trimmed.
        return v.name == null || v.name.trim().isEmpty()
                ? activity.getString(R.string.marine_sheet_mmsi_fmt, String.valueOf(v.mmsi))
                : v.name.trim();
    }

    private void bindDetails(OperationalHistoryClient.VesselDetails d) {
        // Each optional row is revealed only when its field is non-null, so partial details show
        // only the rows they have.
        if (d.navStatus != null) {
            badgeView.setText(d.navStatus.toUpperCase(Locale.US));
            badgeView.setVisibility(View.VISIBLE);
            statusView.setText(d.navStatus);
            factStatus.setVisibility(View.VISIBLE);
        }
        if (d.vesselType != null) {
            typeView.setText(d.vesselType);
            factType.setVisibility(View.VISIBLE);
        }
        if (d.source != null) {
            sourceView.setText(d.source);
            factSource.setVisibility(View.VISIBLE);
        }
        bindVoyage(d);
    }

    private void loadDetails(long mmsi) {
        // The network call runs off the UI thread; one new thread is started for each show call.
        Thread t = new Thread(() -> {
            OperationalHistoryClient.VesselDetails d =
                    OperationalHistoryClient.fetchVesselDetails(activity, mmsi);
            // A null result means no details, so the optional rows simply stay hidden.
            if (d == null) return;
            activity.runOnUiThread(() -> {
                // The check runs on the UI thread, after hide or a later show may already have
                // changed currentMmsi.
                if (currentMmsi != mmsi) return; // the sheet now shows another vessel (or none)
                bindDetails(d);
            });
        }, "marine-vessel-details");
        t.start();
    }

    private void expand() {
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void refreshWatchState() {
        // With no bound vessel the button falls back to the unwatched label and colour.
        boolean watched = current != null && MarineWatchStore.isWatched(activity, current.mmsi);
        watchAction.setText(watched ? R.string.marine_action_watching : R.string.marine_action_watch);
        // The colour tracks the same watched flag as the label, giving one colour for watched and
        // another for unwatched.
        watchAction.setTextColor(watched ? 0xFFFFC24D : 0xFFB9C9E4);
    }

    private void toggleWatch() {
        if (current == null) return;
        long mmsi = current.mmsi;
        String name = displayName(current);
        // The watched state is read from the store at tap time, so each tap flips whatever is
        // persisted.
        boolean watching = MarineWatchStore.isWatched(activity, mmsi);
        if (watching) {
            MarineWatchStore.remove(activity, mmsi);
            toast(activity.getString(R.string.marine_watch_removed_fmt, name));
        } else {
            // The stored name is the trimmed raw name, or empty if there is none, rather than the
            // display fallback; Watch.label rebuilds the MMSI label when needed.
            String rawName = current.name;
            String persistedName = rawName == null ? "" : rawName.trim();
            MarineWatchStore.add(activity, mmsi, persistedName, current.timestampMillis, current.sog);
            toast(activity.getString(R.string.marine_watch_added_fmt, name));
        }
        // Reconcile the worker schedule with the new watchlist.
        MarineWatchWorker.syncSchedule(activity);
        // The button is redrawn after the store change so it reflects the new persisted state.
        refreshWatchState();
        // Tell the host so views that depend on the watchlist can refresh.
        callbacks.onWatchListChanged();
    }

    private void shareToChat() {
        if (current == null) return;
        // Compose a compact position message — name, MMSI, position, speed and course,
        // and how long ago it was observed.
        StringBuilder body = new StringBuilder();
        // The message has one line each for name, MMSI, position, optional speed and course, and
        // observed age.
        body.append(displayName(current)).append('\n');
        body.append(activity.getString(R.string.marine_sheet_mmsi_fmt,
                String.valueOf(current.mmsi))).append('\n');
        body.append(formatLat(current.lat)).append("  ")
                .append(formatLon(current.lon));
        if (current.sog != null) {
            body.append('\n').append(String.format(Locale.US, "%.1f kn", current.sog));
            // Course is appended only when speed is present, so a course without a speed is left
            // out of the message.
            if (current.cog != null) {
                body.append(String.format(Locale.US, "  ·  %.0f°", current.cog));
            }
        }
        body.append('\n').append(activity.getString(R.string.marine_sheet_observed_fmt,
                relative(current.timestampMillis)));
        // setPackage limits the send intent to activities of this same app.
        Intent share = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, body.toString())
                .setPackage(activity.getPackageName());
        activity.startActivity(share);
    }

    private void toast(String msg) {
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
    }

    public static String formatLat(double lat) {
        // Zero counts as north; for example, -33.87 gives "33.9° S".
        String hemi = lat >= 0 ? "N" : "S";
        return String.format(Locale.US, "%.1f° %s", Math.abs(lat), hemi);
    }

    public static String formatLon(double lon) {
        String hemi = lon >= 0 ? "E" : "W";
        return String.format(Locale.US, "%.1f° %s", Math.abs(lon), hemi);
    }

    public String relative(long timestampMillis) {
        // A timestamp of zero or less means no position has been received.
        if (timestampMillis <= 0) return activity.getString(R.string.marine_sheet_no_position);
        // Clock skew that puts a timestamp in the future is clamped to zero, which reads as just
        // now.
        long delta = Math.max(0L, System.currentTimeMillis() - timestampMillis) / 1000L;
        if (delta < 10) return activity.getString(R.string.marine_just_now);
        if (delta < 60) return delta + " sec ago";
        long min = delta / 60;
        if (min < 60) return min + "m ago";
        long h = min / 60;
        // Ages below 48 hours stay in hours; for example, 50 hours gives 50 / 24 = "2d ago".
        if (h < 48) return h + "h ago";
        long d = h / 24;
        return d + "d ago";
    }

}
