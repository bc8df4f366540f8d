// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// keeps the offline regions of this run in memory; callbacks come on the main thread.
package org.maplibre.android.offline;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands out one in-memory region list, so creation always succeeds and listing returns a snapshot
 * copy; neither callback's onError is ever called here, whereas MapLibre reports database failures
 * through it.
 */
public final class OfflineManager {
    private static OfflineManager instance;

    final Handler main = new Handler(Looper.getMainLooper());
    private final List<OfflineRegion> regions = new ArrayList<>();
    private long tileCountLimit = Long.MAX_VALUE;

    private OfflineManager() {
    }

    public static synchronized OfflineManager getInstance(Context context) {
        if (instance == null) instance = new OfflineManager();
        return instance;
    }

    public void listOfflineRegions(ListOfflineRegionsCallback callback) {
        OfflineRegion[] list = regions.toArray(new OfflineRegion[0]);
        main.post(() -> callback.onList(list));
    }

    public void setOfflineMapboxTileCountLimit(long limit) {
        tileCountLimit = limit;
    }

    long getTileCountLimit() {
        return tileCountLimit;
    }

    public void createOfflineRegion(OfflineTilePyramidRegionDefinition definition, byte[] metadata, CreateOfflineRegionCallback callback) {
        OfflineRegion region = new OfflineRegion(this, definition, metadata);
        regions.add(region);
        main.post(() -> callback.onCreate(region));
    }

    void remove(OfflineRegion region) {
        regions.remove(region);
    }

    public interface ListOfflineRegionsCallback {
        void onList(OfflineRegion[] offlineRegions);

        void onError(String error);
    }

    public interface CreateOfflineRegionCallback {
        void onCreate(OfflineRegion offlineRegion);

        void onError(String error);
    }
}
