/*
 * Backs a keys card binding: it passes the card, the details container, the title and the
 * no_keys_to_accept text to KeysCardBinding, and tracks rebinds with one dirty flag. invalidateAll
 * sets the flag and requests a rebind, executeBindings clears it without updating views, and
 * hasPendingBindings reads it under the lock.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.card.MaterialCardView;

public class KeysCardBindingImpl extends KeysCardBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts at 0; only invalidateAll makes it nonzero.
     */
    public long mDirtyFlags;

    static {
        // Keys the title, details and no_keys_to_accept ids to slots 1 to 3; the card itself is
        // not listed.
        sViewsWithIds.put(R.id.foreign_keys_title, 1);
        sViewsWithIds.put(R.id.foreign_keys_details, 2);
        sViewsWithIds.put(R.id.no_keys_to_accept, 3);
    }

    public KeysCardBindingImpl(DataBindingComponent bindingComponent, View root, MaterialCardView foreignKeys,
            LinearLayout foreignKeysDetails, TextView foreignKeysTitle, TextView noKeysToAccept) {
        super(bindingComponent, root, foreignKeys, foreignKeysDetails, foreignKeysTitle, noKeysToAccept);
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Accepts any id without keeping the value.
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
