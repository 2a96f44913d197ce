package org.maplibre.android.style.layers;

/** STAND-IN for MapLibre's CircleLayer (see Layer). */
public class CircleLayer extends Layer {

    public CircleLayer(String id, String sourceId) { super(id, sourceId); }

    public CircleLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
