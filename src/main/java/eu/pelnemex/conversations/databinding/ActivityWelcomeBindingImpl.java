/*
 * Binds the welcome screen, passing the register and use-existing buttons and the toolbar to its
 * base class, and keeps no data variables. mDirtyFlags, guarded by the instance lock, is set to 1
 * by invalidateAll before a rebind is requested, reported by hasPendingBindings while nonzero, and
 * reset by executeBindings, which changes no view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;

@SuppressWarnings("unchecked")
public class ActivityWelcomeBindingImpl extends ActivityWelcomeBinding {

    /**
     * Nine ids numbered 1 to 9; the title, subtitle, activation code fields, the QR scan control
     * and the app bar are listed but get no field. Only register_new_account, use_existing and
     * toolbar do.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.toolbar, 2);
        sViewsWithIds.put(R.id.welcome_title, 3);
        sViewsWithIds.put(R.id.welcome_subtitle, 4);
        sViewsWithIds.put(R.id.activation_code_layout, 5);
        sViewsWithIds.put(R.id.activation_code, 6);
        sViewsWithIds.put(R.id.register_new_account, 7);
        sViewsWithIds.put(R.id.scan_qr_activation, 8);
        sViewsWithIds.put(R.id.use_existing, 9);
    }

    /**
     * The argument order (root, the two buttons, component, toolbar) differs from the other
     * bindings and must match the base constructor exactly. Both buttons have the type Button, so
     * swapping them would still compile.
     */
    public ActivityWelcomeBindingImpl(View root, Button registerNewAccount, Button useExisting,
            DataBindingComponent bindingComponent, MaterialToolbar toolbar) {
        super(root, registerNewAccount, useExisting, bindingComponent, toolbar);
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
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
