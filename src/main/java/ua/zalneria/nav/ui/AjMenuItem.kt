package ua.zalneria.nav.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** A menu entry: icon, label and click action. */
class AjMenuItem(val icon: ImageVector, val label: String, val onClick: () -> Unit)
