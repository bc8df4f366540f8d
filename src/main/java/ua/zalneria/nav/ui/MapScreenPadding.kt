package ua.zalneria.nav.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import org.maplibre.android.maps.MapLibreMap

/** Оновлюємо відступи елементів карти: rightTopPx та 14 в одиницях щільності. */
internal fun mapScreenPadding(
    rightTopPx: Int,
    density: Density,
    mapDelegate: MutableState<MapLibreMap?>,
) {
    // Does nothing while mapDelegate holds null.
    mapDelegate.value?.uiSettings?.setCompassMargins(
        0,
        rightTopPx,
        with(density) { 14.dp.roundToPx() },
        0
    )
}
