/*
 * Matches a fused navigation estimate to directed edges of the road graph and turns the match into
 * measurements for the estimator. Each step call scores candidates by distance in the error
 * ellipse, by heading agreement and by a transition prior built from the previous step's
 * candidates. It can also extend a road it was confidently following past that road's end,
 * normalises against an off-road hypothesis, merges near-duplicate candidates and tracks a
 * confidence streak. A confident match yields a road constraint and possibly a signal landmark,
 * and the same step also runs turn and roundabout detectors over short heading histories.
 * onTransition and onBump are called separately and rely on the state that step leaves behind, so
 * calls must come in time order, and reset restarts everything.
 */
package ua.zalneria.core.route

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.LandmarkFix
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.model.RoadConstraint
import ua.zalneria.core.model.TransitionEvent
import ua.zalneria.core.model.TransitionKind
import ua.zalneria.core.motion.MotionMode

/**
 * Сопоставление с картой. Кандидаты — рёбра графа вблизи оценки; веса кандидатов —
 * Махаланобис по положению × совпадение курса × вероятность перехода.
 */
class MapMatcher(private val g: RoadGraph) {

    /**
     * One heading and speed sample for roundabout detection; rbHist keeps those from the last 30
     * s.
     */
    data class Rb(val t: Long, val heading: Double, val speed: Double)
    /**
     * One sample for turn detection, kept in hist for up to 15 s; its position and sigma let the
     * turn midpoint carry its own search radius.
     */
    data class HistPoint(val t: Long, val pos: LatLon, val heading: Double,
                         val sigma: Double, val speed: Double)

    /** Кандидаты предыдущего шага. */
    private var prev: List<RoadCandidate> = emptyList()

    /** Результат последнего шага — поверхность отладки/телеметрии. */
    var last: MatchResult? = null; private set
    /**
     * Best candidate of the previous step; step compares the new best against it to decide whether
     * the confidence streak continues.
     */
    private var prevBest: RoadCandidate? = null
    /**
     * Count of consecutive steps whose best-road mass reached 0.9; two or more makes the match
     * confident.
     */
    private var streak = 0
    /**
     * Set on every confident step and cleared only by a step with streak 0 and no follow
     * extension, so a single weak step keeps it.
     */
    private var follow: Pair<Int, Int>? = null   // ребро и направление, за которыми идёт след
    /**
     * Time the vehicle first reported stopping while confidently matched; null whenever that
     * breaks, which restarts the 3 s wait for a signal fix.
     */
    private var stationarySinceT: Long? = null
    private val hist = ArrayDeque<HistPoint>()
    /**
     * Half of Long.MIN_VALUE, so that s.t minus it cannot overflow and the 8 s cooldown is open
     * from the start; the other two cooldown stamps work the same way.
     */
    private var lastTurnFixT = Long.MIN_VALUE / 2
    /**
     * Turn angle in degrees and the number of matching crossings for the latest evaluated turn,
     * set even when no anchor results.
     */
    var lastTurn: Pair<Double, Int>? = null; private set
    private val rbHist = ArrayDeque<Rb>()
    private var lastRoundaboutT = Long.MIN_VALUE / 2
    var lastBump = ""; private set
    /**
     * Time of the last signal landmark; signal fixes are at least 60 s apart, and reset leaves
     * this value alone.
     */
    private var lastLandmarkT = Long.MIN_VALUE / 2

    /** Максимальный радиус 2,45σ-области для приёма якоря. */
    var landmarkMaxRadiusM = 200.0

    /** Причина, почему последний якорь не принят (отладка). */
    var lastSuppressed = ""; private set

    /**
     * True когда 2,45σ-область текущей оценки ≤ [landmarkMaxRadiusM].
     */
    private fun areaSmall(state: NavState) = state.sigmaM.isFinite() && state.sigmaM * 2.45 <= landmarkMaxRadiusM

    /**
     * Debug text from turnAnchor; debugTransition is written by both roundaboutAnchor and
     * onTransition, so it shows whichever ran last.
     */
    var debugTurn = ""; private set
    var debugTransition = ""; private set

    /** Выключатели отдельных частей сопоставления. */
    var followRoad = true
    /**
     * When off, transition uses only adjacency (0.7, 0.3, 0.02), and the transOk threshold rises
     * to 0.7.
     */
    var roadPrior = true
    /**
     * When off, the confidence mass counts the best candidate alone instead of also adding
     * same-road candidates heading within 60° of it.
     */
    var roadMassConfidence = true
    /**
     * Raises the heading-sigma limit under which heading weighting applies from 60° to 150°.
     */
    var softHeading = true
    /**
     * Off by default, so no signal landmarks are produced while stopped.
     */
    var signalFixes = false
    /**
     * Off by default: surface transitions are still evaluated and logged but never return a fix,
     * while tunnel transitions are unaffected.
     */
    var surfaceFixes = false

