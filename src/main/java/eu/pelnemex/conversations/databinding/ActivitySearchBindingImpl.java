/*
 * Takes its views ready-made from the caller instead of mapping them from a root view. It keeps
 * the same lock-guarded dirty-flag cycle: invalidateAll marks the binding and schedules a pass,
 * and executeBindings clears the flag.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;

public class ActivitySearchBindingImpl extends ActivitySearchBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.back_button, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.search_results, 3);
    }

    /**
     * This constructor calls neither setRootTag nor invalidateAll, so no pass is scheduled until a
     * caller invalidates.
     */
    public ActivitySearchBindingImpl(DataBindingComponent bindingComponent, View root, ListView searchResults,
        MaterialToolbar toolbar) {
        super(bindingComponent, root, searchResults, toolbar);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * The flag starts at Java's default of 0 here, so this returns false until invalidateAll sets
     * it to 1.
     */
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
    public long mDirtyFlags;
}
