/*
 * Holds a media preview item's delete button and preview image in public final fields. The
 * constructor passes the root to ViewDataBinding with no observed local fields.
 */
package eu.pelnemex.conversations.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

public abstract class ItemMediaPreviewBinding extends ViewDataBinding {
    public final ImageButton deleteButton;
    public final ImageView mediaPreview;

    public ItemMediaPreviewBinding(DataBindingComponent _bindingComponent, View _root
        , ImageButton deleteButton
        , ImageView mediaPreview
    ) {
        // The 0 is the local field count, so no data object is observed.
        super(_bindingComponent, _root, 0);
        this.deleteButton = deleteButton;
        this.mediaPreview = mediaPreview;
    }
}
