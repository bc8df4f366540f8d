package ua.zalneria.core.route

import ua.zalneria.core.geo.LatLon

/** Двунаправленный поиск по CH-графу. Рабочая память (таблицы и кучи) создаётся один раз
 * в конструкторе и переиспользуется между запросами. НЕ потокобезопасен. */
class Router(val g: RoadGraph) {

    data class Result(
        /** Путь по рёбрам исходного графа в порядке движения. */
        val arcs: List<RouteArc>,
        val from: Snap,
        val to: Snap,
        val timeDs: Int,
    )

    private var startDir: Int? = null
    private val tabF = NodeTable()
    private val tabB = NodeTable()
    private val heapF = Heap()
    private val heapB = Heap()
    private val snapper = Snapper(g)

    /** Число тронутых узлов последнего запроса. */
    val lastTouched: Int get() = tabF.size + tabB.size

    private fun pushF(node: Int, key: Int, pred: Int, data: Int) {
        if (tabF.putIfLess(node, key, pred, data)) heapF.push(key, node)
    }

    private fun pushB(node: Int, key: Int, pred: Int, data: Int) {
        if (tabB.putIfLess(node, key, pred, data)) heapB.push(key, node)
    }

    private fun reset() {
        tabF.clear(); tabB.clear(); heapF.clear(); heapB.clear()
    }

    /** Маршрут между двумя привязками. `startDir` (0/1), если задан, фиксирует направление движения по стартовому ребру. */
    fun route(from: Snap, to: Snap, startDir: Int? = null): Result? {
        // Stored in a field because both search variants read it. A later route call overwrites
        // it.
        this.startDir = startDir
        if (g.edgeBased) return routeEdgeBased(from, to)
        return routeVertexBased(from, to)
    }

