/*
 * Binds the location screen's layout, passing its fab, map and toolbar straight to the base class,
 * and carries no data variables. The only state is mDirtyFlags, guarded by the instance lock.
 * invalidateAll sets it to 1 and requests a rebind, hasPendingBindings reads it, and
 * executeBindings resets it to 0 and updates no view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

@SuppressWarnings("unchecked")
public class ActivityShowLocationBindingImpl extends ActivityShowLocationBinding {

    /**
     * Four view ids numbered 1 to 4; map, fab and toolbar are also the views handed to the
     * constructor, while app_bar_layout has no field.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.map, 3);
        sViewsWithIds.put(R.id.fab, 4);
    }

    public ActivityShowLocationBindingImpl(DataBindingComponent bindingComponent, View root,
            FloatingActionButton fab, MapView map, MaterialToolbar toolbar) {
        super(bindingComponent, root, fab, map, toolbar);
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
        // Accepts any variable id and value, stores nothing and still returns true, so a caller
        // never sees a variable reported as unknown.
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
