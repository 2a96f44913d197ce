/*
 * Holds typed, final references to the magic-create screen's input, label and button views. A
 * concrete subclass finds them and passes them in once through the constructor. From then on the
 * fields stay fixed, and the base class observes no fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class ActivityMagicCreateBinding extends ViewDataBinding {
  @NonNull
  public final Button createAccount;

  @NonNull
  public final TextView fullJid;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final TextView title;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Material's TextInputEditText, unlike the project widget of the same simple name used by the
   * edit-account binding.
   */
  @NonNull
  public final TextInputEditText username;

  @NonNull
  public final TextInputLayout usernameLayout;

  public ActivityMagicCreateBinding(DataBindingComponent _bindingComponent, View _root,
      Button createAccount, TextView fullJid, TextView instructions, TextView title,
      MaterialToolbar toolbar, TextInputEditText username, TextInputLayout usernameLayout) {
    // 0 observable fields, so ViewDataBinding never triggers a rebind from data changes.
    super(_bindingComponent, _root, 0);
    this.createAccount = createAccount;
    this.fullJid = fullJid;
    this.instructions = instructions;
    this.title = title;
    this.toolbar = toolbar;
    this.username = username;
    this.usernameLayout = usernameLayout;
  }
}
