package ua.zalneria.nav.ui

import androidx.compose.ui.graphics.Color

/** Design-system palette. */
data class AjColors(
    val dark: Boolean,
    val bg: Color,
    val card: Color,
    val chrome: Color,
    val label: Color,
    val label2: Color,
    val label3: Color,
    val separator: Color,
    val fill: Color,
    val blue: Color,
    val accent: Color,
    val green: Color,
    val orange: Color,
    val red: Color,
)
