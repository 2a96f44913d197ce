/*
 * Base binding exposing a dialog's edit text and a text input layout as public final fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogQuickeditBinding
        extends ViewDataBinding {

    public final EditText inputEditText;
    public final TextInputLayout inputLayout;

    /**
     * Stores both views as passed and gives the base class a count of 0 observed fields.
     */
    public DialogQuickeditBinding(DataBindingComponent dataBindingComponent, View view, EditText inputEditText, TextInputLayout inputLayout) {
        super(dataBindingComponent, view, 0);
        this.inputEditText = inputEditText;
        this.inputLayout = inputLayout;
    }
}