    /**
     * Якорь по повороту: курс сменился более чем на 50° за последние 12 с;
     * ищется перекрёсток, через который можно въехать со старым курсом и выехать с новым.
     */
    private fun turnAnchor(s: NavState): LandmarkFix? {
        // Without a heading nothing is recorded and the history is kept as it is.
        val h = s.headingRad ?: return null
        val v = s.speedMps ?: 0.0
        // Below 2 m/s the history is dropped, so a turn must be driven in one continuous run of
        // good samples.
        if (v < 2.0) { hist.clear(); return null }
        // A missing heading sigma is read as 9 rad and therefore always clears the history.
        if ((s.headingSigmaRad ?: 9.0) > Math.toRadians(25.0)) { hist.clear(); return null }
        hist += HistPoint(s.t, s.pos!!, h, s.sigmaM, v)
        // Samples older than 15 s are removed from the front, which assumes they arrive in time
        // order.
        while (hist.isNotEmpty() && s.t - hist.first().t > 15_000) hist.removeFirst()
        // At least four samples are needed, and for 8 s after an accepted turn fix new turns are
        // ignored.
        if (hist.size < 4 || s.t - lastTurnFixT < 8_000) return null
        // три последних отсчёта должны держать текущий курс
        val latest = hist.toList().takeLast(3)
        // The turn must be finished: the newest three samples, including the current one, stay
        // within 12° of the current heading.
        if (!latest.all { abs(Geo.wrapPi(it.heading - h)) < Math.toRadians(12.0) }) return null
        // первый отсчёт за 12 с, курс которого отличается от текущего больше чем на 50°
        val entry = hist.firstOrNull { s.t - it.t <= 12_000
            && abs(Geo.wrapPi(h - it.heading)) > Math.toRadians(50.0) }
            ?: return null
        // Signed wrapped turn angle; for example, an entry heading of 10° and a current heading of
        // 100° give 90°.
        val out = Geo.wrapPi(h - entry.heading)            // угол поворота
        // середина поворота: курс отклонился от входного на половину угла
        val mid = hist.firstOrNull { it.t >= entry.t
            && abs(Geo.wrapPi(it.heading - entry.heading)) > abs(out) / 2 }
            ?: return null
        // Crossings are searched around the turn midpoint, not the current position; σ 20 m gives
        // 80 m.
        val lookupR = mid.sigma * 2.5 + 30
        val verts = HashSet<Int>()
        for (e in g.edgesNear(mid.pos, lookupR)) {
            verts += g.origVertex(g.edgeFrom(e))
            verts += g.origVertex(g.edgeTo(e))
        }
        val large = Math.toRadians(30.0)
        val cross = ArrayList<LatLon>()
        for (vid in verts) {
            val p = g.vertexPos(vid)
            // Vertices of nearby edges are filtered again by their own distance to the midpoint.
            if (Geo.distance(p, mid.pos) > lookupR) continue
            val cand = g.incidentEdges(vid)
            // въезд в вершину с курсом до поворота
            val hasIn = cand.any { e ->
                val st = if (g.origVertex(g.edgeFrom(e)) == vid) 1 else 0
                // st is the direction that ends at vid: 1 when the edge starts there and is driven
                // backwards, otherwise 0. Adding π turns bearingAt's outgoing bearing into the
                // arrival heading.
                g.edgeAllowed(e, st)
                    && abs(Geo.wrapPi(bearingAt(vid, e) + PI - entry.heading)) < large
            }
            // выезд из вершины с текущим курсом
            val hasOut = cand.any { e ->
                val st = if (g.origVertex(g.edgeFrom(e)) == vid) 1 else 0
                // st xor 1 is the direction leaving vid, and the outgoing bearing must match the
                // current heading within 30°.
                g.edgeAllowed(e, st xor 1)
                    && abs(Geo.wrapPi(bearingAt(vid, e) - h)) < large
            }
            // A vertex counts only if it has both a legal entry with the old heading and a legal
            // exit with the new one.
            if (hasIn && hasOut) cross += p
        }
        // Recorded before the empty check, so the debug surface also shows turns that found no
        // matching crossing.
        lastTurn = Pair(Math.toDegrees(out), cross.size)
        if (cross.isEmpty()) return null
        // χ² перекрёстков относительно эллипса ошибки
        val (ea, eb, ang) = s.ellipse ?: Triple(mid.sigma, mid.sigma, 0.0)
        val fr = LocalFrame(mid.pos)
        fun maha(p: LatLon): Double {
            val (e, n) = fr.toEnu(p)
            val c = -e * sin(ang) + n * cos(ang)
            val a = e * cos(ang) + n * sin(ang)
            // Axes below 10 m are raised to 10 m, so a tight ellipse cannot make crossings a few
            // metres off look improbable.
            val ru = if (ea < 10.0) 10.0 else ea; val rv = if (eb < 10.0) 10.0 else eb
            return (c / rv) * (c / rv) + (a / ru) * (a / ru)
        }
        // перекрёстки ближе 30 м друг к другу считаются одним
        val ranked = cross.sortedBy(::maha)
        val anchors = mutableListOf<LatLon>()
        for (p in ranked) {
            if (anchors.any { Geo.distance(it, p) < 30.0 }) continue
            anchors += p
        }
        val k = maha(anchors.first())
        // runnerUp is the runner-up group's likelihood, or 0 when there is only one group.
        val runnerUp = anchors.getOrNull(1)?.let(::maha)?.let { exp(-0.5 * it) } ?: 0.0
        val ka = exp(-0.5 * k)
        debugTurn = "поворот %.0f°: перекрёстков %d, лучший χ²=%.1f, отношение %.1f, эллипс %.0f×%.0f"
            .format(Math.toDegrees(out), anchors.size, k,
                if (runnerUp > 0) ka / runnerUp else 99.0, ea, eb)
        // Rejects the turn when the best χ² exceeds 16 or its likelihood is under four times the
        // runner-up's. For example, χ² values of 2 and 6 give a ratio e² ≈ 7.4 and pass, while 2
        // and 4 give e ≈ 2.7 and fail.
        if (k > 16.0 || (runnerUp > 0 && ka / runnerUp < 4.0)) return null
        if (!areaSmall(s)) {
            debugTurn += " (область велика — без привязки)"
            return null
        }
        // The cooldown and the history clear apply only to an accepted fix, so the same turn is
        // not reported twice.
        lastTurnFixT = s.t; hist.clear()
        // сдвиг от середины поворота до текущего момента по текущему курсу
        val dead = (s.t - mid.t) / 1000.0 * v
        val fix = LocalFrame(anchors.first()).fromEnu(dead * sin(h), dead * cos(h))
        return LandmarkFix(s.t, fix, sigmaM = dead * 0.3 + 15.0, kind = "turn")
    }

