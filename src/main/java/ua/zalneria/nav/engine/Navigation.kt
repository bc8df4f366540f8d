package ua.zalneria.nav.engine

import android.content.Context
import java.io.File
import java.util.Calendar
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.model.Measurement
import ua.zalneria.core.motion.MotionMode
import ua.zalneria.core.route.BaroTerrain
import ua.zalneria.core.route.CameraAlert
import ua.zalneria.core.route.ConstrainedRouter
import ua.zalneria.core.route.MapMatcher
import ua.zalneria.core.route.PriorityEvent
import ua.zalneria.core.route.PrioritySigns
import ua.zalneria.core.route.RerouteDecider
import ua.zalneria.core.route.RoadElevation
import ua.zalneria.core.route.RoadGraph
import ua.zalneria.core.route.RoadMemory
import ua.zalneria.core.route.Route
import ua.zalneria.core.route.RouteBuilder
import ua.zalneria.core.route.RouteFollow
import ua.zalneria.core.route.Router
import ua.zalneria.core.route.Snapper
import ua.zalneria.core.route.SpeedCameras
import ua.zalneria.core.route.TruckLimits
import ua.zalneria.core.search.SearchHit
import ua.zalneria.core.search.SearchIndex

/**
 * Road data and routing: opens the graphs of [dir], plans and replans the route to the
 * destination, keeps the closures and follows the route on each tick of the hub.
 */
object Navigation {
    val _ui = MutableStateFlow(NavUi())
    val ui: StateFlow<NavUi> = _ui
    private val _cameraAlert = MutableStateFlow<CameraAlert?>(null)
    val cameraAlert: StateFlow<CameraAlert?> = _cameraAlert
    /** A search asked for from outside (a shared text); the search overlay takes it. */
    val searchRequest = MutableStateFlow<String?>(null)

    /** The road data folder: graphs, elevation, search index, map tiles and style. */
    fun dir(ctx: Context): File = File(ctx.filesDir, "nav").apply { mkdirs() }

    @Volatile var graph: RoadGraph? = null
    @Volatile var footGraph: RoadGraph? = null
    @Volatile var bikeGraph: RoadGraph? = null
    @Volatile var elevation: RoadElevation? = null
    @Volatile var memory: RoadMemory? = null
    @Volatile var router: Router? = null
    @Volatile var footRouter: Router? = null
    @Volatile var bikeRouter: Router? = null
    @Volatile var builder: RouteBuilder? = null
    @Volatile var footBuilder: RouteBuilder? = null
    @Volatile var bikeBuilder: RouteBuilder? = null
    @Volatile var search: SearchIndex? = null
    /** Optional point data in the data folder: ua.cameras, ua.signs, ua.trucks (tab-separated lines, see each parser). */
    @Volatile var cameras: SpeedCameras? = null
        private set
    @Volatile private var signs: PrioritySigns? = null
    @Volatile private var trucks: TruckLimits? = null

    val loadLock = Mutex()
    val loadWaiting = AtomicBoolean(false)
    /** Set by whoever asks for the reload that it wants reported back through graphOpened. */
    val loadToken = AtomicLong(0)
    @Volatile var loadReported = false
    @Volatile private var graphSwitching = false
    /** The region pack whose ua-car.<id>.graph is open; null for ua-car.graph. */
    @Volatile var pack: String? = null
    /** A pack to switch to at the next stop. */
    @Volatile var packAtStop: String? = null
    @Volatile var dataPromptDismissed = false
        private set

    /** Loads the graphs in the background; requests made while one waits are folded into it. */
    fun load(ctx: Context, reason: String) {
        if (loadWaiting.getAndSet(true)) return
        NavHub.scope.launch(Dispatchers.IO) { this.load(reason, ctx) }
    }

