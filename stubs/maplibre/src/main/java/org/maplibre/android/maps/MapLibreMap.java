// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// keeps the camera position and the style. A style given by URI is fetched over HTTP, as the
// renderer does, and handed over on the main thread; only the newest setStyle is delivered. A long
// press on the view is handed to the long-click listeners as the point under it (flat, north up).
package org.maplibre.android.maps;

import android.os.Handler;
import android.os.Looper;

import org.maplibre.android.camera.CameraPosition;
import org.maplibre.android.camera.CameraUpdate;
import org.maplibre.android.geometry.LatLng;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class MapLibreMap {
    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 0.0, 0.0, 0.0, new double[4]);
    private Style style;
    private int styleRequest;
    private final List<OnMapLongClickListener> longClickListeners = new ArrayList<>();

    MapLibreMap() {
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        if (next != null) camera = next;
    }

    /** No animation here: the camera takes the new position at once. */
    public void animateCamera(CameraUpdate update, int durationMs) {
        CameraPosition next = update.getCameraPosition(this);
        if (next != null) camera = next;
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListeners.add(listener);
    }

    /**
     * A long press at (x, y) px in a w x h px view: Web Mercator with 512 dp tiles, the camera's
     * target at the middle of the padded view.
     */
    void longPress(float x, float y, int w, int h, float density) {
        double[] pad = camera.padding;
        double world = 512.0 * density * Math.pow(2.0, camera.zoom);
        double siny = Math.sin(Math.toRadians(camera.target.getLatitude()));
        double cx = (camera.target.getLongitude() + 180.0) / 360.0 * world;
        double cy = (0.5 - Math.log((1 + siny) / (1 - siny)) / (4 * Math.PI)) * world;
        double px = cx + x - (pad[0] + (w - pad[0] - pad[2]) / 2.0);
        double py = cy + y - (pad[1] + (h - pad[1] - pad[3]) / 2.0);
        LatLng point = new LatLng(
                Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / world)))), px / world * 360.0 - 180.0);
        for (OnMapLongClickListener l : longClickListeners) {
            if (l.onMapLongClick(point)) break;
        }
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        int request = ++styleRequest;
        String uri = builder.getUri();
        String json = builder.getJson();
        if (json != null) {
            main.post(() -> deliver(request, new Style(json), callback));
            return;
        }
        new Thread(() -> {
            try {
                String fetched = fetch(uri);
                main.post(() -> deliver(request, new Style(fetched), callback));
            } catch (Exception e) {
                // A style that can't be fetched never loads, and the callback is not called.
            }
        }).start();
    }

    private void deliver(int request, Style loaded, Style.OnStyleLoaded callback) {
        if (request != styleRequest) return;
        style = loaded;
        if (callback != null) callback.onStyleLoaded(loaded);
    }

    private static String fetch(String uri) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(uri).openConnection();
        try {
            if (conn.getResponseCode() != 200) throw new Exception("HTTP " + conn.getResponseCode());
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}
