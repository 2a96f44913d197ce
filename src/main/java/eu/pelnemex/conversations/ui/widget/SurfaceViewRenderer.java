package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** The surface a call's local or remote video is drawn on. */
public class SurfaceViewRenderer extends SurfaceView {

    public SurfaceViewRenderer(final Context context) {
        super(context);
    }

    public SurfaceViewRenderer(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }
}
