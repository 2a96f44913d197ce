/*
 * Base binding exposing four views of a password dialog as public final fields: the password
 * input, its layout, the text view named explain and a switch. All four are set once in the
 * constructor and read directly by callers.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.widget.TextInputEditText;

public abstract class DialogEnterPasswordBinding
        extends ViewDataBinding {

    public final TextInputEditText accountPassword;
    public final TextInputLayout accountPasswordLayout;
    public final TextView explain;
    public final MaterialSwitch includeKeys;

    /**
     * Stores each view reference as passed and tells the base class there are 0 fields to observe.
     */
    public DialogEnterPasswordBinding(DataBindingComponent dataBindingComponent, View view, TextInputEditText accountPassword, TextInputLayout accountPasswordLayout, TextView explain, MaterialSwitch includeKeys) {
        super(dataBindingComponent, view, 0);
        this.accountPassword = accountPassword;
        this.accountPasswordLayout = accountPasswordLayout;
        this.explain = explain;
        this.includeKeys = includeKeys;
    }
}
