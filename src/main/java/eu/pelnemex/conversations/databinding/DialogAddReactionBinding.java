/*
 * Holds the add-reaction dialog's views as final fields set once at construction: the emoji button
 * group, a text input and its TextInputLayout, a MaterialButton named keyboard and a more button.
 * The base receives a local field count of 0, so nothing observable is watched.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public abstract class DialogAddReactionBinding extends ViewDataBinding {
    public final TextInputLayout emojiInputLayout;
    public final TextInputEditText emojiTextInput;
    public final MaterialButtonGroup emojis;
    public final MaterialButton keyboard;
    public final Button more;

    public DialogAddReactionBinding(DataBindingComponent bindingComponent, View root
        , TextInputLayout emojiInputLayout
        , TextInputEditText emojiTextInput
        , MaterialButtonGroup emojis
        , MaterialButton keyboard
        , Button more
        ) {
        // The fields are assigned only after super returns, so they are still null while the base
        // constructor runs.
        super(bindingComponent, root, 0);
        this.emojiInputLayout = emojiInputLayout;
        this.emojiTextInput = emojiTextInput;
        this.emojis = emojis;
        this.keyboard = keyboard;
        this.more = more;
    }

}
