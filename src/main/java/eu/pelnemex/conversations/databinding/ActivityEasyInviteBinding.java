/*
 * Holds typed, final references to the easy-invite screen's views so callers reach them as fields
 * instead of looking them up by id. A concrete subclass finds the views and passes them in once
 * through the constructor, after which the fields never change.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class ActivityEasyInviteBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayout inProgress;

  @NonNull
  public final RelativeLayout invite;

  @NonNull
  public final ImageView qrCode;

  @NonNull
  public final Button shareButton;

  @NonNull
  public final TextView tapToShare;

  @NonNull
  public final MaterialToolbar toolbar;

  public ActivityEasyInviteBinding(DataBindingComponent _bindingComponent, View _root,
      LinearLayout inProgress, RelativeLayout invite, ImageView qrCode,
      Button shareButton, TextView tapToShare, MaterialToolbar toolbar) {
    // The trailing 0 tells ViewDataBinding there are no observable fields to track, consistent
    // with onFieldChange returning false in the subclass.
    super(_bindingComponent, _root, 0);
    this.inProgress = inProgress;
    this.invite = invite;
    this.qrCode = qrCode;
    this.shareButton = shareButton;
    this.tapToShare = tapToShare;
    this.toolbar = toolbar;
  }
}
