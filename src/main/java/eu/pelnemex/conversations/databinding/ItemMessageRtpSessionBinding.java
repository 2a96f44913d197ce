/*
 * Exposes the received indicator, text body and enclosing box of a session message item. Each
 * field is final and set once from the constructor, and the base gets a local field count of 0
 * because nothing is observed.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ItemMessageRtpSessionBinding extends ViewDataBinding {
  public final ImageView indicatorReceived;

  public final TextView messageBody;

  public final LinearLayout messageBox;

  public ItemMessageRtpSessionBinding(DataBindingComponent _bindingComponent, View _root,
      ImageView indicatorReceived, TextView messageBody, LinearLayout messageBox) {
    super(_bindingComponent, _root, 0);
    this.indicatorReceived = indicatorReceived;
    this.messageBody = messageBody;
    this.messageBox = messageBox;
  }
}
