/*
 * Completes the contact row binding. It numbers six view ids, passes six views including the Flow
 * helper to the superclass, and keeps a pending-rebind flag behind synchronized(this).
 * invalidateAll raises the flag, hasPendingBindings reads it, and executeBindings clears it
 * without touching any view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public class ItemContactBindingImpl extends ItemContactBinding  {

    public static final SparseIntArray sViewsWithIds;
    static {
        // Numbers the six ids from 1 to 6 in this order, tags at 4 and flow_widget at 5. The
        // flow_widget id has an entry here even though the superclass stores no field for that
        // view.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.contact_photo, 1);
        sViewsWithIds.put(R.id.contact_display_name, 2);
        sViewsWithIds.put(R.id.contact_jid, 3);
        sViewsWithIds.put(R.id.tags, 4);
        sViewsWithIds.put(R.id.flow_widget, 5);
        sViewsWithIds.put(R.id.key, 6);
    }

    public ItemContactBindingImpl(DataBindingComponent bindingComponent, View root, TextView contactDisplayName,
            TextView contactJid, BrandAvatarImageView contactPhoto, Flow flowWidget, TextView key,
            ConstraintLayout tags) {
        // Forwards flowWidget along with the other views; the superclass then drops it and keeps
        // only the other five.
        super(bindingComponent, root, contactDisplayName, contactJid, contactPhoto, flowWidget, key, tags);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Writes 0x1 under the lock and requests a rebind once the lock is released.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero flag means a requested rebind has not yet been executed.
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
        // No field change is treated as relevant.
        return false;
    }

    @Override
    public final void executeBindings() {
        // Resetting the flag is the whole rebind; no view content is set.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * Pending-rebind flag, only ever 0 or 0x1 in this class, where it is always accessed under the
     * instance lock.
     */
    public long mDirtyFlags;
}
