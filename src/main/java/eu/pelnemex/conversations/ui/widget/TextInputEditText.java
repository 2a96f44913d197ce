package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The app's text field for use inside a TextInputLayout. */
public class TextInputEditText extends com.google.android.material.textfield.TextInputEditText {

    public TextInputEditText(final Context context) {
        super(context);
    }

    public TextInputEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
