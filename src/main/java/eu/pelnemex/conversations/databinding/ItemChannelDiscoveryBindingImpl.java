/*
 * Completes the channel discovery row binding. It numbers the row's five view ids, forwards the
 * five views to the superclass, and tracks pending rebinds in one flag. invalidateAll sets that
 * flag and executeBindings clears it; neither method writes to a view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.imageview.ShapeableImageView;

public class ItemChannelDiscoveryBindingImpl extends ItemChannelDiscoveryBinding  {

    public static final SparseIntArray sViewsWithIds;
    static {
        // Numbers avatar, name, language, description and room from 1 to 5 in this order, which
        // differs from the alphabetical constructor order.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.avatar, 1);
        sViewsWithIds.put(R.id.name, 2);
        sViewsWithIds.put(R.id.language, 3);
        sViewsWithIds.put(R.id.description, 4);
        sViewsWithIds.put(R.id.room, 5);
    }

    public ItemChannelDiscoveryBindingImpl(DataBindingComponent bindingComponent, View root, ShapeableImageView avatar,
            TextView description, TextView language, TextView name, TextView room) {
        // Forwards the views in the superclass's order: avatar, description, language, name, room.
        super(bindingComponent, root, avatar, description, language, name, room);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Marks a full rebind as pending while holding the lock, then schedules the rebind
                // outside it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // Returns true only while the flag is nonzero.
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
        // Field changes never trigger a rebind here.
        return false;
    }

    @Override
    public final void executeBindings() {
        // Clears the pending state and sets no view content.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * 0 when nothing is pending and 0x1 after invalidateAll; guarded by synchronized(this) in this
     * class.
     */
    public long mDirtyFlags;
}
