/*
 * Holds the views of one channel discovery row for data binding: an avatar image and four text
 * views. The constructor passes the root to ViewDataBinding with no observed fields and keeps each
 * view in a public final field.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.imageview.ShapeableImageView;

public abstract class ItemChannelDiscoveryBinding extends ViewDataBinding {
    public final ShapeableImageView avatar;
    public final TextView description;
    public final TextView language;
    public final TextView name;
    public final TextView room;

    public ItemChannelDiscoveryBinding(DataBindingComponent _bindingComponent, View _root
        , ShapeableImageView avatar
        , TextView description
        , TextView language
        , TextView name
        , TextView room
    ) {
        // The 0 is the local field count, so this binding watches no data object for changes.
        super(_bindingComponent, _root, 0);
        this.avatar = avatar;
        this.description = description;
        this.language = language;
        this.name = name;
        this.room = room;
    }
}
