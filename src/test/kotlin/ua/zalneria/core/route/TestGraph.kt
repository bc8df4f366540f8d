/*
 * Builds the binary graph file that RoutingTest opens. It first derives edge endpoints, lengths
 * and travel times from the grid. It then builds a string table and a turn graph whose nodes are
 * arcs, contracting that graph into up and down lists. Last it builds a spatial grid of edges and
 * one landmark. Every table becomes a named int section in a linked map, whose order fixes both
 * the table of contents and the data layout after the header.
 */
package ua.zalneria.core.route

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Test data: writes a 3×3 street grid in RoadGraph's own file format (edge-based, car profile,
 * with a contraction hierarchy over the arcs). Vertex r*3+c lies at [pos]; rows run west→east,
 * columns south→north, every street is two-way and urban.
 *
 * Edges: horizontal r*2+c joins (r,c)→(r,c+1) on way r; vertical 6+c*2+r joins (r,c)→(r+1,c) on
 * way 3+c. Way 1 is the primary "проспект Перемоги" (ref Н01, 60 km/h, turn lanes eastbound
 * `left|through|through;right`), way 4 the secondary "вулиця Центральна", the rest residential.
 * One bump (landmark kind 3) sits on edge 2, 4/5 of the way to vertex 4.
 */
object TestGraph {
    const val LAT0 = 50.45
    const val LON0 = 30.52

    /**
     * Columns are spaced 1.5×step in longitude. Since cos(50.45°) ≈ 0.64, each cell comes out
     * nearly square on the ground.
     */
    fun pos(r: Int, c: Int, step: Double = 0.002) = LatLon(LAT0 + r * step, LON0 + c * step * 1.5)

    private class Way(val cls: RoadClass, val name: String, val ref: String = "", val kmh: Int = 0, val lanes: String = "")

    private val WAYS = listOf(
        Way(RoadClass.RESIDENTIAL, "вулиця Південна"),
        Way(RoadClass.PRIMARY, "проспект Перемоги", "Н01", 60, "left|through|through;right"),
        Way(RoadClass.RESIDENTIAL, "вулиця Північна"),
        Way(RoadClass.RESIDENTIAL, "вулиця Західна"),
        Way(RoadClass.SECONDARY, "вулиця Центральна"),
        Way(RoadClass.RESIDENTIAL, "вулиця Східна"),
    )

