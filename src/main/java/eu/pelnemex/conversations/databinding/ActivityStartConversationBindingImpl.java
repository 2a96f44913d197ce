/*
 * Binds the start-conversation screen's layout and forwards its speed dial, view pager, tab layout
 * and toolbar to the base class unchanged. No data variables exist. invalidateAll marks the
 * binding dirty and requests a rebind, hasPendingBindings reports whether the flag is nonzero, and
 * executeBindings only clears the flag. All three lock on the instance, so the flag reads the same
 * from any thread.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.viewpager.widget.ViewPager;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.leinardi.android.speeddial.SpeedDialView;

@SuppressWarnings("unchecked")
public class ActivityStartConversationBindingImpl extends ActivityStartConversationBinding {

    /**
     * Eight layout ids numbered 1 to 8; only toolbar, tab_layout, start_conversation_view_pager
     * and speed_dial appear as constructor views, while back_button, overlay, bottom_nav and
     * app_bar_layout get no field.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.back_button, 2);
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.tab_layout, 4);
        sViewsWithIds.put(R.id.start_conversation_view_pager, 5);
        sViewsWithIds.put(R.id.overlay, 6);
        sViewsWithIds.put(R.id.speed_dial, 7);
        sViewsWithIds.put(R.id.bottom_nav, 8);
    }

    public ActivityStartConversationBindingImpl(DataBindingComponent bindingComponent, View root,
            SpeedDialView speedDial, ViewPager startConversationViewPager, TabLayout tabLayout,
            MaterialToolbar toolbar) {
        super(bindingComponent, root, speedDial, startConversationViewPager, tabLayout, toolbar);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // 0x1L is the only value this class writes besides 0; hasPendingBindings treats
                // any nonzero value as pending.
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
        // Returning false tells the base class that a field change needs no rebind.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
