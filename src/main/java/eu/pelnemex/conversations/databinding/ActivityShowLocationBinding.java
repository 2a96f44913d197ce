/*
 * Holds the location screen's floating action button, osmdroid MapView and toolbar as final fields
 * that a subclass supplies once at construction.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

public abstract class ActivityShowLocationBinding extends ViewDataBinding {
    public final FloatingActionButton fab;
    public final MapView map;
    public final MaterialToolbar toolbar;

    public ActivityShowLocationBinding(DataBindingComponent bindingComponent, View root
        , FloatingActionButton fab
        , MapView map
        , MaterialToolbar toolbar
        ) {
        // A local field count of 0 means the base class watches no observable fields, so no data
        // change can trigger a rebind by itself.
        super(bindingComponent, root, 0);
        this.fab = fab;
        this.map = map;
        this.toolbar = toolbar;
    }

}
