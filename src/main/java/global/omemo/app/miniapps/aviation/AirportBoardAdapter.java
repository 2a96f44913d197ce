/*
 * Shows one list row per AirportBoard.Contact, using the order submit receives. submit replaces
 * the rows and setAlerting replaces the set of alerting ICAO24 codes; both redraw every row.
 * onBindViewHolder picks a Phase from the aircraft's ground flag, speed and vertical rate. That
 * phase styles the state chip and glyph, and the ground flag picks which two columns show bearing
 * and distance or flight level and climb rate. A tapped row hands its Aircraft to the OnOpen
 * callback.
 */
package global.omemo.app.miniapps.aviation;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import global.omemo.app.brand.BrandPalette;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * One row per live aircraft: what it is, where it is, how fast, and whether
 * it is on the ground.
 */
final class AirportBoardAdapter extends RecyclerView.Adapter<AirportBoardAdapter.VH> {

    /** Below this ground speed a contact is treated as stationary, not taxiing. */
    private static final double TAXI_SPEED_KTS = 5.0;
    /** Vertical rate (fpm) inside which a contact is called cruise / level. */
    private static final double VERTICAL_DEADBAND_FPM = 200.0;
    /**
     * Read once, when the class is first loaded, because it is a static final field.
     */
    private static final int COLOUR_GROUND = BrandPalette.textSecondary();
    private static final int COLOUR_ALERT = 0xFFF59E0B;

    private final List<AirportBoard.Contact> items = new ArrayList<>();
    /**
     * Matched by exact string against each aircraft's icao24, so codes passed in must use the same
     * case.
     */
    private final Set<String> alertingIcao = new HashSet<>();
    private final OnOpen onOpen;

    public AirportBoardAdapter(OnOpen onOpen) {
        this.onOpen = onOpen;
    }

