/*
 * Holds final references to a layout's cancel button, share button and timer text. The subclass
 * fills them once, so callers read the views as fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;

public abstract class ActivityRecordingBinding extends ViewDataBinding {
    @NonNull
    public final Button cancelButton;
    @NonNull
    public final MaterialButton shareButton;
    @NonNull
    public final TextView timer;

    public ActivityRecordingBinding(DataBindingComponent _bindingComponent, View _root,
        Button cancelButton, MaterialButton shareButton, TextView timer) {
        // Zero observable fields are tracked, so data changes never mark this binding dirty.
        super(_bindingComponent, _root, 0);
        this.cancelButton = cancelButton;
        this.shareButton = shareButton;
        this.timer = timer;
    }
}