    /** Поиск по узлам-рёбрам: узел = ребро * 2 + направление. */
    private fun routeEdgeBased(from: Snap, to: Snap): Result? {
        reset()
        val fe = from.edge
        val te = to.edge
        val fds = g.edgeTimeDs(fe, 0)
        val fdsBack = g.edgeTimeDs(fe, 1)
        val tds = g.edgeTimeDs(te, 0)

        // старт: обе копии стартового ребра, ключ — стоимость остатка ребра от позиции t
        if (g.edgeAllowed(fe, 0) && startDir != 1)
            // The key is the cost of the rest of the edge from from.t in direction 0.
            pushF(fe * 2, ((1 - from.t) * fds).toInt(), -1, START_FWD)
        if (g.edgeAllowed(fe, 1) && startDir != 0)
            pushF(fe * 2 + 1, (from.t * fdsBack).toInt(), -1, START_BWD)

        // цель: ключи назад сдвинуты на win, чтобы стартовые ключи обратного поиска были неотрицательны
        val tail = intArrayOf(((1 - to.t) * tds).toInt(), (to.t * g.edgeTimeDs(te, 1)).toInt())
        // The backward keys are shifted by win so that none is negative. For example, with tds =
        // 100 and to.t = 0.3, tail = [70, 30], win = 70, and the keys are 0 and 40.
        val win = Math.max(tail[0], tail[1])
        for (dir in 0 until 2) {
            if (g.edgeAllowed(te, dir)) pushB(te * 2 + dir, win - tail[dir], -1, if (dir == 0) END_FWD else END_BWD)
        }

        var best = Router.INF
        var meet = -1
        // старт и финиш на одном ребре: путь одним отрезком в разрешённом направлении
        var sameEdgeCost: Int? = null
        var sameDir = 0
        if (fe == te) {
            var cand: Int? = null
            var candDir = 0
            // When to.t == from.t, both directions give cost 0, and direction 0 is kept.
            if (to.t >= from.t && g.edgeAllowed(fe, 0) && startDir != 1) {
                cand = ((to.t - from.t) * fds).toInt(); candDir = 0
            }
            if (to.t <= from.t && g.edgeAllowed(fe, 1) && startDir != 0) {
                val c2 = ((from.t - to.t) * fdsBack).toInt()
                if (cand == null || c2 < cand) { cand = c2; candDir = 1 }
            }
            sameEdgeCost = cand; sameDir = candDir
            if (cand != null) best = cand
        }

        while (!heapF.isEmpty() || !heapB.isEmpty()) {
            val kF = if (heapF.isEmpty()) Router.INF else heapF.peekKey()
            val kB = if (heapB.isEmpty()) Router.INF else heapB.peekKey()
            val peek = Math.min(kF, kB)
            // Backward keys carry the +win shift, so the stop bound is best + win rather than
            // best.
            if (peek >= best + win) break            // ключи назад сдвинуты на win
            if (kF <= kB) {
                val u = heapF.pop(); val du = heapF.lastKey
                // The heap keeps stale entries after a cheaper push. Skip any entry whose key
                // exceeds the table distance.
                if (du > tabF.dist(u)) continue
                val dB = tabB.dist(u)
                // A node that is a root of both trees would yield only the in-edge difference,
                // which is negative when the target lies behind the start. That case is covered by
                // sameEdgeCost, so such a node is skipped here.
                if (dB != Router.INF && (tabF.par(u) >= 0 || tabB.par(u) >= 0)) {
                    // Subtract the shift once to get the true cost in ds.
                    val mu = dB + du - win            // реальная стоимость (win — константа сдвига)
                    if (mu < best) { best = mu; meet = u }
                }
                var a = g.upFirst[u]
                while (a < g.upFirst[u + 1]) {
                    val v = g.upTarget[a]
                    val nd = g.upWeight[a] + du
                    if (nd < tabF.dist(v)) pushF(v, nd, u, g.upData[a])
                    ++a
                }
            } else {
                val u = heapB.pop(); val du = heapB.lastKey
                if (du > tabB.dist(u)) continue
                val dF = tabF.dist(u)
                if (dF != INF && (tabF.par(u) >= 0 || tabB.par(u) >= 0)) {
                    val mu = dF + du - win
                    if (mu < best) { best = mu; meet = u }
                }
                var a = g.downFirst[u]
                while (a < g.downFirst[u + 1]) {
                    val v = g.downSource[a]
                    val nd = g.downWeight[a] + du
                    if (nd < tabB.dist(v)) pushB(v, nd, u, g.downData[a])
                    ++a
                }
            }
        }

        if (meet < 0) {                   // встречи нет — остаётся только путь по общему ребру
            // With no meeting point, the only possible route runs along the shared edge.
            return if (sameEdgeCost == null) null else Result(listOf(RouteArc(fe, sameDir)), from, to, sameEdgeCost)
        }

        val arcs = ArrayList<RouteArc>()
        // ветвь прямого дерева от корня до точки встречи
        val starts = ArrayList<IntArray>()
        var v = meet
        while (tabF.par(v) >= 0) { starts.add(intArrayOf(tabF.par(v), v, tabF.data(v))); v = tabF.par(v) }
        starts.reverse()
        // After the loop, v is the forward root, edge * 2 + dir, which is the start arc.
        arcs.add(RouteArc(v / 2, v % 2))
        for (ep in starts) unpackEdge(ep[0], ep[1], ep[2], arcs)
        // ветвь обратного дерева от точки встречи до корня
        v = meet
        // The backward chain runs from the meeting point toward the target, so arcs come out in
        // travel order.
        while (tabB.par(v) >= 0) { unpackEdge(v, tabB.par(v), tabB.data(v), arcs); v = tabB.par(v) }
        return Result(arcs, from, to, best)
    }

