package global.omemo.app.miniapps.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import co.silento.chat.R;

import global.omemo.app.brand.BrandPalette;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Draws a static raster-tile "card thumbnail" for a live-map envelope into a {@link TextView} as a
 * {@code drawableTop}. One off-screen tile fetch, centre the point, crop to the view's aspect, draw
 * a coloured dot. Cached per place+view-size; fetched on a background thread, applied on the main one.
 */
public final class MiniAppMapThumbnail {

    private static final String TAG = "MiniAppMapThumb";

    /**
     * Card kind for loadInto. It is part of the cache key and picks the dot colour, and any value
     * other than KIND_AVIATION is drawn green.
     */
    public static final int KIND_MARINE = 0;

    /** See {@link #KIND_MARINE}. */
    public static final int KIND_AVIATION = 1;

    /** Slippy-map zoom for the thumbnail. */
    private static final int ZOOM = 10;

    /** Raster tile edge in px. */
    private static final int TILE_SIZE = 256;

    /** Nominal output size in DENSITY-INDEPENDENT dp (converted by the TextView's density). */
    private static final int OUT_W_DP = 220;

    /**
     * The output keeps 220:124 at any density. At density 2 it is 440 x 248 px, and the crop
     * window is 256 x round(248 * 256 / 440) = 144 px.
     */
    private static final int OUT_H_DP = 124;

    private static final OkHttpClient HTTP = new OkHttpClient();

    /** Bitmap cache, sized in kilobytes of bitmap allocation. */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>(16) {
                @Override
                public int sizeOf(@NonNull final String key, @NonNull final Bitmap bitmap) {
                    // The limit of 16 counts the same unit, kilobytes. Integer division makes a
                    // bitmap under 1024 bytes count as 0.
                    return bitmap.getByteCount() / 1024;
                }
            };

    /** Two workers so two cards on screen don't serialize. */
    private static final ExecutorService IO = Executors.newFixedThreadPool(2);

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever worker posts it.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    private MiniAppMapThumbnail() {
    }

    /**
     * Paints {@code bitmap} as the TextView's {@code drawableTop}. The bitmap is wider than tall by
     * design, so its bounds carry width as well as height.
     */
    private static void applyToBody(@NonNull final TextView body, @NonNull final Bitmap bitmap) {
        final Drawable d = new BitmapDrawable(body.getResources(), bitmap);
        // Bounds in the bitmap's own px (the bitmap is pre-sized from this view's metrics).
        final int thumbW = bitmap.getWidth();
        final int thumbH = bitmap.getHeight();
        // setCompoundDrawables draws with the bounds already on the drawable. Without this call
        // the drawable has empty bounds and shows nothing.
        d.setBounds(0, 0, thumbW, thumbH);
        // drawableTop puts the image ABOVE the text.
        body.setCompoundDrawables(null, d, null, null);
        final float density = body.getResources().getDisplayMetrics().density;
        // A small gap between the thumbnail's bottom edge and the text.
        body.setCompoundDrawablePadding(Math.round(8f * density));
    }

    /** Removes a thumbnail and returns the TextView to its plain text layout. */
    public static void clear(@Nullable final TextView body) {
        if (body == null) {
            return;
        }
        // Clearing the tag makes any in-flight fetch for this view fail the tag check in loadInto
        // and drop its bitmap.
        body.setTag(R.id.miniapp_thumbnail_target, null);
        body.setCompoundDrawables(null, null, null, null);
        body.setCompoundDrawablePadding(0);
    }

    /** Draws a coloured dot (white halo + fill) on the thumbnail in the kind's colour. */
    private static void drawPin(@NonNull final Bitmap b, final float cx, final float cy, final int kind) {
        // Radius scaled by the bitmap's own density (1 when unset).
        final float dd = b.getDensity() <= 0 ? 1f : (b.getDensity() / 160f);
        // A density of 0.5 or below falls back to 2, giving r = 18 px. Density 480 gives dd = 3, r
        // = 27 and a 29 px halo.
        final float r = 9f * (dd > 0.5f ? dd : 2f); // not a hair-thin dot
        final Canvas c = new Canvas(b);
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(0xFFFFFFFF); // white outline for contrast on the dark basemap
        // The halo is drawn first so the fill covers all but a 2 px white ring.
        c.drawCircle(cx, cy, r + 2f, p);
        p.setColor(kindColor(kind));
        c.drawCircle(cx, cy, r, p);
    }

