/*
 * Concrete binding for the backup-import layout. The public constructor gathers six slots by view
 * id. The private constructor casts four of them for the base class, clears the root's layout tag,
 * tags the root with this binding and requests a first rebind. A lock-guarded dirty flag is the
 * binding's only state.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;

import co.silento.chat.R;

public class ActivityImportBackupBindingImpl extends ActivityImportBackupBinding  {

    /**
     * Slots 1 to 5 follow the id order here; slot 0 is the root LinearLayout.
     */
    public static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.back_button, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.in_progress, 3);
        sViewsWithIds.put(R.id.coordinator, 4);
        sViewsWithIds.put(R.id.list, 5);
    }

    public ActivityImportBackupBindingImpl(@NonNull View root) {
        this(root, mapBindings(null, root, 6, null, sViewsWithIds));
    }
    private ActivityImportBackupBindingImpl(View root, Object[] bindings) {
        // Arguments follow the base constructor's order, so the slots are read as 4, 3, 5, 2.
        super(null, root
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[5]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
            );
        ((android.widget.LinearLayout) bindings[0]).setTag(null);
        setRootTag(root);
        // Sets the dirty bit and schedules a pass; that pass, executeBindings, only clears it
        // again.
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
            // Any nonzero value counts as pending, including the all-ones initial value.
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
            // Nothing is bound to views; resetting the flag makes hasPendingBindings return false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
