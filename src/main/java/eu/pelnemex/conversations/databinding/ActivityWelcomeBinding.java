/*
 * Holds the welcome screen's two buttons and toolbar as final fields. The constructor takes the
 * root view first and the component third, then hands them to the base in its component, root and
 * count order, with a count of 0.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;

public abstract class ActivityWelcomeBinding extends ViewDataBinding {
    public final Button registerNewAccount;
    public final MaterialToolbar toolbar;
    public final Button useExisting;

    public ActivityWelcomeBinding(View root, Button registerNewAccount
        , Button useExisting
        , DataBindingComponent bindingComponent
        , MaterialToolbar toolbar
        ) {
        super(bindingComponent, root, 0);
        this.registerNewAccount = registerNewAccount;
        this.toolbar = toolbar;
        this.useExisting = useExisting;
    }

}
