/*
 * Binds the block-contact dialog, forwarding its checkbox and text view to the base class, and
 * carries no data variables. The dirty flag is the only state: invalidateAll sets it and requests
 * a rebind, hasPendingBindings reports it, and executeBindings clears it without updating the
 * views.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

@SuppressWarnings("unchecked")
public class DialogBlockContactBindingImpl extends DialogBlockContactBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        // Two ids, text as 1 and report_spam as 2. These are the two views the constructor takes,
        // though it lists reportSpam first.
        sViewsWithIds.put(R.id.text, 1);
        sViewsWithIds.put(R.id.report_spam, 2);
    }

    public DialogBlockContactBindingImpl(DataBindingComponent bindingComponent, View root, CheckBox reportSpam,
            TextView text) {
        super(bindingComponent, root, reportSpam, text);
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
        // False means no field change ever asks the base class for a rebind.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
