/*
 * Completes the account row binding. The row's five view ids are numbered in a static table, the
 * constructor forwards the five views to the superclass, and a dirty flag guarded by
 * synchronized(this) records whether invalidateAll has run since the last executeBindings.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.materialswitch.MaterialSwitch;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public class ItemAccountBindingImpl extends ItemAccountBinding  {

    /**
     * Numbers the five ids from 1 to 5 in the order put below. Each one matches a constructor
     * parameter, although the parameter order differs from the table order.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.account_image, 1);
        sViewsWithIds.put(R.id.account_jid, 2);
        sViewsWithIds.put(R.id.account_status, 3);
        sViewsWithIds.put(R.id.account_status_dot, 4);
        sViewsWithIds.put(R.id.tgl_account_status, 5);
    }

    public ItemAccountBindingImpl(DataBindingComponent bindingComponent, View root, BrandAvatarImageView accountImage,
            TextView accountJid, TextView accountStatus, View accountStatusDot, MaterialSwitch tglAccountStatus) {
        // Forwards the views in the superclass's parameter order, which is not the table's order,
        // so the two lists must not be aligned by position.
        super(bindingComponent, root, accountImage, accountJid, accountStatus, accountStatusDot, tglAccountStatus);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Under the lock the flag becomes 0x1; requestRebind follows once the lock is
                // released.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero means a rebind was requested and has not yet run through executeBindings.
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
        // Reports no field change as relevant, so only invalidateAll marks this binding dirty.
        return false;
    }

    @Override
    public final void executeBindings() {
        // Only clears the flag; no view is written, so each rebind leaves the row exactly as it
        // was.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * Pending-rebind flag, 0 or 0x1; every access in this class holds the instance lock.
     */
    public long mDirtyFlags;
}