    /**
     * Кольцо: цепочка левых поворотов не меньше 120° за умеренное время и с малым радиусом.
     * Ориентир — центр единственного кольца в окне ошибки.
     */
    private fun roundaboutAnchor(s: NavState, frozen: Boolean): LandmarkFix? {
        val hRad = s.headingRad ?: return null
        val v = s.speedMps ?: 0.0
        // Walking drops the roundabout history; every other mode keeps recording.
        if (s.motion == MotionMode.WALK) { rbHist.clear(); return null }
        rbHist += Rb(s.t, hRad, v)
        while (rbHist.isNotEmpty() && s.t - rbHist.first().t > 30_000) rbHist.removeFirst()
        // Samples are still recorded while frozen or during the 30 s cooldown, so the history is
        // ready once detection resumes.
        if (frozen || s.t - lastRoundaboutT < 30_000) return null
        if (rbHist.size < 6) return null
        // идём от последнего отсчёта назад, собирая цепочку левых поворотов
        var leftSum = 0.0; var leftSpeed = 0.0; var startT = 0L; var chainLen = 0
        var hop = 0
        val seq = rbHist.toList()
        // Pairs are compared newest first; a wrapped difference below −1° counts as a left step.
        for (i in seq.lastIndex downTo 1) {
            val d = Geo.wrapPi(seq[i].heading - seq[i - 1].heading)
            if (d < -Math.toRadians(1.0)) {
                // startT moves back with each left step, and speeds are summed per counted step
                // for the average.
                leftSum += -d; startT = seq[i - 1].t; leftSpeed += seq[i].speed; chainLen++
                continue
            }
            // до начала цепочки допускается до трёх шагов без левого поворота
            if (leftSum == 0.0 && hop < 3) { hop++; continue }
            // Once the chain has begun, or three non-left steps were skipped, steps between −1°
            // and 3° neither extend nor end it; only a right step above 3° stops the scan.
            if (d > Math.toRadians(3.0)) break           // правый поворот обрывает цепочку
        }
        // Needs at least 120° of accumulated left turning over at least three steps.
        if (leftSum < Math.toRadians(120.0) || chainLen < 3) return null
        val endIdx = seq.size - 1
        // Duration runs from startT to the sample before the skipped leading steps, floored at 0.5
        // s to keep the rate finite.
        val durS = ((seq[endIdx - hop].t - startT) / 1000.0).coerceAtLeast(0.5)
        val avgV = leftSpeed / chainLen
        // The radius is speed over turn rate: 180° in 8 s at 7 m/s gives about 0.39 rad/s and R ≈
        // 18 m, which passes the 45 m limit.
        val radius = avgV / (leftSum / durS)
        if (durS > 30.0 || avgV !in 2.0..14.0 || radius > 45.0) return null
        // точки колец вблизи, сгруппированные по 100 м
        val c0 = s.pos ?: return null
        // σ 20 m gives a 110 m search radius.
        val lookupR = s.sigmaM * 2.5 + 60
        val clusters = mutableListOf<MutableList<LatLon>>()
        for (e in g.edgesNear(c0, lookupR))
            // Only edges whose way has flag bit 4 set contribute points.
            if ((g.wayFlags(g.edgeWay(e)) and RoadGraph.W_ROUNDABOUT) != 0) {
                g.edgePoints(e).forEach { p ->
                    val cl = clusters.firstOrNull { c -> c.any { Geo.distance(it, p) < 100.0 } }
                        ?: mutableListOf<LatLon>().also { clusters += it }
                    cl += p
                }
            }
        // The centroid is the plain mean of latitude and longitude over the cluster's points.
        val centroids = clusters.map { c ->
            Pair(LatLon(c.sumOf { it.lat } / c.size, c.sumOf { it.lon } / c.size), c)
        }
        // The ellipse is padded by 30 m in quadrature, and a ring must lie within χ² 16 of the
        // current position.
        val chi2OfRb = mahaFn(s, c0, 30.0)
        val best = centroids.filter { chi2OfRb(it.first) <= 16.0 }
        debugTransition = "кольцо: влево %.0f° за %.0f с, R≈%.0f м, колец в окне %d"
            .format(Math.toDegrees(leftSum), durS, radius, best.size)
        // No fix is made when zero or several rings fall in the window.
        val ring = best.singleOrNull() ?: return null
        val ringCentroid = ring.first
        if (!areaSmall(s)) {
            debugTransition += " (область велика — без привязки)"
            return null
        }
        // The cooldown starts and the history clears only once a fix is returned.
        lastRoundaboutT = s.t; rbHist.clear()
        // ошибка — радиус кольца + 10 м
        return LandmarkFix(s.t, ringCentroid,
            sigmaM = ring.second.maxOf { Geo.distance(it, ringCentroid) } + 10.0,
            kind = "roundabout")
    }

    /** Направление выхода из вершины vid по ребру e (по первым 20 м геометрии). */
    private fun bearingAt(vid: Int, e: Int): Double {
        // Points are taken from vid outwards, so they are reversed when the edge does not start at
        // vid.
        val pts = g.edgePoints(e)
        val ori = g.origVertex(g.edgeFrom(e)) == vid
        val seq = if (ori) pts else pts.reversed()
        var acc = 0.0
        for (i in 1 until seq.size) {
            acc += Geo.distance(seq[i - 1], seq[i])
            // Stops at the first point at least 20 m along, or at the last point of a shorter
            // edge; the bearing is a chord from the vertex, not the first segment.
            if (acc >= 20.0 || i == seq.lastIndex)
                return Geo.bearing(seq[0], seq[i])
        }
        return 0.0
    }

    /** χ² точки относительно эллипса ошибки; оси расширены на [pad], не меньше 10 м. */
    private fun mahaFn(s: NavState, center: LatLon, pad: Double): (LatLon) -> Double {
        // Without an ellipse, a circle of sigmaM is used.
        val (sr, sa, h) = s.ellipse ?: Triple(s.sigmaM, s.sigmaM, 0.0)
        val frame = LocalFrame(center)
        // pad is added in quadrature and each axis is floored at 10 m; for example, 20 m with a
        // pad of 30 gives ≈ 36 m.
        val ru = hypot(sr, pad).let { if (it < 10.0) 10.0 else it }
        val rv = hypot(sa, pad).let { if (it < 10.0) 10.0 else it }
        // Returns a closure, so many points can be scored against one frame without rebuilding it.
        return { p ->
            val (e, n) = frame.toEnu(p)
            val c = e * cos(h) + n * sin(h)
            val a = -e * sin(h) + n * cos(h)
            (a / rv).let { it * it } + (c / ru).let { it * it }
        }
    }

