/*
 * Holds the views of one account row for data binding. The constructor passes the root to
 * ViewDataBinding with a local field count of 0 and stores five child views in public final
 * fields: the avatar, the accountJid and status texts, the status dot and the MaterialSwitch.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.materialswitch.MaterialSwitch;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public abstract class ItemAccountBinding extends ViewDataBinding {
    public final BrandAvatarImageView accountImage;
    public final TextView accountJid;
    public final TextView accountStatus;
    public final View accountStatusDot;
    public final MaterialSwitch tglAccountStatus;

    public ItemAccountBinding(DataBindingComponent _bindingComponent, View _root
        , BrandAvatarImageView accountImage
        , TextView accountJid
        , TextView accountStatus
        , View accountStatusDot
        , MaterialSwitch tglAccountStatus
    ) {
        // A local field count of 0 means no observable data objects are tracked by this binding.
        super(_bindingComponent, _root, 0);
        this.accountImage = accountImage;
        this.accountJid = accountJid;
        this.accountStatus = accountStatus;
        this.accountStatusDot = accountStatusDot;
        this.tglAccountStatus = tglAccountStatus;
    }
}
