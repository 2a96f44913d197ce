/*
 * Two RecyclerView adapters render the aviation watch screen: one lists pinned flights from
 * AviationWatchStore.Watch values, the other lists logged AviationWatchStore.AlertEntry events.
 * Each keeps its own list of rows, replaced wholesale by submit and redrawn with a full data-set
 * refresh, and each builds a row's text from the item's fields at bind time. The watch adapter
 * never removes rows itself; its remove control hands the row's callsign to an OnUnwatch callback
 * supplied by the caller.
 */
package global.omemo.app.miniapps.aviation;

import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import java.util.ArrayList;
import java.util.List;

/** RecyclerView adapters for the pinned-flight list and the alerts log. */
final class AviationWatchAdapters {

    private AviationWatchAdapters() {
    }

    /**
     * Receives the callsign of the row whose remove control was tapped; the adapter's own rows
     * stay unchanged until the next submit.
     */
    public interface OnUnwatch {
        void unwatch(String callsign);
    }

    public static final class WatchAdapter extends RecyclerView.Adapter<WatchAdapter.VH> {

        public static final class VH extends RecyclerView.ViewHolder {
            final TextView callsign;
            final TextView subtitle;
            final TextView state;
            final TextView remove;

            public VH(View itemView) {
                super(itemView);
                callsign = itemView.findViewById(R.id.watch_callsign);
                subtitle = itemView.findViewById(R.id.watch_subtitle);
                state = itemView.findViewById(R.id.watch_state);
                remove = itemView.findViewById(R.id.watch_remove);
            }
        }

        private final List<AviationWatchStore.Watch> items = new ArrayList<>();
        private final OnUnwatch onUnwatch;

        public WatchAdapter(OnUnwatch onUnwatch) {
            this.onUnwatch = onUnwatch;
        }

        /**
         * Rows are copied into the adapter's own list, so later changes to the caller's list do
         * not show until the next submit; with no diffing, notifyDataSetChanged redraws every row.
         */
        public void submit(List<AviationWatchStore.Watch> next) {
            items.clear();
            items.addAll(next);
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_aviation_watch, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            AviationWatchStore.Watch item = items.get(position);
            holder.callsign.setText(item.callsign);
            // Route and aircraft are joined with a middle dot, skipping empty parts: a route alone
            // shows with no separator, and when both are empty the subtitle view is hidden.
            StringBuilder subtitle = new StringBuilder();
            if (!item.route.isEmpty()) subtitle.append(item.route);
            if (!item.aircraft.isEmpty()) {
                if (subtitle.length() > 0) subtitle.append(" · ");
                subtitle.append(item.aircraft);
            }
            holder.subtitle.setVisibility(subtitle.length() == 0 ? View.GONE : View.VISIBLE);
            holder.subtitle.setText(subtitle.toString());
            holder.state.setText(stateLine(holder.itemView, item));
            // The listener captures this item's callsign, so a recycled holder gets a fresh
            // listener on each bind and never removes a previously bound flight.
            holder.remove.setOnClickListener(v -> onUnwatch.unwatch(item.callsign));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * On-ground takes precedence over altitude, altitude appears only when positive, and
         * last-seen is appended as a minute-resolution relative span only when known. E.g.
         * airborne at a positive altitude and seen five minutes ago gives the altitude text, a
         * middle dot, then a span such as "5 minutes ago"; a grounded, never-seen flight gives
         * just the ground label.
         */
        private static String stateLine(View view, AviationWatchStore.Watch item) {
            StringBuilder line = new StringBuilder();
            if (item.lastOnGround) {
                line.append(view.getContext().getString(R.string.aviation_status_ground));
            } else if (item.lastAltitudeFt > 0) {
                line.append(AviationFlightSheet.altitude(item.lastAltitudeFt));
            }
            if (item.lastSeenMillis > 0) {
                if (line.length() > 0) line.append(" · ");
                line.append(DateUtils.getRelativeTimeSpanString(
                        item.lastSeenMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
            }
            return line.toString();
        }
    }

    public static final class AlertAdapter extends RecyclerView.Adapter<AlertAdapter.VH> {

        public static final class VH extends RecyclerView.ViewHolder {
            final TextView glyph;
            final TextView title;
            final TextView summary;
            final TextView time;

            public VH(View itemView) {
                super(itemView);
                glyph = itemView.findViewById(R.id.alert_glyph);
                title = itemView.findViewById(R.id.alert_title);
                summary = itemView.findViewById(R.id.alert_summary);
                time = itemView.findViewById(R.id.alert_time);
            }
        }

        private final List<AviationWatchStore.AlertEntry> items = new ArrayList<>();

        public void submit(List<AviationWatchStore.AlertEntry> next) {
            items.clear();
            items.addAll(next);
            notifyDataSetChanged();
        }

        @Override
        public VH onCreateViewHolder(ViewGroup parent, int viewType) {
            return new VH(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_aviation_watch_alert, parent, false));
        }

        @Override
        public void onBindViewHolder(VH holder, int position) {
            AviationWatchStore.AlertEntry item = items.get(position);
            holder.glyph.setText(glyphFor(item.kind));
            holder.title.setText(item.callsign + " · " + label(item.kind));
            holder.summary.setText(item.summary);
            // A non-positive timestamp means no time was recorded, so the field is blanked instead
            // of showing a span measured from the epoch.
            holder.time.setText(item.atMillis <= 0 ? "" : DateUtils.getRelativeTimeSpanString(
                    item.atMillis, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Known kinds get display labels; any other kind, including the empty string a stored
         * entry without one reads back as, is shown exactly as stored.
         */
        private static String label(String kind) {
            switch (kind) {
                case "DESCENT": return "DESCENDING FAST";
                case "SIGNAL_LOST": return "SIGNAL LOST";
                case "REACQUIRED": return "BACK ON RADAR";
                case "ARRIVED": return "LANDED";
                default: return kind;
            }
        }

        /**
         * DESCENT has no case of its own, so it shares the default glyph with every unrecognised
         * kind.
         */
        private static String glyphFor(String kind) {
            switch (kind) {
                case "SIGNAL_LOST": return "📡";
                case "REACQUIRED": return "✅";
                case "ARRIVED": return "🛬";
                default: return "⚡";
            }
        }
    }
}
