package org.maplibre.android.maps;

/** STAND-IN for MapLibre's gesture settings (see org.maplibre.android.MapLibre): holds the flags. */
public final class UiSettings {

    private boolean rotate = true, tilt = true, zoom = true, scroll = true;

    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    /** The map's size in pixels; the stand-in draws nothing, so it has none. */
    public float getHeight() { return 0; }
    public float getWidth() { return 0; }
}