    internal fun loadLocked(ctx: Context, token: Long) {
        val d = dir(ctx)
        saveMemory()
        val file = pack?.let { File(d, "ua-car.$it.graph") }?.takeIf { it.exists() }
            ?: File(d, "ua-car.graph").takeIf { it.exists() }
            ?: d.listFiles { f -> f.name.startsWith("ua-car.") && f.name.endsWith(".graph") }?.firstOrNull()
        fun open(f: File): RoadGraph? = if (!f.exists()) null else runCatching { RoadGraph.open(f) }
            .onFailure { NavHub.logEvent("graph: ${f.name}: ${it.message}") }.getOrNull()
        val g = file?.let { open(it) }
        val base = file?.path?.removeSuffix(".graph")
        graph = g
        elevation = g?.let { runCatching { RoadElevation.open(File("$base.elev"), g) }.getOrNull() }
        footGraph = open(File(d, "ua-foot.graph"))
        footRouter = footGraph?.let { Router(it) }
        footBuilder = footGraph?.let { RouteBuilder(it) }
        bikeGraph = open(File(d, "ua-bike.graph"))
        bikeRouter = bikeGraph?.let { Router(it) }
        bikeBuilder = bikeGraph?.let { RouteBuilder(it) }
        if (g != null) attachRouter(Router(g)) else { router = null; builder = null }
        closures.clear()
        File(d, CLOSURES).takeIf { it.exists() }?.let { closures.addAll(parseClosures(it.readText())) }
        _ui.update {
            it.copy(
                graphLoaded = g != null, graphInfo = file?.name ?: "", graphKNodes = (g?.vertexCount ?: 0) / 1000,
                graphMb = ((file?.length() ?: 0L) shr 20).toInt(), graphMissing = file == null,
                graphBroken = graphBrokenAfterOpen(file != null, g != null, graphSwitching),
                closures = closures.toList(),
            )
        }
        NavHub.logEvent("graph: " + (if (g != null) "${file!!.name}, вузлів ${g.vertexCount}" else "немає"))
        RegionDownload.graphOpened(token, true, g != null)
        loadReported = true
        // The slower parts follow the report: search index, road memory and point data.
        val sf = File(d, "ua.search")
        search = null
        _ui.update { it.copy(searchLoaded = false) }
        if (sf.exists()) runCatching { attachSearchIndex(SearchIndex(sf)) }
            .onFailure { NavHub.logEvent("search: ${it.message}") }
        val mem = g?.let { RoadMemory(it).apply { load(File("$base.mem")) } }
        synchronized(this) { memoryFile = base?.let { File("$it.mem") }; memory = mem }
        fun lines(name: String) = File(d, name).takeIf { it.exists() }?.let { f -> f.bufferedReader().useLines { it.toList() } }
        cameras = lines("ua.cameras")?.let { SpeedCameras.parse(it.asSequence()) }
        signs = lines("ua.signs")?.let { PrioritySigns.parse(it.asSequence()) }
        trucks = lines("ua.trucks")?.let { TruckLimits.parse(it.asSequence()) }
        if (g != null && _ui.value.destination != null) reroute()
    }

    fun setGraphSwitching(on: Boolean) { graphSwitching = on }

    fun attachRouter(r: Router) {
        builder = RouteBuilder(r.g)
        router = r
    }

    fun attachSearchIndex(index: SearchIndex) {
        search = index
        _ui.update { it.copy(searchLoaded = true) }
    }

    /** Opens the pack waiting for a stop. */
    fun switchPackAtStop() {
        val id = packAtStop ?: return
        packAtStop = null
        pack = id
        setGraphSwitching(true)
        load(NavHub.appCtx, "пакет $id")
    }

    fun setDataPromptDismissed(on: Boolean) { dataPromptDismissed = on }

    // ---- routing ----

    /** Sets the destination and plans the route to it; null clears both. */
    fun setDestination(hit: SearchHit?) {
        if (hit == null) {
            rerouteGen.incrementAndGet()
            _ui.update {
                it.copy(
                    destination = null, route = null, progress = null, alternatives = emptyList(), vias = emptyList(),
                    navigating = false, routing = false, routeError = false, routeFor = null, noDetour = false, bridgeNote = null,
                )
            }
            return
        }
        _ui.update { it.copy(destination = hit, arrived = false, routeError = false, noDetour = false) }
        rerouteWhy = ""
        reroute()
    }

    /** A new destination while navigating: guidance goes on towards it. */
    fun replaceDestination(hit: SearchHit) {
        _ui.update { it.copy(destination = hit, arrived = false, noDetour = false) }
        rerouteWhy = "нова ціль"
        reroute()
    }

