package org.maplibre.android.style.layers;

/** STAND-IN for MapLibre's LineLayer (see Layer). */
public class LineLayer extends Layer {

    public LineLayer(String id, String sourceId) { super(id, sourceId); }

    public LineLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
