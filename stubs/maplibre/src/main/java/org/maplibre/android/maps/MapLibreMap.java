// Stand-in for MapLibre's Android SDK (its renderer has a native core that can't load here):
// keeps the camera position and the style. A style given by URI is fetched over HTTP, as the
// renderer does, and handed over on the main thread; only the newest setStyle is delivered.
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

public final class MapLibreMap {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), 0.0, 0.0, 0.0, new double[4]);
    private Style style;
    private int styleRequest;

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
