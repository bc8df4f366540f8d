// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// an offline region given by a box and a zoom range of a style (no tiles are fetched here, so the
// style and pixel ratio are not kept).
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition {
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public double getMinZoom() {
        return minZoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }
}
