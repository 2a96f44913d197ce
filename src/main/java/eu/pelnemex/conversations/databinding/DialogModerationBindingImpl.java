/*
 * Concrete binding for a one-checkbox dialog. Apart from a static one-entry id table, it only
 * keeps a lock-guarded dirty flag that invalidateAll raises and executeBindings clears.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

public class DialogModerationBindingImpl extends DialogModerationBinding {

    /**
     * Holds a single entry, pairing do_not_show_again with 1.
     */
    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.do_not_show_again, 1);
    }

    public long mDirtyFlags;

    public DialogModerationBindingImpl(DataBindingComponent bindingComponent, View view, CheckBox doNotShowAgain) {
        super(bindingComponent, view, doNotShowAgain);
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
            // Any nonzero value counts as pending; within this class invalidateAll writes 1 and
            // executeBindings writes 0.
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
        // No observed fields exist, so this never reports a change.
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
