package org.maplibre.android.style.layers;

/** STAND-IN for MapLibre's FillLayer (see Layer). */
public class FillLayer extends Layer {

    public FillLayer(String id, String sourceId) { super(id, sourceId); }

    public FillLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
