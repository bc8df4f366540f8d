/*
 * Opens a memory-mapped binary road graph and gives indexed access to its sections, which are
 * stored as parallel arrays of little-endian ints. The constructor checks the magic number and
 * version and reads the profile and edge-based bit from the meta word. It then walks the section
 * directory and slices each named window into an IntBuffer; only the string bytes stay a raw
 * ByteBuffer. Vertex, edge, way, string, landmark, junction and grid accessors read those buffers
 * by index. Several of them binary-search sorted sections, so the file must keep per-direction
 * speeds, grid cells, junctions and landmarks sorted by key. Edge travel time combines way class,
 * directional maxspeed, length, the signal flag, the profile, the way flags and the cost rule set
 * through EdgeCost.
 */
package ua.zalneria.core.route

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.IntBuffer
import java.nio.channels.FileChannel

import kotlin.math.cos

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame

/**
 * Бинарный SoA-граф + CH-иерархия + адрес-данные.
 * Читается через mmap; секции — именованные окна в общем буфере.
 */
class RoadGraph private constructor(private val buf: ByteBuffer) {

    /**
     * Low byte of the header meta word; it is passed unchanged to EdgeCost.timeDs.
     */
    val profile: Int
    /**
     * True when the meta word has the EDGE_BASED bit (256), which sits just above the profile
     * byte.
     */
    val edgeBased: Boolean

    // буферы секций по имени
    private val sections =
        HashMap<String, IntBuffer>()

    // типизированные view-buffer'ы поверх секций
    private fun section(name: String): java.nio.IntBuffer =
        sections[name] ?: error("нет секции $name")
    /**
     * The only section kept byte-addressed; string i occupies bytes strOffsets[i] until
     * strOffsets[i + 1].
     */
    private val strBytes: java.nio.ByteBuffer
    /**
     * Needs one entry more than the number of strings, because string() also reads the entry after
     * the index.
     */
    private val strOffsets: java.nio.IntBuffer
    private val vLat: java.nio.IntBuffer
    private val vLon: java.nio.IntBuffer
    /**
     * Maps every vertex, copy or not, to its physical node; copies, incidence and junctions are
     * all keyed by that node.
     */
    private val vOrig: java.nio.IntBuffer
    private val vFlags: java.nio.IntBuffer
    /**
     * For a copy vertex, the edge that arrives into it; arrivalVertex matches against this value.
     */
    private val vCopyEdge: java.nio.IntBuffer
    /**
     * CSR layout: the copies of physical node o are cpList[cpFirst[o] until cpFirst[o + 1]].
     */
    private val cpFirst: java.nio.IntBuffer
    private val cpList: java.nio.IntBuffer
    private val eFrom: java.nio.IntBuffer
    private val eTo: java.nio.IntBuffer
    private val eWay: java.nio.IntBuffer
    /**
     * Edge length in decimetres; edgeLengthM divides by 10, so 1234 becomes 123.4 m.
     */
    private val eLenDm: java.nio.IntBuffer
    /**
     * CSR offsets into gLat/gLon with one trailing entry, so eGeomStart[edge + 1] is valid for the
     * last edge as well.
     */
    private val eGeomStart: java.nio.IntBuffer
    private val eFlags: java.nio.IntBuffer
    private val gLat: java.nio.IntBuffer
    private val gLon: java.nio.IntBuffer
    private val wCls: java.nio.IntBuffer
    private val wFlags: java.nio.IntBuffer
    private val wMaxspeed: java.nio.IntBuffer
    private val wLanes: java.nio.IntBuffer
    /**
     * Eight string indices per way: name, ref, turn lanes fwd/bwd, destination fwd/bwd and
     * destination ref fwd/bwd.
     */
    private val wStr: java.nio.IntBuffer
    /**
     * Two ints per way, the high word first and then the low word.
     */
    private val wOsmId: java.nio.IntBuffer?  // opt-секция, может отсутствовать
    private val wDirWay: java.nio.IntBuffer? // opt-секции per-direction maxspeed
    private val wDirFwd: java.nio.IntBuffer?
    private val wDirBwd: java.nio.IntBuffer?
    private val incFirst: java.nio.IntBuffer
    private val incEdge: java.nio.IntBuffer
    /** CH-иерархия: восходящие и нисходящие рёбра. */
    val upFirst: java.nio.IntBuffer
    val upTarget: java.nio.IntBuffer
    val upWeight: java.nio.IntBuffer
    val upData: java.nio.IntBuffer
    val downFirst: java.nio.IntBuffer
    val downSource: java.nio.IntBuffer
    val downWeight: java.nio.IntBuffer
    val downData: java.nio.IntBuffer
    /**
     * Physical node ids sorted ascending for junctionOf; jRef and jName hold string indices at the
     * same position.
     */
    private val jVertex: java.nio.IntBuffer
    private val jRef: java.nio.IntBuffer
    private val jName: java.nio.IntBuffer
    /** Светофоры. */
    val signalLat: java.nio.IntBuffer
    val signalLon: java.nio.IntBuffer
    val signalEdge: java.nio.IntBuffer
    /**
     * Sorted cell keys of the form row * GRID_COLS + col; gridFirst gives, per found index, a CSR
     * range in gridEdges.
     */
    private val gridCells: java.nio.IntBuffer
    private val gridFirst: java.nio.IntBuffer
    private val gridEdges: java.nio.IntBuffer