    @NonNull
    private static String key(final double lat, final double lon, final int kind, final int w, final int h) {
        // Locale.US keeps '.' as the decimal separator on every device. Five decimals let nearby
        // points share an entry, and w x h separates densities, e.g.
        // "1/51.50000,-0.12000/440x248".
        return String.format(Locale.US, "%d/%.5f,%.5f/%dx%d", kind, lat, lon, w, h);
    }

    /** The dot colour for a card: the brand accent for aviation, a fixed green for everything else. */
    @ColorInt
    private static int kindColor(final int kind) {
        if (kind != KIND_AVIATION) {
            return 0xFF10B981;
        }
        return BrandPalette.accent();
    }

    /**
     * Loads a map thumbnail for ({@code latDeg}, {@code lonDeg}) into {@code body} and applies it as
     * its {@code drawableTop}. No-op when the coordinates are {@link Double#NaN NaN} — the TextView is
     * left untouched. Safe to call from a {@code RecyclerView.onBindViewHolder}: the pending fetch is
     * checked against a tag and dropped if the holder rebound to a different envelope.
     */
    @SuppressWarnings("ConstantConditions")
    public static void loadInto(@Nullable final TextView body, final double latDeg,
            final double lonDeg, final int kind) {
        // Only NaN is screened here. A NaN in either coordinate returns before the tag is touched.
        if (body == null || Double.isNaN(latDeg) || Double.isNaN(lonDeg)) {
            return; // no geo → leave the view exactly as it is (no empty padding)
        }
        final Context app = body.getContext().getApplicationContext();
        final float dp = body.getResources().getDisplayMetrics().density;
        final int w = Math.round(OUT_W_DP * dp);
        final int h = Math.round(OUT_H_DP * dp);
        final String key = key(latDeg, lonDeg, kind, w, h);
        // The tag is set before the cache lookup, so any older pending fetch for this view no
        // longer matches.
        body.setTag(R.id.miniapp_thumbnail_target, key);

        final Bitmap cached = CACHE.get(key);
        if (cached != null) {
            // A cache hit touches the view directly, so loadInto must be called on the main
            // thread.
            applyToBody(body, cached);
            return;
        }
        // Nothing deduplicates requests. Two loads of the same key before the first finishes both
        // fetch.
        IO.execute(() -> {
            Bitmap rendered = null;
            try {
                rendered = renderThumbnail(app, latDeg, lonDeg, kind, w, h);
            } catch (Throwable t) {
                // A failed fetch just leaves the card without a thumbnail — never crash the loader.
                Log.w(TAG, "thumbnail fetch failed", t);
            }
            if (rendered == null) {
                return;
            }
            // The bitmap is cached even when the view has since rebound.
            CACHE.put(key, rendered);
            final Bitmap ready = rendered;
            UI.post(() -> {
                final Object tag = body.getTag(R.id.miniapp_thumbnail_target);
                if (tag == null || !tag.equals(key)) {
                    return; // the holder rebound to another envelope; drop this one
                }
                applyToBody(body, ready);
            });
        });
    }

    /**
     * Which slippy-map pixel (relative to the {@code tx,ty} tile's top-left origin) the point lands on —
     * the column/row {@link #renderThumbnail} crops around and draws its dot at.
     */
    @NonNull
    public static int[] pixelInTile(final double latDeg, final double lonDeg, final int zoom, final int tx,
            final int ty) {
        // 2^zoom tiles per axis; zoom must stay below 31 for the int shift.
        final double n2 = (double) (1 << zoom);
        final double px = (lonDeg + 180d) / 360d * n2 * TILE_SIZE;
        final double lr = Math.toRadians(latDeg);
        final double py = (1d - Math.log(Math.tan(lr) + 1d / Math.cos(lr)) / Math.PI) / 2d * n2
                * TILE_SIZE;
        // At lat 0, lon 0, zoom 10: px = 0.5 * 1024 * 256 = 131072, tx = 512, giving (0, 0).
        // Values fall in 0..255 when tx,ty come from tileXY for the same point, unless tileXY
        // clamped them.
        return new int[] {(int) Math.round(px - tx * TILE_SIZE), (int) Math.round(py - ty * TILE_SIZE)};
    }

