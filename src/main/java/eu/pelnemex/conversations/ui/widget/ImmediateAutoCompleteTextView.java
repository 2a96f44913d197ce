package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

/** An auto-complete text view that filters even when no text has been entered. */
public class ImmediateAutoCompleteTextView extends MaterialAutoCompleteTextView {

  public ImmediateAutoCompleteTextView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  public final boolean enoughToFilter() {
    // Ignores the completion threshold, so suggestions are filtered and offered with zero
    // characters typed.
    return true;
  }
}
