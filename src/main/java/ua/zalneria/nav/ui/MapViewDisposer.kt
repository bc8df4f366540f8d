package ua.zalneria.nav.ui

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.p_2
import androidx.lifecycle.u_2
import org.maplibre.android.maps.f0_2
import org.maplibre.android.maps.x_2

// Зберігає останню позицію камери (зум не більше 15) і звільняє карту.
internal inline fun MapViewDisposer(
    lifecycle: p_2,
    observer: u_2,
    mapView: f0_2,
    mapDelegate: MutableState<x_2?>,
    camPrefs: SharedPreferences,
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        // Nothing is saved when the delegate, camera or target is null, so the previous position
        // stays. Zoom is capped: 17.3 is stored as 15, and 12 stays 12. apply() writes
        // asynchronously.
        mapDelegate.value?.d()?.let { camera ->
            camera.target?.let { pt ->
                camPrefs.edit()
                    .putFloat("lat", pt.a().toFloat())
                    .putFloat("lon", pt.b().toFloat())
                    .putFloat("zoom", minOf(camera.zoom.toFloat(), 15f))
                    .apply()
            }
        }
        lifecycle.b(observer)
        mapView.l?.onPause()
        mapView.c()
        mapView.a()
    }
}
