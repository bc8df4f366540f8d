package ua.zalneria.core.route

import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon

/**
 * Поиск A* по дугам рёбер (ребро × направление) с запретами рёбер и дуг.
 *
 * Время считается в десятых долях секунды.
 */
class ConstrainedRouter(val r: Router) {

  val g: RoadGraph get() = r.g

  private fun routeOk(bannedEdge: (Int) -> Boolean, bannedNode: (Int) -> Boolean, arc: Int): Boolean {
    // An arc is edge * 2 + side. Side 0 runs toward edgeTo and side 1 toward edgeFrom.
    val e = arc / 2
    // bannedNode is given the arc index, not a vertex.
    return g.edgeAllowed(e, arc % 2) && !bannedEdge(e) && !bannedNode(arc)
  }

  /** Время перехода между дугами; -1, если перехода нет. */
  private fun transitionCost(from: Int, to: Int): Int {
    var best = -1
    // Takes the cheapest transition found in either the up or the down lists. Entries with
    // negative data are skipped.
    for (i in g.upFirst.get(from) until g.upFirst.get(from + 1))
      if (g.upTarget.get(i) == to && g.upData.get(i) >= 0)
        g.upWeight.get(i).let { if (best < 0 || it < best) best = it }
    for (i in g.downFirst.get(to) until g.downFirst.get(to + 1))
      if (g.downSource.get(i) == from && g.downData.get(i) >= 0)
        g.downWeight.get(i).let { if (best < 0 || it < best) best = it }
    return best
  }

  /**
   * Обратный обход от дуг ребра цели: true, если до исходного ребра дойти нельзя (цель на острове).
   * При превышении [ISLAND_LIMIT] просмотренных дуг цель считается достижимой.
   */
  private fun finishIsolated(fromEdge: Int, toEdge: Int, ok: (Int) -> Boolean): Boolean {
    val seen = HashSet<Int>()
    val q = ArrayDeque<Int>()
    for (side in 0..1) {
      val k = toEdge * 2 + side
      if (ok(k)) { seen.add(k); q.add(k) }
    }
    while (q.isNotEmpty()) {
      val k = q.removeFirst()
      val e = k / 2
      // Hitting the limit gives false, so a large component is never reported as an island.
      if (e == fromEdge || seen.size > ISLAND_LIMIT) return false
      val tail = if (k % 2 == 0) g.edgeFrom(e) else g.edgeTo(e)
      val v = g.origVertex(tail)
      for (e2 in g.incidentEdges(tail)) for (s2 in 0..1) {
        val k2 = e2 * 2 + s2
        if (k2 in seen || !ok(k2)) continue
        val w = g.origVertex(if (s2 == 0) g.edgeTo(e2) else g.edgeFrom(e2))
        // Only arcs that end at the same original vertex and have a transition into k are walked.
        if (w == v && transitionCost(k2, k) >= 0) { seen.add(k2); q.add(k2) }
      }
    }
    return true
  }

  /** Эвристика: время по прямой до цели при 36.1 м/с, в десятых секунды. */
  private fun h(arc: Int, target: LatLon): Int {
    // The estimate stays a lower bound only while no arc is traversed faster than this speed.
    val sec = Geo.distance(g.vertexPos(if (arc % 2 == 0) g.edgeTo(arc / 2) else g.edgeFrom(arc / 2)), target) / 36.11111111111111
    return (sec * 10).toInt()
  }

  private var distArr: IntArray? = null
  private var parArr: IntArray? = null
  private val touched = IntArrayList(1024)
  private val heap = Heap()

  private fun push(arc: Int, newDist: Int, parent: Int, target: LatLon) {
    val dist = distArr!!
    val par = parArr!!
    if (newDist < dist[arc]) {
      // An arc goes into touched only once, so reset clears each entry once.
      if (dist[arc] == INF) touched.add(arc)
      dist[arc] = newDist; par[arc] = parent
      heap.push(newDist + h(arc, target), arc)
    }
  }

  private fun reset() {
    // The arrays are allocated on first use, sized by chNodeCount at that time. Later resets clear
    // only the touched entries.
    if (distArr == null) {
      distArr = IntArray(g.chNodeCount) { INF }
      parArr = IntArray(g.chNodeCount) { -1 }
    }
    val dist = distArr!!; val par = parArr!!
    for (i in 0 until touched.size) { val n = touched.get(i); dist[n] = INF; par[n] = -1 }
    touched.clear(); heap.clear()
  }

