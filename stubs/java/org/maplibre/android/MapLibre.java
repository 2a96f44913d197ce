package org.maplibre.android;

import android.content.Context;

/**
 * STAND-IN for MapLibre's entry point: MapLibre's native renderer (libmaplibre.so) can't load under
 * Robolectric, and the real class starts its native file source. This one only keeps the context.
 * The stand-ins in org.maplibre.android.{maps, style.sources, style.layers} replace the classes of the
 * org.maplibre.gl:android-sdk AAR that need the native library (tools/android_res.py leaves those out
 * of the AAR's classes); the AAR's pure-Java classes (geometry, camera, annotations, expressions,
 * PropertyFactory, TileSet, TileOperation) are the real ones.
 */
public final class MapLibre {

    private static MapLibre instance;
    private final Context context;

    private MapLibre(Context context) {
        this.context = context;
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre(context.getApplicationContext());
        return instance;
    }

    public static Context getApplicationContext() {
        return instance.context;
    }
}
