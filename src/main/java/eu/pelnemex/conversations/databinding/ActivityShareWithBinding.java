/*
 * Holds final references to a RecyclerView and a toolbar, assigned once by a subclass so callers
 * use them as fields. Passing 0 to ViewDataBinding means no observable fields are tracked, so
 * nothing marks this binding dirty on its own.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class ActivityShareWithBinding extends ViewDataBinding {
    @NonNull
    public final RecyclerView chooseConversationList;
    @NonNull
    public final MaterialToolbar toolbar;

    public ActivityShareWithBinding(DataBindingComponent _bindingComponent, View _root,
        RecyclerView chooseConversationList, MaterialToolbar toolbar) {
        super(_bindingComponent, _root, 0);
        this.chooseConversationList = chooseConversationList;
        this.toolbar = toolbar;
    }
}
