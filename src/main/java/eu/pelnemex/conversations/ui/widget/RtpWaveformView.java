/*
 * Draws a row of 17 rounded bars, shaded with a horizontal gradient, whose heights follow an audio
 * level. setLive switches between a dim idle pattern and live mode. setLevel feeds a clamped
 * target that onDraw eases towards each frame while it advances a sine phase to ripple the bars.
 * In live mode each frame requests the next, so the animation runs until live is switched off.
 */
package eu.pelnemex.conversations.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import co.silento.chat.R;

public final class RtpWaveformView extends View {
    private static final int BARS = 17;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bar = new RectF();
    /**
     * The gradient runs from the theme's primary colour to its tertiary colour, with fixed
     * fallbacks when an attribute is missing.
     */
    public final int startColor;
    public final int endColor;
    public final float density = getResources().getDisplayMetrics().density;
    /**
     * Smoothed level actually drawn; it chases targetLevel in onDraw.
     */
    public float displayedLevel;
    public float targetLevel;
    public float phase;
    /**
     * A value of zero marks that no frame has been drawn yet, so the next frame uses a zero time
     * step.
     */
    public long lastFrameNanos;
    public boolean live;

    public RtpWaveformView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final TypedValue color = new TypedValue();
        startColor = getContext().getTheme().resolveAttribute(R.attr.colorPrimary, color, true)
                ? color.data : 0xff23c9f8;
        final TypedValue color2 = new TypedValue();
        endColor = getContext().getTheme().resolveAttribute(R.attr.colorTertiary, color2, true)
                ? color2.data : 0xff8e35f7;
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public final void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The shader is rebuilt per size so that the gradient spans exactly the view's width.
        paint.setShader(new LinearGradient(
                0,
                0,
                width,
                0,
                startColor,
                endColor,
                Shader.TileMode.CLAMP));
    }

    public void setLive(final boolean live) {
        if (this.live == live) {
            return;
        }
        this.live = live;
        // Switching modes resets the level and the frame clock, so the new mode starts from flat
        // bars without a time jump.
        targetLevel = 0f;
        displayedLevel = 0f;
        lastFrameNanos = 0L;
        invalidate();
    }

    public void setLevel(final float level) {
        // Levels are ignored while idle, so the idle pattern cannot be disturbed.
        if (!live) {
            return;
        }
        targetLevel = Math.max(0f, Math.min(1f, level));
        postInvalidateOnAnimation();
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availableWidth <= 0f || availableHeight <= 0f) {
            return;
        }
        final float gap = 5f * density;
        // Bars are at most 6 dp wide and shrink to fit. At density 2 with 300 px available, the
        // gap is 10 px and the width is min(12, 140 / 17 ≈ 8.24), which fills the row exactly.
        final float barWidth = Math.min(6f * density, (availableWidth - gap * (BARS - 1)) / (float) BARS);
        final float totalWidth = BARS * barWidth + gap * (BARS - 1);
        // Wider views centre the row. With 600 px available, bars stay 12 px, totalling 364 px, so
        // the row starts 118 px from the padding.
        final float startX = getPaddingLeft() + (availableWidth - totalWidth) / 2f;
        final float centerY = getPaddingTop() + availableHeight / 2f;
        final float minHeight = 7f * density;
        final float maxHeight = Math.max(minHeight, availableHeight - 6f * density);
        final long now = System.nanoTime();
        // The step is capped at 0.1 s so a stalled frame cannot make the bars jump.
        final float deltaSeconds = lastFrameNanos == 0L ? 0f : Math.min(0.1f, (now - lastFrameNanos) / 1_000_000_000f);
        lastFrameNanos = now;
        // The level rises faster than it falls. At 60 fps a frame closes about 30% of the gap
        // going up and about 12% going down.
        final float speed = targetLevel > displayedLevel ? 18f : 7f;
        displayedLevel += (targetLevel - displayedLevel) * Math.min(1f, deltaSeconds * speed);
        phase += deltaSeconds * (live ? 12f : 2f);
        paint.setAlpha(live ? 255 : 190);
        for (int i = 0; i < BARS; i++) {
            // Distance from the middle bar, scaled to 0..1. Bar 0 gives 1, so its envelope is
            // 0.55, while bar 8 gives 0 and keeps its full height.
            final float position = Math.abs(i - ((BARS - 1) / 2f)) / ((BARS - 1) / 2f);
            final float envelope = 1f - 0.45f * position;
            final float wave = 0.68f + 0.32f * (float) Math.sin(phase + i * 0.86f);
            // The square root lifts quiet input, so a level of 0.25 counts as 0.5. The 0.07 floor
            // keeps live bars from going flat.
            final float intensity = live
                    ? Math.min(1f, 0.07f + (float) Math.sqrt(displayedLevel) * envelope * wave)
                    : 0.12f + 0.14f * envelope * wave;
            final float height = minHeight + (maxHeight - minHeight) * intensity;
            final float left = startX + i * (barWidth + gap);
            bar.set(left, centerY - height / 2f, left + barWidth, centerY + height / 2f);
            canvas.drawRoundRect(bar, barWidth / 2f, barWidth / 2f, paint);
        }
        if (live) {
            postInvalidateOnAnimation();
        }
    }
}
