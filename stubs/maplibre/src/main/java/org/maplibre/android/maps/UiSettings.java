// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// the map's on-screen controls, of which only the compass margins are kept.
package org.maplibre.android.maps;

public final class UiSettings {
    private final int[] compassMargins = new int[4];

    UiSettings() {
    }

    public void setCompassMargins(int left, int top, int right, int bottom) {
        compassMargins[0] = left;
        compassMargins[1] = top;
        compassMargins[2] = right;
        compassMargins[3] = bottom;
    }
}
