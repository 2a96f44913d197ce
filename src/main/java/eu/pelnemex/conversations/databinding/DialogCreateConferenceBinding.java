/*
 * Holds the create-group dialog's account picker, a MaterialAutoCompleteTextView, and its group
 * name EditText as final fields set once at construction, with a local field count of 0.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

public abstract class DialogCreateConferenceBinding extends ViewDataBinding {
    public final MaterialAutoCompleteTextView account;
    public final EditText groupChatName;

    public DialogCreateConferenceBinding(DataBindingComponent bindingComponent, View root
        , MaterialAutoCompleteTextView account
        , EditText groupChatName
        ) {
        super(bindingComponent, root, 0);
        this.account = account;
        this.groupChatName = groupChatName;
    }

}
