package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The badge that shows a count of unread messages. */
public class UnreadCountCustomView extends View {

    public UnreadCountCustomView(final Context context) {
        super(context);
    }

    public UnreadCountCustomView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
