// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// a named layer of a style; it keeps its source and the properties it is given.
package org.maplibre.android.style.layers;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Layer {
    private final String id;
    private final String sourceId;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    protected Layer(String id, String sourceId) {
        this.id = id;
        this.sourceId = sourceId;
    }

    public String getId() {
        return id;
    }

    public String getSourceId() {
        return sourceId;
    }

    public void setProperties(PropertyValue<?>... values) {
        for (PropertyValue<?> v : values) properties.put(v.name, v.value);
    }

    /** The value last set for the property [name], or null. */
    public Object getProperty(String name) {
        return properties.get(name);
    }
}
