/*
 * Holds final references to a results ListView and a toolbar, set once through the constructor so
 * code reaches them as fields rather than by id lookups.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class ActivitySearchBinding extends ViewDataBinding {
    @NonNull
    public final ListView searchResults;
    @NonNull
    public final MaterialToolbar toolbar;

    public ActivitySearchBinding(DataBindingComponent _bindingComponent, View _root,
        ListView searchResults, MaterialToolbar toolbar) {
        // Passes 0 observable fields to ViewDataBinding.
        super(_bindingComponent, _root, 0);
        this.searchResults = searchResults;
        this.toolbar = toolbar;
    }
}
