/*
 * Binds the trust-keys screen, forwarding twelve views (cancel, disable and save buttons, the own
 * and foreign key containers, the error texts and cards, and the toolbar) to its base class
 * constructor. It carries no data variables. The dirty flag is the only state: invalidateAll sets
 * it to 1 together with a rebind request, hasPendingBindings reads it, and executeBindings resets
 * it to 0 without updating any view.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

@SuppressWarnings("unchecked")
public class ActivityTrustKeysBindingImpl extends ActivityTrustKeysBinding {

    /**
     * Sixteen ids numbered 1 to 16; app_bar_layout, back_button, key_error_message_title and
     * button_bar are listed here but are not among the constructor's views.
     */
    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    public long mDirtyFlags;

    static {
        sViewsWithIds.put(R.id.app_bar_layout, 1);
        sViewsWithIds.put(R.id.back_button, 2);
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.key_error_message_card, 4);
        sViewsWithIds.put(R.id.key_error_message_title, 5);
        sViewsWithIds.put(R.id.key_error_message, 6);
        sViewsWithIds.put(R.id.key_error_general, 7);
        sViewsWithIds.put(R.id.key_error_hint_mutual, 8);
        sViewsWithIds.put(R.id.disable_button, 9);
        sViewsWithIds.put(R.id.own_keys_card, 10);
        sViewsWithIds.put(R.id.own_keys_title, 11);
        sViewsWithIds.put(R.id.own_keys_details, 12);
        sViewsWithIds.put(R.id.foreign_keys, 13);
        sViewsWithIds.put(R.id.button_bar, 14);
        sViewsWithIds.put(R.id.cancel_button, 15);
        sViewsWithIds.put(R.id.save_button, 16);
    }

    /**
     * Parameters come in alphabetical order of name, not in the numbering order of sViewsWithIds.
     * They are passed through unchanged and in that same order, so the base constructor must take
     * them in that order too.
     */
    public ActivityTrustKeysBindingImpl(DataBindingComponent bindingComponent, View root, Button cancelButton,
            Button disableButton, LinearLayout foreignKeys, TextView keyErrorGeneral, TextView keyErrorHintMutual,
            TextView keyErrorMessage, MaterialCardView keyErrorMessageCard, MaterialCardView ownKeysCard,
            LinearLayout ownKeysDetails, TextView ownKeysTitle, Button saveButton, MaterialToolbar toolbar) {
        super(bindingComponent, root, cancelButton, disableButton, foreignKeys, keyErrorGeneral, keyErrorHintMutual,
                keyErrorMessage, keyErrorMessageCard, ownKeysCard, ownKeysDetails, ownKeysTitle, saveButton,
                toolbar);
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
        // Locks on this, like every writer of mDirtyFlags, so a flag set on another thread is seen
        // here.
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
            // Only clears the flag. setVariable stores nothing, so there is no value to push into
            // the views, and a later hasPendingBindings call returns false.
            mDirtyFlags = 0;
        }
    }
}
