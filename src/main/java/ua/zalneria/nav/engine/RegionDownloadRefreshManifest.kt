/*
 * Delegates straight to RegionDownload.loadManifest, with no arguments or result.
 */
package ua.zalneria.nav.engine

fun refreshManifest() { RegionDownload.loadManifest() }
