/*
 * Concrete binding for the three-view jid dialog: a static id table plus a dirty flag guarded by
 * the instance lock. It has no variables and no observed fields, so a rebind cycle only sets and
 * clears that flag.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

public class DialogEnterJidBindingImpl extends DialogEnterJidBinding {

    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.account, 1);
        sViewsWithIds.put(R.id.jid_layout, 2);
        sViewsWithIds.put(R.id.jid, 3);
    }

    /**
     * 0 means nothing is pending; invalidateAll sets it to 1 and executeBindings returns it to 0,
     * so calling invalidateAll and then executeBindings makes hasPendingBindings go from true to
     * false.
     */
    public long mDirtyFlags;

    public DialogEnterJidBindingImpl(View view, DataBindingComponent bindingComponent, MaterialAutoCompleteTextView account, MaterialAutoCompleteTextView jid, TextInputLayout jidLayout) {
        super(view, bindingComponent, account, jid, jidLayout);
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized (this) {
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
        // Returns false because the base was built with 0 observed fields, so no change
        // notification can mark this binding dirty.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized (this) {
            // reset to process any new dirty bits
            mDirtyFlags = 0;
        }
    }
}
