/*
 * Keeps the status item binding's pending state in one dirty flag. invalidateAll sets 0x1 and
 * requests a rebind, and hasPendingBindings reads it under the lock. executeBindings resets it to
 * 0 with no view updates, as no variable is stored.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public class ItemMessageStatusBindingImpl extends ItemMessageStatusBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts at 0, so a fresh binding reports no pending work.
     */
    public long mDirtyFlags;

    static {
        // Puts five ids on slots 1 to 5; icon_wrapper at slot 2 has no matching field in
        // ItemMessageStatusBinding.
        sViewsWithIds.put(R.id.load_more_messages, 1);
        sViewsWithIds.put(R.id.icon_wrapper, 2);
        sViewsWithIds.put(R.id.status_icon, 3);
        sViewsWithIds.put(R.id.message_photo, 4);
        sViewsWithIds.put(R.id.status_message, 5);
    }

    public ItemMessageStatusBindingImpl(DataBindingComponent bindingComponent, View root, MaterialButton loadMoreMessages,
            BrandAvatarImageView messagePhoto, ImageView statusIcon, TextView statusMessage) {
        super(bindingComponent, root, loadMoreMessages, messagePhoto, statusIcon, statusMessage);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Claims every variable without keeping it.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Never requests a rebind, as no fields are observed.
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
