/*
 * Exposes the views of a message row (indicators, box, avatar, time and reaction chips) plus
 * messageContent, the nested binding of the included content layout. The base gets a local field
 * count of 1, one more than the bindings here that have no include. Subclasses pass every view in
 * through the constructor.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.chip.ChipGroup;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public abstract class ItemMessageEndBinding extends ViewDataBinding {
  public final ImageView editIndicator;

  public final ImageView indicatorReceived;

  public final LinearLayout messageBox;

  /**
   * A full binding rather than a view, so callers reach the body, image and download button
   * through it.
   */
  public final ItemMessageContentBinding messageContent;

  public final BrandAvatarImageView messagePhoto;

  public final TextView messageTime;

  public final ChipGroup reactions;

  public final ImageView securityIndicator;

  public ItemMessageEndBinding(DataBindingComponent _bindingComponent, View _root,
      ImageView editIndicator, ImageView indicatorReceived, LinearLayout messageBox,
      ItemMessageContentBinding messageContent, BrandAvatarImageView messagePhoto,
      TextView messageTime, ChipGroup reactions, ImageView securityIndicator) {
    super(_bindingComponent, _root, 1);
    this.editIndicator = editIndicator;
    this.indicatorReceived = indicatorReceived;
    this.messageBox = messageBox;
    this.messageContent = messageContent;
    this.messagePhoto = messagePhoto;
    this.messageTime = messageTime;
    this.reactions = reactions;
    this.securityIndicator = securityIndicator;
  }
}
