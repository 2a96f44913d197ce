/*
 * Binds the share-target screen's layout, passing a RecyclerView and a MaterialToolbar to its base
 * class, and holds no data variables. A single dirty flag drives the cycle: invalidateAll sets it
 * and asks for a rebind, hasPendingBindings reports it, and executeBindings clears it without
 * touching any view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;

@SuppressWarnings("unchecked")
public class ActivityShareWithBindingImpl extends ActivityShareWithBinding {

    /**
     * Pairs layout view ids with numbers 1 to 3; the table is static, so one copy serves every
     * instance.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.choose_conversation_list, 3);
    }

    public ActivityShareWithBindingImpl(DataBindingComponent bindingComponent, View root,
            RecyclerView chooseConversationList, MaterialToolbar toolbar) {
        super(bindingComponent, root, chooseConversationList, toolbar);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // The flag is set under the lock before requestRebind, so a hasPendingBindings
                // call made in between already reports true.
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
}
