/*
 * Base binding for the URI-handling screen; it holds no view fields and reorders its arguments
 * into the base class's order of component, root and count.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class ActivityUriHandlerBinding extends ViewDataBinding {
    public ActivityUriHandlerBinding(int localFieldCount, View root, Object bindingComponent
        ) {
        super(bindingComponent, root, localFieldCount);
    }

}
