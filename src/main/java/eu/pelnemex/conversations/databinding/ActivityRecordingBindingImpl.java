/*
 * Finds the layout's views by id on construction and passes three of them to the superclass, then
 * marks itself dirty and schedules a binding pass. That pass clears a lock-guarded long flag and
 * changes no view, so the binding only serves view lookup.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.silento.chat.R;

public class ActivityRecordingBindingImpl extends ActivityRecordingBinding  {

    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.button_bar, 1);
        sViewsWithIds.put(R.id.cancel_button, 2);
        sViewsWithIds.put(R.id.share_button, 3);
        sViewsWithIds.put(R.id.timer, 4);
    }

    public ActivityRecordingBindingImpl(@NonNull View root) {
        // Five slots: the root at 0, then button_bar through timer at 1 to 4.
        this(root, mapBindings(null, root, 5, null, sViewsWithIds));
    }
    private ActivityRecordingBindingImpl(View root, Object[] bindings) {
        // Slots 2, 3 and 4 hold cancel_button, share_button and timer, as set in sViewsWithIds.
        // Each cast must match the view's actual type or construction throws ClassCastException.
        super(null, root
            , (android.widget.Button) bindings[2]
            , (com.google.android.material.button.MaterialButton) bindings[3]
            , (android.widget.TextView) bindings[4]
            );
        ((android.widget.RelativeLayout) bindings[0]).setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    /**
     * Sets the flag under the lock but calls requestRebind outside it, so the scheduling call does
     * not hold this object's monitor.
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
