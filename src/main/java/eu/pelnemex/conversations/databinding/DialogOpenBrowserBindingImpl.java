/*
 * Concrete binding for the one-view uri dialog, reduced to a static id table and a lock-guarded
 * dirty flag. executeBindings writes nothing to the text view, so nothing here sets its text.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

public class DialogOpenBrowserBindingImpl extends DialogOpenBrowserBinding {

    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.uri, 1);
    }

    /**
     * Within this class it is read and written only under the instance lock: 1 after
     * invalidateAll, 0 after executeBindings.
     */
    public long mDirtyFlags;

    public DialogOpenBrowserBindingImpl(DataBindingComponent bindingComponent, View view, TextView uri) {
        super(bindingComponent, view, uri);
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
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
    public boolean setVariable(int variableId, Object variable)  {
        // Always returns true and keeps nothing, whatever the id.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // reset to process any new dirty bits
            mDirtyFlags = 0;
        }
    }
}
