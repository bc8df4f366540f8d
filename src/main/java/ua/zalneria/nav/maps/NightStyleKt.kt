@file:JvmName("NightStyleKt")

package ua.zalneria.nav.maps

/**
 * The distance between repeated shields along a road, in screen pixels; larger values show fewer
 * shields.
 */
const val SHIELD_SPACING = 600

/** Whether a layer id belongs to a road-shield layer. */
fun shieldLayer(id: String): Boolean = id.contains("shield")
