/*
 * Gives the conversation screen's binding a concrete class built from three parts: a static table
 * of the layout's view ids, a constructor that hands the views to the superclass, and one dirty
 * flag that tracks whether a rebind is pending. invalidateAll sets the flag and asks for a rebind,
 * hasPendingBindings reads it, and executeBindings clears it without touching any view. Every read
 * and write of the flag in this class happens inside synchronized(this), so the three methods see
 * each other's writes even when called from different threads.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import co.silento.chat.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.pelnemex.conversations.ui.widget.EditMessage;
import eu.pelnemex.conversations.ui.widget.UnreadCountCustomView;

public class FragmentConversationBindingImpl extends FragmentConversationBinding  {

    /**
     * Maps 35 layout view ids to the numbers 1 to 35, one each, in the order put below.
     * SparseIntArray keeps its keys sorted, so a lookup by id is a binary search rather than a
     * scan. A new id needs its own unused number, because a second put with the same id overwrites
     * the number stored earlier.
     */
    public static final SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.secure_video_pane, 1);
        sViewsWithIds.put(R.id.mini_app_pane, 2);
        sViewsWithIds.put(R.id.messages_view, 3);
        sViewsWithIds.put(R.id.scroll_to_bottom_button, 4);
        sViewsWithIds.put(R.id.unread_count_custom_view, 5);
        sViewsWithIds.put(R.id.textsend, 6);
        sViewsWithIds.put(R.id.secure_radio_bar, 7);
        sViewsWithIds.put(R.id.secure_radio_summary, 8);
        sViewsWithIds.put(R.id.secure_radio_presence_dot, 9);
        sViewsWithIds.put(R.id.secure_radio_status, 10);
        sViewsWithIds.put(R.id.secure_radio_chevron, 11);
        sViewsWithIds.put(R.id.secure_radio_signal_button, 12);
        sViewsWithIds.put(R.id.secure_radio_mute_button, 13);
        sViewsWithIds.put(R.id.secure_radio_page_button, 14);
        sViewsWithIds.put(R.id.secure_radio_settings_button, 15);
        sViewsWithIds.put(R.id.secure_radio_admin_button, 16);
        sViewsWithIds.put(R.id.secure_radio_talk_button, 17);
        sViewsWithIds.put(R.id.input_layout, 18);
        sViewsWithIds.put(R.id.text_input_hint, 19);
        sViewsWithIds.put(R.id.media_preview, 20);
        sViewsWithIds.put(R.id.textInputRow, 21);
        sViewsWithIds.put(R.id.burnTimeButton, 22);
        sViewsWithIds.put(R.id.textinput, 23);
        sViewsWithIds.put(R.id.attachButton, 24);
        sViewsWithIds.put(R.id.cameraButton, 25);
        sViewsWithIds.put(R.id.recording_overlay, 26);
        sViewsWithIds.put(R.id.recording_mic, 27);
        sViewsWithIds.put(R.id.recording_timer, 28);
        sViewsWithIds.put(R.id.recording_slide_hint, 29);
        sViewsWithIds.put(R.id.micShortcutButton, 30);
        sViewsWithIds.put(R.id.textSendButton, 31);
        sViewsWithIds.put(R.id.snackbar, 32);
        sViewsWithIds.put(R.id.snackbar_message, 33);
        sViewsWithIds.put(R.id.snackbar_action, 34);
        sViewsWithIds.put(R.id.snackbar_secondary_action, 35);
    }

    /**
     * Takes fourteen views besides root and forwards them to the superclass in the same order, so
     * the argument order here must match the superclass constructor. Ids in sViewsWithIds that
     * have no parameter here are not passed on.
     */
    public FragmentConversationBindingImpl(DataBindingComponent bindingComponent, View root, LinearLayout inputLayout,
            RecyclerView mediaPreview, ListView messagesView, FrameLayout miniAppPane,
            FloatingActionButton scrollToBottomButton, View secureRadioPresenceDot, RelativeLayout snackbar,
            TextView snackbarAction, TextView snackbarMessage, TextView snackbarSecondaryAction,
            TextView textInputHint, MaterialButton textSendButton, EditMessage textinput,
            UnreadCountCustomView unreadCountCustomView) {
        super(bindingComponent, root, inputLayout, mediaPreview, messagesView, miniAppPane, scrollToBottomButton,
                secureRadioPresenceDot, snackbar, snackbarAction, snackbarMessage, snackbarSecondaryAction, textInputHint,
                textSendButton, textinput, unreadCountCustomView);
    }

    @Override
    public final void invalidateAll() {
        // The lock is held only for the write of 0x1, which is the only nonzero value this class
        // stores; requestRebind runs after the lock is released.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        // Any nonzero value counts as pending, not only 0x1, so the result is true from an
        // invalidateAll until the next executeBindings.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true for every variable id and stores nothing, so a caller sees each variable as
     * accepted while no view changes.
     */
    @Override
    public boolean setVariable(int variableId, Object variable)  {
        return true;
    }

    /**
     * Returns false for every field change, so no change notification marks this binding dirty;
     * only invalidateAll does.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    /**
     * Clears the flag under the lock and updates no view, so a rebind here only ends the pending
     * state. After it, hasPendingBindings returns false until invalidateAll runs again.
     */
    @Override
    public final void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }

    /**
     * Pending-rebind flag: 0 means nothing is pending, and 0x1 means invalidateAll has run since
     * the last executeBindings. The field is public, so code outside this class can reach it
     * without the lock that every access here takes.
     */
    public long mDirtyFlags;
}
