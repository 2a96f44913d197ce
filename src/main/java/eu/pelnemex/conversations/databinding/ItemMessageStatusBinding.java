/*
 * Exposes the load-more button, avatar, status icon and status text of a status item. The
 * constructor stores each view once in a final field, and the base gets a local field count of 0.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public abstract class ItemMessageStatusBinding extends ViewDataBinding {
  public final MaterialButton loadMoreMessages;

  public final BrandAvatarImageView messagePhoto;

  public final ImageView statusIcon;

  public final TextView statusMessage;

  public ItemMessageStatusBinding(DataBindingComponent _bindingComponent, View _root,
      MaterialButton loadMoreMessages, BrandAvatarImageView messagePhoto, ImageView statusIcon,
      TextView statusMessage) {
    super(_bindingComponent, _root, 0);
    this.loadMoreMessages = loadMoreMessages;
    this.messagePhoto = messagePhoto;
    this.statusIcon = statusIcon;
    this.statusMessage = statusMessage;
  }
}
