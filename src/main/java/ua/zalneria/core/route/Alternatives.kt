package ua.zalneria.core.route

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon

/**
 * Альтернативний маршрут в обхід середини основного і підпис «через X» для нього.
 */
object Alternatives {
    /** Частки довжини основного маршруту, між якими дуги забороняються для альтернативи. */
    const val BAN_FROM = 0.30
    const val BAN_TO = 0.70
    /** Альтернатива не повільніша за основний маршрут більш ніж у стільки разів. */
    const val MAX_RATIO = 1.15
    /** Найбільша частка дуг альтернативи, спільних з основним маршрутом. */
    const val MAX_SHARED = 0.7
    /** Для довших маршрутів альтернатива не шукається. */
    const val MAX_LEN_M = 200_000.0
    /** Типовий бюджет часу на пошук альтернативи. */
    const val MAX_TIME_MS = 1500L

    /**
     * Шукає маршрут, що оминає дуги з середини [best]; null, якщо він не знайшовся вчасно,
     * надто повільний або надто схожий на [best].
     */
    fun alternative(
        cr: ConstrainedRouter, from: Snap, to: Snap, best: Router.Result,
        forceDir: Int? = null,
        banned: (Int) -> Boolean = { false },
        timeBudgetMs: Long = MAX_TIME_MS,
    ): Router.Result? {
        val g = cr.g
        val lenBest = lengthM(g, best.arcs)
        // With fewer than 3 arcs there is no middle arc to ban.
        if (lenBest > MAX_LEN_M || best.arcs.size < 3) return null

        // Забороняємо дуги, що починаються між BAN_FROM і BAN_TO довжини маршруту.
        val ban = hashSetOf<Int>()
        var acc = 0.0
        for (arc in best.arcs) {
            // An arc is banned by where it starts, since acc holds the length before it. For a 10
            // km route, arcs starting between 3 and 7 km are banned.
            if (acc >= BAN_FROM * lenBest && acc <= BAN_TO * lenBest) ban.add(arc.edge)
            acc += g.edgeLengthM(arc.edge)
        }
        // acc is checked only at arc starts, so one long arc spanning the whole 30–70% band leaves
        // the set empty.
        if (ban.isEmpty()) return null

        val t0 = System.nanoTime()
        val alt = cr.route(from, to, { it in ban || banned(it) }, { false },
            timeLimitMs = timeBudgetMs, forceDir = forceDir)
            ?: return null

        // A result that arrives after the budget is discarded, even if the router returned it.
        if ((System.nanoTime() - t0) / 1_000_000 > timeBudgetMs) return null
        if (alt.timeDs > best.timeDs * MAX_RATIO) return null

        val bestEdges = best.arcs.mapTo(hashSetOf()) { it.edge }
        // The floor of 1 keeps an empty alternative from dividing by zero, so its share counts as
        // 0.
        val shared = alt.arcs.count { it.edge in bestEdges }.toDouble() / alt.arcs.size.coerceAtLeast(1)
        return if (shared > MAX_SHARED) null else alt
    }

    fun lengthM(g: RoadGraph, arcs: List<RouteArc>): Double {
        var s = 0.0; for (arc in arcs) s += g.edgeLengthM(arc.edge); return s
    }

    /** Населений пункт; більший [rank] — значніший пункт, [pop] — населення. */
    data class Settlement(val name: String, val pos: LatLon, val rank: Int, val pop: Int)

    /**
     * Підпис «через X» для маршруту [mine]: найзначніший населений пункт біля точок,
     * далеких від кінців маршруту та від маршрутів [others]; інакше — найдовший номер дороги там.
     */
    fun viaLabel(g: RoadGraph, mine: Route, others: List<Route>, settlementsNear: (LatLon, Double) -> List<Settlement>): String {
        val start = mine.points.first(); val end = mine.points.last()
        // Точки кожні 500 м, далі 5 км від кінців і далі 3 км від інших маршрутів.
        val excl = ArrayList<LatLon>(); var lastAt = -1e9
        for (k in mine.points.indices) {
            // Keeps only points at least 500 m past the last kept one. The -1e9 start means the
            // first point is always kept.
            if (mine.cumM[k] - lastAt < 500) continue; lastAt = mine.cumM[k]; val pt = mine.points[k]
            if (Geo.distance(pt, start) < 5_000 || Geo.distance(pt, end) < 5_000) continue
            if (others.any { other -> other.points.any { p -> Geo.distance(p, pt) < 3_000 } }) continue
            excl.add(pt)
        }
        var best: Settlement? = null
        for (pt in excl) for (s in settlementsNear(pt, NEAR_M[3])) {
            // The query uses the largest radius, then each settlement is filtered by its own
            // rank's radius. Clamping keeps the rank-0 slot from ever being used.
            if (Geo.distance(s.pos, pt) > NEAR_M[s.rank.coerceIn(1, 3)]) continue
            if (Geo.distance(s.pos, start) < 8_000.0 || Geo.distance(s.pos, end) < 8_000.0) continue
            val b = best
            if (b == null || s.rank > b.rank || (s.rank == b.rank && s.pop > b.pop)) best = s
        }
        best?.name?.let { return it }

        // Без населеного пункту — номер дороги з найбільшою довжиною біля цих точок.
        val ms = HashMap<String, Double>()
        for (i in mine.segArc.indices) {
            val pt = mine.points[i]
            if (excl.none { Geo.distance(it, pt) < 600.0 }) continue
            // A way can carry several refs joined by ';', and only the first is used.
            val lbl = g.wayRef(g.edgeWay(mine.arcs[mine.segArc[i]].edge)).substringBefore(';').trim()
            if (lbl.isNotEmpty()) ms.merge(lbl, mine.cumM[i + 1] - mine.cumM[i]) { x, y -> x + y }
        }
        /**
         * Returns an empty string when neither a settlement nor a road number is found.
         */
        return ms.entries.maxByOrNull { it.value }?.key ?: ""
    }

    /** Радіус, у якому населений пункт зараховується до точки, за його рангом (1..3). */
    private val NEAR_M = doubleArrayOf(0.0, 1500.0, 3000.0, 6000.0)
}
