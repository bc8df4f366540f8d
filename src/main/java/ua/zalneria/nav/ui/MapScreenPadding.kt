package ua.zalneria.nav.ui

import androidx.compose.runtime.MutableState
import org.maplibre.android.maps.x_2

/** Оновлюємо відступи елементів карти: rightTopPx та 14 в одиницях щільності. */
private fun mapScreenPadding(
    rightTopPx: Int,
    density: t3.c_2,
    mapDelegate: MutableState<x_2?>,
) {
    // Does nothing while mapDelegate holds null or its b is null.
    mapDelegate.value?.b?.f(
        0,
        rightTopPx,
        density.R(14),
        0
    )
}
