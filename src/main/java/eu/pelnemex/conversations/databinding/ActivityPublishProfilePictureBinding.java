/*
 * Holds final, non-null references to seven views of one layout, assigned once in the constructor.
 * Callers read them as fields instead of looking them up by id, and a subclass supplies the actual
 * views.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.materialswitch.MaterialSwitch;

public abstract class ActivityPublishProfilePictureBinding extends ViewDataBinding {
    @NonNull
    public final ImageView accountImage;
    @NonNull
    public final Button cancelButton;
    @NonNull
    public final MaterialSwitch contactOnly;
    @NonNull
    public final TextView hintOrWarning;
    @NonNull
    public final Button publishButton;
    @NonNull
    public final TextView secondaryHint;
    @NonNull
    public final MaterialToolbar toolbar;

    /**
     * Arguments must arrive in this order, because the subclass casts each view from its bindings
     * array to match it.
     */
    public ActivityPublishProfilePictureBinding(DataBindingComponent _bindingComponent, View _root,
        ImageView accountImage, Button cancelButton,
        MaterialSwitch contactOnly, TextView hintOrWarning, Button publishButton,
        TextView secondaryHint, MaterialToolbar toolbar) {
        // The 0 tells ViewDataBinding that this binding tracks no observable fields, so no field
        // change can trigger a rebind.
        super(_bindingComponent, _root, 0);
        this.accountImage = accountImage;
        this.cancelButton = cancelButton;
        this.contactOnly = contactOnly;
        this.hintOrWarning = hintOrWarning;
        this.publishButton = publishButton;
        this.secondaryHint = secondaryHint;
        this.toolbar = toolbar;
    }
}
