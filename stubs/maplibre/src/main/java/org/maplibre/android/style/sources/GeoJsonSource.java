// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// a GeoJSON source keeps the features it is given, and hands them back.
package org.maplibre.android.style.sources;

import org.maplibre.android.style.expressions.Expression;
import org.maplibre.geojson.Feature;
import org.maplibre.geojson.FeatureCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeoJsonSource extends Source {
    private List<Feature> features = Collections.emptyList();

    public GeoJsonSource(String id) {
        super(id);
    }

    public void setGeoJson(Feature feature) {
        features = Collections.singletonList(feature);
    }

    public void setGeoJson(FeatureCollection collection) {
        List<Feature> all = collection.features();
        features = all == null ? Collections.emptyList() : new ArrayList<>(all);
    }

    /** Filters are not evaluated here: only null (every feature) is taken. */
    public List<Feature> querySourceFeatures(Expression filter) {
        if (filter != null) throw new UnsupportedOperationException("filter");
        return new ArrayList<>(features);
    }
}
