package org.maplibre.android.style.layers;

/** STAND-IN for MapLibre's SymbolLayer (see Layer). */
public class SymbolLayer extends Layer {

    public SymbolLayer(String id, String sourceId) { super(id, sourceId); }

    public SymbolLayer withProperties(PropertyValue<?>... values) { setProperties(values); return this; }
}
