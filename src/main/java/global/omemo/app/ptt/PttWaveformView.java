/*
 * Draws a push-to-talk level meter as a row of 17 rounded bars, coloured by a horizontal gradient
 * between two theme colours. While live, each setLevel call pushes a clamped level into a sliding
 * history, so the rightmost bar shows the newest level. While idle, a fixed symmetric pattern is
 * drawn dimmed. setLive clears the history on every change of state, and onSizeChanged rebuilds
 * the gradient for the new width. onDraw maps each value to a bar height between a minimum and the
 * padded height.
 */
package global.omemo.app.ptt;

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

import global.omemo.app.brand.BrandPalette;

public final class PttWaveformView extends View {
    private static final int BAR_COUNT = 17;
    /**
     * One value per bar, in the same 0 to 1 range as live levels, peaking at the middle bar.
     */
    private static final float[] IDLE_PATTERN = {
            0.12f,0.25f,0.48f,0.68f,0.43f,0.76f,0.55f,0.84f,1f,
            0.84f,0.55f,0.76f,0.43f,0.68f,0.48f,0.25f,0.12f
    };
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final float[] history = new float[BAR_COUNT];
    private final float density;
    private final int startColor;
    private final int endColor;
    private boolean live;

    public PttWaveformView(Context context) {
        this(context, null);
    }

    public PttWaveformView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PttWaveformView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = getResources().getDisplayMetrics().density;
        startColor = color(R.attr.colorPrimary, BrandPalette.accent());
        endColor = color(R.attr.colorTertiary, BrandPalette.accent());
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    private int color(final int attr, final int fallback) {
        TypedValue value = new TypedValue();
        if (getContext().getTheme().resolveAttribute(attr, value, true)) return value.data;
        return fallback;
    }

    @Override
    public void onSizeChanged(final int width, final int height, final int oldWidth, final int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        paint.setShader(new LinearGradient(0, 0, width, 0, startColor, endColor, Shader.TileMode.CLAMP));
    }

    public void setLive(final boolean live) {
        if (this.live == live) return;
        this.live = live;
        for (int i = 0; i < history.length; i += 1) history[i] = 0f;
        invalidate();
    }

    public void setLevel(final float level) {
        if (!live) return;
        // Shifts every level one slot left, dropping the oldest and freeing the last slot for the
        // new one; levels that arrive while idle are discarded.
        System.arraycopy(history, 1, history, 0, history.length - 1);
        history[history.length - 1] = Math.max(0f, Math.min(1f, level));
        postInvalidateOnAnimation();
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final float usableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final float usableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (usableWidth <= 0 || usableHeight <= 0) return;
        final float gap = 5f * density;
        // Bars are at most 6 dp wide and shrink to fit the gaps. At density 2 and 400 px usable
        // width, gap is 10 px and barWidth is min(12, (400 - 160) / 17 ≈ 14.1) = 12 px.
        final float barWidth = Math.min(6f * density, (usableWidth - gap * (BAR_COUNT - 1)) / BAR_COUNT);
        final float contentWidth = barWidth * BAR_COUNT + gap * (BAR_COUNT - 1);
        // Continuing the example, the row is 12 × 17 + 160 = 364 px wide, so it starts 18 px right
        // of the left padding and sits centred.
        final float left = getPaddingLeft() + (usableWidth - contentWidth) / 2f;
        final float center = getPaddingTop() + usableHeight / 2f;
        final float minHeight = 7f * density;
        // A level of 0 still draws a 7 dp bar, and a level of 1 fills the usable height less 6 dp,
        // never less than the minimum.
        final float maxHeight = Math.max(minHeight, usableHeight - 6f * density);
        paint.setAlpha(live ? 255 : 190);
        for (int i = 0; i < BAR_COUNT; i += 1) {
            final float value = live ? history[i] : IDLE_PATTERN[i];
            final float height = minHeight + (maxHeight - minHeight) * value;
            final float x = left + i * (barWidth + gap);
            bar.set(x, center - height / 2f, x + barWidth, center + height / 2f);
            canvas.drawRoundRect(bar, barWidth / 2f, barWidth / 2f, paint);
        }
    }
}
