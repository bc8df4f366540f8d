// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// camera updates.
package org.maplibre.android.camera;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return map -> position;
    }

    /** Keeps the camera where it is, with the new padding (left, top, right, bottom). */
    public static CameraUpdate paddingTo(double left, double top, double right, double bottom) {
        return map -> {
            CameraPosition now = map.getCameraPosition();
            return new CameraPosition(now.target, now.zoom, now.tilt, now.bearing, new double[] {left, top, right, bottom});
        };
    }
}
