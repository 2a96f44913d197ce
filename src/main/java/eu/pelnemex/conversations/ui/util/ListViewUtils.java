package eu.pelnemex.conversations.ui.util;

import android.widget.ListView;

/** Scrolling of the message list. */
public final class ListViewUtils {

    private ListViewUtils() {}

    /** Shows the item at {@code position}: at once when jumping to the bottom, else by a smooth scroll. */
    public static void setSelection(final ListView listView, final int position, final boolean jumpToBottom) {
        if (jumpToBottom) listView.setSelection(position);
        else listView.smoothScrollToPosition(position);
    }
}
