// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// a named layer of a style; its kinds and properties come with the code that draws them.
package org.maplibre.android.style.layers;

public abstract class Layer {
    private final String id;

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
