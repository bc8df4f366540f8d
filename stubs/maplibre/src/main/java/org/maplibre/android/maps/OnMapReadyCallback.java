// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// called once the view's map is ready.
package org.maplibre.android.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapLibreMap map);
}
