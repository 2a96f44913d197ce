/*
 * Drives a bottom-sheet panel for one selected aircraft. show() resets every field, binds the
 * telemetry chips and starts three independent lookups: a background operational-history fetch, a
 * metadata lookup and a route lookup, each filling part of the sheet when it answers. Every answer
 * is checked against the icao24 of `current`, so late results for a previously selected aircraft
 * are dropped. refresh() later updates only telemetry and status for that same aircraft. The
 * current* strings are shared state read by the subtitle, the share text and the watch pin, and
 * buttons report details, trail and watch-list changes through Callbacks.
 */
package global.omemo.app.miniapps.aviation;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import co.silento.chat.R;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import global.omemo.app.miniapps.shared.OperationalHistoryClient;

import java.util.Locale;

final class AviationFlightSheet {
    /**
     * Implemented by the host screen; onShowTrail always receives 168 hours from the trail button,
     * and onWatchListChanged fires only after a successful add or remove.
     */
    public interface Callbacks {
        void onFullDetails(Aircraft aircraft);
        void onShowTrail(Aircraft aircraft, int hours);
        void onWatchListChanged();
    }

    private final Activity activity;
    private final Callbacks callbacks;
    private final View root;
    private final BottomSheetBehavior<View> behavior;
    private final TextView callsignView;
    private final TextView subtitleView;
    private final TextView watchToggle;
    private final TextView chipAltitude;
    private final TextView chipSpeed;
    private final TextView chipHeading;
    private final TextView chipVertical;
    private final View routeStrip;
    private final TextView originView;
    private final TextView destinationView;
    private final TextView typeView;
    private final TextView registrationView;
    private final TextView operatorView;
    private final TextView statusView;
    private final TextView originCountryView;
    private final TextView squawkView;
    private final View emergencyBanner;
    private final TextView emergencyText;

    /**
     * Aircraft on display; null until the first show() and not cleared by hide(), so buttons and
     * async results keep working against the last shown aircraft.
     */
    private Aircraft current;
    /**
     * Trimmed callsign, or icao24 when the callsign is blank; used as the watch-store key, so it
     * is empty only before the first show().
     */
    private String currentCallsign = "";
    private String currentRoute = "";
    private String currentType = "";
    private String currentOperator = "";

    /**
     * Starts the sheet hidden; root must contain every id looked up below, since the views are
     * used without null checks.
     */
    public AviationFlightSheet(Activity activity, View root, Callbacks callbacks) {
        this.activity = activity;
        this.root = root;
        this.callbacks = callbacks;
        behavior = BottomSheetBehavior.from(root);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        callsignView = root.findViewById(R.id.aviation_sheet_callsign);
        subtitleView = root.findViewById(R.id.aviation_sheet_subtitle);
        watchToggle = root.findViewById(R.id.aviation_sheet_watch_toggle);
        chipAltitude = root.findViewById(R.id.aviation_sheet_chip_altitude);
        chipSpeed = root.findViewById(R.id.aviation_sheet_chip_speed);
        chipHeading = root.findViewById(R.id.aviation_sheet_chip_heading);
        chipVertical = root.findViewById(R.id.aviation_sheet_chip_vertical);
        routeStrip = root.findViewById(R.id.aviation_sheet_route);
        originView = root.findViewById(R.id.aviation_sheet_origin);
        destinationView = root.findViewById(R.id.aviation_sheet_destination);
        typeView = root.findViewById(R.id.aviation_sheet_type);
        registrationView = root.findViewById(R.id.aviation_sheet_registration);
        operatorView = root.findViewById(R.id.aviation_sheet_operator);
        statusView = root.findViewById(R.id.aviation_sheet_status);
        originCountryView = root.findViewById(R.id.aviation_sheet_origin_country);
        squawkView = root.findViewById(R.id.aviation_sheet_squawk);
        emergencyBanner = root.findViewById(R.id.aviation_sheet_emergency);
        emergencyText = root.findViewById(R.id.aviation_sheet_emergency_text);
        watchToggle.setOnClickListener(view -> toggleWatch());
        root.findViewById(R.id.aviation_sheet_share).setOnClickListener(view -> shareToChat());
        root.findViewById(R.id.aviation_sheet_full_details).setOnClickListener(view -> {
            if (current != null) this.callbacks.onFullDetails(current);
        });
        root.findViewById(R.id.aviation_sheet_trail).setOnClickListener(view -> {
            // 168 hours is seven days of trail.
            if (current != null) this.callbacks.onShowTrail(current, 168);
        });
        callsignView.setOnClickListener(view -> expand());
    }

