/*
 * Finds the layout's views by id on construction, including the MapView, the floating action
 * button and two buttons, and passes six of them to the superclass. It then tags the root with
 * itself and schedules a binding pass. The pass only clears a long flag guarded by this object's
 * lock, so the class exists to give typed access to the views.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.silento.chat.R;

public class ActivityShareLocationBindingImpl extends ActivityShareLocationBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot numbers include map 4, fab 5, cancel_button 7 and share_button 8.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.snackbar_coordinator, 3);
        sViewsWithIds.put(R.id.map, 4);
        sViewsWithIds.put(R.id.fab, 5);
        sViewsWithIds.put(R.id.button_bar, 6);
        sViewsWithIds.put(R.id.cancel_button, 7);
        sViewsWithIds.put(R.id.share_button, 8);
    }

    public ActivityShareLocationBindingImpl(@NonNull View root) {
        // 9 slots: the root at 0 up to share_button at 8.
        this(root, mapBindings(null, root, 9, null, sViewsWithIds));
    }
    private ActivityShareLocationBindingImpl(View root, Object[] bindings) {
        // cancel_button (7) and share_button (8) are both cast to Button, so exchanging these
        // indices compiles and silently swaps the two fields.
        super(null, root
            , (android.widget.Button) bindings[7]
            , (com.google.android.material.floatingactionbutton.FloatingActionButton) bindings[5]
            , (org.osmdroid.views.MapView) bindings[4]
            , (android.widget.Button) bindings[8]
            , (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[3]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
            );
        ((android.widget.RelativeLayout) bindings[0]).setTag(null);
        setRootTag(root);
        // Overwrites the field's all-ones start with 1 and asks the base class to schedule
        // executeBindings.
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

    /**
     * Clears the flag under the lock and writes no view, leaving the MapView and buttons to
     * whatever code holds the binding.
     */
    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
