/*
 * Holds the views of one contact row for data binding: the photo, the display name and contactJid
 * texts, a key text and a tags container. The constructor also takes a Flow helper but does not
 * keep it, so only five views become public final fields. The root is passed to ViewDataBinding
 * with a local field count of 0.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import eu.pelnemex.conversations.ui.widget.BrandAvatarImageView;

public abstract class ItemContactBinding extends ViewDataBinding {
    public final TextView contactDisplayName;
    public final TextView contactJid;
    public final BrandAvatarImageView contactPhoto;
    public final TextView key;
    public final ConstraintLayout tags;

    /**
     * flowWidget is accepted so the constructor matches the layout's views, but no field stores
     * it, so callers cannot reach the Flow through this binding.
     */
    public ItemContactBinding(DataBindingComponent _bindingComponent, View _root
        , TextView contactDisplayName
        , TextView contactJid
        , BrandAvatarImageView contactPhoto
        , Flow flowWidget
        , TextView key
        , ConstraintLayout tags
    ) {
        // A local field count of 0 means no observable data objects are tracked.
        super(_bindingComponent, _root, 0);
        this.contactDisplayName = contactDisplayName;
        this.contactJid = contactJid;
        this.contactPhoto = contactPhoto;
        this.key = key;
        this.tags = tags;
    }
}