    /** Точки ребра в направлении движения. */
    private fun orientedPoints(e: Int, dir: Int): List<LatLon> {
        val pts = g.edgePoints(e)
        // dir 0 follows the stored order, and any other value the reverse.
        if (dir == 0) return pts
        return pts.reversed()
    }

    /** На сколько метров начало кадра ушло за конец ребра вдоль его последнего отрезка. */
    private fun overshoot(e: Int, dir: Int, frame: LocalFrame): Double {
        val pts = orientedPoints(e, dir)
        if (pts.size < 2) return 0.0
        val a = frame.toEnu(pts[pts.size - 2])
        val b = frame.toEnu(pts.last())
        val dx = b[0] - a[0]
        val dy = b[1] - a[1]
        val len = sqrt(dy * dy + dx * dx)
        if (len < 1e-6) return 0.0
        // Projects the vector from the end point to the frame origin onto the last segment's
        // direction, which is positive when the estimate lies beyond the end. For example, a
        // northward segment ending 7 m south of the estimate gives 7.
        return (-b[0] * dx - b[1] * dy) / len
    }

    /** Точка на расстоянии dist от начала ребра и направление отрезка в ней. */
    private fun pointAlong(e: Int, dir: Int, dist: Double): Pair<LatLon, Double> {
        val pts = orientedPoints(e, dir)
        var acc = 0.0
        for (i in 0 until pts.size - 1) {
            val seg = Geo.distance(pts[i], pts[i + 1])
            // Stops on the segment containing dist or on the last segment; f is clamped to [0, 1],
            // so distances past the end give the end point.
            if (acc + seg >= dist || i == pts.size - 2) {
                val f = if (seg < 1e-6) 0.0 else ((dist - acc) / seg).coerceIn(0.0, 1.0)
                // Interpolation is done linearly in latitude and longitude.
                val lat = (pts[i + 1].lat - pts[i].lat) * f + pts[i].lat
                val lon = (pts[i + 1].lon - pts[i].lon) * f + pts[i].lon
                return LatLon(lat, lon) to Geo.wrap2Pi(Geo.bearing(pts[i], pts[i + 1]))
            }
            acc += seg
        }
        return pts.last() to 0.0
    }

    /** Ближайшая к началу кадра точка ребра, расстояние до неё и направление отрезка. */
    private fun project(e: Int, frame: LocalFrame): Triple<LatLon, Double, Double>? {
        val pts = g.edgePoints(e)
        var best: Triple<LatLon, Double, Double>? = null
        for (i in 0 until pts.size - 1) {
            val a = frame.toEnu(pts[i])
            val b = frame.toEnu(pts[i + 1])
            val dx = b[0] - a[0]
            val dy = b[1] - a[1]
            val len2 = dy * dy + dx * dx
            // f is the clamped parameter of the origin's foot on segment a→b; zero-length segments
            // use their start point.
            val f = (if (len2 < 1e-9) 0.0 else (-a[1] * dy + -a[0] * dx) / len2).coerceIn(0.0, 1.0)
            val px = a[0] + f * dx
            val py = f * dy + a[1]
            val d = sqrt(py * py + px * px)
            if (best == null || d < best.second)
                // The bearing is atan2(east, north), measured clockwise from north, then wrapped
                // with wrap2Pi.
                best = Triple(frame.fromEnu(px, py), d, Geo.wrap2Pi(atan2(dx, dy)))
        }
        // Null when the edge has fewer than two points, in which case step skips the edge.
        return best
    }

    /**
     * Продолжение ребра за конечной вершиной: ребро той же дороги с наименьшим изломом
     * (меньше 60°), иначе единственное почти прямое продолжение (меньше 25°).
     */
    private fun successor(e: Int, dir: Int): Pair<Int, Int>? {
        class Opt(val e: Int, val d: Int, val bend: Double)

        // v is the vertex the edge reaches in direction dir.
        val v = g.origVertex(if (dir == 0) g.edgeTo(e) else g.edgeFrom(e))
        val pts = orientedPoints(e, dir)
        if (pts.size < 2) return null
        // The arrival bearing comes from the last segment only, while departures use bearingAt's
        // 20 m chord.
        val bearing = Geo.bearing(pts[pts.size - 2], pts.last())
        val opts = ArrayList<Opt>()
        for (e2 in g.incidentEdges(v)) {
            if (e2 == e) continue
            val starts = g.origVertex(g.edgeFrom(e2)) == v
            val ends = g.origVertex(g.edgeTo(e2)) == v
            // Edges touching v at both ends are skipped.
            if (starts == ends) continue
            // d is chosen so that e2 leaves v.
            val d = if (starts) 0 else 1
            if (g.edgeAllowed(e2, d) && orientedPoints(e2, d).size >= 2)
                opts += Opt(e2, d, abs(Geo.wrapPi(bearingAt(v, e2) - bearing)))
        }
        val same = opts.filter { sameRoad(e, it.e) }.minByOrNull { it.bend }
        // A same-road continuation wins if it bends less than 60°, even when another edge is
        // straighter.
        if (same != null && same.bend < Math.toRadians(60.0)) return Pair(same.e, same.d)
        // Otherwise exactly one option under 25° is required; several near-straight options leave
        // the road ambiguous and give null.
        val straight = opts.filter { it.bend < Math.toRadians(25.0) }.singleOrNull()
        if (straight != null) return Pair(straight.e, straight.d)
        return null
    }

