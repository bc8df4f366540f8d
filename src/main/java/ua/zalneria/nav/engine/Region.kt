package ua.zalneria.nav.engine

import ua.zalneria.core.geo.LatLon

/** A region with its bounding boxes and pack files. */
data class Region(
    val id: String,
    val name: String,
    val bbox: DoubleArray,          // [minLat, minLon, maxLat, maxLon]
    val files: List<PackFile>,
    val detailBbox: DoubleArray? = null,
) {
    /** Whether [p] is inside this region's area bbox. */
    fun contains(p: LatLon): Boolean =
        p.lat in bbox[0]..bbox[2] && p.lon in bbox[1]..bbox[3]

    /**
     * Total gzipped download size of all pack files, e.g. 10 + 20 gives 30; 0 when empty.
     */
    val gzBytes: Long get() = files.sumOf { it.gzSize }
}
