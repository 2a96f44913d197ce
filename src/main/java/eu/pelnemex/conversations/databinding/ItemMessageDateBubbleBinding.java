/*
 * Exposes the text and enclosing box of a date bubble item as final fields, set once by the
 * constructor; the base gets a local field count of 0.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ItemMessageDateBubbleBinding extends ViewDataBinding {
  public final TextView messageBody;

  public final LinearLayout messageBox;

  public ItemMessageDateBubbleBinding(DataBindingComponent _bindingComponent, View _root,
      TextView messageBody, LinearLayout messageBox) {
    super(_bindingComponent, _root, 0);
    this.messageBody = messageBody;
    this.messageBox = messageBox;
  }
}
