// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// camera updates.
package org.maplibre.android.camera;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }
}
