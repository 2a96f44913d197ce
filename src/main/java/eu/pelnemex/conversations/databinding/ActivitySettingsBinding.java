/*
 * Holds one final, non-null reference to a layout's toolbar, passed in by a subclass.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class ActivitySettingsBinding extends ViewDataBinding {
    @NonNull
    public final MaterialToolbar materialToolbar;

    /**
     * The subclass must pass the toolbar view itself, since the field is final and set only here.
     */
    public ActivitySettingsBinding(DataBindingComponent _bindingComponent, View _root,
        MaterialToolbar materialToolbar) {
        super(_bindingComponent, _root, 0);
        this.materialToolbar = materialToolbar;
    }
}
