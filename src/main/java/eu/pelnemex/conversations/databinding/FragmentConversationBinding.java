/*
 * Base binding for a conversation screen that exposes fourteen views as public final fields. They
 * are the messages list, an input layout with the EditMessage field, a hint text and a send
 * button, a media preview list, a floating action button, an unread count view, a mini app pane, a
 * presence dot, and a snackbar container with its message and two action texts. The constructor
 * sets each field once and callers read them directly. The base class is told there are 0 observed
 * fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import eu.pelnemex.conversations.ui.widget.EditMessage;
import eu.pelnemex.conversations.ui.widget.UnreadCountCustomView;

public abstract class FragmentConversationBinding
        extends ViewDataBinding {

    public final LinearLayout inputLayout;
    public final RecyclerView mediaPreview;
    public final ListView messagesView;
    public final FrameLayout miniAppPane;
    public final FloatingActionButton scrollToBottomButton;
    /**
     * Typed as a plain View, so callers can use only generic View methods on it without a cast.
     */
    public final View secureRadioPresenceDot;
    /**
     * Container typed RelativeLayout; snackbarMessage, snackbarAction and snackbarSecondaryAction
     * are exposed as separate fields.
     */
    public final RelativeLayout snackbar;
    public final TextView snackbarAction;
    public final TextView snackbarMessage;
    public final TextView snackbarSecondaryAction;
    public final TextView textInputHint;
    public final MaterialButton textSendButton;
    /**
     * Custom EditMessage widget, distinct from the textInputHint text view and from the
     * LinearLayout inputLayout.
     */
    public final EditMessage textinput;
    public final UnreadCountCustomView unreadCountCustomView;

    /**
     * Parameters are sorted by field name in case-sensitive order, which puts textInputHint and
     * textSendButton before textinput. Each one is assigned to the field of the same name with no
     * checks.
     */
    public FragmentConversationBinding(DataBindingComponent dataBindingComponent, View view, LinearLayout inputLayout, RecyclerView mediaPreview, ListView messagesView, FrameLayout miniAppPane, FloatingActionButton scrollToBottomButton, View secureRadioPresenceDot, RelativeLayout snackbar, TextView snackbarAction, TextView snackbarMessage, TextView snackbarSecondaryAction, TextView textInputHint, MaterialButton textSendButton, EditMessage textinput, UnreadCountCustomView unreadCountCustomView) {
        super(dataBindingComponent, view, 0);
        this.inputLayout = inputLayout;
        this.mediaPreview = mediaPreview;
        this.messagesView = messagesView;
        this.miniAppPane = miniAppPane;
        this.scrollToBottomButton = scrollToBottomButton;
        this.secureRadioPresenceDot = secureRadioPresenceDot;
        this.snackbar = snackbar;
        this.snackbarAction = snackbarAction;
        this.snackbarMessage = snackbarMessage;
        this.snackbarSecondaryAction = snackbarSecondaryAction;
        this.textInputHint = textInputHint;
        this.textSendButton = textSendButton;
        this.textinput = textinput;
        this.unreadCountCustomView = unreadCountCustomView;
    }
}
