/*
 * Concrete binding for the two-view dialog with a checkbox and a text view. Its only state is a
 * dirty flag guarded by the instance lock: invalidateAll raises it, hasPendingBindings reports it
 * and executeBindings clears it.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

public class DialogMucUserBanBindingImpl extends DialogMucUserBanBinding {

    /**
     * Pairs jid with 1 and delete_message with 2, filled once at class load.
     */
    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.jid, 1);
        sViewsWithIds.put(R.id.delete_message, 2);
    }

    public long mDirtyFlags;

    public DialogMucUserBanBindingImpl(DataBindingComponent bindingComponent, View view, CheckBox deleteMessage, TextView jid) {
        super(bindingComponent, view, deleteMessage, jid);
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
        // Clearing happens under the lock, so a concurrent invalidateAll cannot be half-seen. The
        // flag returns to 0 and no view is written.
        synchronized (this) {
            // reset to process any new dirty bits
            mDirtyFlags = 0;
        }
    }
}
