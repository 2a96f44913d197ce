/*
 * Holds five views of a dialog: two autocomplete fields, an edit text and two text input layouts.
 * It tracks rebind state in one long flag. invalidateAll raises the flag and asks the base class
 * for a rebind, hasPendingBindings reports it, and executeBindings only clears it, because no
 * expression writes to any view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.textfield.TextInputLayout;

public class DialogCreatePublicChannelBindingImpl extends DialogCreatePublicChannelBinding {

    /**
     * Static table, filled once at class load, that pairs each of the five view ids with a
     * distinct integer from 1 to 5.
     */
    public static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.account, 1);
        sViewsWithIds.put(R.id.name_layout, 2);
        sViewsWithIds.put(R.id.group_chat_name, 3);
        sViewsWithIds.put(R.id.xmpp_address_layout, 4);
        sViewsWithIds.put(R.id.jid, 5);
    }

    public long mDirtyFlags;

    public DialogCreatePublicChannelBindingImpl(DataBindingComponent bindingComponent, View view, AutoCompleteTextView account, EditText groupChatName, AutoCompleteTextView jid, TextInputLayout nameLayout, TextInputLayout xmppAddressLayout) {
        super(bindingComponent, view, account, groupChatName, jid, nameLayout, xmppAddressLayout);
    }

    @Override
    public final void invalidateAll() {
        // The flag is a long, which Java may write in two halves; taking the instance lock here
        // and in every other access in this class keeps readers from seeing a torn or stale value.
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
        synchronized (this) {
            // reset to process any new dirty bits
            mDirtyFlags = 0;
        }
    }
}