    /** Replace the rows. The adapter keeps the order it is given. */
    public void submit(@NonNull List<AirportBoard.Contact> contacts) {
        // Clearing before adding makes this a full replacement rather than an append.
        items.clear();
        items.addAll(contacts);
        // No item diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    /** ICAO24s currently flagged as alerting; null clears them. */
    public void setAlerting(@Nullable Collection<String> icao24s) {
        alertingIcao.clear();
        if (icao24s != null) {
            alertingIcao.addAll(icao24s);
        }
        notifyDataSetChanged();
    }

    private void openContact(@NonNull Aircraft aircraft, View view) {
        onOpen.open(aircraft);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_aviation_contact, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        final AirportBoard.Contact contact = items.get(position);
        final Aircraft aircraft = contact.aircraft;
        final Context context = holder.itemView.getContext();

        // A null or blank callsign falls back to icao24; for example " ual12 " shows as "UAL12".
        // Locale.US keeps the upper-casing the same under every device language.
        final String call = aircraft.callsign == null ? "" : aircraft.callsign.trim();
        holder.callsign.setText((call.isEmpty() ? aircraft.icao24 : call).toUpperCase(Locale.US));

        final Phase phase = phaseOf(aircraft);
        holder.state.setText(context.getString(phase.label));
        holder.state.setBackgroundResource(phase.background);
        holder.state.setTextColor(phase.colour);
        // A taxiing contact still gets the ground colour on its glyph, while its chip uses the
        // TAXI colour.
        holder.glyph.setTextColor(aircraft.onGround ? COLOUR_GROUND : phase.colour);

        if (aircraft.onGround) {
            // On the ground: bearing and distance of the contact.
            holder.col1.setText(AirportBoard.compass(contact.bearingDeg));
            holder.col2.setText(AirportBoard.distance(contact.distanceM));
        } else {
            // In the air: flight level and vertical rate.
            holder.col1.setText(aircraft.altitudeFt == null
                    ? "—" : flightLevel(aircraft.altitudeFt));
            holder.col2.setText(verticalRate(aircraft.verticalFpm));
        }
        holder.col3.setText(aircraft.speedKts == null
                ? "—" : Math.round(aircraft.speedKts) + " kt");

        // Background, dot and callsign colour are set in both states because holders are recycled;
        // otherwise a reused row would keep a previous contact's alert styling.
        final boolean alerting = alertingIcao.contains(aircraft.icao24);
        holder.itemView.setBackgroundResource(
                alerting ? R.drawable.bg_aviation_row_alerting : 0);
        holder.alertDot.setVisibility(alerting ? View.VISIBLE : View.GONE);
        // callsignColour is the layout's own colour, captured before any alert colour was applied,
        // so it restores the normal look.
        holder.callsign.setTextColor(alerting ? COLOUR_ALERT : holder.callsignColour);

        // The listener is replaced on every bind so it captures this row's aircraft, not the one
        // the holder last showed.
        holder.itemView.setOnClickListener(v -> openContact(aircraft, v));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Receives a tapped contact. */
    public interface OnOpen {
        void open(@NonNull Aircraft aircraft);
    }

    /** Flight phase shown in a row's state chip, with its label, background and colour. */
    public enum Phase {

        GROUND(R.string.aviation_state_ground, R.drawable.bg_aviation_state_ground, 0xFF4ADE80),
        TAXI(R.string.aviation_state_taxi, R.drawable.bg_aviation_state_taxi, BrandPalette.accent()),
        CLIMB(R.string.aviation_state_climb, R.drawable.bg_aviation_state_climb, 0xFFFBBF24),
        DESCEND(R.string.aviation_state_descend, R.drawable.bg_aviation_state_descend, 0xFFFB923C),
        CRUISE(R.string.aviation_state_cruise, R.drawable.bg_aviation_state_cruise, BrandPalette.textSecondary());

        final int label;
        final int background;
        final int colour;

        Phase(int label, int background, int colour) {
            this.label = label;
            this.background = background;
            this.colour = colour;
        }
    }

    /**
     * Which phase a contact reads as, from its on-ground flag, ground speed
     * and vertical rate.
     */
    @NonNull
    private static Phase phaseOf(@NonNull Aircraft aircraft) {
        // On the ground, 4 kt or a null speed gives GROUND, and 5 kt gives TAXI. In the air the
        // deadband is inclusive: +200 fpm is CRUISE, +201 is CLIMB, -250 is DESCEND, and a null
        // rate is CRUISE.
        if (aircraft.onGround) {
            return aircraft.speedKts != null && aircraft.speedKts >= TAXI_SPEED_KTS
                    ? Phase.TAXI : Phase.GROUND;
        }
        final Double vr = aircraft.verticalFpm;
        if (vr == null) return Phase.CRUISE;
        if (vr > VERTICAL_DEADBAND_FPM) return Phase.CLIMB;
        if (vr < -VERTICAL_DEADBAND_FPM) return Phase.DESCEND;
        return Phase.CRUISE;
    }

    /** Altitude in the flight-level convention: FL380 rather than 38000 ft. */
    @NonNull
    private static String flightLevel(double altitudeFt) {
        // Hundreds of feet are rounded and zero-padded to three digits: 38000 gives FL380, 3549
        // gives FL035. Altitudes from 99950 ft upward produce four digits.
        return String.format(Locale.US, "FL%03d", Math.round(altitudeFt / 100.0));
    }

    @NonNull
    private static String verticalRate(@Nullable Double vr) {
        // This uses the same deadband as phaseOf, so a dash appears exactly when an airborne
        // contact reads as CRUISE.
        if (vr == null || Math.abs(vr) <= VERTICAL_DEADBAND_FPM) {
            return "—";
        }
        // The sign is always shown and thousands are grouped, so 1500.4 gives "+1,500 fpm" and
        // -800 gives "-800 fpm".
        return String.format(Locale.US, "%+,.0f fpm", vr);
    }

    public static final class VH extends RecyclerView.ViewHolder {
        final TextView glyph;
        final TextView callsign;
        final int callsignColour;
        final TextView state;
        final TextView col1;
        final TextView col2;
        final TextView col3;
        final View alertDot;

        public VH(@NonNull View itemView) {
            super(itemView);
            glyph = itemView.findViewById(R.id.contact_glyph);
            callsign = itemView.findViewById(R.id.contact_callsign);
            // Read here, at inflation, before any bind has recoloured the view.
            callsignColour = callsign.getCurrentTextColor();
            state = itemView.findViewById(R.id.contact_state);
            col1 = itemView.findViewById(R.id.contact_col1);
            col2 = itemView.findViewById(R.id.contact_col2);
            col3 = itemView.findViewById(R.id.contact_col3);
            alertDot = itemView.findViewById(R.id.contact_alert_dot);
        }
    }
}
