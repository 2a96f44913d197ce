/*
 * Runs a message row binding that owns the nested content binding and forwards its lifecycle to
 * it. invalidateAll marks both this binding and the nested one, and hasPendingBindings answers
 * true if either is dirty. executeBindings clears its own flag before running the nested binding's
 * pass. sIncludes and sViewsWithIds place the included layout and each id among eleven slots.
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

public class ItemMessageEndBindingImpl extends ItemMessageEndBinding  {

    /**
     * Sized 11 for slots 0 to 10, since the highest slot in sViewsWithIds is 10.
     */
    public static final IncludedLayouts sIncludes = new IncludedLayouts(11);
    public static final SparseIntArray sViewsWithIds;
    public long mDirtyFlags;

    static {
        String[] layouts = {"item_message_content"};
        int[] indexes = {2};
        int[] layoutIds = {R.layout.item_message_content};
        // Entry 1 says the view in slot 1 holds one include, item_message_content, whose binding
        // goes to slot 2.
        sIncludes.layouts[1] = layouts;
        sIncludes.indexes[1] = indexes;
        sIncludes.layoutIds[1] = layoutIds;
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.message_photo, 3);
        sViewsWithIds.put(R.id.message_box, 4);
        sViewsWithIds.put(R.id.message_time, 5);
        sViewsWithIds.put(R.id.security_indicator, 6);
        sViewsWithIds.put(R.id.edit_indicator, 7);
        sViewsWithIds.put(R.id.indicator_received, 8);
        sViewsWithIds.put(R.id.reactions_anchor, 9);
        sViewsWithIds.put(R.id.reactions, 10);
    }

    public ItemMessageEndBindingImpl(DataBindingComponent bindingComponent, View root, ImageView editIndicator,
            ImageView indicatorReceived, LinearLayout messageBox, ItemMessageContentBinding messageContent,
            BrandAvatarImageView messagePhoto, TextView messageTime, ChipGroup reactions, ImageView securityIndicator) {
        super(bindingComponent, root, editIndicator, indicatorReceived, messageBox, messageContent, messagePhoto,
                messageTime, reactions, securityIndicator);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Uses bit 0x2 rather than 0x1; any nonzero value reads as pending.
                mDirtyFlags = 0x2L;
        }
        // Also dirties the nested binding, so its next pass runs even though this binding sets
        // nothing on it.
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
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Runs the nested binding's pending pass as part of this pass.
        executeBindingsOn(messageContent);
    }
}
