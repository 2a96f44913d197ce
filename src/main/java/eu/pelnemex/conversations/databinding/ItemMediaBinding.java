/*
 * Holds the single ImageView of a media item in a public final field; the root goes to
 * ViewDataBinding with no observed local fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ItemMediaBinding extends ViewDataBinding {
    public final ImageView media;

    public ItemMediaBinding(DataBindingComponent _bindingComponent, View _root
        , ImageView media
    ) {
        super(_bindingComponent, _root, 0);
        this.media = media;
    }
}
