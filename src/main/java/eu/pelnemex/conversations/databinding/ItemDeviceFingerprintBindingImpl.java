/*
 * Completes the device fingerprint row binding. It numbers seven view ids, forwards five views to
 * the superclass, and keeps a pending-rebind flag under synchronized(this). invalidateAll sets the
 * flag and requests a rebind, and executeBindings clears it without writing to any view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.materialswitch.MaterialSwitch;

public class ItemDeviceFingerprintBindingImpl extends ItemDeviceFingerprintBinding  {

    public static final SparseIntArray sViewsWithIds;
    static {
        // Numbers seven ids from 1 to 7. action_container at 3 and button_remove at 4 have no
        // constructor parameter, so no field of this binding reaches those two views.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.key, 1);
        sViewsWithIds.put(R.id.key_type, 2);
        sViewsWithIds.put(R.id.action_container, 3);
        sViewsWithIds.put(R.id.button_remove, 4);
        sViewsWithIds.put(R.id.button_enable_device, 5);
        sViewsWithIds.put(R.id.verified_fingerprint, 6);
        sViewsWithIds.put(R.id.tgl_trust, 7);
    }

    public ItemDeviceFingerprintBindingImpl(DataBindingComponent bindingComponent, View root,
            ImageButton buttonEnableDevice, TextView key, TextView keyType, MaterialSwitch tglTrust,
            ImageView verifiedFingerprint) {
        // Forwards the five views in the superclass's order, which differs from the table order.
        super(bindingComponent, root, buttonEnableDevice, key, keyType, tglTrust, verifiedFingerprint);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Marks a rebind as pending under the lock and schedules it after the lock is
                // released.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // Nonzero means a rebind request has not yet been executed.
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
        // Field changes are never reported as relevant.
        return false;
    }

    @Override
    public final void executeBindings() {
        // Clears the flag only; no view is updated.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * 0 or 0x1, read and written under synchronized(this) everywhere in this class.
     */
    public long mDirtyFlags;
}
