/*
 * Exposes the views of a message row that adds an encryption label to the set shared with
 * ItemMessageEndBinding, along with messageContent, the nested binding for the included content
 * layout. The constructor stores each view once in a final field, and the base gets a local field
 * count of 1, as in ItemMessageEndBinding.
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

public abstract class ItemMessageStartBinding extends ViewDataBinding {
  public final ImageView editIndicator;

  public final ImageView indicatorReceived;

  public final LinearLayout messageBox;

  public final ItemMessageContentBinding messageContent;

  /**
   * The extra TextView that ItemMessageEndBinding lacks; the constructor takes it between
   * messageContent and messagePhoto.
   */
  public final TextView messageEncryption;

  public final BrandAvatarImageView messagePhoto;

  public final TextView messageTime;

  public final ChipGroup reactions;

  public final ImageView securityIndicator;

  public ItemMessageStartBinding(DataBindingComponent _bindingComponent, View _root,
      ImageView editIndicator, ImageView indicatorReceived, LinearLayout messageBox,
      ItemMessageContentBinding messageContent, TextView messageEncryption,
      BrandAvatarImageView messagePhoto, TextView messageTime, ChipGroup reactions,
      ImageView securityIndicator) {
    super(_bindingComponent, _root, 1);
    this.editIndicator = editIndicator;
    this.indicatorReceived = indicatorReceived;
    this.messageBox = messageBox;
    this.messageContent = messageContent;
    this.messageEncryption = messageEncryption;
    this.messagePhoto = messagePhoto;
    this.messageTime = messageTime;
    this.reactions = reactions;
    this.securityIndicator = securityIndicator;
  }
}
