/*
 * Binds the create-group dialog, forwarding the account picker and the name field to the base
 * class, and keeps no data variables. The instance lock guards mDirtyFlags: invalidateAll sets it
 * to 1 and requests a rebind, hasPendingBindings returns true while it is nonzero, and
 * executeBindings sets it back to 0.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;

@SuppressWarnings("unchecked")
public class DialogCreateConferenceBindingImpl extends DialogCreateConferenceBinding {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        // Both listed ids match a constructor view, so every numbered view here also has a field.
        sViewsWithIds.put(R.id.account, 1);
        sViewsWithIds.put(R.id.group_chat_name, 2);
    }

    public DialogCreateConferenceBindingImpl(DataBindingComponent bindingComponent, View root,
            MaterialAutoCompleteTextView account, EditText groupChatName) {
        super(bindingComponent, root, account, groupChatName);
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
        // Reports success for any id and value, yet nothing is stored and no view changes.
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
}
