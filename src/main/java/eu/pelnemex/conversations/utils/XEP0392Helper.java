/*
 * Turns a nickname into a display color: rgbFromNick hashes the nick with SHA-1 into a hue angle,
 * and rgbFromAngle converts that hue, at fixed saturation 100 and lightness 50, from HSLuv into an
 * Android color int. The conversion finds the largest chroma inside the sRGB gamut at that hue,
 * turns hue and chroma into x, y, z values, applies the m2 matrix for linear RGB, and
 * gamma-encodes each channel with fromLinear. The two private helpers serve only rgbFromAngle and
 * keep no state.
 */
package eu.pelnemex.conversations.utils;

import android.graphics.Color;
import android.os.Build;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public class XEP0392Helper {
    public static int rgbFromAngle(double angle) {
        final double h = angle;
        final double s = 100.0;
        final double l = 50.0;
        final double chroma;
        final double lightness;
        if (l > 99.9999999) {
            chroma = 0.0;
            lightness = 100.0;
        } else if (l < 0.00000001) {
            chroma = 0.0;
            lightness = 0.0;
        } else {
            final double sub2;
            {
                // With l at 50, sub1 is 66³ / 1560896 ≈ 0.1842, above the threshold, so sub2 takes
                // the cube branch.
                final double sub1 = Math.pow(l + 16.0, 3.0) / 1560896.0;
                if (sub1 > 0.0088564516) {
                    sub2 = sub1;
                } else {
                    sub2 = l / 903.2962962;
                }
            }
            // bounding lines of the sRGB gamut at this lightness, one pair per matrix row
            final double[] top1 = {
                    969398.7908562764 * sub2, -279707.33175316337 * sub2, -84414.41805413093 * sub2
            };
            final double[] top2 = {
                    769860.0000000026 * sub2, 769860.0000000063 * sub2, 769860.0000000041 * sub2
            };
            final double[] bottom = {
                    -120846.46173275876 * sub2, -210946.24190439374 * sub2, 694074.10400063 * sub2
            };
            // Hue in radians; dist below holds the same value, h / 180 · π.
            final double hrad = h / 360.0 * Math.PI * 2.0;
            double maxChroma = Double.POSITIVE_INFINITY;
            // Six bounding lines, two per row for t = 0 and 1; the smallest positive distance
            // along the hue ray is the largest chroma still inside the gamut.
            for (int i = 0; i < 3; i++) {
                for (int t = 0; t < 2; t++) {
                    final double b = bottom[i] + 126452.0 * t;
                    final double length = distanceFromOriginAngle(top1[i] / b, (top2[i] - 769860.0 * t) * l / b, hrad);
                    maxChroma = Math.min(maxChroma, length);
                }
            }
            // With s at 100, chroma equals maxChroma.
            chroma = maxChroma / 100.0 * s;
            lightness = l;
        }
        final double dist = h / 180.0 * Math.PI;
        // cx and cy split the chroma into components along the hue direction.
        final double cx = Math.cos(dist) * chroma;
        final double cy = Math.sin(dist) * chroma;
        final double x;
        final double y;
        final double z;
        if (lightness == 0.0) {
            x = 0.0;
            y = 0.0;
            z = 0.0;
        } else {
            final double varU = cx / (13.0 * lightness) + 0.19783000664283;
            final double varV = cy / (13.0 * lightness) + 0.46831999493879;
            // At lightness 50 the cube branch applies: (66 / 116)³ ≈ 0.1842.
            if (lightness <= 8.0) {
                y = lightness / 903.2962962;
            } else {
                y = Math.pow((lightness + 16.0) / 116.0, 3.0);
            }
            x = 0.0 - 9.0 * y * varU / ((varU - 4.0) * varV - varU * varV);
            z = (9.0 * y - 15.0 * varV * y - varV * x) / (3.0 * varV);
        }
        final double[][] m2 = {
                {
                        3.240969941904521, -1.537383177570093, -0.498610760293
                },
                {
                        -0.96924363628087, 1.87596750150772, 0.041555057407175
                },
                {
                        0.055630079696993, -0.20397695888897, 1.056971514242878
                }
        };
        final double red = fromLinear(x * m2[0][0] + y * m2[0][1] + z * m2[0][2]);
        final double green = fromLinear(x * m2[1][0] + y * m2[1][1] + z * m2[1][2]);
        final double blue = fromLinear(x * m2[2][0] + y * m2[2][1] + z * m2[2][2]);
        // From API 26 the float overload takes components in 0..1; older releases scale them to
        // 0..255 with rounding, so 0.5 becomes 128.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Color.rgb((float) red, (float) green, (float) blue);
        } else {
            int r = (int) (red * 255.0 + 0.5);
            int g = (int) (green * 255.0 + 0.5);
            int b = (int) (blue * 255.0 + 0.5);
            return Color.rgb(r, g, b);
        }
    }

    // hsluv's own helpers; its served release (0.2) keeps them private.
    private static double distanceFromOriginAngle(double slope, double intercept, double angle) {
        // Solves r·sin a = slope·r·cos a + intercept for the distance r at which the hue ray meets
        // the line; a negative r means the line lies behind the ray, so it becomes infinity and
        // Math.min skips it.
        final double d = intercept / (Math.sin(angle) - slope * Math.cos(angle));
        return d < 0 ? Double.POSITIVE_INFINITY : d;
    }

    private static double fromLinear(double c) {
        // sRGB gamma encoding: linear below 0.0031308, power 1/2.4 above; 0.002 maps to 0.02584.
        return c <= 0.0031308 ? 12.92 * c : 1.055 * Math.pow(c, 1 / 2.4) - 0.055;
    }

    public static int rgbFromNick(String nick) {
        double angle = 0.0;
        try {
            byte[] digest = Hashing.sha1().hashString(nick, StandardCharsets.UTF_8).asBytes();
            // The first two digest bytes form a little-endian 16-bit value scaled to [0, 360):
            // bytes 0x00 and 0x80 give 32768 / 65536 × 360 = 180 degrees.
            angle = ((digest[0] & 0xFF) + ((digest[1] & 0xFF) * 256)) / 65536.0 * 360.0;
        } catch (Exception nativeException) {
            // Any exception while hashing falls back to hue 0.
            angle = 0.0;
        }
        return rgbFromAngle(angle);
    }
}
