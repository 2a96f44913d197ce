/*
 * Builds the message content binding from one or more root views. mapViews walks them into an
 * eight-slot array, and the constructor casts the slots into the typed fields, tags every root
 * with this binding and calls invalidateAll to schedule the first pass. One dirty flag, shared by
 * invalidateAll, hasPendingBindings and executeBindings, records whether a pass is due, and a pass
 * only clears it.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;

import eu.pelnemex.conversations.ui.widget.AudioWaveformSeekBar;

public class ItemMessageContentBindingImpl extends ItemMessageContentBinding  {

    public static final SparseIntArray sViewsWithIds = new SparseIntArray();
    /**
     * Starts at -1, with every bit set, so the binding counts as pending even before the
     * constructor's invalidateAll narrows it to 0x1.
     */
    public long mDirtyFlags = -1L;

    static {
        sViewsWithIds.put(R.id.message_image, 4);
        sViewsWithIds.put(R.id.play_pause, 5);
        sViewsWithIds.put(R.id.runtime, 6);
        sViewsWithIds.put(R.id.progress, 7);
    }

    public ItemMessageContentBindingImpl(View[] views) {
        this(views, mapViews(views));
    }

    // Collects the bound views of all root views into one array, indexed by binding id.
    private static Object[] mapViews(View[] views) {
        // Allocates eight slots, 0 to 7; the ids listed in sViewsWithIds fill slots 4 to 7, and
        // the constructor reads slots 0 to 3 as well.
        return ViewDataBinding.mapBindings(null, views, 8, null, sViewsWithIds);
    }

    private ItemMessageContentBindingImpl(View[] views, Object[] bindings) {
        // views[0] becomes the root, so views must hold at least one view; a slot that holds a
        // view of another type fails its cast.
        super(null, views[0]
            , (RelativeLayout) bindings[3]
            , (MaterialButton) bindings[2]
            , (TextView) bindings[1]
            , (ImageView) bindings[4]
            );
        MaterialButton playPause = (MaterialButton) bindings[5];
        AudioWaveformSeekBar progress = (AudioWaveformSeekBar) bindings[7];
        TextView runtime = (TextView) bindings[6];
        // Clears the plain tags of the four views at slots 0 to 3 once they have been mapped.
        this.audioPlayer.setTag(null);
        this.downloadButton.setTag(null);
        ((LinearLayout) bindings[0]).setTag(null);
        this.messageBody.setTag(null);
        // Tags each root with this binding under R.id.dataBinding, so the binding can be found
        // again from any of its roots.
        for (View view : views) {
            view.setTag(R.id.dataBinding, this);
        }
        invalidateAll();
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
