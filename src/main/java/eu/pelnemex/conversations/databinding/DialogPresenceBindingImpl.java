/*
 * Concrete binding for a dialog built from a radio group, four radio buttons and a status message
 * autocomplete field. A static table lists the six view ids. The rest is rebind bookkeeping in one
 * long flag, with no values pushed into the views. invalidateAll sets the flag, hasPendingBindings
 * reads it and executeBindings resets it, each under the instance lock.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.widget.ImmediateAutoCompleteTextView;

public class DialogPresenceBindingImpl extends DialogPresenceBinding {

    /**
     * Pairs show, online, away, xa, dnd and status_message with 1 through 6, in that order.
     */
    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.show, 1);
        sViewsWithIds.put(R.id.online, 2);
        sViewsWithIds.put(R.id.away, 3);
        sViewsWithIds.put(R.id.xa, 4);
        sViewsWithIds.put(R.id.dnd, 5);
        sViewsWithIds.put(R.id.status_message, 6);
    }

    public long mDirtyFlags;

    /**
     * Parameters run away, dnd, online, show, statusMessage, xa and are forwarded unchanged, so
     * the base class receives them in the same order.
     */
    public DialogPresenceBindingImpl(DataBindingComponent bindingComponent, View view, RadioButton away, RadioButton dnd, RadioButton online, RadioGroup show, ImmediateAutoCompleteTextView statusMessage, RadioButton xa) {
        super(bindingComponent, view, away, dnd, online, show, statusMessage, xa);
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // reset to process any new dirty bits
            mDirtyFlags = 0;
        }
    }
}
