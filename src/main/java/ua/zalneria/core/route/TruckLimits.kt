package ua.zalneria.core.route

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor

/**
 * Point truck restrictions (height, weight, axle load, width, length, bans) with a
 * spatial grid index for lookups along a route.
 *
 * Line layout for [parse], tab-delimited, one item per line:
 * `lat \t lon \t bearingDeg \t heightM \t weightT \t axleT \t widthM \t lengthM \t ban \t kind \t name`.
 * A negative or empty bearing means the item has no direction; `name` may be absent.
 */
class TruckLimits private constructor(val items: List<Item>) {
    /** A point limit; [bearingRad] is null when no direction check applies. */
    data class Item(
        val pos: LatLon,
        val bearingRad: Double?,
        val heightM: Double?,
        val weightT: Double?,
        val axleT: Double?,
        val widthM: Double?,
        val lengthM: Double?,
        val ban: Char?,      // 'N' = banned
        val kind: Char?,
        val name: String,
    ) {
        /** True when the item carries a height, weight, axle or width limit, or a ban. */
        val notable: Boolean
            get() = heightM != null || weightT != null || axleT != null || widthM != null || ban != null

        /**
         * Checks run in a fixed order, so only the first failing reason is reported. Limits use a
         * strict greater-than, so a truck exactly at a limit passes. A null on either side skips
         * that check.
         */
        fun blocks(p: TruckProfile): Reason? {
            if (ban == 'N') return Reason.BANNED
            if (heightM != null && p.heightM != null && p.heightM > heightM) return Reason.HEIGHT
            if (weightT != null && p.weightT != null && p.weightT > weightT) return Reason.WEIGHT
            if (axleT != null && p.axleT != null && p.axleT > axleT) return Reason.AXLE
            if (widthM != null && p.widthM != null && p.widthM > widthM) return Reason.WIDTH
            if (lengthM != null && p.lengthM != null && p.lengthM > lengthM) return Reason.LENGTH
            return null
        }
    }

    enum class Reason { BANNED, HEIGHT, WEIGHT, AXLE, WIDTH, LENGTH }

    private val grid = HashMap<Long, MutableList<Int>>()

    init {
        items.forEachIndexed { i, it ->
            grid.getOrPut(cell(it.pos.lat, it.pos.lon)) { ArrayList() }.add(i)
        }
    }

    val size: Int get() = items.size

    /** Items within [meters] of [p]. */
    fun near(p: LatLon, meters: Double): List<Item> {
        val rows = ceil(meters / 555.0).toInt().coerceAtLeast(1)
        // Cell width shrinks with cos(lat). The 0.2 floor caps the column count near the poles. At
        // lat 50°, 600 m gives 2 rows and ceil(600 / 357) = 2 columns.
        val cols = ceil(meters / (555.0 * cos(Math.toRadians(p.lat)).coerceAtLeast(0.2))).toInt().coerceAtLeast(1)
        val out = ArrayList<Item>()
        for (a in -rows..rows) for (b in -cols..cols) {
            grid[cell(p.lat + a / 200.0, p.lon + b / 200.0)]?.forEach {
                if (Geo.distance(p, items[it].pos) <= meters) out.add(items[it])
            }
        }
        return out
    }

    /** All items that block a truck with profile [p]. */
    fun blocking(p: TruckProfile): List<Item> = items.filter { it.blocks(p) != null }

