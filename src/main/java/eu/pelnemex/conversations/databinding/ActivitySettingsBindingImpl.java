/*
 * Maps five views by id on construction and passes only the toolbar from slot 3 to the superclass.
 * It then registers itself on the root and schedules a pass. That pass clears a long dirty flag
 * under this object's lock and writes no views.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.silento.chat.R;

public class ActivitySettingsBindingImpl extends ActivitySettingsBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.back_button, 2);
        sViewsWithIds.put(R.id.material_toolbar, 3);
        sViewsWithIds.put(R.id.fragment_container, 4);
        sViewsWithIds.put(R.id.bottom_nav, 5);
    }

    public ActivitySettingsBindingImpl(@NonNull View root) {
        // 6 slots: the root at 0 up to bottom_nav, the highest index, at 5.
        this(root, mapBindings(null, root, 6, null, sViewsWithIds));
    }
    private ActivitySettingsBindingImpl(View root, Object[] bindings) {
        // bindings[3] is material_toolbar per sViewsWithIds, while back_button at 2 is a different
        // view, so the index matters.
        super(null, root
            , (com.google.android.material.appbar.MaterialToolbar) bindings[3]
            );
        ((android.widget.LinearLayout) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Any nonzero value means pending. The 1 here replaces the all-ones start set by the field
     * initializer.
     */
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
     * Accepts and drops any variable, returning true.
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
