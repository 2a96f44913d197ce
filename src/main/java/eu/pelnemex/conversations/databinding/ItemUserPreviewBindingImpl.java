/*
 * Tracks a one-view user preview binding with a single dirty flag. invalidateAll sets it,
 * executeBindings clears it and hasPendingBindings reads it, each under the object's lock.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public class ItemUserPreviewBindingImpl extends ItemUserPreviewBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * 0 means no pass is pending, which is the starting state.
     */
    public long mDirtyFlags;

    static {
        // The avatar id is the only entry, on slot 1.
        sViewsWithIds.put(R.id.avatar, 1);
    }

    public ItemUserPreviewBindingImpl(DataBindingComponent bindingComponent, View root, BrandAvatarImageView avatar) {
        super(bindingComponent, root, avatar);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Returns true for every id; nothing is stored.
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
                // Marks the binding dirty before requestRebind, so a check made in between sees
                // work pending.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

}
