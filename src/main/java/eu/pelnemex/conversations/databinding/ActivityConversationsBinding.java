package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Holds the views of the conversations screen. secondaryFragment exists only in the wide
 * (w1024dp-h640dp) layout and toolbarE2eePill only in the default one; the other is null.
 */
public abstract class ActivityConversationsBinding extends ViewDataBinding {
  @Nullable
  public final FrameLayout secondaryFragment;

  public final MaterialToolbar toolbar;

  @Nullable
  public final View toolbarE2eePill;

  public ActivityConversationsBinding(DataBindingComponent _bindingComponent, View _root,
      FrameLayout secondaryFragment, MaterialToolbar toolbar, View toolbarE2eePill) {
    super(_bindingComponent, _root, 0);
    this.secondaryFragment = secondaryFragment;
    this.toolbar = toolbar;
    this.toolbarE2eePill = toolbarE2eePill;
  }
}
