/*
 * Builds the dispose step for a map screen's effect. It first saves the camera target and zoom to
 * camPrefs, then detaches the observer and takes the MapView through pause, stop and destroy. Zoom
 * is capped, so a camera at 17.3 is stored as 15.
 */
package ua.zalneria.nav.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView

// Зберігає останню позицію камери (зум не більше 15) і звільняє карту.
internal inline fun MapViewDisposer(
    lifecycle: Lifecycle,
    observer: LifecycleObserver,
    mapView: MapView,
    mapDelegate: MutableState<MapLibreMap?>,
    camPrefs: SharedPreferences,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // Nothing is saved if no map was delivered or the camera has no target, but the teardown
        // below still runs.
        mapDelegate.value?.cameraPosition?.let { camera ->
            camera.target?.let { pt ->
                camPrefs.edit()
                    .putFloat("lat", pt.latitude.toFloat())
                    .putFloat("lon", pt.longitude.toFloat())
                    .putFloat("zoom", minOf(camera.zoom.toFloat(), 15f))
                    .apply()
            }
        }
        lifecycle.removeObserver(observer)
        mapView.onPause()
        mapView.onStop()
        mapView.onDestroy()
    }
}
