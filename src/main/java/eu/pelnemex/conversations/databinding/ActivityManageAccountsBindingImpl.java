/*
 * Concrete binding for the manage-accounts layout. The public constructor gathers three slots by
 * id. The private constructor passes the list and the toolbar to the base class, then tags the
 * root and requests a rebind. A dirty flag guarded by the object's lock tracks whether a rebind is
 * pending.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;

import co.silento.chat.R;

public class ActivityManageAccountsBindingImpl extends ActivityManageAccountsBinding  {

    /**
     * The root takes slot 0, the toolbar slot 1 and the list slot 2, which gives the size 3 used
     * below.
     */
    public static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.account_list, 2);
    }

    public ActivityManageAccountsBindingImpl(@NonNull View root) {
        // The size argument must cover the highest slot in the table plus one; a smaller array
        // would have no room for the list in slot 2.
        this(root, mapBindings(null, root, 3, null, sViewsWithIds));
    }
    private ActivityManageAccountsBindingImpl(View root, Object[] bindings) {
        // The list comes first because the base constructor takes it before the toolbar, even
        // though its slot number is higher.
        super(null, root
            , (android.widget.ListView) bindings[2]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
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
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
