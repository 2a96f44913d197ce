/*
 * Holds the profile-picture screen's ImageView and toolbar as final fields set once in the
 * constructor, and passes a local field count of 0, so no observable data is watched.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class ActivityViewProfilePictureBinding extends ViewDataBinding {
    public final ImageView imageView;
    public final MaterialToolbar toolbar;

    public ActivityViewProfilePictureBinding(DataBindingComponent bindingComponent, View root
        , ImageView imageView
        , MaterialToolbar toolbar
        ) {
        super(bindingComponent, root, 0);
        this.imageView = imageView;
        this.toolbar = toolbar;
    }

}
