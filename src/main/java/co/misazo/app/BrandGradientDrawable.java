/*
 * Draws a rounded rectangle filled with a linear gradient built from a BrandTheme. onBoundsChange
 * stores the bounds and rebuilds the shader whenever the size changes, so draw relies on it having
 * run first. draw then only picks a corner radius and paints. Alpha and color filter are applied
 * to the one shared paint.
 */
package co.misazo.app;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class BrandGradientDrawable extends Drawable {
  public final BrandTheme theme;
  public final float cornerRadius;
  /**
   * A negative value selects the fixed cornerRadius; zero or more is a share of the shorter side.
   */
  public final float cornerFraction;
  public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  public final RectF bounds = new RectF();

  public BrandGradientDrawable(BrandTheme theme, float cornerRadius, float cornerFraction) {
    this.theme = theme;
    this.cornerRadius = cornerRadius;
    this.cornerFraction = cornerFraction;
  }

  @Override
  public void onBoundsChange(Rect bounds) {
    this.bounds.set(bounds);
    float left = bounds.left;
    float top = bounds.top;
    float right = bounds.right;
    float bottom = bounds.bottom;
    // Flooring at 1 keeps the gradient line from shrinking to a point on empty bounds.
    float width = Math.max(1f, right - left);
    float height = Math.max(1f, bottom - top);
    // Angle 0 points up, because dy is the negated cosine, and 90 points right.
    double radians = Math.toRadians(theme.angleDegrees);
    float dx = (float) Math.sin(radians);
    float dy = (float) -Math.cos(radians);
    float halfX = Math.abs(dx) * width * 0.5f;
    float halfY = Math.abs(dy) * height * 0.5f;
    // half is the half-box projected onto the direction, so the gradient runs corner to corner. At
    // 135 degrees on 100x100, dx and dy are about 0.707 and half is about 70.7, giving a line from
    // (cx-50, cy-50) to (cx+50, cy+50).
    float half = halfX + halfY;
    float cx = (left + right) * 0.5f;
    float cy = (top + bottom) * 0.5f;
    paint.setShader(new LinearGradient(
        cx - dx * half,
        cy - dy * half,
        cx + dx * half,
        cy + dy * half,
        theme.colors,
        theme.stops,
        Shader.TileMode.CLAMP));
  }

  @Override
  public void draw(Canvas canvas) {
    // With fraction 0.28 on 200x120 bounds, the radius is 120*0.28 = 33.6.
    float radius = cornerFraction < 0f
        ? cornerRadius
        : Math.min(bounds.width(), bounds.height()) * cornerFraction;
    canvas.drawRoundRect(bounds, radius, radius, paint);
  }

  @Override
  public void setAlpha(int alpha) {
    paint.setAlpha(alpha);
    invalidateSelf();
  }

  @Override
  public void setColorFilter(ColorFilter colorFilter) {
    paint.setColorFilter(colorFilter);
    invalidateSelf();
  }

  @Override
  public int getOpacity() {
    return PixelFormat.TRANSLUCENT;
  }
}