    /**
     * At or above 18000 ft the value is shown as a flight level in hundreds of feet, e.g. 35049 →
     * 350.49 → rounded 350 → "FL350"; below that it is comma-grouped feet, e.g. 4500.4 → "4,500
     * ft".
     */
    public static String altitude(double altitudeFeet) {
        if (altitudeFeet >= 18000) {
            return String.format(Locale.US, "FL%03d", Math.round(altitudeFeet / 100.0));
        }
        return String.format(Locale.US, "%,.0f ft", altitudeFeet);
    }

    /**
     * Each null telemetry field shows the unknown string instead of a number; heading is
     * zero-padded to three digits (5.4 → "005°") and vertical rate always carries a sign (-1200 →
     * "-1,200 fpm").
     */
    private void bindTelemetry(Aircraft aircraft) {
        String unknown = activity.getString(R.string.aviation_detail_unknown);
        chipAltitude.setText(aircraft.altitudeFt == null ? unknown : altitude(aircraft.altitudeFt));
        chipSpeed.setText(aircraft.speedKts == null ? unknown
                : String.format(Locale.US, "%.0f kt", aircraft.speedKts));
        chipHeading.setText(aircraft.trackDeg == null ? unknown
                : String.format(Locale.US, "%03.0f°", aircraft.trackDeg));
        chipVertical.setText(aircraft.verticalFpm == null ? unknown
                : String.format(Locale.US, "%+,.0f fpm", aircraft.verticalFpm));
    }

    private void expand() {
        behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Runs the fetch on a new thread for each show() and posts the result to the UI thread; a null
     * result leaves the unknown defaults that show() set.
     */
    private void loadBroadpathDetails(Aircraft aircraft) {
        String icao = aircraft.icao24;
        new Thread(() -> {
            OperationalHistoryClient.AircraftDetails details = OperationalHistoryClient
                    .fetchAircraftDetails(activity.getApplicationContext(), icao);
            if (details == null) return;
            activity.runOnUiThread(() -> {
                // Ignore results for an aircraft that is no longer shown.
                if (current == null || !current.icao24.equals(icao)) return;
                String unknown = activity.getString(R.string.aviation_detail_unknown);
                originCountryView.setText(details.originCountry == null
                        ? unknown : details.originCountry);
                squawkView.setText(details.squawk == null ? unknown : details.squawk);
                // The cargo label fills the type only while metadata has supplied none; a later
                // metadata answer overwrites currentType with its own type code or an empty
                // string.
                if (details.cargo && currentType.isEmpty()) {
                    currentType = activity.getString(R.string.aviation_cargo);
                    updateSubtitle();
                }
                String emergency = AviationWatchWorker.emergencyLabel(
                        activity, details.squawk);
                // A null label means the squawk is not an emergency code, so the banner is hidden
                // again.
                if (emergency == null) {
                    emergencyBanner.setVisibility(View.GONE);
                } else {
                    emergencyText.setText((emergency + " · squawk "
                            + details.squawk).toUpperCase(Locale.US));
                    emergencyBanner.setVisibility(View.VISIBLE);
                }
            });
        }, "aviation-sheet-broadpath").start();
    }

    /**
     * Re-reads the store each time, so the label and alpha follow whatever the store holds after
     * show(), a route answer or a toggle.
     */
    private void refreshWatchToggle() {
        boolean watched = AviationWatchStore.isWatched(activity, currentCallsign);
        watchToggle.setText(watched ? R.string.aviation_watch_remove
                : R.string.aviation_watch_add);
        watchToggle.setAlpha(watched ? 1f : 0.85f);
    }

    /**
     * Builds the message from the chip text already on screen, so unknown fields appear exactly as
     * displayed; the route falls back to "ICAO <icao24>" until a route lookup succeeds.
     */
    private void shareToChat() {
        if (current == null) return;
        String telemetry = chipAltitude.getText() + " · " + chipSpeed.getText()
                + " · " + chipHeading.getText() + " · " + chipVertical.getText();
        String route = currentRoute.isEmpty() ? "ICAO " + current.icao24 : currentRoute;
        String body = activity.getString(R.string.aviation_share_body,
                currentCallsign, route, telemetry);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, body);
        // Restricting the intent to this app's package keeps the share inside the app's own chat
        // handlers rather than the system chooser.
        send.setPackage(activity.getPackageName());
        activity.startActivity(send);
    }

