package org.maplibre.android.style.sources;

/** STAND-IN for MapLibre's source base (see org.maplibre.android.MapLibre): a source is its id. */
public abstract class Source {

    private final String id;

    protected Source(String id) {
        this.id = id;
    }

    public String getId() { return id; }
}
