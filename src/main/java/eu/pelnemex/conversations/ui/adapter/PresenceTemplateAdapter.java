/*
 * Supplies an autocomplete list of presence templates, filtered by their status message. The
 * constructor copies the given templates into a master list and starts the ArrayAdapter itself
 * empty. The filter builds a matching subset from the master list, and publishResults replaces the
 * adapter's shown items with that subset. No items are shown until a filter pass has published
 * results.
 */
package eu.pelnemex.conversations.ui.adapter;

import android.widget.ArrayAdapter;
import android.widget.Filter;

import co.silento.chat.R;

import eu.pelnemex.conversations.entities.PresenceTemplate;
import eu.pelnemex.conversations.ui.EditAccountActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class PresenceTemplateAdapter extends ArrayAdapter<PresenceTemplate> {
    public final ArrayList<PresenceTemplate> templates;
    public final Filter filter =
            new Filter() {
                @Override
                public final FilterResults performFiltering(CharSequence charSequence) {
                    ArrayList<PresenceTemplate> arrayList = PresenceTemplateAdapter.this.templates;
                    FilterResults filterResults = new FilterResults();
                    // Null or empty input returns a copy of every template.
                    if (charSequence == null || charSequence.length() == 0) {
                        filterResults.values = new ArrayList(arrayList);
                        filterResults.count = arrayList.size();
                    } else {
                        ArrayList arrayList2 = new ArrayList();
                        // Input that is only whitespace trims to empty, and the check below then
                        // accepts every template. For example, "  " matches them all.
                        String lowerCase = charSequence.toString().trim().toLowerCase(Locale.getDefault());
                        Iterator it = arrayList.iterator();
                        while (it.hasNext()) {
                            PresenceTemplate presenceTemplate = (PresenceTemplate) it.next();
                            // Matching is a case-insensitive substring test, so "away" matches
                            // "Away until noon".
                            String lowerCase2 = presenceTemplate.statusMessage.toLowerCase(Locale.getDefault());
                            if (!lowerCase.isEmpty() ? lowerCase2.contains(lowerCase) : true) {
                                arrayList2.add(presenceTemplate);
                            }
                        }
                        filterResults.values = arrayList2;
                        filterResults.count = arrayList2.size();
                    }
                    return filterResults;
                }

                @Override
                public final void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Filter calls this on the UI thread, so changing the adapter's list here is
                    // allowed.
                    ArrayList arrayList = (ArrayList) filterResults.values;
                    PresenceTemplateAdapter presenceTemplateAdapter = PresenceTemplateAdapter.this;
                    // The list shown is cleared and refilled from the results, with a single
                    // notifyDataSetChanged at the end.
                    presenceTemplateAdapter.clear();
                    Iterator it = arrayList.iterator();
                    while (it.hasNext()) {
                        PresenceTemplate presenceTemplate = (PresenceTemplate) it.next();
                        presenceTemplateAdapter.add(presenceTemplate);
                    }
                    presenceTemplateAdapter.notifyDataSetChanged();
                }
            };

    public PresenceTemplateAdapter(EditAccountActivity editAccountActivity, ArrayList arrayList) {
        // The adapter gets its own new empty list, separate from templates, so clear() in
        // publishResults never removes entries from the master copy.
        super(editAccountActivity, R.layout.item_autocomplete, new ArrayList());
        this.templates = new ArrayList<PresenceTemplate>(arrayList);
    }

    @Override // android.widget.ArrayAdapter
    public final Filter getFilter() {
        return this.filter;
    }
}
