/*
 * Concrete binding for the two-view input dialog. It records the views' ids in a static table and
 * otherwise only tracks whether a rebind is pending, making every access to that state under the
 * instance lock.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.textfield.TextInputLayout;

public class DialogQuickeditBindingImpl extends DialogQuickeditBinding {

    /**
     * Pairs input_layout with 1 and input_edit_text with 2.
     */
    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.input_layout, 1);
        sViewsWithIds.put(R.id.input_edit_text, 2);
    }

    public long mDirtyFlags;

    public DialogQuickeditBindingImpl(DataBindingComponent bindingComponent, View view, EditText inputEditText, TextInputLayout inputLayout) {
        super(bindingComponent, view, inputEditText, inputLayout);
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
        return false;
    }

    @Override
    public final void executeBindings() {
        // Resets the flag to 0 and does nothing more, so after a rebind hasPendingBindings returns
        // false and the edit text keeps whatever content it had.
        synchronized (this) {
            // reset to process any new dirty bits
            mDirtyFlags = 0;
        }
    }
}