    /** Ориентиры маршрута (opt-секции): сортированы по ребру — landmarksOn()
     *  берёт непрерывный диапазон. Бамп-точки — класс LM_BUMP. */
    val lmLat: java.nio.IntBuffer
    val lmLon: java.nio.IntBuffer
    val lmKind: java.nio.IntBuffer
    val lmEdge: java.nio.IntBuffer
    val lmRef: java.nio.IntBuffer

    /** Набор правил стоимости рёбер (секция costRules; без неё — 1). */
    val costRules: Int

    /** Есть ли в графе дороги с флагом W_URBAN. */
    val hasUrbanFlags: Boolean by lazy { (0 until wFlags.limit()).any { wFlags[it] and W_URBAN != 0 } }

    /** Кол-во узлов в CH-графе. */
    val chNodeCount: Int get() = upFirst.limit() - 1

    /**
     * Taken from the limits of vLat and eFrom at the end of init.
     */
    val vertexCount: Int
    val edgeCount: Int

    init {
        // The header reads below use buf directly, so its byte order must be set before the first
        // getInt.
        buf.order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val magic = buf.getInt(0)
        require(magic == MAGIC) { "не граф навигатора" }
        val ver = buf.getInt(4)
        require(ver == VERSION) {
            "версия графа $ver, нужна $VERSION"
        }
        val meta = buf.getInt(8)
        profile = meta and 0xFF
        edgeBased = (meta and EDGE_BASED) != 0
        // The 16-byte header holds magic, version, meta and section count, and the 32-byte
        // directory entries start at offset 16.
        val secCount = buf.getInt(12)
        var strOff = 0; var strLen = 0
        var p = 16
        repeat(secCount) {
            // The name is a NUL-padded 16-byte field; ISO_8859_1 turns each byte into exactly one
            // char.
            val name = ByteArray(16) { buf.get(p + it) }.toString(Charsets.ISO_8859_1)
                .trimEnd('\u0000')
            // Offset and byte length are stored as 64-bit values and narrowed with toInt.
            val off = buf.getLong(p + 16).toInt()
            val length = buf.getLong(p + 24).toInt()
            p += 32
            // If a name repeats, the later entry replaces the earlier one in the map, or in
            // strOff/strLen.
            if (name == "strBytes") { strOff = off; strLen = length }
            else sections[name] = buf.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN)
                .apply { position(off); limit(off + length) }
                .slice().order(java.nio.ByteOrder.LITTLE_ENDIAN).asIntBuffer()
        }
        strBytes = buf.duplicate().run { position(strOff); limit(strOff + strLen); slice() }
        // section() throws through error() for any required section that is absent, so opening a
        // graph without one fails here.
        vLat = section("vLat"); vLon = section("vLon"); vOrig = section("vOrig")
        vFlags = section("vFlags"); vCopyEdge = section("vCopyEdge")
        cpFirst = section("cpFirst"); cpList = section("cpList")
        eFrom = section("eFrom"); eTo = section("eTo"); eWay = section("eWay")
        eLenDm = section("eLenDm"); eGeomStart = section("eGeomStart"); eFlags = section("eFlags")
        gLat = section("gLat"); gLon = section("gLon")
        wCls = section("wCls"); wFlags = section("wFlags"); wMaxspeed = section("wMaxspeed")
        wLanes = section("wLanes"); wStr = section("wStr")
        // Optional sections are read straight from the map and stay null when absent.
        wOsmId = sections["wOsmId"]
        wDirWay = sections["wDirWay"]; wDirFwd = sections["wDirFwd"]; wDirBwd = sections["wDirBwd"]
        incFirst = section("incFirst"); incEdge = section("incEdge")
        upFirst = section("upFirst"); upTarget = section("upTarget")
        upWeight = section("upWeight"); upData = section("upData")
        downFirst = section("downFirst"); downSource = section("downSource")
        downWeight = section("downWeight"); downData = section("downData")
        jVertex = section("jVertex"); jRef = section("jRef"); jName = section("jName")
        signalLat = section("sigLat"); signalLon = section("sigLon"); signalEdge = section("sigEdge")
        gridCells = section("gridCells"); gridFirst = section("gridFirst"); gridEdges = section("gridEdges")
        strOffsets = section("strOff")
        // ориентиры маршрута опциональны: отсутствие даёт пустые буферы
        val empty = java.nio.IntBuffer.allocate(0)
        lmLat = sections["lmLat"] ?: empty; lmLon = sections["lmLon"] ?: empty
        lmKind = sections["lmKind"] ?: empty; lmEdge = sections["lmEdge"] ?: empty
        lmRef = sections["lmRef"] ?: empty
        // The first int of costRules when that section exists and is non-empty, otherwise 1.
        costRules = sections["costRules"]?.takeIf { it.limit() > 0 }?.get(0) ?: 1
        vertexCount = vLat.limit(); edgeCount = eFrom.limit()
    }

    // --- доступ к графу ---

    /** Максимальная скорость way: per-direction оверрайд, если есть,
     *  иначе way-максимум. dir 0=fwd, 1=bwd. */
    fun wayMaxspeed(way: Int, dir: Int): Int {
        // Binary search over wDirWay: for way 42 with a fwd override of 60 at the matching index,
        // dir 0 returns 60. A zero there falls back to wMaxspeed[42].
        val dw = wDirWay
        if (dw != null && dw.limit() > 0) {
            var lo = 0; var hi = dw.limit() - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val w = dw[mid]
                when {
                    w == way -> {
                        val that = if (dir == 0) (wDirFwd?.get(mid) ?: 0) else (wDirBwd?.get(mid) ?: 0)
                        if (that > 0) return that
                        // Leaves the loop, not the function, so control reaches the way-wide
                        // maxspeed; an absent wDirFwd/wDirBwd also reads as 0.
                        break  // оверрайда на эту сторону нет — way-max
                    }
                    w < way -> lo = mid + 1
                    else -> hi = mid - 1
                }
            }
        }
        return wMaxspeed[way]
    }

    fun wayMaxspeed(way: Int): Int = wMaxspeed[way]

    fun wayLanes(way: Int): Int = wLanes[way]

    fun string(index: Int): String {
        // Index 0 or below yields an empty string without touching strOffsets.
        if (index <= 0) return ""
        val s = strOffsets[index]
        val e = strOffsets[index + 1]
        // Absolute get() reads leave the position of the shared strBytes unchanged.
        val bytes = ByteArray(e - s) { strBytes.get(s + it) }
        return bytes.toString(Charsets.UTF_8)
    }

    /**
     * Coordinates are stored as degrees × 1e7, so 504500000 becomes 50.45.
     */
    fun vertexPos(v: Int): LatLon =
        LatLon(vLat[v] / 1e7, vLon[v] / 1e7)

    fun vLatE7(v: Int) = vLat[v]
    fun vLonE7(v: Int) = vLon[v]

    /** Исходный физический узел вершины (для edge-based). */
    fun origVertex(v: Int) = vOrig[v]

    /** Все узлы одного физического узла (сам + копии). */
    fun withCopies(v: Int): IntArray {
        // Starts from the physical node, so a copy and its original return the same array; with
        // cpFirst[5]=2 and cpFirst[6]=4 the result is [5, cpList[2], cpList[3]].
        val orig = origVertex(v)
        val out = IntArray(1 + (cpFirst[orig + 1] - cpFirst[orig]))
        out[0] = orig
        for (i in cpFirst[orig] until cpFirst[orig + 1]) out[1 + (i - cpFirst[orig])] = cpList[i]
        return out
    }

    /**
     * Slot 1 of the way's eight string indices; wayName reads slot 0.
     */
    fun wayRef(way: Int): String = string(wStr[way * 8 + 1])
    fun wayName(way: Int): String = string(wStr[way * 8])

    /** Строка полос поворота way по направлению [dir]. */
    fun wayTurnLanes(way: Int, dir: Int): String = string(wStr[way * 8 + 2 + dir])

    /** `destination`/`destination:ref` — ПОДПИСЬ НА ЗНАКЕ поворота, не титул дороги. */
    fun wayDestination(way: Int, dir: Int): String = string(wStr[way * 8 + 4 + dir])
    fun wayDestinationRef(way: Int, dir: Int): String = string(wStr[way * 8 + 6 + dir])

    /** OSM-id way; null, если секции wOsmId нет. */
    fun wayOsmId(way: Int): Long? {
        val buf = wOsmId ?: return null
        // The low word is masked so that a negative int such as -1 adds 0xFFFFFFFF instead of
        // sign-extending over the high word.
        return (buf[way * 2].toLong() shl 32) or (buf[way * 2 + 1].toLong() and 0xFFFFFFFFL)
    }

    /** Копия вершины [v], в которую приходит ребро [edge]; если такой нет — сам исходный узел. */
    fun arrivalVertex(v: Int, edge: Int): Int {
        // Linear scan over the copies of the physical node; the first copy whose recorded arrival
        // edge matches wins.
        val orig = origVertex(v)
        for (i in cpFirst[orig] until cpFirst[orig + 1]) {
            val cp = cpList[i]
            if (vCopyEdge[cp] == edge) return cp
        }
        return orig
    }

    /**
     * Расстояние в метрах от [from] до ближайшего bump-ориентира на ребре,
     * лежащего впереди по ходу ([dir]: 0=from→to, 1=to→from); null — такого нет.
     */
    fun bumpAhead(edge: Int, dir: Int, from: LatLon): Double? {
        // The vertex the travel is heading towards: eTo for dir 0, eFrom for dir 1.
        val approachTarget = if (dir == 0) edgeTo(edge) else edgeFrom(edge)
        val approachSide = vertexPos(approachTarget)
        val travel = Geo.distance(from, approachSide)
        var best: Double? = null
        for (i in landmarksOn(edge)) {
            if (lmKind[i] != RoadGraph.LM_BUMP) continue
            val pos = LatLon(lmLat[i] / 1.0e7, lmLon[i] / 1.0e7)
            val fromHere = Geo.distance(from, pos)
            val snapError = Geo.distance(pos, approachSide)
            // Keeps bumps no farther than travel + 3 m from the approached end and more than 3 m
            // from the current point. At 100 m before the end, a bump 105 m from the end (behind
            // us) fails 105 < 103.
            if (snapError < 3 + travel && fromHere > 3.0) {
                if (best == null || fromHere < best) best = fromHere
            }
        }
        return best
    }

    /** Все bump-ориентиры в радиусе [radius] от точки, без повторов. */
    fun bumpsNear(p: LatLon, radius: Double): List<LatLon> {
        val out = ArrayList<LatLon>()
        val seen = HashSet<Long>()
        // edgesNear returns distinct edges, but the same bump can be attached to several edges,
        // hence the key set.
        for (edge in edgesNear(p, radius)) {
            for (i in landmarksOn(edge)) {
                if (lmKind[i] != RoadGraph.LM_BUMP) continue
                // Dedup key from e7 coordinates divided by 1000, so bumps falling into the same
                // bucket of about 1e-4 degrees count as one.
                val key = lmLat[i].toLong() / 1_000 * 1_000_000L + lmLon[i] / 1_000
                if (seen.add(key)) out.add(LatLon(lmLat[i] / 1.0e7, lmLon[i] / 1.0e7))
            }
        }
        return out
    }

    /** Ориентиры, привязанные к ребру — диапазон индексов в lm*-секциях. */
    fun landmarksOn(edge: Int): IntRange {
        // Lower-bound search for the first landmark with lmEdge >= edge, which relies on lmEdge
        // being sorted; an empty section yields 0 until 0.
        var lo = 0; var hi = lmEdge.limit()
        while (lo < hi) { val mid = (lo + hi) ushr 1; if (lmEdge[mid] < edge) lo = mid + 1 else hi = mid }
        var end = lo
        // Extends over the run of equal edge ids to form a half-open range.
        while (end < lmEdge.limit() && lmEdge[end] == edge) end++
        return lo until end
    }

    /** Смещение ближайшей к точке позиции на ребре от начала ребра вдоль него, МЕТРЫ. */
    fun offsetOnEdge(edge: Int, p: LatLon): Double {
        val pts = edgePoints(edge)
        // The frame is centred on p, so p is the origin and its projection onto segment a→b is t =
        // (-a·d)/|d|², clamped to [0, 1].
        val frame = LocalFrame(p)
        var best = Double.MAX_VALUE
        var bestAlong = 0.0
        var along = 0.0
        for (i in 1 until pts.size) {
            val a = frame.toEnu(pts[i - 1]); val b = frame.toEnu(pts[i])
            val dx = b[0] - a[0]; val dy = b[1] - a[1]
            val seg2 = dx * dx + dy * dy
            // Near-zero-length segments take t = 0 to avoid dividing by about 0.
            val t = if (seg2 < 1e-9) 0.0
                    else ((-a[0] * dx + -a[1] * dy) / seg2).coerceIn(0.0, 1.0)
            val px = a[0] + dx * t; val py = a[1] + dy * t
            val dist = kotlin.math.sqrt(px * px + py * py)
            // Strict < keeps the earlier segment on ties. With segments of 10 m and 20 m and the
            // nearest point at t = 0.5 on the second, the result is 10 + 10 = 20 m.
            if (dist < best) { best = dist; bestAlong = along + kotlin.math.sqrt(seg2) * t }
            along += kotlin.math.sqrt(seg2)
        }
        return bestAlong
    }

    /** Точки ребра в e7 — в `outLat`/`outLon` (предварительно очищаются). */
    fun edgePointsE7(edge: Int, outLat: IntArrayList, outLon: IntArrayList) {
        // Same point order as edgePoints: start vertex, intermediate geometry, end vertex.
        outLat.clear(); outLon.clear()
        outLat.add(vLat[eFrom[edge]]); outLon.add(vLon[eFrom[edge]])
        for (i in eGeomStart[edge] until eGeomStart[edge + 1]) {
            outLat.add(gLat[i]); outLon.add(gLon[i])
        }
        outLat.add(vLat[eTo[edge]]); outLon.add(vLon[eTo[edge]])
    }

    /** Полилиния ребра: начальная вершина, промежуточная геометрия, конечная вершина. */
    fun edgePoints(edge: Int): List<LatLon> {
        val from = eFrom[edge]; val to = eTo[edge]
        val s = eGeomStart[edge]; val e = eGeomStart[edge + 1]
        val pts = ArrayList<LatLon>(e - s + 2)
        pts.add(vertexPos(from))
        for (i in s until e) pts.add(LatLon(gLat[i] / 1e7, gLon[i] / 1e7))
        pts.add(vertexPos(to))
        return pts
    }

    /** На вершине — светофор. */
    fun hasSignal(v: Int): Boolean = vFlags[v] and V_SIGNAL != 0

    /**
     * wCls stores the ordinal of the RoadClass entry.
     */
    fun wayClass(way: Int): RoadClass = RoadClass.entries[wCls[way]]
    fun wayFlags(way: Int): Int = wFlags[way]

    // --- рёбра ---

    fun edgeFrom(edge: Int): Int = eFrom[edge]
    fun edgeTo(edge: Int): Int = eTo[edge]
    fun edgeWay(edge: Int): Int = eWay[edge]
    fun edgeLengthM(edge: Int): Double = eLenDm[edge] / 10.0

    /** Разрешён ли проезд по ребру в направлении 0=from→to, 1=to→from. */
    fun edgeAllowed(edge: Int, dir: Int): Boolean =
        eFlags[edge] and (if (dir == 0) E_FWD else E_BWD) != 0

    /** Инцидентные рёбра физического узла вершины. */
    fun incidentEdges(v: Int): IntArray {
        // Uses the physical node, so every copy of a node shares one incidence list.
        val orig = origVertex(v)
        val s = incFirst[orig]; val len = incFirst[orig + 1] - s
        return IntArray(len) { incEdge[s + it] }
    }

    /** Ребро в малой компоненте связности. */
    fun edgeInSmallComponent(edge: Int): Boolean = eFlags[edge] and E_SMALL != 0

    /** Диапазон индексов промежуточной геометрии ребра в gLat/gLon. */
    fun edgeGeomRange(edge: Int): Pair<Int, Int> {
        // Half-open: first is inclusive, second exclusive.
        val start = eGeomStart[edge]; return Pair(start, eGeomStart[edge + 1])
    }

    // --- пространственный индекс (рёбра в ~окрестности точки, для snap) ---

    /** Рёбра из ячеек сетки, покрывающих квадрат радиуса [radiusMeters] вокруг точки; сортированы, без повторов. */
    fun edgesNear(p: LatLon, radiusMeters: Double): IntArray {
        // About 111320 m per degree of latitude; longitude degrees shrink by cos(lat). A radius of
        // 556.6 m gives dLat = 0.005, exactly one grid row.
        val dLat = radiusMeters / 111_320.0
        val dLon = radiusMeters / (111_320.0 * cos(Math.toRadians(p.lat)))
        val rLo = cellRow(p.lat - dLat); val rHi = cellRow(p.lat + dLat)
        val cLo = cellCol(p.lon - dLon); val cHi = cellCol(p.lon + dLon)
        val res = IntArrayList()
        // Row and column are clamped in cellRow/cellCol, so points outside the grid scan border
        // cells only.
        for (r in rLo..rHi) for (c in cLo..cHi) {
            val cell = r * GRID_COLS + c
            // ищем ячейку по ключу в сортированном gridCells
            val idx = findCell(cell)
            if (idx >= 0) {
                for (k in gridFirst[idx] until gridFirst[idx + 1]) res.add(gridEdges[k])
            }
        }
        // An edge stored in several covered cells would otherwise appear once per cell.
        return res.toSortedDistinct()
    }

    /**
     * Returns the position of the key in gridCells or -1; callers read gridFirst[idx + 1], which
     * needs a trailing entry.
     */
    private fun findCell(cell: Int): Int {
        var lo = 0; var hi = gridCells.limit() - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val v = gridCells[mid]
            when {
                v == cell -> return mid
                v < cell -> lo = mid + 1
                else -> hi = mid - 1
            }
        }
        return -1
    }

    // --- адресный индекс ---

    /** (ref, name) перекрёстка в физическом узле вершины; null — нет данных. */
    fun junctionOf(vertex: Int): Pair<String, String>? {
        // Looks up the physical node, so copies share the junction data of their original.
        val orig = origVertex(vertex)
        var lo = 0; var hi = jVertex.limit() - 1
        while (lo <= hi) {
            val mid = (lo + hi) ushr 1
            val v = jVertex[mid]
            when {
                v == orig -> return Pair(string(jRef[mid]), string(jName[mid]))
                v < orig -> lo = mid + 1
                else -> hi = mid - 1
            }
        }
        return null
    }

    /**
     * Touch всех секций из [names] — читаем по элементу раз в 1024 (= 4 KB страница),
     * чтобы подтянуть страницы mapping'а.
     *
     * Возвращает sum для предотвращения JIT-elide'а.
     */
    fun touchSections(names: Collection<String>): Long {
        // Steps 1024 ints, which is 4096 bytes, per read; names not in the map are skipped.
        var sum = 0L
        for (n in names) {
            val buf = sections[n] ?: continue
            val len = buf.limit()
            var i = 0
            while (i < len) { sum += buf[i]; i += 1024 }
        }
        return sum
    }

    /** Время проезда ребра (дс) по классу, скорости, длине и светофору. */
    fun edgeTimeDs(edge: Int, dir: Int): Int {
        // The signal comes from the edge flag E_SIGNAL, not from the vertex flag V_SIGNAL.
        val way = edgeWay(edge)
        val signal = if (eFlags[edge] and E_SIGNAL != 0) 1 else 0
        return EdgeCost.timeDs(wayClass(way), wayMaxspeed(way, dir), edgeLengthM(edge), signal, profile,
            wayFlags(way), costRules)
    }

    companion object {
        /**
         * FileChannel.map rejects sizes above Integer.MAX_VALUE; the mapping stays valid after use
         * closes the file.
         */
        @Throws(IOException::class)
        fun open(f: File): RoadGraph =
            RandomAccessFile(f, "r").use { raf ->
                RoadGraph(raf.channel.map(FileChannel.MapMode.READ_ONLY, 0, raf.length()))
            }

        const val MAGIC = 0x4A414731
        const val VERSION = 1
        /**
         * Bit 8 of the meta word, above the profile byte.
         */
        const val EDGE_BASED = 256

        const val PROFILE_CAR = 1
        const val PROFILE_FOOT = 2
        const val PROFILE_BIKE = 3

        /**
         * Edge flag bits; edgeAllowed tests E_FWD for dir 0 and E_BWD for dir 1.
         */
        const val E_FWD = 1
        const val E_BWD = 2
        const val E_SIGNAL = 4
        const val E_SMALL = 8

        const val V_SIGNAL = 1
        const val V_SPLIT = 2

        /**
         * Way flag bits in wFlags; wayFlags passes them to EdgeCost, and W_URBAN drives
         * hasUrbanFlags.
         */
        const val W_ONEWAY_FWD = 1
        const val W_ONEWAY_BWD = 2
        const val W_ROUNDABOUT = 4
        const val W_TOLL = 8
        const val W_TUNNEL = 16
        const val W_BRIDGE = 32
        const val W_CAR = 64
        const val W_FOOT = 128
        const val W_UNPAVED = 256
        const val W_BIKE = 512
        const val W_BIKE_CONTRA = 1024
        const val W_BIKE_LANE = 2048
        const val W_URBAN = 4096
        const val W_LIMIT_UNSURE = 8192
        const val W_SLOW_TAG = 16384

        /** Вид ориентира — bump. */
        const val LM_BUMP = 3

        /**
         * Cells are 0.005° of latitude by 0.0075° of longitude from origin 44°N 22°E. With 2600
         * columns and 2000 rows, the grid spans 22–41.5°E and 44–54°N.
         */
        const val GRID_DLAT = 0.005; const val GRID_DLON = 0.0075
        const val GRID_LAT0 = 44.0;  const val GRID_LON0 = 22.0
        const val GRID_COLS = 2600

        /**
         * toInt truncates and the result is then clamped; latitude 50.4512 gives 6.4512 / 0.005 =
         * 1290.24, so row 1290.
         */
        fun cellRow(lat: Double): Int =
            ((lat - GRID_LAT0) / GRID_DLAT).toInt().coerceIn(0, 1999)
        /**
         * Longitude 30.5234 gives 8.5234 / 0.0075 = 1136.45, so column 1136; values past either
         * side clamp to 0 or 2599.
         */
        fun cellCol(lon: Double): Int =
            ((lon - GRID_LON0) / GRID_DLON).toInt().coerceIn(0, GRID_COLS - 1)
    }
}
