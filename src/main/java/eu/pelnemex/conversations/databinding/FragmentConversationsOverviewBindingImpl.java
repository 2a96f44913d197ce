/*
 * Completes the conversation list binding with a static id table, a constructor that forwards
 * three views, and a synchronized dirty flag. invalidateAll raises the flag and requests a rebind,
 * hasPendingBindings reports it, and executeBindings lowers it without writing to any view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

public class FragmentConversationsOverviewBindingImpl extends FragmentConversationsOverviewBinding  {

    /**
     * Numbers nine layout ids from 1 to 9 in the order put below. Only list, empty_chat_hint and
     * fab have matching constructor parameters; the other six ids appear only in this table.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.search_input, 1);
        sViewsWithIds.put(R.id.subscription_expiry_banner, 2);
        sViewsWithIds.put(R.id.subscription_expiry_text, 3);
        sViewsWithIds.put(R.id.subscription_expiry_dismiss, 4);
        sViewsWithIds.put(R.id.list, 5);
        sViewsWithIds.put(R.id.empty_chat_hint, 6);
        sViewsWithIds.put(R.id.empty_chat_hint_image, 7);
        sViewsWithIds.put(R.id.empty_chat_hint_text, 8);
        sViewsWithIds.put(R.id.fab, 9);
    }

    /**
     * Passes emptyChatHint, fab and list straight to the superclass, which keeps them as public
     * fields.
     */
    public FragmentConversationsOverviewBindingImpl(DataBindingComponent bindingComponent, View root,
            RelativeLayout emptyChatHint, AppCompatImageButton fab, RecyclerView list) {
        super(bindingComponent, root, emptyChatHint, fab, list);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Sets the one flag value under the lock, then calls requestRebind after the lock
                // is released.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // True exactly while the flag is nonzero, which means between invalidateAll and the
            // next executeBindings.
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

    /**
     * Resets the flag to 0 and sets nothing on the views, so a rebind here only clears the pending
     * state.
     */
    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * 0 means no rebind pending and 0x1 means one was requested. The field is public, while inside
     * this class it is read and written only under synchronized(this).
     */
    public long mDirtyFlags;
}
