/*
 * Holds the views of one conversation list row for data binding and exposes them as public final
 * fields. These are the avatar, the name, last message and last update texts, a last message
 * image, a frame, the message status, notification status and pinned icons, a sender name text and
 * an unread count view. The constructor stores each argument once and passes the root to
 * ViewDataBinding with no observed local fields, so the binding only gives direct access to the
 * views and computes nothing itself.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;
import eu.pelnemex.conversations.ui.widget.UnreadCountCustomView;

public abstract class ItemConversationBinding extends ViewDataBinding {
    public final BrandAvatarImageView conversationImage;
    public final TextView conversationLastmsg;
    public final ImageView conversationLastmsgImg;
    public final TextView conversationLastupdate;
    public final TextView conversationName;
    public final FrameLayout frame;
    public final ImageView messageStatus;
    public final ImageView notificationStatus;
    public final ImageView pinnedOnTop;
    public final TextView senderName;
    public final UnreadCountCustomView unreadCount;

    /**
     * Takes the eleven views in alphabetical order of their names; implementations must pass them
     * in exactly this order, because several parameters share a type and a swap would still
     * compile.
     */
    public ItemConversationBinding(DataBindingComponent _bindingComponent, View _root
        , BrandAvatarImageView conversationImage
        , TextView conversationLastmsg
        , ImageView conversationLastmsgImg
        , TextView conversationLastupdate
        , TextView conversationName
        , FrameLayout frame
        , ImageView messageStatus
        , ImageView notificationStatus
        , ImageView pinnedOnTop
        , TextView senderName
        , UnreadCountCustomView unreadCount
    ) {
        // The 0 is the local field count, so no data object is watched for changes.
        super(_bindingComponent, _root, 0);
        this.conversationImage = conversationImage;
        this.conversationLastmsg = conversationLastmsg;
        this.conversationLastmsgImg = conversationLastmsgImg;
        this.conversationLastupdate = conversationLastupdate;
        this.conversationName = conversationName;
        this.frame = frame;
        this.messageStatus = messageStatus;
        this.notificationStatus = notificationStatus;
        this.pinnedOnTop = pinnedOnTop;
        this.senderName = senderName;
        this.unreadCount = unreadCount;
    }
}
