/*
 * Completes the conversation row binding. A static table numbers thirteen layout ids, and the
 * constructor forwards eleven views to the superclass. A dirty flag guarded by synchronized(this)
 * records whether invalidateAll has run since the last executeBindings. Neither rebind method
 * writes to a view, so the row's content is set only through the public view fields.
 */
package eu.pelnemex.conversations.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import co.silento.chat.R;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;
import eu.pelnemex.conversations.ui.widget.UnreadCountCustomView;

public class ItemConversationBindingImpl extends ItemConversationBinding  {

    public static final SparseIntArray sViewsWithIds;
    static {
        // Numbers thirteen ids from 1 to 13 in the order put below. conversation_lastwrapper at 4
        // and txt_img_wrapper at 6 have no constructor parameter and no field in the superclass;
        // the other eleven match the views passed on.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.frame, 1);
        sViewsWithIds.put(R.id.conversation_image, 2);
        sViewsWithIds.put(R.id.conversation_name, 3);
        sViewsWithIds.put(R.id.conversation_lastwrapper, 4);
        sViewsWithIds.put(R.id.sender_name, 5);
        sViewsWithIds.put(R.id.txt_img_wrapper, 6);
        sViewsWithIds.put(R.id.conversation_lastmsg_img, 7);
        sViewsWithIds.put(R.id.conversation_lastmsg, 8);
        sViewsWithIds.put(R.id.message_status, 9);
        sViewsWithIds.put(R.id.notification_status, 10);
        sViewsWithIds.put(R.id.pinned_on_top, 11);
        sViewsWithIds.put(R.id.unread_count, 12);
        sViewsWithIds.put(R.id.conversation_lastupdate, 13);
    }

    public ItemConversationBindingImpl(DataBindingComponent bindingComponent, View root,
            BrandAvatarImageView conversationImage, TextView conversationLastmsg, ImageView conversationLastmsgImg,
            TextView conversationLastupdate, TextView conversationName, FrameLayout frame, ImageView messageStatus,
            ImageView notificationStatus, ImageView pinnedOnTop, TextView senderName,
            UnreadCountCustomView unreadCount) {
        // Passes the eleven views on in the superclass's alphabetical order. Several of them are
        // TextView or ImageView, so a swapped argument would compile and leave the wrong view
        // behind a field.
        super(bindingComponent, root, conversationImage, conversationLastmsg, conversationLastmsgImg,
                conversationLastupdate, conversationName, frame, messageStatus, notificationStatus, pinnedOnTop,
                senderName, unreadCount);
    }

    @Override
    public final void invalidateAll() {
        synchronized(this) {
                // Sets the flag to 0x1 under the lock; requestRebind runs after the lock is
                // released.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public final boolean hasPendingBindings() {
        synchronized(this) {
            // True exactly from an invalidateAll until the next executeBindings.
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
        // Returns false for every field change, so observed data never marks the row dirty.
        return false;
    }

    @Override
    public final void executeBindings() {
        synchronized(this) {
            // Clears the flag and binds nothing to the views.
            mDirtyFlags = 0;
        }
    }

    /**
     * 0 means nothing is pending and 0x1 means a rebind was requested; in this class every access
     * holds the instance lock.
     */
    public long mDirtyFlags;
}
