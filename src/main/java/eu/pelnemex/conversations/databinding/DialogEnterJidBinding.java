/*
 * Base binding that exposes the account and jid autocomplete fields and the layout named jidLayout
 * as public final fields, which callers read directly.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogEnterJidBinding
        extends ViewDataBinding {

    public final MaterialAutoCompleteTextView account;
    public final MaterialAutoCompleteTextView jid;
    public final TextInputLayout jidLayout;

    /**
     * Takes the view before the component, the reverse of most sibling bindings, and passes a
     * count of 0 observed fields to the base class.
     */
    public DialogEnterJidBinding(View view, DataBindingComponent dataBindingComponent, MaterialAutoCompleteTextView account, MaterialAutoCompleteTextView jid, TextInputLayout jidLayout) {
        super(dataBindingComponent, view, 0);
        this.account = account;
        this.jid = jid;
        this.jidLayout = jidLayout;
    }
}