    /** Якорь по смене тоннеля/покрытия: место на карте, где атрибут ребра меняется по курсу. */
    fun onTransition(s: NavState, ev: TransitionEvent): LandmarkFix? {
        val c0 = s.pos ?: return null
        val h = s.headingRad ?: return null
        val v = s.speedMps ?: 0.0
        // Requires a finite sigma and a speed of at least 2 m/s.
        if (!s.sigmaM.isFinite() || v < 2.0) return null
        val matchTunnel = ev.kind == TransitionKind.TUNNEL_ENTER ||
            ev.kind == TransitionKind.TUNNEL_EXIT
        // Tunnel events test flag 16, and surface events test flag 256.
        val flag = if (matchTunnel) RoadGraph.W_TUNNEL else RoadGraph.W_UNPAVED
        // For TUNNEL_ENTER and ROUGH_START, the leaving edge must carry the flag and the arriving
        // edge must lack it; for the other kinds it is the reverse.
        val wantOff = ev.kind == TransitionKind.TUNNEL_ENTER ||
            ev.kind == TransitionKind.ROUGH_START
        val ageMs = (s.t - ev.t).coerceAtLeast(0)
        // путь, пройденный с момента перехода; положение отматывается назад по курсу
        val dead = ageMs * v / 1000.0
        // Rolls the position back along the heading to where the event happened; 2 s at 15 m/s
        // moves it 30 m back.
        val fix = LocalFrame(c0).fromEnu(-dead * sin(h), -dead * cos(h))
        // Lag seconds times speed widen both the search and the ellipse to allow for event timing
        // error: 1.5 s for tunnels, 3 s for surface changes.
        val lag = if (matchTunnel) 1.5 else 3.0
        val drift = v * lag
        // For example, σ 20 m, 15 m/s and a tunnel give 50 + 22.5 + 30 = 102.5 m.
        val lookupR = s.sigmaM * 2.5 + drift + 30
        val maxAng = Math.toRadians(35.0)
        fun has(e: Int) = (g.wayFlags(g.edgeWay(e)) and flag) != 0
        val verts = HashSet<Int>()
        for (e in g.edgesNear(fix, lookupR)) {
            verts += g.origVertex(g.edgeFrom(e))
            verts += g.origVertex(g.edgeTo(e))
        }
        val out = ArrayList<LatLon>()
        for (vid in verts) {
            val p = g.vertexPos(vid)
            if (Geo.distance(p, fix) > lookupR) continue
            val cand = g.incidentEdges(vid)
            // въезд в вершину по ребру с прежним атрибутом
            val hasCross = cand.any { e ->
                has(e) != wantOff
                    && abs(Geo.wrapPi(bearingAt(vid, e) + PI - h)) < maxAng
            }
            // выезд из вершины по ребру с новым атрибутом
            val hasOut = cand.any { e ->
                val st = if (g.origVertex(g.edgeFrom(e)) == vid) 1 else 0
                has(e) == wantOff && g.edgeAllowed(e, st xor 1)
                    && abs(Geo.wrapPi(bearingAt(vid, e) - h)) < maxAng
            }
            // A vertex qualifies only with an arrival edge and a legal departure edge, both within
            // 35° of the heading and on opposite sides of the attribute change.
            if (hasCross && hasOut) out += p
        }
        val maha = mahaFn(s, fix, drift)
        // Sorting by χ² makes each 30 m group keep its most likely vertex.
        val sorted = out.sortedBy(maha)
        val sep = mutableListOf<LatLon>()
        for (p in sorted)
            if (sep.none { Geo.distance(it, p) < 30.0 }) sep += p
        debugTransition = "${ev.kind}: мест на карте ${sep.size}" +
            sep.firstOrNull()?.let { ", лучшее χ²=%.1f".format(maha(it)) }.orEmpty()
        val spot = sep.firstOrNull() ?: return null
        val top = exp(-0.5 * maha(spot))
        val runnerUp = sep.getOrNull(1)?.let { exp(-0.5 * maha(it)) } ?: 0.0
        // Events with confidence of at least 0.7 allow χ² up to 16, others only 9; the runner-up
        // test is the same factor-4 likelihood ratio used for turns.
        val enterTh = if (ev.confidence >= 0.7) 16.0 else 9.0
        if (maha(spot) > enterTh || (runnerUp > 0 && top / runnerUp < 4.0)) return null
        // The match is computed and logged before the toggle and area checks, so debugging sees it
        // either way.
        if (!matchTunnel && !surfaceFixes) {
            lastSuppressed = "смена покрытия: привязка выключена"
            debugTransition += " (привязка выключена)"
            return null
        }
        if (!areaSmall(s)) {
            lastSuppressed = "область велика"
            debugTransition += " (область 2,45σ > ${landmarkMaxRadiusM.toInt()} м — без привязки)"
            return null
        }
        // The accepted vertex is carried forward by the same distance that was rolled back, which
        // gives the current position.
        val dead2 = LocalFrame(spot).fromEnu(sin(h) * dead, cos(h) * dead)
        // For example, a tunnel at 15 m/s and 2 s old gives 11.25 + 6 + 12 ≈ 29 m.
        return LandmarkFix(s.t, dead2,
            sigmaM = drift * 0.5 + (dead * 0.2 + (if (matchTunnel) 12.0 else 20.0)),
            kind = if (matchTunnel) "tunnel" else "surface")
    }

