/*
 * Holds the delete button and preview image of a media preview item and tracks through one dirty
 * flag whether a rebind is pending. No variables are bound, so invalidateAll sets the flag and
 * asks for a rebind, executeBindings only clears it, and hasPendingBindings reports whether it is
 * still set.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

public class ItemMediaPreviewBindingImpl extends ItemMediaPreviewBinding {

    /**
     * Keys the media_preview and delete_button ids to slots 1 and 2.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Zero means no pass is pending, and it starts there.
     */
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.media_preview, 1);
        sViewsWithIds.put(R.id.delete_button, 2);
    }

    public ItemMediaPreviewBindingImpl(DataBindingComponent bindingComponent, View root, ImageButton deleteButton, ImageView mediaPreview) {
        super(bindingComponent, root, deleteButton, mediaPreview);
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
