package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.pelnemex.conversations.ui.widget.ImmediateAutoCompleteTextView;

/**
 * Views of the presence dialog: the group of four show states and the status message.
 */
public abstract class DialogPresenceBinding extends ViewDataBinding {
    public final RadioButton away;
    public final RadioButton dnd;
    public final RadioButton online;
    public final RadioGroup show;
    public final ImmediateAutoCompleteTextView statusMessage;
    public final RadioButton xa;

    public DialogPresenceBinding(DataBindingComponent dataBindingComponent, View view, RadioButton away, RadioButton dnd, RadioButton online, RadioGroup show, ImmediateAutoCompleteTextView statusMessage, RadioButton xa) {
        super(dataBindingComponent, view, 0);
        this.away = away;
        this.dnd = dnd;
        this.online = online;
        this.show = show;
        this.statusMessage = statusMessage;
        this.xa = xa;
    }
}
