/*
 * Base binding that exposes a dialog's account and jid autocomplete fields and its
 * account_jid_layout text input layout as public final fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogJoinConferenceBinding
        extends ViewDataBinding {

    public final MaterialAutoCompleteTextView account;
    public final TextInputLayout accountJidLayout;
    public final MaterialAutoCompleteTextView jid;

    /**
     * Takes jid before accountJidLayout, unlike the field order, and passes a count of 0 observed
     * fields to the base class.
     */
    public DialogJoinConferenceBinding(View view, DataBindingComponent dataBindingComponent, MaterialAutoCompleteTextView account, MaterialAutoCompleteTextView jid, TextInputLayout accountJidLayout) {
        super(dataBindingComponent, view, 0);
        this.account = account;
        this.accountJidLayout = accountJidLayout;
        this.jid = jid;
    }
}
