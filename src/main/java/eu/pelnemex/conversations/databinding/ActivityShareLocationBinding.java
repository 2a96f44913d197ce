/*
 * Holds six final, non-null view references for a layout built around an osmdroid MapView. They
 * are assigned once in the constructor from views a subclass finds, so callers reach them as
 * fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.osmdroid.views.MapView;

public abstract class ActivityShareLocationBinding extends ViewDataBinding {
    @NonNull
    public final Button cancelButton;
    @NonNull
    public final FloatingActionButton fab;
    @NonNull
    public final MapView map;
    @NonNull
    public final Button shareButton;
    @NonNull
    public final CoordinatorLayout snackbarCoordinator;
    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * Parameter order fixes which view lands in which field. cancelButton and shareButton share
     * the Button type, so swapped arguments would still compile.
     */
    public ActivityShareLocationBinding(DataBindingComponent _bindingComponent, View _root,
        Button cancelButton, FloatingActionButton fab, MapView map,
        Button shareButton, CoordinatorLayout snackbarCoordinator, MaterialToolbar toolbar) {
        // 0 observable fields are tracked, so only explicit invalidation marks this binding dirty.
        super(_bindingComponent, _root, 0);
        this.cancelButton = cancelButton;
        this.fab = fab;
        this.map = map;
        this.shareButton = shareButton;
        this.snackbarCoordinator = snackbarCoordinator;
        this.toolbar = toolbar;
    }
}