    /** Поиск по вершинам: старт и финиш — вершины концов ребра (финиш — вместе с копиями узла). */
    private fun routeVertexBased(from: Snap, to: Snap): Result? {
        reset()
        val fe = from.edge
        val d = g.edgeTimeDs(fe, 0)
        val dBack = g.edgeTimeDs(fe, 1)
        // ── старт: вершина прибытия на конце ребра по направлению (+ цена остатка ребра до неё) ──
        if (g.edgeAllowed(fe, 0) && startDir != 1)
            // Forward search starts at the vertex reached at the end of the edge, keyed by the
            // remainder of the edge from from.t.
            pushF(g.arrivalVertex(g.edgeTo(fe), fe), ((1 - from.t) * d).toInt(), -1, START_FWD)
        if (g.edgeAllowed(fe, 1) && startDir != 0)
            pushF(g.arrivalVertex(g.edgeFrom(fe), fe), (from.t * dBack).toInt(), -1, START_BWD)
        // ── финиш: все копии узла на концах ребра ──
        val te = to.edge
        val dT = g.edgeTimeDs(te, 0)
        if (g.edgeAllowed(te, 0))
            // To reach to.t going forward, the target edge is entered at edgeFrom, which costs
            // to.t of its time. Every copy of the vertex is a target.
            for (v in g.withCopies(g.edgeFrom(te))) pushB(v, (dT * to.t).toInt(), -1, END_FWD)
        if (g.edgeAllowed(te, 1))
            for (v in g.withCopies(g.edgeTo(te))) pushB(v, ((1 - to.t) * g.edgeTimeDs(te, 1)).toInt(), -1, END_BWD)
        var best = INF; var meet = -1
        var sameEdgeCost: Int? = null; var sameDir = 0
        if (fe == te) {                           // путь внутри одного ребра одним отрезком
            var cand: Int? = null; var candDir = 0
            if (to.t >= from.t && g.edgeAllowed(fe, 0) && startDir != 1) { cand = ((to.t - from.t) * d).toInt(); candDir = 0 }
            if (to.t <= from.t && g.edgeAllowed(fe, 1) && startDir != 0) {
                val c2 = ((from.t - to.t) * dBack).toInt()
                if (cand == null || c2 < cand) { cand = c2; candDir = 1 }
            }
            sameEdgeCost = cand; sameDir = candDir
            if (cand != null) best = cand
        }
        while (!heapF.isEmpty() || !heapB.isEmpty()) {
            val kF = if (heapF.isEmpty()) INF else heapF.peekKey()
            val kB = if (heapB.isEmpty()) INF else heapB.peekKey()
            // There is no shift in vertex mode, so keys compare with best directly.
            if (Math.min(kF, kB) >= best) break
            if (kF <= kB) {
                val u = heapF.pop(); val du = heapF.lastKey
                if (du > tabF.dist(u)) continue
                if (tabB.dist(u) != INF && tabB.dist(u) + du < best) { best = tabB.dist(u) + du; meet = u }
                var a = g.upFirst[u]
                while (a < g.upFirst[u + 1]) {
                    val v = g.upTarget[a]; val nd = g.upWeight[a] + du
                    if (nd < tabF.dist(v)) pushF(v, nd, u, g.upData[a]); ++a
                }
            } else {
                val u = heapB.pop(); val du = heapB.lastKey
                if (du > tabB.dist(u)) continue
                if (tabF.dist(u) != INF && tabF.dist(u) + du < best) { best = tabF.dist(u) + du; meet = u }
                var a = g.downFirst[u]
                while (a < g.downFirst[u + 1]) {
                    val v = g.downSource[a]; val nd = g.downWeight[a] + du
                    if (nd < tabB.dist(v)) pushB(v, nd, u, g.downData[a]); ++a
                }
            }
        }
        if (meet < 0) return if (sameEdgeCost == null) null else
            Result(listOf(RouteArc(fe, sameDir)), from, to, sameEdgeCost)
        // восстановление пути от точки встречи к корням обоих деревьев
        val up = ArrayList<IntArray>()
        var v = meet
        while (tabF.par(v) >= 0) { up.add(intArrayOf(tabF.par(v), v, tabF.data(v))); v = tabF.par(v) }
        // The root tags tell which direction the start edge was taken. s1 does the same for the
        // target edge.
        val s0 = tabF.data(v); up.reverse()
        val dn = ArrayList<IntArray>()
        v = meet
        while (tabB.par(v) >= 0) { dn.add(intArrayOf(v, tabB.par(v), tabB.data(v))); v = tabB.par(v) }
        val s1 = tabB.data(v)
        val arcs = ArrayList<RouteArc>()
        // Start and target edges appear as whole arcs. timeDs counts only their partial lengths.
        arcs.add(RouteArc(fe, if (s0 == START_FWD) 0 else 1))
        for (ep in up) unpack(ep[0], ep[1], ep[2], arcs)
        for (ep in dn) unpack(ep[0], ep[1], ep[2], arcs)
        arcs.add(RouteArc(te, if (s1 == END_FWD) 0 else 1))
        return Result(arcs, from, to, best)
    }