    private void toast(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Needs a shown aircraft with a callsign; the pin captures the current route, type and
     * aircraft snapshot. When add() refuses, the toast shows a limit of 8 and no schedule sync or
     * callback happens.
     */
    private void toggleWatch() {
        if (current == null || currentCallsign.isEmpty()) return;
        if (AviationWatchStore.isWatched(activity, currentCallsign)) {
            AviationWatchStore.remove(activity, currentCallsign);
            toast(activity.getString(R.string.aviation_watch_removed, currentCallsign));
        } else {
            AviationWatchStore.Watch watch = AviationWatchStore.Watch.pin(currentCallsign,
                    current.icao24, currentRoute, currentType, current);
            if (!AviationWatchStore.add(activity, watch)) {
                toast(activity.getString(R.string.aviation_watch_full, 8));
                return;
            }
            toast(activity.getString(R.string.aviation_watch_added, currentCallsign));
        }
        // Only after the list has changed is the background schedule synced, the button refreshed
        // and the host told.
        AviationWatchWorker.syncSchedule(activity);
        refreshWatchToggle();
        callbacks.onWatchListChanged();
    }

    /**
     * Joins operator and type with " · ", e.g. operator "Acme" and type "B738" give "Acme · B738";
     * with neither known the line falls back to "ICAO <icao24>".
     */
    private void updateSubtitle() {
        StringBuilder line = new StringBuilder();
        if (!currentOperator.isEmpty()) line.append(currentOperator);
        if (!currentType.isEmpty()) {
            if (line.length() > 0) line.append(" · ");
            line.append(currentType);
        }
        subtitleView.setText(line.length() == 0
                ? "ICAO " + (current == null ? "" : current.icao24) : line.toString());
    }

    public void hide() {
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    public boolean isVisible() {
        // True for every state except hidden, including collapsed, expanded and mid-drag.
        return behavior.getState() != BottomSheetBehavior.STATE_HIDDEN;
    }

    /**
     * Ignores aircraft other than the one shown; only telemetry and ground status change, and the
     * metadata, route and history fields stay as loaded.
     */
    public void refresh(Aircraft aircraft) {
        if (current == null || !current.icao24.equals(aircraft.icao24)) return;
        current = aircraft;
        bindTelemetry(aircraft);
        statusView.setText(aircraft.onGround ? R.string.aviation_status_ground
                : R.string.aviation_status_airborne);
    }

    /**
     * metadata or routes may be null to skip that lookup; the current* strings are cleared before
     * any lookup starts so values from the previous aircraft cannot leak into the subtitle or a
     * watch pin.
     */
    public void show(Aircraft aircraft, AircraftMetadataClient metadata,
                     FlightRouteClient routes) {
        current = aircraft;
        currentCallsign = aircraft.callsign == null || aircraft.callsign.trim().isEmpty()
                ? aircraft.icao24 : aircraft.callsign.trim();
        currentRoute = "";
        currentType = "";
        currentOperator = "";

        callsignView.setText(currentCallsign);
        subtitleView.setText("ICAO " + aircraft.icao24);
        bindTelemetry(aircraft);
        statusView.setText(aircraft.onGround ? R.string.aviation_status_ground
                : R.string.aviation_status_airborne);
        routeStrip.setVisibility(View.GONE);
        String unknown = activity.getString(R.string.aviation_detail_unknown);
        typeView.setText(unknown);
        registrationView.setText(unknown);
        operatorView.setText(unknown);
        originCountryView.setText(unknown);
        squawkView.setText(unknown);
        emergencyBanner.setVisibility(View.GONE);
        refreshWatchToggle();

        loadBroadpathDetails(aircraft);
        // The root is made visible before the state change so the behavior has a visible view to
        // collapse into.
        root.setVisibility(View.VISIBLE);
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);

        if (metadata != null) {
            metadata.lookup(aircraft.icao24, (icao24, details) -> {
                // The callback's own icao24 is compared, so an answer for an earlier selection is
                // dropped even after current has changed.
                if (current == null || !current.icao24.equals(icao24) || details == null) return;
                currentType = details.typeCode == null ? "" : details.typeCode;
                currentOperator = details.operator == null ? "" : details.operator;
                typeView.setText(details.typeCode == null ? unknown : details.typeCode);
                registrationView.setText(details.registration == null
                        ? unknown : details.registration);
                operatorView.setText(details.operator == null
                        ? unknown : details.operator);
                updateSubtitle();
            });
        }

        // The route lookup is keyed on the raw callsign, while the guard below compares the
        // captured aircraft's icao24 with current rather than the returned callsign.
        if (routes != null && aircraft.callsign != null && !aircraft.callsign.trim().isEmpty()) {
            routes.lookup(aircraft.callsign, (callsign, flightRoute) -> {
                if (current == null || !current.icao24.equals(aircraft.icao24)
                        || flightRoute == null
                        || flightRoute.originIata == null
                        || flightRoute.destinationIata == null) return;
                originView.setText(flightRoute.originIata);
                destinationView.setText(flightRoute.destinationIata);
                routeStrip.setVisibility(View.VISIBLE);
                currentRoute = flightRoute.originIata + " → "
                        + flightRoute.destinationIata;
                // The airline name only fills the operator when metadata has not already set one;
                // metadata arriving later replaces it.
                if (currentOperator.isEmpty() && flightRoute.airlineName != null) {
                    currentOperator = flightRoute.airlineName;
                }
                updateSubtitle();
                refreshWatchToggle();
            });
        }
    }
}