    val rerouteGen = AtomicLong(0)
    private val routeExec: Executor = Executors.newSingleThreadExecutor { Thread(it, "route").apply { isDaemon = true } }

    /** Plans the route anew from the current position, off the caller's thread. */
    fun reroute() {
        val dest = _ui.value.destination ?: return
        val st = NavHub.state.value
        val from = st?.pos
        val gen = rerouteGen.incrementAndGet()
        if (st == null || from == null) {
            awaitingFix = true
            _ui.update { it.copy(routing = false, routeError = true) }
            return
        }
        val nav = _ui.value.navigating
        _ui.update { it.copy(routing = true, rerouteCount = it.rerouteCount + if (nav) 1 else 0) }
        routeExec.execute {
            runCatching { RerouteSearch(st, from, nav, dest, gen).run() }.onFailure { e ->
                NavHub.logEvent("маршрут: ${e.javaClass.simpleName}: ${e.message}")
                if (gen == rerouteGen.get()) _ui.update { it.copy(routing = false, routeError = true) }
            }
        }
    }

    @Volatile var rerouteWhy = ""
    /** Set while a destination waits for a position; the first tick with one plans its route. */
    @Volatile private var awaitingFix = false

    /** A search result still counts when no newer search started and destination and mode are unchanged. */
    fun rerouteResultValid(gen: Long, current: Long, dest: SearchHit, shown: SearchHit?, navAtStart: Boolean, navNow: Boolean) =
        gen == current && sameDestination(dest, shown) && navAtStart == navNow

    fun sameDestination(a: SearchHit?, b: SearchHit?) = a != null && b != null && a.pos == b.pos && a.name == b.name

    val trackHeading = TrackHeading()
    /** Turn-backs the driver let pass in a row. */
    @Volatile var ignoredBack = 0
    /** Time and place of the last forward search that found nothing. */
    @Volatile var fwdFail: Pair<Long, LatLon>? = null
    val fwdBusy = AtomicBoolean(false)
    @Volatile var fwdTimes = ""
    private var exact: ConstrainedRouter? = null

    /** The constrained router over [r], kept while [r] stays. */
    @Synchronized fun exactRouter(r: Router): ConstrainedRouter =
        exact?.takeIf { it.r === r } ?: ConstrainedRouter(r).also { exact = it }

    val altExec: Executor = Executors.newSingleThreadExecutor { Thread(it, "route-alt").apply { isDaemon = true } }
    @Volatile var altRouter: ConstrainedRouter? = null

    val routeGraph: MutableMap<Route, RoadGraph> = Collections.synchronizedMap(WeakHashMap())
    val aheadOf: MutableMap<Route, Double> = Collections.synchronizedMap(WeakHashMap())
    val skipBefore: MutableMap<Route, Int> = Collections.synchronizedMap(WeakHashMap())

    /** Edges under the closures. */
    fun closedEdges(r: Router): Set<Int> = closures.mapNotNullTo(HashSet()) { r.snap(it, null, CLOSURE_M)?.edge }

    /** Edges with a truck limit that the truck of the settings breaks, each with the limit's place. */
    fun truckBanEdges(r: Router): List<Pair<Int, LatLon>> {
        val p = NavHub.settings.value.truckProfile ?: return emptyList()
        return trucks?.blocking(p)?.mapNotNull { item -> r.snap(item.pos, item.bearingRad, 25.0)?.let { it.edge to item.pos } }
            ?: emptyList()
    }

    /** The ban edges, plus the Kyiv bridges closed to trucks or to this truck's weight. */
    fun bridgeTruckRules(r: Router, bans: List<Pair<Int, LatLon>>): Set<Int> {
        val weight = NavHub.settings.value.truckProfile?.weightT
        val out = bans.mapTo(HashSet()) { it.first }
        for (s in BridgeFeed.state.value.states) {
            if (s.trucksBanned || (s.maxWeightT != null && weight != null && weight > s.maxWeightT)) {
                r.g.edgesNear(s.bridge.center, BRIDGE_M).filterTo(out) { (r.g.wayFlags(r.g.edgeWay(it)) and RoadGraph.W_BRIDGE) != 0 }
            }
        }
        return out
    }

