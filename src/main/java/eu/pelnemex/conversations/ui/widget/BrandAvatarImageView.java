package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;

/** The avatar image of a contact, account or conversation. */
public class BrandAvatarImageView extends ShapeableImageView {

    public BrandAvatarImageView(final Context context) {
        super(context);
    }

    public BrandAvatarImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
