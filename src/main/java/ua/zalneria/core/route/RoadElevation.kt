package ua.zalneria.core.route

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer
import java.nio.channels.FileChannel

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.AlongTrackFix

/**
 * Road elevation from an «ELV1» file: one value per graph vertex and per
 * intermediate edge-geometry point, in decimetres.
 */
class RoadElevation private constructor(
    private val graph: RoadGraph,
    private val vertices: ShortBuffer,    // per vertex, quantised decimetres
    private val geom: ShortBuffer,        // over edges, quantised decimetres
) {
    /**
     * Along-track fix from altitude: how far along [edge] the altitude [altM] lies
     * from the point nearest [p], in the travel direction [dir] (0 = forward).
     * Returns null where the edge is too short or level, data is missing, or the
     * fix would leave the edge.
     */
    fun alongTrack(
        t: Long, edge: Int, dir: Int, p: LatLon, bearingRad: Double,
        altM: Double, noiseM: Double,
    ): AlongTrackFix? {
        val len = graph.edgeLengthM(edge)
        if (len < 60.0) return null
        val cursor = offsetOf(edge, p)
        // A 50 m window straddling the cursor (clamped to the edge ends).
        val half = 25.0
        val a = (cursor - half).coerceAtLeast(0.0)
        val c = (cursor + half).coerceAtMost(len)
        val window = c - a
        if (window < 20.0) return null
        val altA = at(edge, a) ?: return null
        val altC = at(edge, c) ?: return null
        val altCur = at(edge, cursor) ?: return null
        // Grade along the direction of travel.
        var gradAlong = (altC - altA) / window
        // dir 1 runs against the edge's point order, so the grade flips sign.
        if (dir == 1) gradAlong = -gradAlong
        // A level road carries no along-track information.
        if (kotlin.math.abs(gradAlong) < 0.02) return null
        // Example: altA 100 m and altC 102 m over 50 m give a grade of 0.04, and an altitude 1 m
        // above the cursor puts the fix 25 m ahead.
        val splitM = ((altM - altCur) / gradAlong).coerceIn(-200.0, 200.0)
        // The fix must stay on this edge.
        if (splitM > (if (dir == 0) len - cursor else cursor) || -splitM > (if (dir == 0) cursor else len - cursor)) return null
        // Altitude noise turned into along-track noise, with a 15 m floor.
        val measNoise = noiseM / kotlin.math.abs(gradAlong)
        // Example: 2 m of altitude noise at grade 0.04 gives 50 m. The floor stops steep grades
        // from reporting less than 15 m.
        return AlongTrackFix(t, p, bearingRad, splitM, measNoise.coerceAtLeast(15.0))
    }

    /** Elevation (m) at [offsetM] along [edge], interpolated between neighbouring points. */
    fun at(edge: Int, offsetM: Double): Double? {
        val pts = graph.edgePoints(edge)
        val elev = ArrayList<Double?>(pts.size)
        // Values line up with edgePoints: the from-vertex, then the edge's geometry range, then
        // the to-vertex.
        elev.add(decodeElevation(vertices.get(graph.edgeFrom(edge))))
        val (start, end) = graph.edgeGeomRange(edge)
        for (i in start until end) elev.add(decodeElevation(geom.get(i)))
        elev.add(decodeElevation(vertices.get(graph.edgeTo(edge))))
        var travelled = 0.0
        for (seg in 1 until pts.size) {
            val segLen = Geo.distance(pts[seg - 1], pts[seg])
            // The last segment also catches offsets past the edge end. t is then clamped to 1,
            // which gives the to-vertex value.
            if (travelled + segLen >= offsetM || seg == pts.size - 1) {
                // A missing end falls back to the other end's value, so the result is null only
                // when both are missing.
                val la = elev[seg - 1] ?: return elev[seg]
                val b = elev[seg] ?: return la
                val t = if (segLen <= 0.0) 0.0 else ((offsetM - travelled) / segLen).coerceIn(0.0, 1.0)
                return la + (b - la) * t
            }
            travelled += segLen
        }
        return null
    }

    /** Offset (m along [edge]) of the point on the edge centreline closest to [p]. */
    fun offsetOf(edge: Int, p: LatLon): Double {
        val pts = graph.edgePoints(edge)
        val frame = LocalFrame(p)
        var bestD = Double.MAX_VALUE
        var bestOff = 0.0
        var cum = 0.0
        for (i in 1 until pts.size) {
            val a = frame.toEnu(pts[i - 1])
            val b = frame.toEnu(pts[i])
            val dx = b[0] - a[0]; val dy = b[1] - a[1]
            val segLen2 = dx * dx + dy * dy
            // The frame is centred on p, so p is the origin and t projects it onto the segment,
            // clamped to its ends. A zero-length segment uses t = 0.
            val t = if (segLen2 < 1e-9) 0.0 else (((-a[0]) * dx + (-a[1]) * dy) / segLen2).coerceIn(0.0, 1.0)
            val px = a[0] + t * dx; val py = a[1] + t * dy
            val d = kotlin.math.sqrt(px * px + py * py)
            if (d < bestD) { bestD = d; bestOff = cum + t * kotlin.math.sqrt(segLen2) }
            cum += kotlin.math.sqrt(segLen2)
        }
        return bestOff
    }

    /** Elevation of vertex [vi] in metres — null if nodata. */
    fun vertex(vi: Int): Double? = decodeElevation(vertices.get(vi))

    /**
     * Short.MIN_VALUE marks no data; otherwise 1234 decodes to 123.4 m.
     */
    private fun decodeElevation(v: Short): Double? =
        if (v == NODATA) null else v / 10.0

    companion object {
        private const val NODATA = Short.MIN_VALUE

        /**
         * Maps an ELV1 file for graph [g]: magic, vertex count, geometry count,
         * then the vertex values and the geometry values as little-endian shorts.
         * Returns null if the magic or the vertex count does not match.
         */
        fun open(f: File, g: RoadGraph): RoadElevation? {
            // The mapping stays valid after use() closes the file, so the buffers outlive the
            // channel.
            RandomAccessFile(f, "r").use { raf ->
                val bb = raf.channel.map(FileChannel.MapMode.READ_ONLY, 0L, raf.length())
                    .order(ByteOrder.LITTLE_ENDIAN)
                val magic = ByteArray(4) { bb.get(it) }
                if (String(magic) != "ELV1") return null
                val vertexCount = bb.getInt(4)
                val geomCount = bb.getInt(8)
                if (vertexCount != g.vertexCount) return null
                // The header is 12 bytes (magic plus two ints) and each value is a 2-byte short,
                // so with 1000 vertices the vertex block ends at byte 2012.
                val vEnd = vertexCount * 2 + 12
                val v = (bb.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(12).limit(vEnd) as ByteBuffer)
                    .slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                val geom = (bb.duplicate().order(ByteOrder.LITTLE_ENDIAN).position(vEnd)
                    .limit(geomCount * 2 + vEnd) as ByteBuffer)
                    .slice().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                return RoadElevation(g, v, geom)
            }
        }
    }
}
