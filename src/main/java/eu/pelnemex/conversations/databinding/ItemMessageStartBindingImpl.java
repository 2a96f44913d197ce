/*
 * Runs the message row binding that carries the encryption label and delegates to the nested
 * content binding. invalidateAll dirties both, hasPendingBindings is true when either is dirty,
 * and executeBindings clears its own flag and then runs the nested pass. Its slot tables match
 * ItemMessageEndBindingImpl, except that the encryption label takes slot 7; this shifts the later
 * ids by one, for twelve slots in total.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import com.google.android.material.chip.ChipGroup;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public class ItemMessageStartBindingImpl extends ItemMessageStartBinding  {

    /**
     * Twelve slots, 0 to 11, with reactions at 11 as the highest.
     */
    public static final IncludedLayouts sIncludes = new IncludedLayouts(12);
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    static {
        String[] layouts = {"item_message_content"};
        // Index 2 is the slot where the included content binding lands; the outer index 1 is the
        // view that holds the include.
        int[] indexes = {2};
        int[] layoutIds = {R.layout.item_message_content};
        sIncludes.layouts[1] = layouts;
        sIncludes.indexes[1] = indexes;
        sIncludes.layoutIds[1] = layoutIds;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.message_photo, 3);
        sViewsWithIds.put(R.id.message_box, 4);
        sViewsWithIds.put(R.id.message_time, 5);
        sViewsWithIds.put(R.id.security_indicator, 6);
        sViewsWithIds.put(R.id.message_encryption, 7);
        sViewsWithIds.put(R.id.edit_indicator, 8);
        sViewsWithIds.put(R.id.indicator_received, 9);
        sViewsWithIds.put(R.id.reactions_anchor, 10);
        sViewsWithIds.put(R.id.reactions, 11);
    }

    public ItemMessageStartBindingImpl(DataBindingComponent bindingComponent, View root, ImageView editIndicator,
            ImageView indicatorReceived, LinearLayout messageBox, ItemMessageContentBinding messageContent,
            TextView messageEncryption, BrandAvatarImageView messagePhoto, TextView messageTime, ChipGroup reactions,
            ImageView securityIndicator) {
        super(bindingComponent, root, editIndicator, indicatorReceived, messageBox, messageContent, messageEncryption,
                messagePhoto, messageTime, reactions, securityIndicator);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Any nonzero value counts as pending, so 0x2 works the same as 0x1 here.
                mDirtyFlags = 0x2L;
        }
        messageContent.invalidateAll();
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Checked after the own flag, so a clean row still reports pending while its content
        // binding has work.
        if (messageContent.hasPendingBindings()) {
            return true;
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
        // The own flag is cleared under the lock, but the nested pass runs outside it.
        synchronized(this) {
            mDirtyFlags = 0;
        }
        executeBindingsOn(messageContent);
    }
}
