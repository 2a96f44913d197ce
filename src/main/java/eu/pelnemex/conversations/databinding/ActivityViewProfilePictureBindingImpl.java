/*
 * Binds the profile-picture screen, forwarding its ImageView and toolbar to the base class and
 * holding no data variables. invalidateAll sets the dirty flag and schedules a rebind,
 * hasPendingBindings reports the flag, and executeBindings resets it to 0 without changing either
 * view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;

@SuppressWarnings("unchecked")
public class ActivityViewProfilePictureBindingImpl extends ActivityViewProfilePictureBinding {

    /**
     * Two ids, toolbar as 1 and imageView as 2, matching the two views the constructor receives.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.imageView, 2);
    }

    public ActivityViewProfilePictureBindingImpl(DataBindingComponent bindingComponent, View root,
            ImageView imageView, MaterialToolbar toolbar) {
        super(bindingComponent, root, imageView, toolbar);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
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
        // Clearing the flag is the whole rebind: with nothing to bind, it only ends the pending
        // state.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
