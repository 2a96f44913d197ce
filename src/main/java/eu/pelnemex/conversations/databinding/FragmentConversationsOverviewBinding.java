/*
 * Holds the conversation list screen's views for data binding. The constructor passes the root to
 * ViewDataBinding with no observed local fields and stores three child views in public final
 * fields: the empty hint, the button and the list.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

public abstract class FragmentConversationsOverviewBinding extends ViewDataBinding {
    public final RelativeLayout emptyChatHint;
    public final AppCompatImageButton fab;
    public final RecyclerView list;

    public FragmentConversationsOverviewBinding(DataBindingComponent _bindingComponent, View _root, RelativeLayout emptyChatHint
        , AppCompatImageButton fab
        , RecyclerView list
        ) {
        // The 0 is the local field count, so this binding observes no data objects.
        super(_bindingComponent, _root, 0);
        this.emptyChatHint = emptyChatHint;
        this.fab = fab;
        this.list = list;
    }
}
