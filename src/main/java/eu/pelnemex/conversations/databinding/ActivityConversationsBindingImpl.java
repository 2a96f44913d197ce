/*
 * Binds the conversations screen layout to typed view fields. The public constructor has the data
 * binding library collect the layout's views into a ten-slot array, using the static id table to
 * place each view. The private constructor then hands chosen slots to the base class and marks the
 * binding dirty. The dirty flag is the only state: invalidateAll sets it, hasPendingBindings reads
 * it and executeBindings clears it, each under the object's lock.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;

import co.silento.chat.R;

public class ActivityConversationsBindingImpl extends ActivityConversationsBinding  {

    /**
     * Maps view ids to array slots; slot 0 is the root and slot 1 has no id entry here.
     */
    public static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.toolbar_e2ee_pill, 2);
        sViewsWithIds.put(R.id.back_button, 3);
        sViewsWithIds.put(R.id.toolbar_brand_mark, 4);
        sViewsWithIds.put(R.id.toolbar_brand_wordmark, 5);
        sViewsWithIds.put(R.id.toolbar_brand_o, 6);
        sViewsWithIds.put(R.id.fleet_tracker_banner, 7);
        sViewsWithIds.put(R.id.main_fragment, 8);
        sViewsWithIds.put(R.id.bottom_nav, 9);
    }

    public ActivityConversationsBindingImpl(@NonNull View root) {
        this(root, mapBindings(null, root, 10, null, sViewsWithIds));
    }
    private ActivityConversationsBindingImpl(View root, Object[] bindings) {
        // The first null is the binding component; this layout supplies no view for the next
        // argument, so null is passed there too.
        super(null, root, null
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            , (android.view.View) bindings[2]
            );
        ((android.widget.LinearLayout) bindings[0]).setTag(null);
        // Slot 1 is filled by mapBindings from the view's tag rather than by id, so that tag is
        // cleared once the view is captured.
        this.toolbar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Overwrites the all-ones value from the field initializer with one bit, so
                // hasPendingBindings stays true until executeBindings runs.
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
