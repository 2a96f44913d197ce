/*
 * Concrete binding for the easy-invite layout. Its public constructor has mapBindings gather the
 * layout's views into eight slots. The private constructor casts chosen slots to their widget
 * types for the base class, tags the root with this binding and schedules a first rebind. After
 * that only the dirty flag changes.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;

import co.silento.chat.R;

public class ActivityEasyInviteBindingImpl extends ActivityEasyInviteBinding  {

    /**
     * Slot numbers, not declaration order, decide the casts below; for example qr_code lands in
     * slot 6 and is cast to ImageView.
     */
    public static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.toolbar, 1);
        sViewsWithIds.put(R.id.in_progress, 2);
        sViewsWithIds.put(R.id.invite, 3);
        sViewsWithIds.put(R.id.tap_to_share, 4);
        sViewsWithIds.put(R.id.scan_the_code, 5);
        sViewsWithIds.put(R.id.qr_code, 6);
        sViewsWithIds.put(R.id.share_button, 7);
    }

    public ActivityEasyInviteBindingImpl(@NonNull View root) {
        this(root, mapBindings(null, root, 8, null, sViewsWithIds));
    }
    private ActivityEasyInviteBindingImpl(View root, Object[] bindings) {
        // Arguments follow the base constructor's order, so slots are read out of sequence: 2, 3,
        // 6, 7, 4, 1.
        super(null, root
            , (android.widget.LinearLayout) bindings[2]
            , (android.widget.RelativeLayout) bindings[3]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.Button) bindings[7]
            , (android.widget.TextView) bindings[4]
            , (com.google.android.material.appbar.MaterialToolbar) bindings[1]
            );
        ((android.widget.LinearLayout) bindings[0]).setTag(null);
        setRootTag(root);
        // Runs after the field initializer has set every bit of mDirtyFlags, leaving only bit 0
        // set.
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
