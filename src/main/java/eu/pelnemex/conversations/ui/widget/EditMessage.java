package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The message composer's text field. */
public class EditMessage extends AppCompatEditText {

    public EditMessage(final Context context) {
        super(context);
    }

    public EditMessage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