    /**
     * Удар при уверенном матче: ориентир — единственная лежачая преграда (виды 3 и 4)
     * на текущем или соседних рёбрах в пределах досягаемости.
     */
    fun onBump(s: NavState, t: Long): LandmarkFix? {
        // Relies on the result stored by the latest step; without a result or a best candidate,
        // nothing is returned.
        val last = last ?: return null
        val br = last.best ?: return null
        if (!last.confident || s.motion != MotionMode.VEHICLE) return null
        val reach = s.sigmaM * 2.5 + 25
        // Searches the best edge plus every edge incident to its two end vertices.
        val nbr = hashSetOf(br.edge)
        for (v in listOf(g.edgeFrom(br.edge), g.edgeTo(br.edge)))
            for (e in g.incidentEdges(v)) nbr += e
        val spots = ArrayList<LatLon>()
        for (e in nbr) {
            for (k in g.landmarksOn(e)) {
                val kind = g.lmKind[k]
                if (kind != RoadGraph.LM_BUMP && kind != 4) continue
                // Coordinates are stored as integers scaled by 1e7.
                val p = LatLon(g.lmLat[k] / 1e7, g.lmLon[k] / 1e7)
                // Distance is measured from the matched road point, not from the raw estimate; σ
                // 10 m gives a 50 m reach.
                if (Geo.distance(p, br.point) < reach) spots += p
            }
        }
        // ориентиры ближе 15 м друг к другу считаются одним
        val fixes = ArrayList<LatLon>()
        for (p in spots) {
            if (fixes.any { Geo.distance(it, p) < 15.0 }) continue
            fixes += p
        }
        lastBump = "удар: ориентиров в окне " + fixes.size
        // Only a single distinct landmark within reach produces a fix.
        val fix = fixes.singleOrNull() ?: return null
        if (!areaSmall(s)) {
            lastBump += " (область велика — без привязки)"
            return null
        }
        // Allows for 0.3 s of travel, so 10 m/s gives a sigma of 3 + 8 = 11 m; the fix is stamped
        // with the bump time t.
        val dead = (s.speedMps ?: 0.0) * 0.3
        return LandmarkFix(t, fix, sigmaM = dead + 8.0, kind = "bump")
    }

    /**
     * Clears the matching history, the follow state and both detector histories, and reopens the
     * turn and roundabout cooldowns; lastLandmarkT, the debug text and the toggles are kept.
     */
    fun reset() { prev = emptyList(); last = null; prevBest = null; streak = 0; stationarySinceT = null; follow = null; hist.clear(); rbHist.clear(); lastTurnFixT = Long.MIN_VALUE / 2; lastRoundaboutT = Long.MIN_VALUE / 2 }

    /**
     * Вероятность перехода кандидат→ребро: то же ребро, через общую вершину или через
     * одно промежуточное ребро. С [roadPrior] учитываются направление и совпадение дорог.
     */
    private fun transition(cand: RoadCandidate, e: Int, dir: Int): Double {
        // Staying on the same edge scores 1.0 if the direction is kept and 0.05 for reversing.
        if (cand.edge == e) return if (cand.dir == dir) 1.0 else 0.05
        // ребро edge в направлении d начинается в вершине vid
        fun leaves(vid: Int, edge: Int, d: Int) =
            g.origVertex(if (d == 0) g.edgeFrom(edge) else g.edgeTo(edge)) == vid

        val exit = if (cand.dir == 0) g.edgeTo(cand.edge) else g.edgeFrom(cand.edge)
        val mVid = g.origVertex(exit)   // вершина, к которой едет кандидат
        val shared = g.incidentEdges(mVid)
        if (!roadPrior) {
            // Adjacency-only mode: an edge at the reached vertex scores 0.7, one edge further 0.3,
            // and anything else 0.02.
            if (e in shared) return 0.7
            for (e2 in shared) {
                val o = g.origVertex(if (g.origVertex(g.edgeFrom(e2)) == mVid) g.edgeTo(e2) else g.edgeFrom(e2))
                if (e in g.incidentEdges(o)) return 0.3
            }
            return 0.02
        }
        if (e in shared) {
            // An edge at the reached vertex that does not leave it in dir would mean turning back
            // and scores 0.03; the same road scores 0.9 and other roads 0.35.
            if (!leaves(mVid, e, dir)) return 0.03
            if (sameRoad(cand.edge, e)) return 0.9
            return 0.35
        }
        for (e2 in shared) {
            val other = if (g.origVertex(g.edgeFrom(e2)) == mVid) g.edgeTo(e2) else g.edgeFrom(e2)
            val mid = g.origVertex(other)
            if (mid == mVid) continue
            if (e in g.incidentEdges(mid)) {
                if (!leaves(mid, e, dir)) return 0.03
                // Two-hop paths score 0.5 when all three edges belong to one road, otherwise 0.15,
                // and 0.03 against the direction.
                if (sameRoad(cand.edge, e2) && sameRoad(e2, e)) return 0.5
                return 0.15
            }
        }
        // Edges beyond two hops get 0.02, so a jump is possible but needs strong position
        // evidence.
        return 0.02
    }

    /** Рёбра одной дороги: общий way или совпадающие непустые ref/имя. */
    private fun sameRoad(a: Int, b: Int): Boolean {
        val wa = g.edgeWay(a); val wb = g.edgeWay(b)
        if (wa == wb) return true
        val refA = g.wayRef(wa); val nameA = g.wayName(wa)
        // An empty ref or name never matches, so unnamed roads match only through the same way.
        return (refA.isNotEmpty() && refA == g.wayRef(wb)) ||
               (nameA.isNotEmpty() && nameA == g.wayName(wb))
    }

    /**
     * Светофор впереди кандидата в пределах 2σ + 30 м: в вершине, к которой он едет,
     * или на самом ребре. Возвращается только если он единственный.
     */
    private fun signalAhead(c: RoadCandidate, sigma: Double): LatLon? {
        // σ 20 m gives a 70 m horizon.
        val horizon = 2 * sigma + 30
        val found = ArrayList<LatLon>()
        val nodeTo = if (c.dir == 0) g.edgeTo(c.edge) else g.edgeFrom(c.edge)
        if (g.hasSignal(g.origVertex(nodeTo))) {
            val p = g.vertexPos(nodeTo)
            if (Geo.distance(p, c.point) < horizon) found += p
        }
        // Every signal entry up to the buffer limit is scanned for those on the candidate's edge.
        for (i in 0 until g.signalEdge.limit()) {
            if (g.signalEdge[i] != c.edge) continue
            val p = LatLon(g.signalLat[i] / 1e7, g.signalLon[i] / 1e7)
            if (Geo.distance(p, c.point) < horizon) found += p
        }
        // Null when no signal or more than one signal is found.
        return found.singleOrNull()
    }

