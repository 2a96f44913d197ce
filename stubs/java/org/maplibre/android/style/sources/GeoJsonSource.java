package org.maplibre.android.style.sources;

import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;
import org.maplibre.geojson.Geometry;

/** STAND-IN for MapLibre's GeoJSON source (see org.maplibre.android.MapLibre): holds the last data set. */
public class GeoJsonSource extends Source {

    private String geoJson;

    public GeoJsonSource(String id) { super(id); }
    public GeoJsonSource(String id, String geoJson) { super(id); this.geoJson = geoJson; }
    public GeoJsonSource(String id, FeatureCollection features) { this(id, features.toJson()); }
    public GeoJsonSource(String id, Feature feature) { this(id, feature.toJson()); }
    public GeoJsonSource(String id, Geometry geometry) { this(id, geometry.toJson()); }

    public void setGeoJson(String geoJson) { this.geoJson = geoJson; }
    public void setGeoJson(FeatureCollection features) { setGeoJson(features.toJson()); }
    public void setGeoJson(Feature feature) { setGeoJson(feature.toJson()); }
    public void setGeoJson(Geometry geometry) { setGeoJson(geometry.toJson()); }

    /** The data last set, as GeoJSON text (null when none was set). */
    public String getGeoJson() { return geoJson; }
}
