// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// an offline region. No tiles are fetched: while active, it counts its definition's tiles (box
// and zooms) done one zoom level per main-thread step and reports each step to its observer.
package org.maplibre.android.offline;

import org.maplibre.android.geometry.LatLngBounds;

/**
 * Counts only the box's tiles at each whole zoom from ceil(minZoom) to floor(maxZoom), whereas
 * MapLibre's required count also includes resources such as the style, sprites and glyphs.
 */
public class OfflineRegion {
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;

    private final OfflineManager manager;
    private final OfflineTilePyramidRegionDefinition definition;
    private final byte[] metadata;
    private final long required;
    private int state = STATE_INACTIVE;
    private int nextZoom;
    private long completed;
    private boolean stepping;
    private boolean deleted;
    private OfflineRegionObserver observer;

    OfflineRegion(OfflineManager manager, OfflineTilePyramidRegionDefinition definition, byte[] metadata) {
        this.manager = manager;
        this.definition = definition;
        this.metadata = metadata;
        this.nextZoom = (int) Math.ceil(definition.getMinZoom());
        long total = 0;
        for (int z = nextZoom; z <= (int) Math.floor(definition.getMaxZoom()); z++) total += tilesAt(z);
        this.required = total;
    }

    public byte[] getMetadata() {
        return metadata;
    }

    public void setObserver(OfflineRegionObserver observer) {
        this.observer = observer;
    }

    public void setDownloadState(int state) {
        this.state = state;
        if (state == STATE_ACTIVE && !stepping) {
            stepping = true;
            manager.main.post(this::step);
        }
    }

    private void step() {
        stepping = false;
        if (state != STATE_ACTIVE || deleted) return;
        long limit = manager.getTileCountLimit();
        if (required > limit) {
            if (observer != null) observer.mapboxTileCountLimitExceeded(limit);
            return;
        }
        if (completed < required) completed += tilesAt(nextZoom++);
        if (observer != null) observer.onStatusChanged(status());
        if (completed < required && state == STATE_ACTIVE && !deleted && !stepping) {
            stepping = true;
            manager.main.post(this::step);
        }
    }

    public void getStatus(OfflineRegionStatusCallback callback) {
        OfflineRegionStatus status = status();
        manager.main.post(() -> callback.onStatus(status));
    }

    /**
     * Deletion here takes effect at once and cannot fail, while MapLibre removes the region from
     * its database first and may report onError.
     */
    public void delete(OfflineRegionDeleteCallback callback) {
        deleted = true;
        manager.remove(this);
        manager.main.post(callback::onDelete);
    }

    private OfflineRegionStatus status() {
        // No tiles are stored, so the size stays 0.
        return new OfflineRegionStatus(state, completed, 0L, required);
    }

    /** Web Mercator tiles that the box covers at zoom z. */
    private long tilesAt(int z) {
        LatLngBounds b = definition.getBounds();
        double n = Math.pow(2.0, z);
        long cols = tileX(n, b.getLonEast()) - tileX(n, b.getLonWest()) + 1;
        long rows = tileY(n, b.getLatSouth()) - tileY(n, b.getLatNorth()) + 1;
        return cols * rows;
    }

    private static long tileX(double n, double lon) {
        return (long) Math.floor((lon + 180.0) / 360.0 * n);
    }

    private static long tileY(double n, double lat) {
        double r = Math.toRadians(lat);
        return (long) Math.floor((1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) / 2.0 * n);
    }

    public interface OfflineRegionObserver {
        void onStatusChanged(OfflineRegionStatus status);

        void onError(OfflineRegionError error);

        void mapboxTileCountLimitExceeded(long limit);
    }

    public interface OfflineRegionStatusCallback {
        void onStatus(OfflineRegionStatus status);

        void onError(String error);
    }

    public interface OfflineRegionDeleteCallback {
        void onDelete();

        void onError(String error);
    }
}
