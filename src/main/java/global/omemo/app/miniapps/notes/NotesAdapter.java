package global.omemo.app.miniapps.notes;

import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter backing the notes list. Each row shows the note title (or a
 * fallback derived from the body), a snippet drawn from the body, and
 * the last-updated time.
 */
public class NotesAdapter extends RecyclerView.Adapter<NotesAdapter.VH> {

    /** Tap callback for a row. */
    public interface OnNoteClick {
        void onNoteClick(Note note);
    }

    public static final class VH extends RecyclerView.ViewHolder {
        final ImageView typeIcon;
        final TextView title;
        final TextView snippet;
        final TextView updated;
        final View pin;

        public VH(final View view) {
            super(view);
            typeIcon = view.findViewById(R.id.note_type_icon);
            title = view.findViewById(R.id.note_title);
            snippet = view.findViewById(R.id.note_snippet);
            updated = view.findViewById(R.id.note_updated);
            pin = view.findViewById(R.id.note_pin);
        }
    }

    /**
     * Callers pass trimmed text, so when the body is non-empty the first line is non-empty too.
     * For example, "Shopping\nmilk" gives the title "Shopping" and the snippet "milk".
     */
    private static String firstLine(final String text) {
        final int newline = text.indexOf('\n');
        if (newline < 0) {
            return text;
        }
        return text.substring(0, newline);
    }

    private static String afterFirstLine(final String text) {
        final int newline = text.indexOf('\n');
        if (newline < 0) {
            return "";
        }
        // The remainder is trimmed so blank lines after the heading do not start the snippet.
        return text.substring(newline + 1).trim();
    }

