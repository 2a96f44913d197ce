/*
 * Binds the add-reaction dialog, forwarding its five views to the base class unchanged, and has no
 * data variables. invalidateAll raises the dirty flag and requests a rebind, hasPendingBindings
 * reports it, and executeBindings lowers it. setVariable and onFieldChange accept input but bind
 * nothing.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

@SuppressWarnings("unchecked")
public class DialogAddReactionBindingImpl extends DialogAddReactionBinding {

    /**
     * Six ids numbered 1 to 6; top_container is the only one without a matching constructor view.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.top_container, 1);
        sViewsWithIds.put(R.id.emojis, 2);
        sViewsWithIds.put(R.id.emoji_input_layout, 3);
        sViewsWithIds.put(R.id.emoji_text_input, 4);
        sViewsWithIds.put(R.id.more, 5);
        sViewsWithIds.put(R.id.keyboard, 6);
    }

    public DialogAddReactionBindingImpl(DataBindingComponent bindingComponent, View root,
            TextInputLayout emojiInputLayout, TextInputEditText emojiTextInput, MaterialButtonGroup emojis,
            MaterialButton keyboard, Button more) {
        super(bindingComponent, root, emojiInputLayout, emojiTextInput, emojis, keyboard, more);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
            // The flag is written under the lock before the request, so hasPendingBindings already
            // returns true by the time the rebind runs.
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
        // Returns true for every id while keeping no value.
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
