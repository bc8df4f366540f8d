/*
 * Positions the map camera from the navigation state. It writes the panel and 3D offsets into the
 * shared camPad array, lets cameraAction choose padding only or a flight from the current and
 * previous navigating flags, then saves the current flag for the next call. A flight centres on
 * the marker target or, failing that, the current position.
 */
package ua.zalneria.nav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import ua.zalneria.core.fusion.NavState
import ua.zalneria.nav.data.Settings
import ua.zalneria.nav.engine.NavUi

/** Камера: відступ під панель і (у 3D) під 45% висоти екрана; далі або лише
 *  відступ, або переліт до цілі чи поточної позиції. */
internal fun mapScreenCamera(
    camPad: IntArray,
    panelPx: Int,
    view3dOn: Boolean,
    screenHpx: Int,
    target: MarkerTarget?,
    state: NavState?,
    mapDelegate: MutableState<MapLibreMap?>,
    navDelegate: State<NavUi>,
    camWasNavigatingDelegate: MutableState<Boolean>,
    settingsDelegate: State<Settings>,
) {
    // Without a map, neither camPad nor the saved navigating flag is touched.
    val m = mapDelegate.value ?: return
    camPad[0] = panelPx
    // Example: screenHpx 2000 in 3D gives 900 px of top padding.
    camPad[1] = if (view3dOn) (screenHpx * 0.45).toInt() else 0
    // Дія залежить від того, чи йде навігація зараз і чи йшла минулого разу.
    val camAction = cameraAction(navDelegate.value.navigating, camWasNavigatingDelegate.value)
    // Saved only after cameraAction has read the previous value.
    camWasNavigatingDelegate.value = navDelegate.value.navigating
    val center = target?.pos ?: state?.pos
    when (camAction) {
        CamAction.PADDING -> { // лише відступ
            m.moveCamera(CameraUpdateFactory.paddingTo(camPad[0].toDouble(), camPad[1].toDouble(), 0.0, 0.0))
            return
        }
        CamAction.FLY_START, CamAction.FLY_VIEW -> Unit // переліт нижче
    }
    if (center == null) return
    val startPos = camAction == CamAction.FLY_START
    // A start flight resets zoom to 16.5, while a view flight keeps the current zoom.
    val zoom = if (startPos) 16.5
        else m.cameraPosition.zoom
    // Нахил обмежуємо 60°.
    val tilt = (cameraTilt(settingsDelegate.value.view3d, settingsDelegate.value.powerSave, state?.sigmaM ?: 0.0)
        .coerceAtMost(60.0))
    // Пеленг нормалізуємо до [0, 360).
    val bearing = run {
        // Example: -30 becomes 330, and 725 becomes 5.
        var br = m.cameraPosition.bearing
        while (br >= 360.0) br -= 360.0
        while (br < 0.0) br += 360.0
        br
    }
    // Left and top padding come from camPad, matching what the PADDING branch applies.
    val pad = DoubleArray(4) { idx ->
        when (idx) {
            0 -> camPad[0].toDouble()
            1 -> camPad[1].toDouble()
            else -> 0.0
        }
    }
    m.animateCamera(
        CameraUpdateFactory.newCameraPosition(
            CameraPosition(
                LatLng(
                    center.lat,
                    center.lon
                ),
                zoom,
                tilt,
                bearing,
                pad
            )
        ),
        when {
            // Start flights animate over 800 ms, view flights over 400 ms.
            camAction == CamAction.FLY_START -> 800
            else -> 400
        }
    )
}
