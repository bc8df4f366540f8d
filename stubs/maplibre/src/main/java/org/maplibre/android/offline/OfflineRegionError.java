// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// a download error of a region (this stand-in fetches no tiles, so it reports none).
package org.maplibre.android.offline;

public class OfflineRegionError {
    private final String message;

    OfflineRegionError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
