/*
 * Base binding exposing a single text view named uri as a public final field.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class DialogOpenBrowserBinding
        extends ViewDataBinding {

    public final TextView uri;

    /**
     * Stores the view and reports 0 observed fields to the base class.
     */
    public DialogOpenBrowserBinding(DataBindingComponent dataBindingComponent, View view, TextView uri) {
        super(dataBindingComponent, view, 0);
        this.uri = uri;
    }
}
