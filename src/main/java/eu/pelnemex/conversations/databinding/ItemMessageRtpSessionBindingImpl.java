/*
 * Tracks pending state for the session message binding through one dirty flag. invalidateAll sets
 * bit 0x1 and requests a rebind, executeBindings resets it to 0 without touching any view, and
 * hasPendingBindings tests it under the same lock.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

public class ItemMessageRtpSessionBindingImpl extends ItemMessageRtpSessionBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Read and written only inside synchronized (this) blocks in this class; starts at 0.
     */
    public long mDirtyFlags;

    static {
        // Keys the box, received indicator and body ids to slots 1, 2 and 3.
        sViewsWithIds.put(R.id.message_box, 1);
        sViewsWithIds.put(R.id.indicator_received, 2);
        sViewsWithIds.put(R.id.message_body, 3);
    }

    public ItemMessageRtpSessionBindingImpl(DataBindingComponent bindingComponent, View root, ImageView indicatorReceived,
            TextView messageBody, LinearLayout messageBox) {
        super(bindingComponent, root, indicatorReceived, messageBody, messageBox);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Returns true for any id and keeps no value.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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