    /** Раскрытие ребра CH: шорткат распаковывается рекурсивно через узел-посредник (берутся самые лёгкие половины). */
    private fun unpack(u: Int, v: Int, data: Int, out: MutableList<RouteArc>) {
        // A non-negative data value is an original arc, edge * 2 + dir. For example, 7 → edge 3,
        // dir 1. A negative value encodes the via node as -data - 1. For example, -6 → via 5.
        if (data >= 0) { out.add(RouteArc(data / 2, data % 2)); return }
        val via = -data - 1
        var lenD = Router.INF; var dD = Int.MIN_VALUE
        var a = g.downFirst[via]; val end = g.downFirst[via + 1]
        while (a < end) {
            // Parallel edges are possible, so take the lightest down edge u→via and the lightest
            // up edge via→v.
            if (g.downSource[a] == u && g.downWeight[a] < lenD) { lenD = g.downWeight[a]; dD = g.downData[a] }
            ++a
        }
        var lenU = Router.INF; var dU = Int.MIN_VALUE
        a = g.upFirst[via]; val endU = g.upFirst[via + 1]
        while (a < endU) {
            if (g.upTarget[a] == v && g.upWeight[a] < lenU) { lenU = g.upWeight[a]; dU = g.upData[a] }
            ++a
        }
        // Throws IllegalStateException when either half of the shortcut is not found.
        if (dD == Int.MIN_VALUE || dU == Int.MIN_VALUE) error("битый шорткат $u→$v через $via")
        unpack(u, via, dD, out); unpack(via, v, dU, out)
    }

    /** Edge-based раскрытие шортката; неотрицательные данные — дуга исходного графа (ребро * 2 + направление). */
    private fun unpackEdge(u: Int, v: Int, data: Int, out: MutableList<RouteArc>) {
        if (data >= 0) { out.add(RouteArc(data / 2, data % 2)); return }
        val via = -data - 1
        var lenD = Router.INF; var dD = Int.MIN_VALUE
        var a = g.downFirst[via]; val end = g.downFirst[via + 1]
        while (a < end) {
            if (g.downSource[a] == u && g.downWeight[a] < lenD) { lenD = g.downWeight[a]; dD = g.downData[a] }
            ++a
        }
        var lenU = Router.INF; var dU = Int.MIN_VALUE
        a = g.upFirst[via]; val endU = g.upFirst[via + 1]
        while (a < endU) {
            if (g.upTarget[a] == v && g.upWeight[a] < lenU) { lenU = g.upWeight[a]; dU = g.upData[a] }
            ++a
        }
        if (dD == Int.MIN_VALUE || dU == Int.MIN_VALUE) error("битый шорткат $u→$v через $via")
        unpackEdge(u, via, dD, out); unpackEdge(via, v, dU, out)
    }

    companion object {
        /**
         * Half of Int.MAX_VALUE, so adding two distances, even INF + INF, cannot overflow Int.
         */
        const val INF = Int.MAX_VALUE / 2
        /**
         * These tags are stored only on tree roots. Roots have par -1, so the tags never reach
         * unpack, where they would be read as via nodes.
         */
        private const val START_FWD = -10
        private const val START_BWD = -11
        private const val END_FWD = -12
        private const val END_BWD = -13
    }

    /** Ближайшая привязка к точке. */
    fun snap(p: LatLon, headingRad: Double? = null, maxDistM: Double = 3000.0): Snap? =
        snapper.snap(p, headingRad, maxDistM)

    /** Привязка, ограниченная заданным набором рёбер. */
    fun snapIn(p: LatLon, headingRad: Double?, edges: IntArray, maxDistM: Double): Snap? =
        snapper.snapIn(p, headingRad, edges, maxDistM)

    /** Привязка, достижимая маршрутом от [from]: сначала ближайшая; если она недостижима —
     * не более [maxTries] кандидатов на других рёбрах в пределах её расстояния плюс [radiusM]. */
    fun snapReachable(p: LatLon, from: Snap, radiusM: Double = 400.0, maxTries: Int = 24): Snap? {
        val raw = snap(p) ?: return null
        if (route(from, raw) != null) return raw
        var tries = 0
        for (c in snapper.candidates(p, raw.distM + radiusM)) {
            // Candidates on the nearest snap's edge are skipped and do not count toward maxTries.
            if (c.edge == raw.edge) continue
            // At most maxTries extra route calls are made. Each call resets the tables, so
            // lastTouched reflects only the last try.
            if (tries++ >= maxTries) break
            if (route(from, c) != null) return c
        }
        return null
    }
}
