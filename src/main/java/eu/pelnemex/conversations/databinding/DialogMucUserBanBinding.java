/*
 * Base binding exposing a checkbox named deleteMessage and a text view named jid as public final
 * fields, both set once at construction.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class DialogMucUserBanBinding
        extends ViewDataBinding {

    public final CheckBox deleteMessage;
    public final TextView jid;

    /**
     * Passes 0 observed fields to the base class, so nothing here reacts to data changes.
     */
    public DialogMucUserBanBinding(DataBindingComponent dataBindingComponent, View view, CheckBox deleteMessage, TextView jid) {
        super(dataBindingComponent, view, 0);
        this.deleteMessage = deleteMessage;
        this.jid = jid;
    }
}