  @Synchronized
  fun route(from: Snap, to: Snap, bannedEdge: (Int) -> Boolean, bannedNode: (Int) -> Boolean = { false }, maxPops: Int = 6_000_000, timeLimitMs: Long = MAX_TIME_MS, forceDir: Int? = null): Router.Result? {
    val deadline = System.nanoTime() + timeLimitMs * 1_000_000L
    if (!g.edgeBased) return null
    reset()
    val dist = distArr!!; val par = parArr!!
    val target = to.point

    val e1 = from.edge; val eT = to.edge
    val u1 = g.edgeTimeDs(e1, 0); val u1Back = g.edgeTimeDs(e1, 1); val uT = g.edgeTimeDs(eT, 0)

    // дуга исходного ребра годится как якорь: разрешена и не исключена выбранным направлением
    fun seedable(side: Int): Boolean {
      val k = e1 * 2 + side
      return routeOk(bannedEdge, bannedNode, k) && forceDir != 1 - side
    }
    // Seed cost is the part of the edge still ahead. Example: t=0.25 and u1=400 give 300 for side
    // 0 and 100 for side 1.
    if (seedable(0)) push(e1 * 2, ((1 - from.t) * u1).toInt(), -1, target)
    if (seedable(1)) push(e1 * 2 + 1, (from.t * u1Back).toInt(), -1, target)
    // остаток ребра цели за точкой назначения для каждого направления
    val tailCost = intArrayOf(((1 - to.t) * uT).toInt(), (to.t * g.edgeTimeDs(eT, 1)).toInt())

    var best = INF; var bestArc = -1
    // bestArc -2 or -3 marks a direct run along the edge; -1 means nothing was found.
    if (e1 == eT) {
      // обе точки на одном ребре: прямой проезд вдоль ребра (-2 вперёд, -3 назад)
      if (to.t >= from.t && seedable(0)) { best = ((to.t - from.t) * u1).toInt(); bestArc = -2 }
      if (to.t <= from.t && seedable(1)) {
        val u1d = ((from.t - to.t) * u1Back).toInt()
        if (u1d < best) { best = u1d; bestArc = -3 }
      }
    }
    // With the target cut off, only the direct run on a shared edge can succeed.
    if (finishIsolated(e1, eT) { k -> routeOk(bannedEdge, bannedNode, k) })
      return if (bestArc < -1) Router.Result(listOf(RouteArc(e1, if (bestArc == -2) 0 else 1)), from, to, best) else null

    val maxTail = maxOf(tailCost[0], tailCost[1])
    var pops = 0

    while (!heap.isEmpty()) {
      // A finish can cost up to maxTail less than its heap key, so the bound subtracts it to avoid
      // cutting off a better finish.
      if (heap.peekKey() - maxTail >= best) break
      val k = heap.pop()
      // устаревшая запись кучи
      if (heap.lastKey > dist[k] + h(k, target)) continue
      pops++
      if (pops > maxPops) break
      // The clock is read once every 1024 pops.
      if ((pops and 0x3ff) == 0 && System.nanoTime() > deadline) break
      if (k / 2 == eT) {
        // On a shared edge, a parentless seed is skipped because the direct case already covers
        // it.
        if (e1 != eT || par[k] >= 0) { val s = dist[k] - tailCost[k % 2]; if (s < best) { best = s; bestArc = k } }
      }
      val v = if (k % 2 == 0) g.edgeTo(k / 2) else g.edgeFrom(k / 2)
      val hereOrig = g.origVertex(v)
      for (e2 in g.incidentEdges(v)) {
        for (s2 in 0..1) {
          val nk = e2 * 2 + s2
          if (g.origVertex(if (s2 == 0) g.edgeFrom(e2) else g.edgeTo(e2)) != hereOrig) continue
          if (!routeOk(bannedEdge, bannedNode, nk)) continue
          val add = transitionCost(k, nk); if (add < 0) continue
          val nd = add + dist[k]
          if (nd < dist[nk]) { if (dist[nk] == INF) touched.add(nk); dist[nk] = nd; par[nk] = k; heap.push(nd + h(nk, target), nk) }
        }
      }
    }
    if (bestArc == -1) return null
    if (bestArc < 0) return Router.Result(listOf(RouteArc(e1, if (bestArc == -2) 0 else 1)), from, to, best)
    val arcs = ArrayList<RouteArc>()
    var k = bestArc
    // Walks parents back to the seed, whose parent is -1.
    while (k >= 0) { arcs.add(RouteArc(k / 2, k % 2)); k = par[k] }
    arcs.reverse()
    return Router.Result(arcs, from, to, best)
  }

  /** Прогрев: касание секций графа и короткий пробный маршрут; возвращает затраченное время в мс. */
  @Synchronized
  fun warmUp(): Long {
    val t = System.nanoTime()
    if (!g.edgeBased || g.vertexCount == 0) return 0
    reset()
    g.touchSections(WARM_SECTIONS)
    // A trial route from the middle vertex to a point 0.4 degrees east. Its result is ignored;
    // only the elapsed time is returned.
    val a = g.vertexPos(g.vertexCount / 2)
    val sa = r.snap(a); val sb = r.snap(LatLon(a.lat, a.lon + 0.4))
    if (sa != null && sb != null)
      route(sa, sb, { false }, { false }, maxPops = 300_000, timeLimitMs = 3_000)
    return (System.nanoTime() - t) / 1_000_000
  }

  companion object {
    /**
     * This is 2^30 - 1, which leaves headroom below Int.MAX_VALUE for adding costs.
     */
    private const val INF = 1_073_741_823
    /** Предел времени поиска по умолчанию, мс. */
    const val MAX_TIME_MS = 120_000L
    /** Предел числа просмотренных дуг при проверке острова. */
    private const val ISLAND_LIMIT = 200_000
    /** Секции графа, которые читает поиск маршрута. */
    private val WARM_SECTIONS: List<String> = listOf(
      "upFirst", "upTarget", "upWeight", "upData",
      "downFirst", "downSource", "downWeight", "downData",
      "incFirst", "incEdge",
      "vOrig", "vLat", "vLon", "eFrom", "eTo", "eFlags")

    /** Дуги рёбер-мостов возле точки, идущие на восток (east) или на запад. */
    fun bridgeNodes(g: RoadGraph, center: LatLon, east: Boolean, radius: Double = 350.0): Set<Int> {
      val res = HashSet<Int>()
      for (e in g.edgesNear(center, radius)) {
        if ((g.wayFlags(g.edgeWay(e)) and RoadGraph.W_BRIDGE) == 0) continue
        val eastward = g.vertexPos(g.edgeTo(e)).lon > g.vertexPos(g.edgeFrom(e)).lon
        // Side 0 follows the edge's own direction and side 1 the reverse; an arc is added when
        // that direction matches east.
        for (dir in 0..1) if ((if (dir == 0) eastward else !eastward) == east) res.add(e * 2 + dir)
      }
      return res
    }
  }
}
