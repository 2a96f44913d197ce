/*
 * Binds another layout variant of the conversations screen to the same base class as the default
 * binding. The public constructor collects five slots by id, and the private one passes up a
 * FrameLayout and the toolbar, then flags a rebind. The dirty flag is read and written only under
 * the object's lock; executeBindings clears it without touching any view.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;

import co.silento.chat.R;

public class ActivityConversationsBindingW1024dpH640dpImpl extends ActivityConversationsBinding  {

    /**
     * Root at slot 0 plus ids at 1 to 4 gives the size 5 passed to mapBindings.
     */
    public static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.main_fragment, 3);
        sViewsWithIds.put(R.id.secondary_fragment, 4);
    }

    public ActivityConversationsBindingW1024dpH640dpImpl(@NonNull View root) {
        this(root, mapBindings(null, root, 5, null, sViewsWithIds));
    }
    private ActivityConversationsBindingW1024dpH640dpImpl(View root, Object[] bindings) {
        // The argument pattern is the reverse of the default variant: here a FrameLayout goes in
        // the first view argument and null goes in the last.
        super(null, root
            , (android.widget.FrameLayout) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
            , null
            );
        ((android.widget.LinearLayout) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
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
        synchronized(this) {
            // With no variables or observed fields, a rebind pass only resets the flag.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
