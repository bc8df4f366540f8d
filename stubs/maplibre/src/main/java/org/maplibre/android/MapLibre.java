// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// the one entry point that the app calls at start.
package org.maplibre.android;

import android.content.Context;

public final class MapLibre {
    private static MapLibre instance;

    private MapLibre() {
    }

    public static synchronized MapLibre getInstance(Context context) {
        if (instance == null) instance = new MapLibre();
        return instance;
    }
}
