/*
 * Lists the watched vessels from MarineWatchStore in a RecyclerView, with silent vessels ahead of
 * reporting ones. submit rebuilds the ordered list, and each bind picks a card style, headline and
 * detail text depending on whether the vessel is silent. Duration and speed text come from
 * MarineWatchWorker. Taps and long presses are handed to the Listener with the bound Watch.
 */
package global.omemo.app.miniapps.marine;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Renders the watchlist as a scannable fleet roster. Silent vessels come first, each group
 * ordered by most recent contact; a tap opens a vessel and a long press removes it.
 */
final class MarineWatchAdapter extends RecyclerView.Adapter<MarineWatchAdapter.VH> {

    public interface Listener {
        void onOpen(MarineWatchStore.Watch watch);
        void onRemove(MarineWatchStore.Watch watch);
    }

    private final Listener listener;
    private final List<MarineWatchStore.Watch> items = new ArrayList<>();

    public MarineWatchAdapter(Listener listener) { this.listener = listener; }

    /**
     * Replaces the whole list and rebinds everything; the caller's list is only read, not kept.
     */
    public void submit(List<MarineWatchStore.Watch> watches) {
        items.clear();
        List<MarineWatchStore.Watch> alerts = new ArrayList<>();
        List<MarineWatchStore.Watch> tracking = new ArrayList<>();
        for (MarineWatchStore.Watch watch : watches) (watch.silent ? alerts : tracking).add(watch);
        // Both groups are sorted newest contact first, so never-observed entries (lastSeenMillis
        // 0) end up last in their group.
        alerts.sort((a, b) -> Long.compare(b.lastSeenMillis, a.lastSeenMillis));
        tracking.sort((a, b) -> Long.compare(b.lastSeenMillis, a.lastSeenMillis));
        items.addAll(alerts);
        items.addAll(tracking);
        notifyDataSetChanged();
    }

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marine_watch, parent, false));
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        MarineWatchStore.Watch watch = items.get(position);
        View item = holder.itemView;
        holder.name.setText(watch.label());
        holder.tag.setVisibility(watch.silent ? View.VISIBLE : View.GONE);
        item.setBackgroundResource(watch.silent
                ? R.drawable.bg_marine_alert_card
                : R.drawable.bg_marine_watch_card);
        holder.glyph.setText(watch.silent ? "◉" : "🚢");
        // An age of zero is used when there has never been contact, so the silent text still gets
        // a duration.
        long ageMillis = watch.lastSeenMillis > 0
                ? System.currentTimeMillis() - watch.lastSeenMillis : 0L;
        if (watch.silent) {
            holder.headline.setText(R.string.marine_alert_kind_ais_off);
            // Silent rows include the last known speed only when one was stored.
            holder.detail.setText(
                    watch.lastSogKn == null
                            ? item.getContext().getString(R.string.marine_watch_silent_unknown_fmt,
                            MarineWatchWorker.duration(ageMillis))
                            : item.getContext().getString(R.string.marine_watch_silent_fmt,
                            MarineWatchWorker.duration(ageMillis), MarineWatchWorker.speed(watch.lastSogKn)));
        } else {
            holder.headline.setText(item.getContext().getString(
                    R.string.marine_watch_reporting_fmt, lastHeard(item, watch)));
            // For reporting vessels, an unknown speed gives empty detail text, which the next step
            // turns into a hidden row.
            holder.detail.setText(watch.lastSogKn == null ? "" : MarineWatchWorker.speed(watch.lastSogKn));
        }
        // Visibility is set on every bind because recycled holders may still carry the previous
        // row's state.
        holder.detail.setVisibility(holder.detail.getText().length() == 0 ? View.GONE : View.VISIBLE);
        // Listeners are reattached on each bind so they capture the Watch for this position, not
        // the one a recycled holder showed before.
        item.setOnClickListener(v -> listener.onOpen(watch));
        item.setOnLongClickListener(v -> {
            listener.onRemove(watch);
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Never-seen vessels show the no-position text instead of an age.
     */
    private static String lastHeard(View item, MarineWatchStore.Watch watch) {
        if (watch.lastSeenMillis <= 0L) {
            return item.getContext().getString(R.string.marine_sheet_no_position);
        }
        long ageMillis = System.currentTimeMillis() - watch.lastSeenMillis;
        return MarineWatchWorker.duration(ageMillis) + " ago";
    }

    /**
     * Holds the row's views, looked up once per inflated row.
     */
    public static final class VH extends RecyclerView.ViewHolder {
        final TextView glyph;
        final TextView name;
        final TextView tag;
        final TextView headline;
        final TextView detail;

        public VH(View item) {
            super(item);
            glyph = item.findViewById(R.id.marine_watch_glyph);
            name = item.findViewById(R.id.marine_watch_name);
            tag = item.findViewById(R.id.marine_watch_tag);
            headline = item.findViewById(R.id.marine_watch_headline);
            detail = item.findViewById(R.id.marine_watch_detail);
        }
    }
}
