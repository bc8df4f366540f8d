// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// a change of the camera, applied to a map.
package org.maplibre.android.camera;

import org.maplibre.android.maps.MapLibreMap;

public interface CameraUpdate {
    CameraPosition getCameraPosition(MapLibreMap map);
}
