package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

/**
 * Holds the two server choices and the toolbar. The view before the toolbar is always passed as
 * null and not kept.
 */
public abstract class ActivityPickServerBinding extends ViewDataBinding {
  @NonNull
  public final Button useCim;

  @NonNull
  public final Button useOwnProvider;

  @NonNull
  public final MaterialToolbar toolbar;

  public ActivityPickServerBinding(View _root, Button useCim, Button useOwnProvider,
      View unused, MaterialToolbar toolbar) {
    super(null, _root, 0);
    this.useCim = useCim;
    this.useOwnProvider = useOwnProvider;
    this.toolbar = toolbar;
  }
}
