package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.card.MaterialCardView;

/**
 * Holds the keys card (its root, foreignKeys), its title, the key list and the no-keys text.
 */
public abstract class KeysCardBinding extends ViewDataBinding {
    public final MaterialCardView foreignKeys;
    public final LinearLayout foreignKeysDetails;
    public final TextView foreignKeysTitle;
    public final TextView noKeysToAccept;

    public KeysCardBinding(DataBindingComponent bindingComponent, View root, MaterialCardView foreignKeys,
            LinearLayout foreignKeysDetails, TextView foreignKeysTitle, TextView noKeysToAccept) {
        super(bindingComponent, root, 0);
        this.foreignKeys = foreignKeys;
        this.foreignKeysDetails = foreignKeysDetails;
        this.foreignKeysTitle = foreignKeysTitle;
        this.noKeysToAccept = noKeysToAccept;
    }
}