    fun step(s: NavState, stationary: Boolean, frozen: Boolean): List<Measurement> {
        val c0 = s.pos ?: return emptyList()
        // A missing position or a non-finite sigma returns nothing and leaves the stored state
        // untouched.
        if (!s.sigmaM.isFinite()) return emptyList()
        val sigma = s.sigmaM
        // радиус поиска кандидатов: 3σ + 25 м, в пределах 30…600 м
        val radius = (25.0 + sigma * 3).coerceIn(30.0, 600.0)
        val roadCands = g.edgesNear(c0, radius)
        // With no nearby edges, prev is reset and an empty non-confident result is published, so
        // the next step starts with a flat prior.
        if (roadCands.isEmpty()) { last = MatchResult(emptyList(), false);
                                   prev = emptyList(); return emptyList() }

        val frame = LocalFrame(c0)
        val (sr, sa, hEll) = s.ellipse ?: Triple(sigma, sigma, 0.0)
        val psiU = 64.0 + sr * sr      // дисперсия по первой оси эллипса с запасом 8 м
        val psiV = 64.0 + sa * sa      // дисперсия по второй оси
        val speed = s.speedMps ?: 0.0
        val moving = speed > 1.5
        val headingSigma = s.headingSigmaRad ?: 9.0
        val cosE = cos(hEll); val sinE = sin(hEll)
        // Heading is used only above 1.5 m/s and with a heading sigma under 150°, or 60° with
        // softHeading off.
        val headingW = moving && s.headingRad != null &&
                headingSigma < Math.toRadians(if (softHeading) 150.0 else 60.0)

        // Махаланобис в главных осях эллипса
        fun maha(p: LatLon): Double {
            val (e, n) = frame.toEnu(p)
            val u = e * cosE + n * sinE
            val w = n * cosE - e * sinE
            // Squared offsets along each principal axis divided by that axis's variance; a point
            // 10 m along an axis with σ 6 m gives 100/100 = 1.
            return w * w / psiV + u * u / psiU
        }

        val cands = ArrayList<RoadCandidate>(roadCands.size * 2)
        for (e in roadCands) {
            val (q, sd, br) = project(e, frame) ?: continue
            // Projections farther than the search radius are dropped.
            if (sd > radius) continue
            for (dir in 0..1) {
                if (!g.edgeAllowed(e, dir)) continue
                // Direction 1 runs the segment backwards, so its bearing is turned by π.
                val hk = if (dir == 0) br else Geo.wrap2Pi(br + PI)
                var w = exp(-0.5 * maha(q))
                if (headingW) {
                    val dh = Geo.wrapPi(s.headingRad!! - hk)
                    val tol = Math.toRadians(20.0)
                    // Gaussian heading term whose 20° tolerance is added to the heading sigma in
                    // quadrature, plus 0.02 so a wrong heading lowers a candidate but never zeroes
                    // it. For example, 90° off with a 10° sigma gives e^−8.1 ≈ 0.0003, so the
                    // weight is about 0.02.
                    w *= exp(-dh * dh / (2 * (tol * tol + headingSigma * headingSigma))) + 0.02
                }
                // априорная масса из кандидатов прошлого шага
                val prior = if (prev.isEmpty()) 1.0 else prev.sumOf { it.prob * transition(it, e, dir) }
                cands += RoadCandidate(e, dir, q, hk, sd, w * prior)
            }
        }

        // Продление следа: оценка ушла за конец ребра, за которым уверенно ехали, —
        // кандидат ставится на продолжение дороги.
        val follow = follow
        var followed = false
        // Extension needs a stored follow edge, followRoad on, no freeze, VEHICLE mode and a speed
        // above 1.5 m/s.
        if (followRoad && follow != null && !frozen && s.motion == MotionMode.VEHICLE
                && moving) {
            val (followEdge, followDir) = follow
            var fe = followEdge
            var fdir = followDir
            var roadLen = overshoot(fe, fdir, frame)
            var hops = 0
            var reached = true
            // Walks at most three successors, subtracting each edge length until the remaining
            // distance fits. For example, 40 m past the end with a 60 m successor stops after one
            // hop, 40 m along it; an overshoot of 5 m or less does nothing.
            while (roadLen > 5.0 && hops < 3) {
                val next = successor(fe, fdir)
                if (next == null) { reached = false; break }
                fe = next.first; fdir = next.second
                hops++
                val len = g.edgeLengthM(fe)
                if (roadLen <= len) break
                roadLen -= len
            }
            if (reached && hops > 0) {
                // After three hops the remaining distance may exceed the edge, and pointAlong then
                // clamps to the edge's end.
                val (q, br) = pointAlong(fe, fdir, roadLen.coerceAtLeast(0.0))
                val dh = if (headingW) Geo.wrapPi(s.headingRad!! - br) else 0.0
                // при точном курсе, расходящемся с дорогой больше чем на 50°, след не продлевается
                if (!(headingW && headingSigma < Math.toRadians(25.0) && abs(dh) > Math.toRadians(50.0))) {
                    val followTolRad = Math.toRadians(35.0)
                    val wVar = headingSigma * headingSigma + followTolRad * followTolRad
                    // The follow weight uses a looser 35° tolerance with the same 0.02 floor, and
                    // is 1 without usable heading.
                    val wFollow = if (headingW) exp(-dh * dh / (2 * wVar)) + 0.02 else 1.0

                    // масса, бывшая на ребре следа, не меньше 0.3
                    var seed = 0.0
                    for (c in prev) if (c.edge == followEdge && c.dir == followDir) seed += c.prob
                    // For example, a prior mass of 0.1 on the follow edge is raised to 0.3 and
                    // seeds 0.27, while 0.8 seeds 0.72.
                    seed = 0.9 * (if (seed < 0.3) 0.3 else seed)

                    for (i in cands.indices)
                        if (cands[i].edge == followEdge && cands[i].dir == followDir)
                            // Candidates still on the old edge and direction keep 20% of their
                            // weight, since the estimate has passed that edge's end.
                            cands[i] = cands[i].copy(prob = cands[i].prob * 0.2)

                    // Any ordinary candidate on the target edge and direction is replaced by the
                    // extended one.
                    cands.removeAll { it.edge == fe && it.dir == fdir }
                    cands += RoadCandidate(fe, fdir, q, br, Geo.distance(c0, q),
                        wFollow * seed)
                    followed = true
                }
            }
        }

        // нормировка с учётом гипотезы «вне дороги»
        val evidK = exp(-4.5)
        // The off-road weight scales with the prior mass, capped at 1.
        val rate = (if (prev.isEmpty()) 1.0 else prev.sumOf { it.prob }.coerceAtMost(1.0)) * evidK
        val stat = cands.fold(0.0) { a, x -> a + x.prob }
        // Dividing by eR leaves rate/eR for off-road; if the candidate total only equals rate,
        // every probability is halved and confidence cannot be reached.
        val eR = stat + rate
        // An empty or vanishing total clears prev and publishes an empty, non-confident result.
        if (cands.isEmpty() || eR <= 1e-300) { prev = emptyList(); last = MatchResult(emptyList(), false); return emptyList() }

        // кандидаты на одной линии (курс ближе 0,35 рад, поперечно ближе 8 м) сливаются
        val merged = cands.map { it.copy(prob = it.prob / eR) }
            .sortedByDescending { it.prob }
            .fold(ArrayList<RoadCandidate>()) { ll, c ->
                val m = ll.firstOrNull {
                    // Candidates are visited in descending probability, and one joins the first
                    // kept entry whose bearing is within 0.35 rad and whose perpendicular offset,
                    // e·cos b − n·sin b in that entry's frame, is under 8 m.
                    Geo.wrapPi(it.bearingRad - c.bearingRad).let { d -> abs(d) < 0.35 }
                        && LocalFrame(it.point).toEnu(c.point)
                            .let { (e, n) -> abs(e * cos(it.bearingRad) - n * sin(it.bearingRad)) < 8.0 }
                }
                when {
                    // A merged entry keeps its own point and bearing and gains the other
                    // candidate's probability.
                    m == null -> ll.add(c)
                    else -> ll[ll.indexOf(m)] = m.copy(prob = c.prob + m.prob)
                }
                ll
            }
        // At most 12 entries carry into the next step, so any dropped mass also lowers the next
        // off-road weight.
        prev = merged.take(12)
        // top is the first merged entry, which was the most probable before merging.
        val top = merged.first()
        // The best counts as continuous if it stays on the same edge or way, or is reachable with
        // a transition of at least 0.35 (0.7 without roadPrior); with no prevBest it fails.
        val transOk = prevBest != null && (prevBest!!.edge == top.edge
            || g.edgeWay(prevBest!!.edge) == g.edgeWay(top.edge)
            || transition(prevBest!!, top.edge, top.dir) >= (if (roadPrior) 0.35 else 0.7))
        // масса лучшего кандидата и кандидатов той же дороги в том же направлении
        val mass = merged.sumOf { c ->
            if (c !== top && (!roadMassConfidence || !sameRoad(top.edge, c.edge)
                    || !(abs(Geo.wrapPi(c.bearingRad - top.bearingRad)) < Math.toRadians(60.0)))) 0.0
            else c.prob
        }
        // For example, masses of 0.95 and 0.93 with continuity give streaks 1 and 2, and
        // confidence on the second step; a discontinuous jump with mass 0.95 restarts at 1, and
        // any mass below 0.9 resets to 0.
        streak = if (mass >= 0.9 && transOk) streak + 1 else if (mass >= 0.9) 1 else 0
        prevBest = top
        val confident = streak >= 2
        // Streak 1, or a step that just extended the follow road, keeps the previous follow edge.
        if (confident) this.follow = top.edge to top.dir
        else if (!followed && streak == 0) this.follow = null
        // Only the four leading entries are published.
        last = MatchResult(merged.take(4), confident)

        val out = ArrayList<Measurement>()
        // The turn detector runs on every non-frozen, non-walking step so its history stays
        // current, and its fix does not need a confident match.
        if (!frozen && s.motion != MotionMode.WALK) turnAnchor(s)?.let { out += it }
        roundaboutAnchor(s, frozen)?.let { out += it }
        if (!frozen && s.motion != MotionMode.WALK && confident) {
            val wy = g.edgeWay(top.edge)
            // допуск поперёк дороги — по числу полос
            val maxNU = max(1, g.wayLanes(wy)) * 1.75 + 2.0
            // The constraint sits at the matched point with the candidate's bearing and an 8°
            // heading tolerance.
            out += RoadConstraint(s.t, top.point, top.bearingRad, maxNU, Math.toRadians(8.0))

            // стоянка дольше 3 с — привязка к светофору впереди
            if (stationary && speed < 1.5) {
                // The first stationary step records its time, and later steps reuse it.
                val t0 = stationarySinceT ?: s.t.also { stationarySinceT = it }
                // A signal fix needs signalFixes on, a small uncertainty area, more than 3 s
                // stopped and at least 60 s since the last signal fix.
                if (signalFixes && areaSmall(s) && s.t - t0 > 3000 && s.t - lastLandmarkT > 60_000) {
                    signalAhead(top, s.sigmaM)?.let {
                        // The sigma is half the current sigma, but not less than 25 m.
                        out += LandmarkFix(s.t, it, sigmaM = max(25.0, s.sigmaM * 0.5),
                                           kind = "signal")
                        lastLandmarkT = s.t
                    }
                }
            } else stationarySinceT = null
        } else stationarySinceT = null
        return out
    }
}
