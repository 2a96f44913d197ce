/*
 * Exposes the four views of a message body layout that callers reach directly: the audio player,
 * the download button, the text body and the image. Subclasses supply the views, and the base gets
 * a local field count of 0, so it observes no fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class ItemMessageContentBinding extends ViewDataBinding {
  public final RelativeLayout audioPlayer;

  public final MaterialButton downloadButton;

  public final TextView messageBody;

  public final ImageView messageImage;

  public ItemMessageContentBinding(DataBindingComponent _bindingComponent, View _root,
      RelativeLayout audioPlayer, MaterialButton downloadButton, TextView messageBody,
      ImageView messageImage) {
    super(_bindingComponent, _root, 0);
    this.audioPlayer = audioPlayer;
    this.downloadButton = downloadButton;
    this.messageBody = messageBody;
    this.messageImage = messageImage;
  }
}