    // ---- what the UI shows about a route ----

    fun priorityFor(r: Route?): List<PriorityEvent> {
        val g = r?.let { routeGraph[it] ?: graph } ?: return emptyList()
        return signs?.forRoute(r, g) ?: emptyList()
    }

    /** Truck limits along a car route, with the reason each blocks the truck of the settings. */
    fun truckFor(r: Route?, kind: Int): List<Triple<Double, TruckLimits.Item, TruckLimits.Reason?>> {
        val p = NavHub.settings.value.truckProfile
        val g = r?.let { routeGraph[it] ?: graph }
        if (r == null || g == null || kind != 1 || p == null) return emptyList()
        return trucks?.alongRoute(r, p, Snapper(g))?.filter { it.second.notable } ?: emptyList()
    }

    /** Travel-time scale of the vehicle's speed ceiling on a car route. */
    fun factorFor(r: Route?, kind: Int): Double {
        val g = r?.let { routeGraph[it] ?: graph }
        if (r == null || g == null || kind != 1) return 1.0
        return NavHub.settings.value.vehicleKind.timeFactor(r, g)
    }

    fun viaFor(g: RoadGraph, routes: List<Route>): List<String> = viaLabels(routes.map { refLengths(g, it) })

    @Volatile var sameRouteStreak = 0
    @Volatile var lastRouteSig = ""
    @Volatile var lastRouteBack = false

    /** Where [p] lies on route [r], searched from [fromM] on; the next maneuver and what remains. */
    fun progressOn(r: Route, p: LatLon, fromM: Double, st: NavState): RouteProgress {
        val frame = LocalFrame(p)
        var bestD = Double.MAX_VALUE; var along = 0.0; var seg = 0
        for (i in 0 until r.points.size - 1) {
            if (r.cumM[i + 1] < fromM) continue
            val a = frame.toEnu(r.points[i]); val b = frame.toEnu(r.points[i + 1])
            val dx = b[0] - a[0]; val dy = b[1] - a[1]; val l2 = dx * dx + dy * dy
            val u = if (l2 < 1e-9) 0.0 else (-(a[0] * dx + a[1] * dy) / l2).coerceIn(0.0, 1.0)
            val d = Math.hypot(a[0] + u * dx, a[1] + u * dy)
            if (d < bestD) { bestD = d; along = r.cumM[i] + u * (r.cumM[i + 1] - r.cumM[i]); seg = i }
        }
        val skip = skipBefore[r] ?: 0
        val speed = st.speedMps ?: 0.0
        var next = (skip until r.maneuvers.size).firstOrNull { r.maneuvers[it].atM > along } ?: r.maneuvers.lastIndex
        // A maneuver just behind stays next until it is seen passed.
        val prev = next - 1
        if (prev >= skip && prev >= 0) {
            val (arr, dep) = maneuverBearings(r)
            if (!maneuverPassed(along - r.maneuvers[prev].atM, st.sigmaM.coerceIn(0.0, 50.0), speed, st.headingRad, arr[prev], dep[prev])) next = prev
        }
        val last = lastNext
        next = monotoneNextIdx(if (last?.first === r) last.second else -1, next, Math.abs(along - r.maneuvers[next].atM), st.sigmaM, speed)
        lastNext = r to next
        val arc = r.segArc.getOrElse(seg) { 0 }
        val remaining = (r.lengthM - along).coerceAtLeast(0.0)
        val segBearing = if (r.points.size > 1) routeBearingAt(r, r.cumM[seg], r.cumM[seg + 1]) else null
        return RouteProgress(
            along, bestD, next, (r.maneuvers.getOrNull(next)?.atM ?: r.lengthM) - along, remaining,
            if (r.lengthM > 0) r.timeS * remaining / r.lengthM * _ui.value.timeFactor else 0.0,
            r.arcMaxspeed.getOrElse(arc) { 0 }, pointAlong(r, along), segBearing, r.arcLimit.getOrNull(arc),
        )
    }

