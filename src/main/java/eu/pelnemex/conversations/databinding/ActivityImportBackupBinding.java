/*
 * Holds typed, final references to the backup-import screen's four views. A concrete subclass
 * locates them and passes them once through the constructor, which stores them and tells
 * ViewDataBinding that no fields are observed.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class ActivityImportBackupBinding extends ViewDataBinding {
  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final LinearLayout inProgress;

  @NonNull
  public final RecyclerView list;

  @NonNull
  public final MaterialToolbar toolbar;

  public ActivityImportBackupBinding(DataBindingComponent _bindingComponent, View _root,
      CoordinatorLayout coordinator, LinearLayout inProgress, RecyclerView list,
      MaterialToolbar toolbar) {
    // A local field count of 0 means the base class sets up no listeners for observable data.
    super(_bindingComponent, _root, 0);
    this.coordinator = coordinator;
    this.inProgress = inProgress;
    this.list = list;
    this.toolbar = toolbar;
  }
}
