package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.card.MaterialCardView;

/**
 * Views of the trust keys screen: the key error card, the own and foreign key lists and the
 * button bar. Each is set once in the constructor.
 */
public abstract class ActivityTrustKeysBinding extends ViewDataBinding {
    public final Button cancelButton;
    public final Button disableButton;
    public final LinearLayout foreignKeys;
    public final TextView keyErrorGeneral;
    public final TextView keyErrorHintMutual;
    public final TextView keyErrorMessage;
    public final MaterialCardView keyErrorMessageCard;
    public final MaterialCardView ownKeysCard;
    public final LinearLayout ownKeysDetails;
    public final TextView ownKeysTitle;
    public final Button saveButton;
    public final MaterialToolbar toolbar;

    public ActivityTrustKeysBinding(DataBindingComponent bindingComponent, View root, Button cancelButton,
            Button disableButton, LinearLayout foreignKeys, TextView keyErrorGeneral, TextView keyErrorHintMutual,
            TextView keyErrorMessage, MaterialCardView keyErrorMessageCard, MaterialCardView ownKeysCard,
            LinearLayout ownKeysDetails, TextView ownKeysTitle, Button saveButton, MaterialToolbar toolbar) {
        super(bindingComponent, root, 0);
        this.cancelButton = cancelButton;
        this.disableButton = disableButton;
        this.foreignKeys = foreignKeys;
        this.keyErrorGeneral = keyErrorGeneral;
        this.keyErrorHintMutual = keyErrorHintMutual;
        this.keyErrorMessage = keyErrorMessage;
        this.keyErrorMessageCard = keyErrorMessageCard;
        this.ownKeysCard = ownKeysCard;
        this.ownKeysDetails = ownKeysDetails;
        this.ownKeysTitle = ownKeysTitle;
        this.saveButton = saveButton;
        this.toolbar = toolbar;
    }
}
