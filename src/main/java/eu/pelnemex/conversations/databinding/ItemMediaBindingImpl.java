/*
 * Completes the media item binding. One view id is numbered, the constructor forwards the
 * ImageView, and a flag guarded by synchronized(this) records a pending rebind between
 * invalidateAll and executeBindings.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

public class ItemMediaBindingImpl extends ItemMediaBinding  {

    public static final SparseIntArray sViewsWithIds;
    static {
        // A single entry: the media id is numbered 1.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.media, 1);
    }

    public ItemMediaBindingImpl(DataBindingComponent bindingComponent, View root, ImageView media) {
        super(bindingComponent, root, media);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Sets the flag under the lock, then requests a rebind once the lock is released.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // True only while the flag is nonzero.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Accepts every variable id and ignores the value.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No field change marks this binding dirty.
        return false;
    }

    @Override
    public final void executeBindings() {
        // Clearing the flag is all the rebind does; the image is left untouched.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * Pending-rebind flag, 0 or 0x1.
     */
    public long mDirtyFlags;
}
