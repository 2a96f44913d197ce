package org.maplibre.android.style.layers;

/** STAND-IN for MapLibre's RasterLayer (see Layer). */
public class RasterLayer extends Layer {

    public RasterLayer(String id, String sourceId) { super(id, sourceId); }

    public RasterLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
