// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// one named property of a layer, with its value.
package org.maplibre.android.style.layers;

public class PropertyValue<T> {
    public final String name;
    public final T value;

    public PropertyValue(String name, T value) {
        this.name = name;
        this.value = value;
    }
}
