/*
 * Holds the block-contact dialog's message TextView and report-spam CheckBox as final fields, and
 * passes a local field count of 0, so no observable data is watched.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class DialogBlockContactBinding extends ViewDataBinding {
    public final CheckBox reportSpam;
    public final TextView text;

    public DialogBlockContactBinding(DataBindingComponent bindingComponent, View root
        , CheckBox reportSpam
        , TextView text
        ) {
        super(bindingComponent, root, 0);
        this.reportSpam = reportSpam;
        this.text = text;
    }

}
