/*
 * Holds typed, final references to the account list view and the toolbar of the manage-accounts
 * screen. A concrete subclass finds both and passes them once through the constructor.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class ActivityManageAccountsBinding extends ViewDataBinding {
  @NonNull
  public final ListView accountList;

  @NonNull
  public final MaterialToolbar toolbar;

  public ActivityManageAccountsBinding(DataBindingComponent _bindingComponent, View _root,
      ListView accountList, MaterialToolbar toolbar) {
    // 0 tells ViewDataBinding there are no observable fields.
    super(_bindingComponent, _root, 0);
    this.accountList = accountList;
    this.toolbar = toolbar;
  }
}
