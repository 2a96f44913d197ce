package org.maplibre.android.style.sources;

/** STAND-IN for MapLibre's vector source (see org.maplibre.android.MapLibre): holds its URI or tiles. */
public class VectorSource extends Source {

    private final String uri;
    private final TileSet tileSet;

    public VectorSource(String id, String uri) { super(id); this.uri = uri; this.tileSet = null; }
    public VectorSource(String id, TileSet tileSet) { super(id); this.uri = null; this.tileSet = tileSet; }

    public String getUri() { return uri; }
    public TileSet getTileSet() { return tileSet; }
}