    /** Converts a stored rich-text HTML fragment to plain text for list display. */
    private static String htmlToText(final String html) {
        if (TextUtils.isEmpty(html)) {
            return "";
        }
        final CharSequence spanned;
        // The two-argument fromHtml exists only from API 24, so older devices use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // FROM_HTML_MODE_COMPACT = 63.
            spanned = Html.fromHtml(html, 63);
        } else {
            spanned = Html.fromHtml(html);
        }
        // Trimming removes the newlines that block tags leave at either end, so the first line
        // taken from the result is real text.
        return spanned == null ? "" : spanned.toString().trim();
    }

    /**
     * Derives the row layout from the note's content type.
     *
     * <ul>
     *   <li><b>Plain / rich</b> — a title and a snippet beneath it. When the
     *       note lacks a title the first text line supplies the heading and the
     *       snippet only shows the lines <em>after</em> it (avoiding a duplicate
     *       first line).</li>
     *   <li><b>Checklist / spreadsheet</b> — the type is signalled by the
     *       leading {@link VH#typeIcon}; the heading uses the title (falling back
     *       to the checklist's first item) and the snippet carries the
     *       items-checked progress or the row/column/cell summary.</li>
     * </ul>
     */
    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        final Note note = rows.get(position);

        final boolean isChecklist = note.contentType == Note.CONTENT_TYPE_CHECKLIST;
        final boolean isSpreadsheet = note.contentType == Note.CONTENT_TYPE_SPREADSHEET;

        // Visibility is reset on every bind because row views are recycled. For plain and rich
        // rows the image is left as it was but hidden.
        holder.typeIcon.setVisibility((isChecklist || isSpreadsheet) ? View.VISIBLE : View.GONE);
        if (isSpreadsheet) {
            holder.typeIcon.setImageResource(R.drawable.ic_note_spreadsheet_24dp);
            holder.typeIcon.setContentDescription(
                    holder.typeIcon.getResources().getString(R.string.notes_new_spreadsheet));
        } else if (isChecklist) {
            holder.typeIcon.setImageResource(R.drawable.ic_note_checklist_24dp);
            holder.typeIcon.setContentDescription(
                    holder.typeIcon.getResources().getString(R.string.notes_new_checklist));
        }

        if (isSpreadsheet) {
            bindSpreadsheet(holder, note);
        } else if (isChecklist) {
            bindChecklist(holder, note);
        } else {
            bindText(holder, note);
        }

        // The relative time is computed when the row is bound, with minute resolution. It does not
        // change until the row is bound again.
        holder.updated.setText(DateUtils.getRelativeTimeSpanString(
                note.updated, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));
        holder.pin.setVisibility(note.pinned ? View.VISIBLE : View.GONE);
        // The listener is replaced on each bind, so a recycled view always reports the note it
        // currently shows.
        holder.itemView.setOnClickListener(v -> handleNoteClick(note, v));
    }

    private void bindText(final VH holder, final Note note) {
        final String explicitTitle = note.title == null ? "" : note.title.trim();
        final String rawBody = note.body == null ? "" : note.body;
        // Rich bodies are converted before trimming and line splitting, so no tags reach the title
        // or snippet.
        final String body = (note.contentType == Note.CONTENT_TYPE_RICH
                ? htmlToText(rawBody) : rawBody).trim();

        if (!explicitTitle.isEmpty()) {
            holder.title.setText(explicitTitle);
        } else if (!body.isEmpty()) {
            holder.title.setText(firstLine(body));
        } else {
            holder.title.setText(R.string.notes_untitled);
        }

        // Don't repeat the first body line beneath a title it was used as.
        final String snippet = explicitTitle.isEmpty() ? afterFirstLine(body) : body;
        setSnippet(holder, snippet);
    }

    /**
     * Heading = explicit title, else the first item's text; snippet = the count
     * of checked items out of the total.
     */
    private void bindChecklist(final VH holder, final Note note) {
        final String explicitTitle = note.title == null ? "" : note.title.trim();
        final int total = Checklist.total(note.body);
        final int checked = Checklist.checkedCount(note.body);

        if (!explicitTitle.isEmpty()) {
            holder.title.setText(explicitTitle);
        } else if (total > 0) {
            String first = "";
            for (final Checklist.Item item : Checklist.parse(note.body)) {
                if (item.text != null && !item.text.trim().isEmpty()) {
                    first = item.text.trim();
                    break;
                }
            }
            holder.title.setText(first);
        } else {
            holder.title.setText(R.string.notes_untitled);
        }

        // The format receives checked first, then total. Two of five items done passes 2 and 5.
        final String snippet = total > 0
                ? holder.snippet.getResources().getString(
            R.string.notes_checklist_progress_fmt, checked, total)
                : holder.snippet.getResources().getString(R.string.notes_checklist_empty_snippet);
        setSnippet(holder, snippet);
    }

    /** Heading = explicit title (else a generic name); snippet = grid size and filled cells. */
    private void bindSpreadsheet(final VH holder, final Note note) {
        final String explicitTitle = note.title == null ? "" : note.title.trim();
        if (explicitTitle.isEmpty()) {
            holder.title.setText(R.string.notes_untitled_spreadsheet);
        } else {
            holder.title.setText(explicitTitle);
        }

        // The summary passes row count, column count and filled-cell count, in that order, to the
        // format.
        final Spreadsheet grid = Spreadsheet.parse(note.body);
        final String snippet = holder.snippet.getResources().getString(
                R.string.notes_spreadsheet_summary_fmt, grid.getRowCount(),
                grid.getColumnCount(), grid.filledCellCount());
        setSnippet(holder, snippet);
    }

    private static void setSnippet(final VH holder, final String snippet) {
        // An empty snippet hides the view so the row collapses. Both branches set visibility
        // because views are recycled.
        if (TextUtils.isEmpty(snippet)) {
            holder.snippet.setVisibility(View.GONE);
        } else {
            holder.snippet.setVisibility(View.VISIBLE);
            holder.snippet.setText(snippet);
        }
    }

    @Override
    public VH onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView attaches row views itself.
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_note, parent, false);
        return new VH(v);
    }

    private final List<Note> rows = new ArrayList<>();
    private final OnNoteClick clickListener;

    public NotesAdapter(final OnNoteClick clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Notes are copied into the adapter's own list, so later changes to the caller's list do not
     * show until replace is called again. Null clears all rows. Every row is then redrawn.
     */
    public void replace(@Nullable final List<Note> notes) {
        rows.clear();
        if (notes != null) {
            rows.addAll(notes);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    private void handleNoteClick(@NonNull final Note note, @NonNull final View view) {
        // With no listener, taps are ignored.
        if (clickListener != null) {
            clickListener.onNoteClick(note);
        }
    }
}
