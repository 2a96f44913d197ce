/*
 * Concrete binding for the password dialog that adds rebind bookkeeping and nothing else; no text,
 * state or listener is set on any view here. A static table records the four view ids. One
 * lock-guarded long flag moves from 0 to 1 on invalidateAll and back to 0 on executeBindings, and
 * hasPendingBindings reports it.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputLayout;

import eu.pelnemex.conversations.ui.widget.TextInputEditText;

public class DialogEnterPasswordBindingImpl extends DialogEnterPasswordBinding {

    /**
     * Pairs explain, include_keys, account_password_layout and account_password with 1 through 4,
     * in that order, once when the class loads.
     */
    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.explain, 1);
        sViewsWithIds.put(R.id.include_keys, 2);
        sViewsWithIds.put(R.id.account_password_layout, 3);
        sViewsWithIds.put(R.id.account_password, 4);
    }

    public long mDirtyFlags;

    public DialogEnterPasswordBindingImpl(DataBindingComponent bindingComponent, View view, TextInputEditText accountPassword, TextInputLayout accountPasswordLayout, TextView explain, MaterialSwitch includeKeys) {
        super(bindingComponent, view, accountPassword, accountPasswordLayout, explain, includeKeys);
    }

    @Override
    public final void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 1;
        }
        // Runs after the flag is set and the lock is released, so the rebind the base class
        // schedules already finds the binding marked pending.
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
        synchronized (this) {
            // reset to process any new dirty bits
            mDirtyFlags = 0;
        }
    }
}