    fun write(f: File, step: Double = 0.002): File {
        val from = IntArray(12); val to = IntArray(12); val way = IntArray(12)
        // Example: r=1, c=0 gives edge 2 from vertex 3 to 4 on way 1.
        for (r in 0..2) for (c in 0..1) { val e = r * 2 + c; from[e] = r * 3 + c; to[e] = r * 3 + c + 1; way[e] = r }
        // Example: c=1, r=1 gives edge 9 from vertex 4 to 7 on way 4.
        for (c in 0..2) for (r in 0..1) { val e = 6 + c * 2 + r; from[e] = r * 3 + c; to[e] = (r + 1) * 3 + c; way[e] = 3 + c }
        val vp = (0 until 9).map { pos(it / 3, it % 3, step) }
        val len = DoubleArray(12) { Geo.distance(vp[from[it]], vp[to[it]]) }
        val flags = RoadGraph.W_URBAN or RoadGraph.W_CAR
        // The length is cut to whole decimetres before costing, so the time matches the stored
        // eLenDm value.
        val time = IntArray(12) { val w = WAYS[way[it]]; EdgeCost.timeDs(w.cls, w.kmh, (len[it] * 10).toInt() / 10.0, 0, 1, flags, 1) }

        // Index 0 holds the empty string, and str maps every empty value to it. A non-empty value
        // is appended on each call, even if it repeats.
        val strings = arrayListOf("")
        fun str(s: String) = if (s.isEmpty()) 0 else { strings += s; strings.size - 1 }
        // Eight ints per way: name, ref and lanes string ids, then five zeros.
        val wStr = WAYS.flatMap { listOf(str(it.name), str(it.ref), str(it.lanes), 0, 0, 0, 0, 0) }
        val bytes = strings.map { it.toByteArray() }
        // Prefix sums: string i occupies bytes strOff[i] until strOff[i+1] of strBytes, so ""
        // spans 0 to 0.
        val strOff = IntArray(bytes.size + 1).also { for (i in bytes.indices) it[i + 1] = it[i] + bytes[i].size }

        // Arc a = edge*2+dir; a transition a→b is entering b at the vertex where a ends.
        fun end(a: Int) = if (a % 2 == 0) to[a / 2] else from[a / 2]
        // Even arcs run from→to and odd arcs run back. For example, arc 4 runs 3→4 and arc 5 runs
        // 4→3.
        fun start(a: Int) = if (a % 2 == 0) from[a / 2] else to[a / 2]
        // Twelve edges, two directions each.
        val n = 24
        val out = Array(n) { HashMap<Int, IntArray>() }   // target → (weight, data)
        val inn = Array(n) { HashMap<Int, IntArray>() }
        fun add(u: Int, v: Int, w: Int, d: Int) {
            // Only the cheapest link per pair survives: a weight no lower than the stored one is
            // dropped. The inn mirror lets contraction find predecessors.
            if ((out[u][v]?.get(0) ?: Int.MAX_VALUE) <= w) return
            out[u][v] = intArrayOf(w, d); inn[v][u] = intArrayOf(w, d)
        }
        // A move is allowed onto any other edge that starts where arc a ends, so there are no
        // U-turns on the same edge. The weight is the time of edge b, and the data is b itself.
        for (a in 0 until n) for (b in 0 until n) if (a / 2 != b / 2 && end(a) == start(b)) add(a, b, time[b / 2], b)
        // Contraction in id order, each node bridged by shortcuts (data -via-1) between its higher neighbours.
        for (w in 0 until n) for ((u, wu) in inn[w].filterKeys { it > w }) for ((v, wv) in out[w].filterKeys { it > w })
            // Nodes are contracted in id order. Every pair of higher-id neighbours of w gets a
            // shortcut through w unless a cheaper link exists. The data -w-1 encodes w so that it
            // stays negative even for w = 0.
            if (u != v) add(u, v, wu[0] + wv[0], -w - 1)
        val up = Array(n) { ArrayList<IntArray>() }; val down = Array(n) { ArrayList<IntArray>() }
        // Both lists are indexed by the lower node: upward links sit under their source, and
        // downward links sit under their target along with their source id.
        for (u in 0 until n) for ((v, wd) in out[u]) if (v > u) up[u] += intArrayOf(v, wd[0], wd[1]) else down[v] += intArrayOf(u, wd[0], wd[1])
        // CSR offsets: node i's entries span first[i] until first[i+1].
        fun first(l: Array<ArrayList<IntArray>>) = IntArray(n + 1).also { for (i in 0 until n) it[i + 1] = it[i] + l[i].size }
        // Flattens one field of every entry in node order, matching first.
        fun col(l: Array<ArrayList<IntArray>>, k: Int) = l.flatMap { x -> x.map { it[k] } }.toIntArray()

        // Edges incident to each vertex, in edge-id order.
        val inc = (0 until 9).map { v -> (0 until 12).filter { from[it] == v || to[it] == v } }
        val cells = sortedMapOf<Int, MutableSet<Int>>()
        for (e in 0 until 12) {
            val a = vp[from[e]]; val b = vp[to[e]]
            // Each edge is entered in every grid cell its bounding box touches. Sorted containers
            // keep the cell ids and the edges per cell ascending.
            for (r in RoadGraph.cellRow(minOf(a.lat, b.lat))..RoadGraph.cellRow(maxOf(a.lat, b.lat)))
                for (c in RoadGraph.cellCol(minOf(a.lon, b.lon))..RoadGraph.cellCol(maxOf(a.lon, b.lon)))
                    cells.getOrPut(r * RoadGraph.GRID_COLS + c) { sortedSetOf() } += e
        }
        // On row 1, between vertex 3 and vertex 4, 80% of the way toward 4 in longitude.
        val bump = LatLon(vp[3].lat, vp[3].lon * 0.2 + vp[4].lon * 0.8)
        // Degrees become integer units of 1e-7, rounded.
        fun e7(v: Double) = Math.round(v * 1e7).toInt()
        fun ints(vararg v: Int) = v

        val sec = linkedMapOf(
            "vLat" to IntArray(9) { e7(vp[it].lat) }, "vLon" to IntArray(9) { e7(vp[it].lon) },
            "vOrig" to IntArray(9) { it }, "vFlags" to IntArray(9), "vCopyEdge" to IntArray(9) { -1 },
            "cpFirst" to IntArray(10), "cpList" to IntArray(0),
            "eFrom" to from, "eTo" to to, "eWay" to way, "eLenDm" to IntArray(12) { (len[it] * 10).toInt() },
            "eGeomStart" to IntArray(13), "eFlags" to IntArray(12) { RoadGraph.E_FWD or RoadGraph.E_BWD },
            "gLat" to IntArray(0), "gLon" to IntArray(0),
            "wCls" to IntArray(6) { WAYS[it].cls.ordinal }, "wFlags" to IntArray(6) { flags },
            "wMaxspeed" to IntArray(6) { WAYS[it].kmh }, "wLanes" to IntArray(6) { if (it == 1) 3 else 1 },
            "wStr" to wStr.toIntArray(),
            "incFirst" to IntArray(10).also { for (v in 0 until 9) it[v + 1] = it[v] + inc[v].size },
            "incEdge" to inc.flatten().toIntArray(),
            "upFirst" to first(up), "upTarget" to col(up, 0), "upWeight" to col(up, 1), "upData" to col(up, 2),
            "downFirst" to first(down), "downSource" to col(down, 0), "downWeight" to col(down, 1), "downData" to col(down, 2),
            "jVertex" to IntArray(0), "jRef" to IntArray(0), "jName" to IntArray(0),
            "sigLat" to IntArray(0), "sigLon" to IntArray(0), "sigEdge" to IntArray(0),
            "gridCells" to cells.keys.toIntArray(),
            "gridFirst" to IntArray(cells.size + 1).also { var i = 0; for (s in cells.values) { it[i + 1] = it[i] + s.size; i++ } },
            "gridEdges" to cells.values.flatten().toIntArray(),
            "strOff" to strOff,
            "lmLat" to ints(e7(bump.lat)), "lmLon" to ints(e7(bump.lon)), "lmKind" to ints(RoadGraph.LM_BUMP),
            "lmEdge" to ints(2), "lmRef" to ints(0),
        )
        val strBytes = bytes.fold(ByteArray(0)) { acc, b -> acc + b }
        // One more section for strBytes.
        val count = sec.size + 1
        // The header is four ints (16 bytes). Each table entry is 32 bytes: a 16-byte name padded
        // with zeros, then an 8-byte offset and an 8-byte size.
        var off = 16 + 32 * count
        val buf = ByteBuffer.allocate(off + sec.values.sumOf { it.size * 4 } + strBytes.size).order(ByteOrder.LITTLE_ENDIAN)
        buf.putInt(RoadGraph.MAGIC).putInt(RoadGraph.VERSION).putInt(RoadGraph.PROFILE_CAR or RoadGraph.EDGE_BASED).putInt(count)
        // Records the current offset, then advances it, so each section starts right where the
        // previous one ends.
        fun entry(name: String, size: Int) { buf.put(name.toByteArray().copyOf(16)).putLong(off.toLong()).putLong(size.toLong()); off += size }
        for ((name, v) in sec) entry(name, v.size * 4)
        entry("strBytes", strBytes.size)
        // Data is written in the order the entries were made, so the offsets line up.
        for (v in sec.values) v.forEach { buf.putInt(it) }
        buf.put(strBytes)
        f.writeBytes(buf.array())
        return f
    }
}