    private fun pointAlong(r: Route, m: Double): LatLon {
        val i = (r.cumM.indexOfFirst { it >= m } - 1).coerceIn(0, (r.points.size - 2).coerceAtLeast(0))
        if (r.points.size < 2) return r.points.first()
        val len = r.cumM[i + 1] - r.cumM[i]
        val f = if (len > 0) ((m - r.cumM[i]) / len).coerceIn(0.0, 1.0) else 0.0
        val a = r.points[i]; val b = r.points[i + 1]
        return LatLon(a.lat + (b.lat - a.lat) * f, a.lon + (b.lon - a.lon) * f)
    }

    private var lastNext: Pair<Route, Int>? = null
    private var lastAlong: Pair<Route, Double>? = null

    // ---- closures ----

    val closures = CopyOnWriteArrayList<LatLon>()

    /** Stores the closures in the data folder and shows them. */
    fun saveClosures() {
        _ui.update { it.copy(closures = closures.toList()) }
        runCatching { File(dir(NavHub.appCtx), CLOSURES).writeText(exportClosures()) }
            .onFailure { NavHub.logEvent("перекриття: ${it.message}") }
    }

    /** One closure a line: latitude, longitude. */
    fun exportClosures(): String = closures.joinToString("") { "${it.lat},${it.lon}\n" }

    private fun parseClosures(text: String): List<LatLon> = text.lines().mapNotNull { line ->
        val f = line.split(',')
        val lat = f.getOrNull(0)?.trim()?.toDoubleOrNull()
        val lon = f.getOrNull(1)?.trim()?.toDoubleOrNull()
        if (lat != null && lon != null) LatLon(lat, lon) else null
    }

    /** Adds the closures of an exported text, skipping ones already held. */
    fun importClosures(text: String) {
        parseClosures(text).forEach { p -> if (closures.none { Geo.distance(it, p) < 1.0 }) closures.add(p) }
        NavHub.scope.launch { this.importClosures() }
    }

    fun clearClosures() { NavHub.scope.launch { this.clearClosures() } }

    fun addClosure(p: LatLon) { NavHub.scope.launch { this.addClosure(p) } }

    /** Removes the closure nearest to [p], within 200 m. */
    fun removeClosureNear(p: LatLon) {
        val i = closures.indices.minByOrNull { Geo.distance(closures[it], p) } ?: return
        if (Geo.distance(closures[i], p) > 200.0) return
        NavHub.scope.launch { this.removeClosureNear(i) }
    }

    // ---- per tick ----

    @Volatile private var magNow: Double? = null
    @Volatile private var roughNow: Double? = null
    @Volatile private var bumpAt: Long? = null
    private val baro = BaroTerrain()
    private val decider = RerouteDecider()
    private var follow: RouteFollow? = null
    private val roadTracker = RoadDisplayTracker()
    private var lastRerouteT = Long.MIN_VALUE / 2
    private var memorySavedT = 0L
    @Volatile private var memoryFile: File? = null

    /** The road memory is kept beside its graph, as <graph>.mem. */
    @Synchronized private fun saveMemory() {
        val f = memoryFile ?: return
        memory?.let { m -> runCatching { m.save(f) }.onFailure { NavHub.logEvent("пам'ять доріг: ${it.message}") } }
    }

