package org.maplibre.android.style.layers;

/** STAND-IN for MapLibre's FillExtrusionLayer (see Layer). */
public class FillExtrusionLayer extends Layer {

    public FillExtrusionLayer(String id, String sourceId) { super(id, sourceId); }

    public FillExtrusionLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
