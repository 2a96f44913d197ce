/*
 * Turns a configured color string and icon shape name into an immutable theme: gradient angle,
 * opaque colors, optional stops and a shape code. parse accepts one #RRGGBB color or a
 * linear-gradient(Ndeg, ...) string and falls back to the default theme on anything else.
 * fromManagedConfiguration feeds it from app restrictions. The theme creates BrandGradientDrawable
 * instances whose shader reads its angle, colors and stops. blend and linear are standalone color
 * math.
 */
package co.misazo.app;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import global.omemo.app.brand.BrandPalette;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BrandTheme {
  public static final int OMEMO_CYAN = BrandPalette.accent();
  public static final int OMEMO_BLUE = BrandPalette.accent();
  public static final int OMEMO_PURPLE = BrandPalette.accent();

  /**
   * Exactly six hex digits with no alpha part.
   */
  public static final Pattern HEX = Pattern.compile("^#[0-9A-Fa-f]{6}$");
  public static final Pattern GRADIENT =
      Pattern.compile("^linear-gradient\\((\\d{1,3})deg,\\s*(.+)\\)$", Pattern.CASE_INSENSITIVE);

  public final String raw;
  public final int angleDegrees;
  public final int[] colors;
  /**
   * Null lets LinearGradient spread the colors evenly.
   */
  public final float[] stops;

  // 1=circle, 2=squircle, 3=square.
  public final int iconShape;

  public BrandTheme(String raw, int angleDegrees, int[] colors, float[] stops, int iconShape) {
    this.raw = raw;
    this.angleDegrees = angleDegrees;
    this.colors = colors;
    this.stops = stops;
    this.iconShape = iconShape;
  }

  public static BrandTheme parse(String value, String shapeName) {
    // Any other name, null included, yields circle (1).
    int shape = "squircle".equalsIgnoreCase(shapeName) ? 2
        : "square".equalsIgnoreCase(shapeName) ? 3 : 1;
    String input = value == null ? "" : value.trim();
    if (input.isEmpty()) return omemoDefault(shape);

    if (HEX.matcher(input).matches()) {
      // The OR forces full alpha, e.g. "#00FF80" becomes 0xFF00FF80.
      int color = 0xff000000 | (int) Long.parseLong(input.substring(1), 16);
      // The color is given twice because LinearGradient needs at least two colors.
      return new BrandTheme(input.toUpperCase(Locale.US), 135, new int[] {color, color}, null, shape);
    }

    Matcher gradient = GRADIENT.matcher(input);
    if (gradient.matches()) {
      int angle = Integer.parseInt(gradient.group(1));
      // The regex allows up to 999, so this keeps angles within 0..360.
      if (angle > 360) {
        return omemoDefault(shape);
      }

      // "linear-gradient(90deg, #112233, #445566)" splits into two entries; each is trimmed and
      // checked below.
      String[] rawStops = gradient.group(2).split(",");
      if (rawStops.length < 2 || rawStops.length > 5) {
        return omemoDefault(shape);
      }

      int[] parsed = new int[rawStops.length];
      StringBuilder normalized = new StringBuilder();
      for (int i = 0; i < rawStops.length; i++) {
        String color = rawStops[i].trim();
        if (!HEX.matcher(color).matches()) {
          return omemoDefault(shape);
        }
        parsed[i] = 0xff000000 | (int) Long.parseLong(color.substring(1), 16);
        if (i > 0) normalized.append(", ");
        normalized.append(color.toUpperCase(Locale.US));
      }
      // raw is rebuilt in one normalized form with uppercase colors and ", " separators.
      return new BrandTheme(
          "linear-gradient(" + angle + "deg, " + normalized + ")",
          angle,
          parsed,
          null,
          shape);
    }

    return omemoDefault(shape);
  }

  public static BrandTheme omemoDefault(int iconShape) {
    // An empty raw marks the default theme.
    return new BrandTheme(
        "",
        135,
        new int[] {OMEMO_CYAN, OMEMO_BLUE, OMEMO_PURPLE},
        new float[] {0f, 0.45f, 1f},
        iconShape);
  }

  public final BrandGradientDrawable drawable(float cornerRadiusPx) {
    // A fraction of -1 makes the drawable use the fixed pixel radius.
    return new BrandGradientDrawable(this, cornerRadiusPx, -1f);
  }

  /** Corner radius is a fraction of the shorter side, chosen by the icon shape. */
  public final BrandGradientDrawable avatarDrawable() {
    float radiusFraction;
    switch (iconShape) {
      case 2:
        radiusFraction = 0.28f;
        break;
      case 3:
        radiusFraction = 0.04f;
        break;
      default:
        // Half the shorter side turns square bounds into a circle.
        radiusFraction = 0.5f;
        break;
    }
    return new BrandGradientDrawable(this, 0f, radiusFraction);
  }

  // Reads the theme from the managed app restrictions; any failure falls back to the default theme.
  public static BrandTheme fromManagedConfiguration(MainActivity context) {
    try {
      RestrictionsManager restrictions =
          (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
      // A missing service or missing bundle is passed to parse as empty input, which gives the
      // default theme.
      Bundle values = restrictions == null ? null : restrictions.getApplicationRestrictions();
      return parse(
          values == null ? "" : values.getString("theme_primary_color", ""),
          values == null ? "circle" : values.getString("icon_shape", "circle"));
    } catch (Exception ignored) {
      return omemoDefault(1);
    }
  }

  /**
   * Interpolates each ARGB channel separately after clamping ratio to 0..1. For example,
   * blend(0xFF000000, 0xFFFFFFFF, 0.5) rounds 127.5 to 128 per channel, giving 0xFF808080.
   */
  public static int blend(int from, int to, float ratio) {
    float clamped = Math.max(0f, Math.min(1f, ratio));
    float inverse = 1f - clamped;
    int a = Math.round(((from >>> 24) & 0xff) * inverse + ((to >>> 24) & 0xff) * clamped);
    int r = Math.round(((from >>> 16) & 0xff) * inverse + ((to >>> 16) & 0xff) * clamped);
    int g = Math.round(((from >>> 8) & 0xff) * inverse + ((to >>> 8) & 0xff) * clamped);
    int b = Math.round((from & 0xff) * inverse + (to & 0xff) * clamped);
    return (a << 24) | (r << 16) | (g << 8) | b;
  }

  /** Converts an sRGB channel (0..255) to linear light. */
  public static double linear(int channel) {
    double value = channel / 255.0;
    // Below the 0.04045 threshold the sRGB curve is linear; for example, channel 10 gives
    // 0.0392/12.92, about 0.00304.
    if (value <= 0.04045) {
      return value / 12.92;
    }
    return Math.pow((value + 0.055) / 1.055, 2.4);
  }
}
