package org.maplibre.android.maps;

import android.graphics.Bitmap;

import org.maplibre.android.style.layers.CannotAddLayerException;
import org.maplibre.android.style.layers.Layer;
import org.maplibre.android.style.sources.CannotAddSourceException;
import org.maplibre.android.style.sources.Source;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for MapLibre's style (see org.maplibre.android.MapLibre): holds the style URI or JSON, its
 * sources, layers in draw order and images. The style document itself is not fetched or parsed, so a
 * style starts with the sources and layers its builder adds.
 */
public class Style {

    public interface OnStyleLoaded { void onStyleLoaded(Style style); }

    private final Builder builder;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private final Map<String, Bitmap> images = new HashMap<>();
    private boolean loaded;

    Style(Builder builder) {
        this.builder = builder;
    }

    void load() {
        for (Source source : builder.sources) addSource(source);
        for (Layer layer : builder.layers) addLayer(layer);
        images.putAll(builder.images);
        loaded = true;
    }

    void clear() {
        loaded = false;
        sources.clear();
        layers.clear();
        images.clear();
    }

    public boolean isFullyLoaded() { return loaded; }
    public String getUri() { return builder.uri; }
    public String getJson() { return builder.json; }

    public void addSource(Source source) {
        if (sources.containsKey(source.getId())) {
            throw new CannotAddSourceException("Source " + source.getId() + " already exists");
        }
        sources.put(source.getId(), source);
    }

    public Source getSource(String id) { return sources.get(id); }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) { return (T) sources.get(id); }

    public List<Source> getSources() { return new ArrayList<>(sources.values()); }
    public boolean removeSource(String id) { return sources.remove(id) != null; }
    public boolean removeSource(Source source) { return removeSource(source.getId()); }

    public void addLayer(Layer layer) { addLayerAt(layer, layers.size()); }

    public void addLayerAt(Layer layer, int index) {
        if (getLayer(layer.getId()) != null) {
            throw new CannotAddLayerException("Layer " + layer.getId() + " already exists");
        }
        layers.add(Math.max(0, Math.min(index, layers.size())), layer);
    }

    public void addLayerBelow(Layer layer, String below) {
        Layer anchor = getLayer(below);
        addLayerAt(layer, anchor == null ? layers.size() : layers.indexOf(anchor));
    }

    public void addLayerAbove(Layer layer, String above) {
        Layer anchor = getLayer(above);
        addLayerAt(layer, anchor == null ? layers.size() : layers.indexOf(anchor) + 1);
    }

    public Layer getLayer(String id) {
        for (Layer layer : layers) if (layer.getId().equals(id)) return layer;
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Layer> T getLayerAs(String id) { return (T) getLayer(id); }

    public List<Layer> getLayers() { return new ArrayList<>(layers); }
    public boolean removeLayer(String id) { return layers.remove(getLayer(id)); }
    public boolean removeLayer(Layer layer) { return layers.remove(layer); }
    public void addImage(String name, Bitmap image) { images.put(name, image); }
    public void addImage(String name, Bitmap image, boolean sdf) { images.put(name, image); }
    public Bitmap getImage(String name) { return images.get(name); }
    public void removeImage(String name) { images.remove(name); }

    public static class Builder {
        private String uri;
        private String json;
        private final List<Source> sources = new ArrayList<>();
        private final List<Layer> layers = new ArrayList<>();
        private final Map<String, Bitmap> images = new HashMap<>();

        public Builder fromUri(String uri) { this.uri = uri; return this; }
        public Builder fromUrl(String url) { return fromUri(url); }
        public Builder fromJson(String json) { this.json = json; return this; }
        public Builder withSource(Source source) { sources.add(source); return this; }
        public Builder withLayer(Layer layer) { layers.add(layer); return this; }
        public Builder withImage(String name, Bitmap image) { images.put(name, image); return this; }
        public String getUri() { return uri; }
        public String getJson() { return json; }
    }
}
