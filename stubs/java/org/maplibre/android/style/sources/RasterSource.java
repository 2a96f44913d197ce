package org.maplibre.android.style.sources;

/** STAND-IN for MapLibre's raster source (see org.maplibre.android.MapLibre): holds its tiles. */
public class RasterSource extends Source {

    private final String uri;
    private final TileSet tileSet;
    private final int tileSize;

    public RasterSource(String id, String uri) { this(id, uri, null, 512); }
    public RasterSource(String id, String uri, int tileSize) { this(id, uri, null, tileSize); }
    public RasterSource(String id, TileSet tileSet) { this(id, null, tileSet, 512); }
    public RasterSource(String id, TileSet tileSet, int tileSize) { this(id, null, tileSet, tileSize); }

    private RasterSource(String id, String uri, TileSet tileSet, int tileSize) {
        super(id);
        this.uri = uri;
        this.tileSet = tileSet;
        this.tileSize = tileSize;
    }

    public String getUri() { return uri; }
    public TileSet getTileSet() { return tileSet; }
    public int getTileSize() { return tileSize; }
}