    /**
     * Follows the route and the road: progress, arrival, off-route replanning, and the
     * measurements that the road gives the fusion engine (road match, route corridor, learned
     * road memory, terrain height, bumps).
     */
    fun onTick(st: NavState, gd: GuidanceState, matcher: MapMatcher?, stillConfirmed: Boolean, gnssTrusted: Boolean): List<Measurement> {
        val out = ArrayList<Measurement>()
        val now = st.t
        st.pos?.let { trackHeading.add(now, it) }
        if (matcher != null) out += matcher.step(st, stillConfirmed, gnssTrusted)
        val match = matcher?.last
        bumpAt?.let { t -> bumpAt = null; matcher?.let { m -> m.onBump(st, t)?.let { out += it; NavHub.logEvent(m.lastBump) } } }
        val best = match?.takeIf { it.confident }?.candidates?.firstOrNull()
        if (best != null && st.motion == MotionMode.VEHICLE) {
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            memory?.let { out += it.step(now, hour, best, st.speedMps, roughNow, magNow, gnssTrusted) }
            elevation?.let { e ->
                if (gnssTrusted) e.at(best.edge, e.offsetOf(best.edge, best.point))?.let { baro.calibrate(now, it) }
                else baro.fix(now, e, best)?.let { out += it }
            }
        }
        if (now - memorySavedT > 300_000L) { memorySavedT = now; saveMemory() }

        if (awaitingFix && st.pos != null) { awaitingFix = false; reroute() }
        val ui = _ui.value
        val route = ui.route
        val pos = gd.position.pos
        val fromM = lastAlong?.takeIf { it.first === route }?.second?.minus(200.0)?.coerceAtLeast(0.0) ?: 0.0
        val progress = if (route != null && pos != null && ui.navigating) {
            runCatching { progressOn(route, pos, fromM, gd.position) }.getOrNull()
        } else null
        lastAlong = progress?.let { route!! to it.alongM }
        val at = st.pos
        if (route != null && at != null && ui.navigating) {
            val f = follow?.takeIf { it.route === route } ?: RouteFollow(route).also { follow = it }
            if (gnssTrusted || f.alongM == null) f.syncTo(now, at) else f.step(now, at, st.sigmaM, st.speedMps)?.let { out += it }
        }
        val display = roadTracker.update(gd.position, gd.android != null, gd.roadPosition, match, route, progress)
        _ui.update {
            if (it.route !== route) it.copy(match = match, roadDisplay = display)
            else it.copy(match = match, progress = progress ?: it.progress, roadDisplay = display,
                onRouteLine = progress != null && progress.offRouteM < 25.0)
        }
        if (route == null || progress == null || pos == null) return out

        // Arrived: guidance ends and the destination is cleared.
        if (progress.remainingM <= ARRIVE_M) {
            NavHub.logEvent("прибуття: ${ui.destination?.name ?: ""}")
            rerouteGen.incrementAndGet()
            _ui.update {
                if (it.route !== route) it else it.copy(arrived = true, navigating = false, destination = null, route = null, progress = null,
                    routeFor = null, alternatives = emptyList(), routing = false)
            }
            return out
        }
        val speed = gd.position.speedMps ?: 0.0
        val step = decider.tick(
            now, route, pos, progress.offRouteM, speed, maxOf(40.0, gd.position.sigmaM * 1.5), speed > 2.0,
            gd.position.headingRad?.let { Math.toDegrees(it) }, progress.projectedBearing?.let { Math.toDegrees(it) },
            speed / 2.0, best != null || matcher == null,
        )
        if (step.confirmed && !ui.routing && now - lastRerouteT >= step.gapMs) {
            lastRerouteT = now
            decider.rerouted()
            ignoredBack = nextIgnoredBack(ignoredBack, lastRouteBack)
            rerouteWhy = "з'їзд з маршруту ${progress.offRouteM.toInt()} м"
            reroute()
        }
        return out
    }

    /** Refreshes the camera alert from the latest state; off when disabled or not running. */
    fun updateCameraAlert(enabled: Boolean, running: Boolean) {
        val cams = cameras
        val st = NavHub.state.value
        val pos = st?.pos
        if (!enabled || !running || cams == null || st == null || pos == null) { _cameraAlert.value = null; return }
        val ui = _ui.value
        val r = ui.route
        val p = ui.progress
        val speed = st.speedMps ?: 0.0
        _cameraAlert.value = if (r != null && p != null && ui.navigating) cams.alertOnRoute(r, p.alongM, speed, st.sigmaM * 2.45)
        else cams.alertOffRoute(graph, ui.match?.takeIf { it.confident }?.candidates?.firstOrNull(), pos, speed, st.sigmaM * 2.45, st.headingRad)
    }

    fun setMagNow(ut: Double) { magNow = ut }
    fun setRoughNow(rms: Double) { roughNow = rms }
    fun onPressure(tMs: Long, hPa: Float) { baro.onPressure(tMs, hPa.toDouble()) }
    /** A bump is matched against the map's bump landmarks on the next tick. */
    fun onBump(tMs: Long, peak: Double) { bumpAt = tMs }

    private const val CLOSURES = "closures.txt"
    private const val CLOSURE_M = 50.0
    private const val BRIDGE_M = 350.0
    private const val ARRIVE_M = 25.0
}
