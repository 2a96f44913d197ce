/*
 * Base binding exposing the dialog's single checkbox as a public final field.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.CheckBox;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class DialogModerationBinding
        extends ViewDataBinding {

    public final CheckBox doNotShowAgain;

    /**
     * Stores the checkbox and tells the base class there are 0 fields to observe.
     */
    public DialogModerationBinding(DataBindingComponent dataBindingComponent, View view, CheckBox doNotShowAgain) {
        super(dataBindingComponent, view, 0);
        this.doNotShowAgain = doNotShowAgain;
    }
}
