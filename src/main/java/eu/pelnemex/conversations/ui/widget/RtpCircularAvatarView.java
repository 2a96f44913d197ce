/*
 * Image view that crops its drawable to a centred circle and outlines it with a ring in the
 * theme's primary colour. The geometry is computed in onSizeChanged and reused by draw. Until a
 * positive size arrives, it draws as a plain image.
 */
package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatImageView;

import co.silento.chat.R;

public final class RtpCircularAvatarView extends AppCompatImageView {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path clipPath = new Path();
    public float centerX;
    public float centerY;
    public float radius;

    public RtpCircularAvatarView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Centre-crop fills the square around the circle, so the clip leaves no empty corners.
        setScaleType(ScaleType.CENTER_CROP);
        final TypedValue color = new TypedValue();
        final int blue;
        if (context.getTheme().resolveAttribute(R.attr.colorPrimary, color, true)) {
            // A colour defined by a resource reference is read through its id. An inline colour
            // value is taken from data. Anything else falls back to a fixed colour.
            if (color.resourceId != 0) {
                blue = context.getColor(color.resourceId);
            } else if (color.data != 0) {
                blue = color.data;
            } else {
                blue = 0xff714cff;
            }
        } else {
            blue = 0xff714cff;
        }
        strokePaint.setColor(blue);
        strokePaint.setStyle(Paint.Style.STROKE);
        // A 2 dp stroke, for example 6 px at density 3.
        strokePaint.setStrokeWidth(2f * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        centerX = width / 2f;
        centerY = height / 2f;
        // The radius follows the shorter side, so a 200x120 view gets a 60 px circle centred at
        // (100, 60).
        radius = Math.min(width, height) / 2f;
        clipPath.reset();
        clipPath.addCircle(centerX, centerY, radius, Path.Direction.CW);
    }

    @Override
    public final void draw(final Canvas canvas) {
        // A zero radius would clip everything away, so the image is drawn unclipped before the
        // first size is known.
        if (radius <= 0f) {
            super.draw(canvas);
            return;
        }
        // The clip is saved and restored so that the ring drawn afterwards is not limited by it.
        final int saved = canvas.save();
        canvas.clipPath(clipPath);
        super.draw(canvas);
        canvas.restoreToCount(saved);
        // Insetting by half the stroke width keeps the whole ring inside the circle. For example,
        // a 60 px radius with a 6 px stroke is drawn at 57.
        canvas.drawCircle(
                centerX,
                centerY,
                Math.max(0f, radius - strokePaint.getStrokeWidth() / 2f),
                strokePaint);
    }
}
