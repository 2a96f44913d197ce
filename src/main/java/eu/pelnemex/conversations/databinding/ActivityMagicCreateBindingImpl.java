/*
 * Concrete binding for the magic-create layout. The public constructor asks mapBindings for twelve
 * slots, placing each listed view id at its slot. The private constructor casts seven slots to the
 * base class's widget types, clears the root's layout tag, tags the root with this binding and
 * calls invalidateAll. The lock-guarded dirty flag is then set until executeBindings clears it; no
 * view is updated in that pass.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;

import co.silento.chat.R;

public class ActivityMagicCreateBindingImpl extends ActivityMagicCreateBinding  {

    /**
     * Eleven ids fill slots 1 to 11 and the root takes slot 0, giving the size 12 below; for
     * example username goes to slot 7 and username_layout to slot 6.
     */
    public static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.linearLayout, 3);
        sViewsWithIds.put(R.id.title, 4);
        sViewsWithIds.put(R.id.instructions, 5);
        sViewsWithIds.put(R.id.username_layout, 6);
        sViewsWithIds.put(R.id.username, 7);
        sViewsWithIds.put(R.id.magic_create_password_layout, 8);
        sViewsWithIds.put(R.id.magic_create_password, 9);
        sViewsWithIds.put(R.id.full_jid, 10);
        sViewsWithIds.put(R.id.create_account, 11);
    }

    public ActivityMagicCreateBindingImpl(@NonNull View root) {
        this(root, mapBindings(null, root, 12, null, sViewsWithIds));
    }
    private ActivityMagicCreateBindingImpl(View root, Object[] bindings) {
        // The order comes from the base constructor, so slots are read as 11, 10, 5, 4, 2, 7, 6.
        super(null, root
            , (android.widget.Button) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[2]
            , (com.google.android.material.textfield.TextInputEditText) bindings[7]
            , (com.google.android.material.textfield.TextInputLayout) bindings[6]
            );
        ((android.widget.LinearLayout) bindings[0]).setTag(null);
        setRootTag(root);
        // Leaves only bit 0 of the flag set, replacing the all-ones initial value.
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
            // The check and the read happen under the same lock that executeBindings uses to clear
            // the flag.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable)  {
        // Accepts every variable id without storing it.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observed fields exist, so any change is reported as not requiring a rebind.
        return false;
    }

    @Override
    public final void executeBindings() {
        // Only clears the dirty flag; the layout has no bound expressions to evaluate.
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    public long mDirtyFlags = 0xffffffffffffffffL;
}
