/*
 * Tracks a date bubble binding that binds no variables: invalidateAll sets one dirty bit and
 * requests a rebind, executeBindings clears it, and hasPendingBindings reports it.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

public class ItemMessageDateBubbleBindingImpl extends ItemMessageDateBubbleBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts at 0, so nothing is pending until invalidateAll runs.
     */
    public long mDirtyFlags;

    static {
        // Keys the box and body ids to slots 1 and 2.
        sViewsWithIds.put(R.id.message_box, 1);
        sViewsWithIds.put(R.id.message_body, 2);
    }

    public ItemMessageDateBubbleBindingImpl(DataBindingComponent bindingComponent, View root, TextView messageBody, LinearLayout messageBox) {
        super(bindingComponent, root, messageBody, messageBox);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Reports every variable as set and stores none.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, so a change never triggers a rebind.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            mDirtyFlags = 0;
        }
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
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

}
