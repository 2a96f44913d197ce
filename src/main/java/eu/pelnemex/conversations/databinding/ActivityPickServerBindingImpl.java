/*
 * Binds the layout's views once, at construction. mapBindings walks the root and places each view
 * named in sViewsWithIds at its index in an array, and the private constructor hands the toolbar
 * and two buttons to the superclass. After that, the only state is a long dirty flag guarded by
 * this object's lock. invalidateAll sets that flag and schedules a pass, and executeBindings
 * clears it again.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.silento.chat.R;

public class ActivityPickServerBindingImpl extends ActivityPickServerBinding  {

    /**
     * Maps each view id to its slot in the bindings array, with slot 0 holding the root layout. So
     * use_cim lands in bindings[3] and use_own_provider in bindings[4].
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.linearLayout, 2);
        sViewsWithIds.put(R.id.use_cim, 3);
        sViewsWithIds.put(R.id.use_own_provider, 4);
    }

    public ActivityPickServerBindingImpl(@NonNull View root) {
        // The count 5 must exceed the largest index in sViewsWithIds (4), so every mapped view has
        // a slot.
        this(root, mapBindings(null, root, 5, null, sViewsWithIds));
    }
    private ActivityPickServerBindingImpl(View root, Object[] bindings) {
        super(root
            , (android.widget.Button) bindings[3]
            , (android.widget.Button) bindings[4]
            , null
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        ((android.widget.LinearLayout) bindings[0]).setTag(null);
        setRootTag(root);
        // The field initializer has already run, so this replaces the all-ones start with 1 and
        // schedules the first binding pass.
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

    /**
     * Accepts any variable id and stores nothing, so every call returns true.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
        }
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
