/*
 * Concrete binding for the join dialog that keeps a static table of three view ids and a single
 * dirty flag. Its rebind cycle only toggles that flag, because no variables or observed fields
 * feed any view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

public class DialogJoinConferenceBindingImpl extends DialogJoinConferenceBinding {

    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.account, 1);
        sViewsWithIds.put(R.id.account_jid_layout, 2);
        sViewsWithIds.put(R.id.jid, 3);
    }

    public long mDirtyFlags;

    public DialogJoinConferenceBindingImpl(View view, DataBindingComponent bindingComponent, MaterialAutoCompleteTextView account, MaterialAutoCompleteTextView jid, TextInputLayout accountJidLayout) {
        // Forwards the arguments to the base constructor in the same order, view first.
        super(view, bindingComponent, account, jid, accountJidLayout);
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
        // Accepts any variable id and value and reports true without storing the value, so setting
        // a variable changes neither the views nor the dirty flag.
        return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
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