    @Nullable
    private static Bitmap renderThumbnail(@NonNull final Context app, final double latDeg,
            final double lonDeg, final int kind, final int outW, final int outH) throws IOException {
        // Only one tile is fetched. A point near a tile edge moves the dot off centre instead of
        // pulling in a neighbouring tile.
        final int[] t = tileXY(latDeg, lonDeg, ZOOM);
        final byte[] png = fetchTile(t[0], t[1], ZOOM);
        if (png == null) {
            return null;
        }
        final Bitmap tile = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (tile == null) {
            return null;
        }
        final int[] px = pixelInTile(latDeg, lonDeg, ZOOM, t[0], t[1]);

        // Crop a TILE_SIZE-wide, aspect-matching window around the point so it lands centred.
        final int cropH = (int) Math.round(outH * (double) TILE_SIZE / outW);
        // The window is the full tile width, so the clamps below always leave left at 0.
        int left = px[0] - TILE_SIZE / 2;
        int top = px[1] - cropH / 2;
        if (left < 0) {
            left = 0;
        }
        if (top < 0) {
            top = 0;
        }
        if (left + TILE_SIZE > TILE_SIZE) {
            left = TILE_SIZE - TILE_SIZE;
        }
        // top ends in [0, 256 - cropH], which requires cropH <= 256, i.e. outH <= outW.
        if (top + cropH > TILE_SIZE) {
            top = TILE_SIZE - cropH;
        }
        // The pin's position within the CROPPED window (the raw pixel values are tile coordinates).
        final int pinX = px[0] - left;
        // The pin follows the clamp. For px[1] = 20 and cropH = 144, top would be -52 and clamps
        // to 0, so the pin sits on row 20 rather than row 72.
        final int pinY = px[1] - top;
        // A decoded tile smaller than the window throws here. The Throwable catch in loadInto
        // turns that into no thumbnail.
        final Bitmap cropped = Bitmap.createBitmap(tile, left, top, TILE_SIZE, cropH);
        tile.recycle();
        final Bitmap scaled = Bitmap.createScaledBitmap(cropped, outW, outH, true);
        // createScaledBitmap may return its input unchanged, and recycling that would recycle the
        // result.
        if (scaled != cropped) {
            cropped.recycle();
        }
        // The x and y scales differ: 440 / 256 horizontally and 248 / 144 vertically in the
        // density-2 example.
        drawPin(scaled, pinX * (outW / (float) TILE_SIZE), pinY * (outH / (float) cropH), kind);
        return scaled;
    }

    @Nullable
    private static byte[] fetchTile(final int tx, final int ty, final int zoom) throws IOException {
        final String url = "https://a.basemaps.cartocdn.com/dark_all/" + zoom + "/" + tx + "/" + ty + ".png";
        final Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", "OMEMO/1.0 (mini-app card thumbnail)")
                .get()
                .build();
        // The response is closed on every path, and the whole PNG is read into memory.
        try (Response resp = HTTP.newCall(req).execute()) {
            if (!resp.isSuccessful() || resp.body() == null) {
                Log.w(TAG, "tile HTTP " + resp.code() + " for " + url);
                return null;
            }
            return resp.body().bytes();
        }
    }

    /** The slippy-map tx,ty containing the point at {@code zoom} (standard Web-Mercator tiling). */
    @NonNull
    public static int[] tileXY(final double latDeg, final double lonDeg, final int zoom) {
        // Out-of-range input is clamped to edge tiles. lon 180 gives tx = 1024, clamped to 1023,
        // and latitudes past the Mercator limit clamp ty the same way.
        final double n = (double) (1 << zoom);
        int tx = (int) Math.floor((lonDeg + 180d) / 360d * n);
        final double lr = Math.toRadians(latDeg);
        int ty = (int) Math.floor((1d - Math.log(Math.tan(lr) + 1d / Math.cos(lr)) / Math.PI) / 2d * n);
        final int max = (1 << zoom) - 1;
        return new int[] {Math.max(0, Math.min(tx, max)), Math.max(0, Math.min(ty, max))};
    }
}
