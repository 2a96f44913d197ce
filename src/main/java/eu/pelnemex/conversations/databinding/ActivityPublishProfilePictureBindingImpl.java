/*
 * Finds the layout's views by id on construction and passes seven of them, cast to their widget
 * types, to the superclass. It then records itself on the root view and marks itself dirty. A
 * binding pass only clears a lock-guarded long flag and writes no view, so the class serves as
 * typed view lookup.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.silento.chat.R;

public class ActivityPublishProfilePictureBindingImpl extends ActivityPublishProfilePictureBinding  {

    /**
     * Slot numbers for views found by id; for example, account_image goes to bindings[4] and
     * publish_button to bindings[11].
     */
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.account_image_wrapper, 3);
        sViewsWithIds.put(R.id.account_image, 4);
        sViewsWithIds.put(R.id.hint, 5);
        sViewsWithIds.put(R.id.secondary_hint, 6);
        sViewsWithIds.put(R.id.contact_only, 7);
        sViewsWithIds.put(R.id.hint_or_warning, 8);
        sViewsWithIds.put(R.id.button_bar, 9);
        sViewsWithIds.put(R.id.cancel_button, 10);
        sViewsWithIds.put(R.id.publish_button, 11);
    }

    public ActivityPublishProfilePictureBindingImpl(@NonNull View root) {
        // 12 slots hold the root at 0 plus indices 1 to 11 from sViewsWithIds.
        this(root, mapBindings(null, root, 12, null, sViewsWithIds));
    }
    private ActivityPublishProfilePictureBindingImpl(View root, Object[] bindings) {
        // Casts follow the superclass parameter order, not slot order: image 4, cancel 10, switch
        // 7, warning text 8, publish 11, secondary hint 6, toolbar 2. A slot holding a view of
        // another type would throw ClassCastException here.
        super(null, root
            , (android.widget.ImageView) bindings[4]
            , (android.widget.Button) bindings[10]
            , (com.google.android.material.materialswitch.MaterialSwitch) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.Button) bindings[11]
            , (android.widget.TextView) bindings[6]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
            );
        ((android.widget.RelativeLayout) bindings[0]).setTag(null);
        // Records this binding on the root view, after the tag on the root layout in slot 0 was
        // cleared.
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

    /**
     * Any nonzero flag counts as pending. The flag is read under the same lock that invalidateAll
     * and executeBindings write under.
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

    /**
     * Clears the flag without touching any view, so after the scheduled pass hasPendingBindings
     * reports false.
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
