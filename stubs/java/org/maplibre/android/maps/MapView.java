package org.maplibre.android.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.tile.TileOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for MapLibre's map view (see org.maplibre.android.MapLibre): a plain frame with no
 * drawing surface. Its {@link MapLibreMap} is ready on the next turn of the main looper after the
 * view is made, starting at the options' camera; the camera is saved and restored with the state.
 * No tiles load, so the tile, render and failure listeners are held and never called.
 */
public class MapView extends FrameLayout {

    public interface OnDidFailLoadingMapListener { void onDidFailLoadingMap(String errorMessage); }
    public interface OnDidFinishRenderingMapListener { void onDidFinishRenderingMap(boolean fully); }
    public interface OnTileActionListener {
        void onTileAction(TileOperation op, int x, int y, int z, int wrap, int overscaledZ, String sourceId);
    }

    private final MapLibreMap map;
    private final List<Object> listeners = new ArrayList<>();
    private boolean destroyed;

    public MapView(Context context) { this(context, (MapLibreMapOptions) null); }
    public MapView(Context context, AttributeSet attrs) { this(context, MapLibreMapOptions.createFromAttributes(context, attrs)); }
    public MapView(Context context, AttributeSet attrs, int defStyle) { this(context, attrs); }

    public MapView(Context context, MapLibreMapOptions options) {
        super(context);
        CameraPosition camera = options != null ? options.getCamera() : null;
        map = new MapLibreMap(this, camera);
        if (options != null) {
            map.setMinZoomPreference(options.getMinZoomPreference());
            map.setMaxZoomPreference(options.getMaxZoomPreference());
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!destroyed) callback.onMapReady(map);
        });
    }

    public void onCreate(Bundle savedInstanceState) {
        CameraPosition camera = savedInstanceState == null ? null : savedInstanceState.getParcelable("maplibre_cameraPosition");
        if (camera != null) map.setCameraPosition(camera);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("maplibre_savedState", true);
        outState.putParcelable("maplibre_cameraPosition", map.getCameraPosition());
    }

    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onLowMemory() {}
    public void onDestroy() { destroyed = true; }
    public boolean isDestroyed() { return destroyed; }

    public void addOnDidFailLoadingMapListener(OnDidFailLoadingMapListener listener) { listeners.add(listener); }
    public void addOnDidFinishRenderingMapListener(OnDidFinishRenderingMapListener listener) { listeners.add(listener); }
    public void addOnTileActionListener(OnTileActionListener listener) { listeners.add(listener); }
}
