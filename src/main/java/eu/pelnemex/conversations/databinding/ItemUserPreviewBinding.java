/*
 * Exposes the single avatar view of a user preview item, stored once by the constructor; the base
 * gets a local field count of 0.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public abstract class ItemUserPreviewBinding extends ViewDataBinding {
  public final BrandAvatarImageView avatar;

  public ItemUserPreviewBinding(DataBindingComponent _bindingComponent, View _root,
      BrandAvatarImageView avatar) {
    super(_bindingComponent, _root, 0);
    this.avatar = avatar;
  }
}