    /**
     * Limits along [route] as (distance along the route, item, blocking reason for [p]):
     * within 25 m of a route segment and, when the item has a bearing, roughly parallel
     * or antiparallel to the segment. When a [snapper] is supplied, an item must also
     * snap onto one of the route's edges. Results are sorted by distance and keep one
     * item per name in each 40 m bucket.
     */
    fun alongRoute(route: Route, p: TruckProfile, snapper: Snapper? = null): List<Triple<Double, Item, Reason?>> {
        val found = ArrayList<Triple<Double, Item, Reason?>>()
        val routeEdges = snapper?.let { s -> route.arcs.mapTo(HashSet()) { it.edge } }
        for (i in 0 until route.points.size - 1) {
            val a = route.points[i]
            val b = route.points[i + 1]
            val segLen = route.cumM[i + 1] - route.cumM[i]
            // A zero-length segment would divide by zero when t is computed.
            if (segLen <= 0.0) continue
            val segBearing = Geo.bearing(a, b)
            // The radius from the segment midpoint must reach 25 m beyond any point of the
            // segment, so segLen/2 plus a margin.
            for (item in near(LatLon((a.lat + b.lat) / 2, (a.lon + b.lon) / 2), segLen / 2 + 30)) {
                val frame = LocalFrame(a)
                val pt = frame.toEnu(item.pos)
                val bEn = frame.toEnu(b)
                // t is the projection of the item onto a→b, clamped to the segment. The frame is
                // anchored at a, so a is the origin.
                val t = ((pt[0] * bEn[0] + pt[1] * bEn[1]) / (bEn[0] * bEn[0] + bEn[1] * bEn[1])).coerceIn(0.0, 1.0)
                val dx = pt[0] - t * bEn[0]
                val dy = pt[1] - t * bEn[1]
                if (dx * dx + dy * dy > 25.0 * 25.0) continue
                if (item.bearingRad != null) {  // skip items facing across the segment
                    val diff = Math.abs(Geo.wrapPi(item.bearingRad - segBearing))
                    // Keeps items within 30° of the segment direction or its reverse.
                    if (diff > Math.toRadians(30.0) && diff < Math.toRadians(150.0)) continue
                } else if (item.kind == null && !item.notable) {
                    continue
                }
                if (snapper != null && routeEdges != null) {
                    // The snap radius is 25 m for directed items and 8 m for undirected ones.
                    val snap = snapper.snap(item.pos, item.bearingRad, if (item.bearingRad != null) 25.0 else 8.0)
                    val onRoute = snap != null && snap.distM <= (if (item.bearingRad != null) 25.0 else 8.0)
                    if (!onRoute || snap!!.edge !in routeEdges) continue   // overpass/parallel road not on our route
                }
                found.add(Triple(route.cumM[i] + t * segLen, item, item.blocks(p)))
            }
        }
        val sorted = found.sortedBy { it.first }
        val seen = HashSet<Pair<Int, String>>()
        // Sorted first, so the nearest item of each name wins its 40 m bucket. Items at 35 m and
        // 45 m fall in buckets 0 and 1, so both are kept. Unnamed items share "" and collapse per
        // bucket.
        return sorted.filter { seen.add((it.first / 40).toInt() to it.second.name) }
    }

    private fun cell(lat: Double, lon: Double): Long {
        val factor = 200.0
        // Cells are 1/200 degree (about 555 m of latitude). The row index goes in the high 32
        // bits. The column is masked to 32 bits so a negative longitude's sign bits don't spill
        // into the row.
        return (floor(lat * factor).toLong() shl 32) xor (floor(lon * factor).toLong() and 0xffffffffL)
    }

    companion object {
        /** Numeric field at [index], or null when absent, blank or not a number. */
        private fun List<String>.parseField(index: Int): Double? {
            val value = getOrNull(index)?.takeUnless { it.isBlank() } ?: return null
            return value.toDoubleOrNull()
        }

        fun parse(lines: Sequence<String>): TruckLimits {
            val out = ArrayList<Item>()
            for (line in lines) {
                val fields = line.split('\t')
                // Fields 8 and 9 are read directly, so shorter lines are skipped.
                if (fields.size < 10) continue
                val lat = fields.parseField(0) ?: continue
                val lon = fields.parseField(1) ?: continue
                val bearing = fields.parseField(2)?.takeIf { it >= 0 }?.let { Math.toRadians(it) }
                out.add(
                    Item(
                        LatLon(lat, lon), bearing,
                        fields.parseField(3), fields.parseField(4),
                        fields.parseField(5), fields.parseField(6), fields.parseField(7),
                        fields[8].firstOrNull(), fields[9].firstOrNull(), fields.getOrNull(10) ?: "",
                    ),
                )
            }
            return TruckLimits(out)
        }

        fun of(items: List<Item>) = TruckLimits(items)
    }
}
