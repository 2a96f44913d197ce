/*
 * Binds the URI-handling screen, listing ids for a progress view and an error view, and passes the
 * caller's local field count, root and component straight to its base. The component is taken as a
 * plain Object. The dirty-flag cycle is the same as in the other bindings: set to 1 with a rebind
 * request, reported while nonzero, and cleared by executeBindings.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;

import co.silento.chat.R;

public class ActivityUriHandlerBindingImpl extends ActivityUriHandlerBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.progress, 1);
        sViewsWithIds.put(R.id.error, 2);
    }

    /**
     * Whatever count is passed, onFieldChange below returns false, so no field change leads to a
     * rebind.
     */
    public ActivityUriHandlerBindingImpl(int localFieldCount, View root, Object bindingComponent) {
        super(localFieldCount, root, bindingComponent);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Any nonzero value marks pending work; 0x1L is the one nonzero value written.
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
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
