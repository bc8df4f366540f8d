/*
 * Runs one reroute. It picks the foot, bike or car graph from the motion mode and settings, snaps
 * the start and the destination, and routes between them. While navigating, if that route begins
 * by turning back, it may look for a forward-only route on a daemon thread with a time limit. It
 * then gathers candidates: the base or forward route, an exact route around bans, and routes
 * through detour points. Candidates that cross banned edges, banned arcs or blocked bridges are
 * dropped, the rest are ordered by NavigationRerouteComparator, and the first is published through
 * Navigation._ui. A generation check discards stale results, and several Navigation fields
 * (fwdBusy, fwdFail, skipBefore, routeGraph, lastRouteSig and others) carry state between runs.
 */
package ua.zalneria.nav.engine

import kotlinx.coroutines.flow.update
import ua.zalneria.core.bridges.KyivBridges
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.geo.LocalFrame
import ua.zalneria.core.motion.MotionMode
import ua.zalneria.core.route.Alternatives
import ua.zalneria.core.route.ConstrainedRouter
import ua.zalneria.core.route.ManeuverType
import ua.zalneria.core.route.Route
import ua.zalneria.core.route.Router
import ua.zalneria.core.route.Snap
import ua.zalneria.core.route.Vehicle
import ua.zalneria.core.route.snapAhead
import ua.zalneria.core.search.SearchHit
import ua.zalneria.nav.R
import java.util.concurrent.Callable
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Rebuilds the route from [from] to [dest] for the current motion profile
 * and publishes the result to the navigation UI state. [gen] is the reroute
 * generation this search was started for; a result from an older generation
 * is dropped.
 */
class RerouteSearch(
    private val st: NavState,
    private val from: LatLon,
    private val navAtStart: Boolean,
    private val dest: SearchHit,
    private val gen: Long,
) {
    /**
     * Ends in one of three ways: it writes an error and stops when there is no graph or snap, it
     * leaves the UI unchanged when a newer reroute has superseded it, or it publishes a result.
     * The navigating and not-navigating cases publish different fields.
     */
    fun run() {
        val walking = st.motion == MotionMode.WALK
        // The foot graph is used only for walking. When it is absent, walking falls through to the
        // bike or car choice below.
        val useFoot = walking && Navigation.footRouter != null
        // Walking without an offline foot graph is flagged in the UI.
        Navigation._ui.update { it.copy(walkOnCarGraph = walking && Navigation.footRouter == null) }
        // Bike routing needs a loaded bike graph and the BIKE vehicle setting, and it is never
        // used when foot routing applies.
        val useBike = !useFoot && Navigation.bikeRouter != null &&
            NavHub.settings.value.vehicleKind == Vehicle.BIKE
        val router = when {
            useFoot -> Navigation.footRouter
            useBike -> Navigation.bikeRouter
            else -> Navigation.router
        }
        // No graph is loaded for the chosen profile, so the search ends with routeError set.
        if (router == null) {
            Navigation._ui.update { it.copy(routing = false, routeError = true) }
            return
        }
        // The builder for the chosen profile is expected to exist whenever its router does. The !!
        // throws if it does not.
        val routeBuilder = when {
            useFoot -> Navigation.footBuilder
            useBike -> Navigation.bikeBuilder
            else -> Navigation.builder
        }!!
        // Combines the fused heading, its sigma, the speed and the track heading (converted from
        // degrees) into a single motion heading in radians. The result may be null, which later
        // turns off direction-aware snapping and the back-arc ban.
        val heading = motionHeadingRad(
            st.headingRad, st.headingSigmaRad, st.speedMps,
            Navigation.trackHeading.deg()?.let { Math.toRadians(it) },
        )
        // Car routing on the main region pack may fall back to a 50 km snap.
        val wideSnap = !useFoot && !useBike && RegionDownload.activeIsMain(NavHub.appCtx)
        // The first snap uses the heading. The 50,000 m fallback snap ignores the heading and runs
        // only when wideSnap allows it.
        val startSnap = router.snap(from, heading)
            ?: if (wideSnap) router.snap(from, null, 50_000.0) else null
        val speed = st.speedMps ?: 0.0
        // While moving on a confident match, start the route where the vehicle will be in about 7 s.
        val ahead = if (startSnap != null && heading != null && speed > 5.0 && navAtStart &&
            Navigation._ui.value.match?.confident == true
        ) {
            // The direction is 0 when the heading is within 90° of the snapped edge's bearing,
            // otherwise 1. For example, a heading of 10° on an edge with bearing 170° gives a gap
            // of 160°, so the direction is 1, against the edge geometry.
            val dir = if (abs(wrapPi(heading - startSnap.bearingRad)) < PI / 2) 0 else 1
            // The look-ahead distance is 7 s of travel at the current speed: 20 m/s gives 140 m.
            // An exception, or a result that did not move, leaves the start at the plain snap.
            runCatching { router.snapAhead(startSnap, dir, 7.0 * speed) }.getOrNull()
                ?.takeIf { it.movedM > 0.0 }
        } else null
        val start = ahead?.snap ?: startSnap
        // Null when there is no look-ahead snap, which leaves the first arc's direction to the
        // router.
        val startDir = ahead?.dir
        val endSnap = router.snap(dest.pos)
            ?: if (wideSnap) router.snap(dest.pos, null, 50_000.0) else null
        if (start == null || endSnap == null) {
            Navigation._ui.update { it.copy(routing = false, routeError = true) }
            return
        }

        // Closed edges are skipped for walking. For the other profiles they come from
        // Navigation.closedEdges for this graph.
        val closed = if (useFoot) emptySet() else Navigation.closedEdges(router)
        val truck = !useFoot && !useBike && NavHub.settings.value.truck
        val car = !useFoot && !useBike
        // Truck bans close to the start or the destination are not applied.
        val truckBans = if (truck) {
            // Each truck ban is kept only if its position is more than 300 m from both the start
            // and the destination. This keeps a ban at either end from making the route
            // impossible.
            Navigation.bridgeTruckRules(router, Navigation.truckBanEdges(router).filter {
                Geo.distance(it.second, from) > 300.0 && Geo.distance(it.second, dest.pos) > 300.0
            })
        } else emptySet()
        // Edge bans are whole edges in both directions. The bridge bans below are single directed
        // arcs.
        val edgeBans = closed + truckBans
        val blockedBridges = if (useFoot) emptyList() else BridgeFeed.blockedNow()
        // Directed arcs (edge * 2 + dir) banned around the currently blocked bridges.
        val bridgeBans = if (car) {
            // Each blocked bridge adds the arcs that bridgeNodes returns for its center and
            // blocked direction. The set removes duplicates.
            blockedBridges.flatMap { (bridge, dir) ->
                ConstrainedRouter.bridgeNodes(router.g, bridge.center, dir == KyivBridges.Dir.TO_LEFT)
            }.toHashSet()
        } else emptySet()
        // Foot and bike profiles still check forbidsEdge against Vehicle.CAR.
        val vehicle = if (car) NavHub.settings.value.vehicleKind else Vehicle.CAR
        // Profile code for the priority, truck and factor lookups: 1 car, 2 foot, 3 bike.
        val kind = when {
            useFoot -> 2
            !useBike -> 1
            else -> 3
        }

        val direct = router.route(start, endSnap, startDir)
        var to: Snap = endSnap
        var destGapM = 0.0
        // The reachable-snap fallback is tried only when the direct route fails.
        if (direct == null) {
            // The destination may lie on road that the start cannot reach.
            val reachable = runCatching { router.snapReachable(dest.pos, start) }.getOrNull()
            if (reachable != null) {
                val gap = Geo.distance(dest.pos, reachable.point)
                NavHub.logEvent("маршрут: ціль прив'язано до найближчої доступної дороги (${gap.toInt()} м)")
                destGapM = gap
                to = reachable
            }
        }
        // The identity check tells whether the destination was re-snapped. If it was not, a second
        // route attempt would repeat the failed one, so it is skipped.
        val baseResult = direct ?: if (to !== endSnap) router.route(start, to, startDir) else null
        val baseRoute = baseResult?.let { routeBuilder.build(it) }
        val ignoredBack = Navigation.ignoredBack
        // tooClose asks whether the first real maneuver, i.e. the first that is not DEPART, is too
        // near to make at the current speed.
        val tooClose = baseRoute?.maneuvers?.firstOrNull { it.type != ManeuverType.DEPART }
            ?.let { maneuverTooClose(it.atM, speed) } == true
        // fwdFail holds the time and place of the last failed forward search. fwdFailFresh decides
        // from the age and the distance whether that failure still blocks a retry here.
        val failedRecently = Navigation.fwdFail?.let { (at, where) ->
            fwdFailFresh(System.currentTimeMillis() - at, Geo.distance(where, from))
        } == true

        var best = baseRoute
        // A forward search is tried only for car navigation, with no fresh failure, when a
        // turn-back was ignored or the first maneuver is too close, and when the base route is
        // confirmed to go back.
        if (baseRoute != null && car && Navigation._ui.value.navigating && !failedRecently &&
            (ignoredBack > 0 || tooClose) &&
            routeGoesBack(baseRoute.points, baseRoute.cumM, heading?.let { Math.toDegrees(it) }) == true
        ) {
            val t0 = System.currentTimeMillis()
            // Falls back to 0 only so the value is defined. Back arcs are gathered only when there
            // is a real heading.
            val headingDeg = Math.toDegrees(heading ?: 0.0)
            // Directed arcs within 5 km pointing more than 120° away from the heading.
            val backArcs = HashSet<Int>()
            if (heading != null) {
                for (edge in router.g.edgesNear(from, 5000.0)) {
                    val pts = router.g.edgePoints(edge)
                    if (pts.size < 2) continue
                    // The edge bearing is the straight chord from its first point to its last, so
                    // a curved edge is judged by its overall direction.
                    val edgeDeg = Math.toDegrees(Geo.bearing(pts.first(), pts.last()))
                    for (dir in 0 until 2) {
                        // Direction 1 reverses the bearing by 180°. The expression (a − h + 540) %
                        // 360 − 180 gives the signed difference in [−180, 180). For a = 200 and h
                        // = 10 it gives 730 % 360 − 180 = −170, which exceeds 120 and is banned.
                        // For a = 350 it gives −20, which is kept.
                        if (router.g.edgeAllowed(edge, dir) &&
                            abs(((if (dir == 0) edgeDeg else edgeDeg + 180.0) - headingDeg + 540.0) % 360.0 - 180.0) > 120.0
                        ) {
                            // A directed arc id is edge × 2 + dir, so edge 7 in direction 1
                            // becomes 15. The bridge bans use the same numbering.
                            backArcs += edge * 2 + dir
                        }
                    }
                }
            }
            val t1 = System.currentTimeMillis()
            // The forward search runs on its own daemon thread and gets 1.2 s.
            val forward = if (backArcs.isNotEmpty() && Navigation.fwdBusy.compareAndSet(false, true)) {
                val task = FutureTask(Callable<Route?> {
                    try {
                        val searchStart = System.currentTimeMillis()
                        val found = runCatching {
                            // The search bans undirected edges and directed back or bridge arcs,
                            // and it has its own 1000 ms limit inside the 1200 ms wait.
                            Navigation.exactRouter(router).route(
                                start, to,
                                { edge -> edge in edgeBans || vehicle.forbidsEdge(router.g, edge) },
                                { arc -> arc in backArcs || arc in bridgeBans },
                                timeLimitMs = 1000L, forceDir = startDir,
                            )
                        }.getOrNull()
                        val searched = System.currentTimeMillis()
                        val built = found?.let { routeBuilder.build(it) }
                        Navigation.fwdTimes =
                            "пошук ${searched - searchStart} мс, побудова ${System.currentTimeMillis() - searched} мс"
                        built
                    } finally {
                        Navigation.fwdBusy.set(false)
                    }
                })
                val thread = Thread(task, "fwd-search")
                // Daemon status keeps a stray search from holding the process open.
                thread.isDaemon = true
                thread.start()
                // A timeout or an exception from the task becomes a failed Result. The task is not
                // cancelled, so its thread can keep running.
                val outcome = runCatching { task.get(1200L, TimeUnit.MILLISECONDS) }
                if (outcome.exceptionOrNull() != null) Navigation.fwdTimes = "перервано за 1200 мс"
                outcome.getOrNull()
            } else null
            // The weight is max(ignoredBack, 1 if tooClose else 0). For example, no ignored
            // turn-backs but a close maneuver gives 1 when the turn-back and forward times are
            // compared.
            val goForward = forward != null &&
                forwardWins(max(ignoredBack, if (tooClose) 1 else 0), baseRoute.timeS, forward.timeS)
            // A missing forward route is recorded with the time and place, for fwdFailFresh on
            // later reroutes.
            if (forward == null) Navigation.fwdFail = Pair(System.currentTimeMillis(), from)
            NavHub.logEvent("розворот: заборонено ${backArcs.size} напрямків дуг у 5 км")
            val reason = if (ignoredBack > 0) {
                "розворот проігноровано $ignoredBack раз"
            } else "перший маневр близько — не встигнути"
            // fwdTimes may come from an earlier search if this run did not start one.
            val searchTimes = Navigation.fwdTimes
            val forwardText = if (forward != null) {
                String.format("%.1f км, %d хв", forward.lengthM / 1000, (forward.timeS / 60).toInt())
            } else "не знайдено"
            val withTurn = String.format(
                ", з розворотом %d хв, ${System.currentTimeMillis() - t1} мс — ",
                (baseRoute.timeS / 60).toInt(),
            )
            val verdict = if (goForward) "ведемо вперед" else "лишаємо розворот"
            NavHub.logEvent("$reason: набір заборон ${t1 - t0} мс, $searchTimes; шлях уперед $forwardText$withTurn$verdict")
            best = if (goForward) forward else baseRoute
        }

        val candidates = ArrayList<Route>()
        if (best != null) candidates.add(best)
        // The exact search runs only for car routes that are actually blocked. It has no time
        // limit and does not ban back arcs.
        if (best != null && blocked(car, edgeBans, bridgeBans, vehicle, router, blockedBridges, best) && car) {
            val t0 = System.currentTimeMillis()
            val exact = runCatching {
                Navigation.exactRouter(router).route(
                    start, to,
                    { edge -> edge in edgeBans || vehicle.forbidsEdge(router.g, edge) },
                    { arc -> arc in bridgeBans },
                )
            }
            exact.exceptionOrNull()?.let { NavHub.logEvent("точний маршрут: ${it.message}") }
            val exactRoute = exact.getOrNull()?.let { routeBuilder.build(it) }
            val lengthText = if (exactRoute != null) {
                String.format("%.1f км", exactRoute.lengthM / 1000)
            } else "не знайдено"
            NavHub.logEvent(
                "точний маршрут в обхід заборон: $lengthText, ${System.currentTimeMillis() - t0} мс, " +
                    "заборон ребер ${edgeBans.size}, мостів ${bridgeBans.size}",
            )
            if (exactRoute != null) candidates.add(exactRoute)
        }

        val detourPoints = ArrayList<LatLon>()
        if (best != null) {
            // Two points on either side of the route's middle, across its overall bearing.
            val mid = best.points[best.points.size / 2]
            val bearing = Geo.bearing(best.points.first(), best.points.last())
            // The offset is 15 % of the route length, kept between 300 m and 5000 m. A 10 km route
            // gives 1500 m, a 1 km route gives 300 m and a 50 km route gives 5000 m.
            val offsetM = (best.lengthM * 0.15).coerceIn(300.0, 5000.0)
            val frame = LocalFrame(mid)
            for (side in listOf(-1.0, 1.0)) {
                // The offset vector (cos b, −sin b) is orthogonal to (sin b, cos b), so the two
                // points lie on opposite sides, across the chord.
                detourPoints.add(frame.fromEnu(cos(bearing) * (side * offsetM), -side * offsetM * sin(bearing)))
            }
        }
        // Only non-car profiles get rings around closures. Car routes already avoid blocked
        // bridges through the arc bans.
        if (!car) {
            // A blocked route passing a closure gets rings of detour points around it.
            for (closure in Navigation.closures) {
                // A closure counts when any route point is within 200 m of it. It then adds 12
                // points: 4 at quarter turns on each of the 300, 800 and 2000 m rings.
                if (best != null && blocked(car, edgeBans, bridgeBans, vehicle, router, blockedBridges, best) &&
                    best.points.any { Geo.distance(it, closure) < 200.0 }
                ) {
                    val frame = LocalFrame(closure)
                    for (radius in listOf(300.0, 800.0, 2000.0)) {
                        for (k in 0 until 4) {
                            val angle = k * PI / 2
                            detourPoints.add(frame.fromEnu(sin(angle) * radius, cos(angle) * radius))
                        }
                    }
                }
            }
        }
        // Measured on the route picked before detours, so the bridge note describes what the
        // original route ran into.
        val hitBridge = best?.let { bridgeHit(blockedBridges, it) }
        for (point in detourPoints) {
            // A via point that fails to snap or route in either leg is skipped. The second leg
            // starts in the direction of the first leg's last arc, so the joined route does not
            // reverse at the via point.
            val viaSnap = router.snap(point) ?: continue
            val toVia = router.route(start, viaSnap, startDir)?.let { routeBuilder.build(it) } ?: continue
            val fromVia = router.route(viaSnap, to, toVia.arcs.lastOrNull()?.dir)
                ?.let { routeBuilder.build(it) } ?: continue
            candidates.add(toVia.concat(fromVia))
        }
        // Every candidate is mapped to the graph that produced it, and to how far its start was
        // moved ahead.
        for (candidate in candidates) Navigation.routeGraph[candidate] = router.g
        if (ahead != null) {
            for (candidate in candidates) Navigation.aheadOf[candidate] = ahead.movedM
        }
        // Candidates that are blocked in any way are removed before ranking.
        val usable = candidates
            .filter { !blocked(car, edgeBans, bridgeBans, vehicle, router, blockedBridges, it) }
            .sortedWith(NavigationRerouteComparator())
        // With no clean candidate, truck and no-motorway profiles still take the fastest one clear of blocked bridges.
        val chosen = usable.firstOrNull() ?: if (!truck && !vehicle.noMotorway) null else {
            candidates
                .filter { c ->
                    c.arcs.none { (it.edge * 2 + it.dir) in bridgeBans } && bridgeHit(blockedBridges, c) == null
                }
                .minByOrNull { it.timeS }
        }

        val alternatives = ArrayList<Route>()
        if (chosen != null && !Navigation._ui.value.navigating) {
            val chosenEdges = chosen.arcs.map { it.edge }.toHashSet()
            // Up to two alternatives within 15 % of the chosen time that differ enough from it and from each other.
            for (alt in usable.drop(1)) {
                // With a chosen time of 20 min, alternatives up to 23 min qualify, and at most two
                // are kept.
                if (alt.timeS > chosen.timeS * 1.15 || alternatives.size >= 2) continue
                // Gives the share of the alternative's arcs that lie on chosen edges. For example,
                // 30 of 40 gives 0.75, which is rejected. A route with no arcs gives NaN and is
                // never added.
                val shared = alt.arcs.count { it.edge in chosenEdges }.toDouble() / alt.arcs.size
                val distinct = alternatives.all { other ->
                    val otherEdges = other.arcs.map { it.edge }.toHashSet()
                    alt.arcs.count { it.edge in otherEdges }.toDouble() / alt.arcs.size < 0.8
                }
                if (shared < 0.7 && distinct) alternatives.add(alt)
            }
        }
        if (best != null && chosen == null) {
            NavHub.logEvent("маршрут: об'їзд перекриття не знайдено")
        }
        // The note shown in the UI uses NavHub.str. The log line below builds the same message
        // separately with logStr.
        val bridgeNote = hitBridge?.let { (bridge, dir) ->
            val side = NavHub.str(if (dir == KyivBridges.Dir.TO_LEFT) R.string.br_to_left else R.string.br_to_right)
            NavHub.str(
                if (chosen != null) R.string.br_route_avoids else R.string.br_route_no_detour,
                bridge.nameUk, side,
            )
        }
        if (hitBridge != null) {
            val (bridge, dir) = hitBridge
            val side = NavHub.logStr(if (dir == KyivBridges.Dir.TO_LEFT) R.string.br_to_left else R.string.br_to_right)
            NavHub.logEvent(
                NavHub.logStr(
                    if (chosen != null) R.string.br_route_avoids else R.string.br_route_no_detour,
                    bridge.nameUk, side,
                ),
            )
        }

        val snapshot = Navigation._ui.value
        // Validity is checked against a single snapshot of the UI state, taken after all the
        // routing work.
        if (!Navigation.rerouteResultValid(
                gen, Navigation.rerouteGen.get(), dest, snapshot.destination, navAtStart, snapshot.navigating,
            )
        ) {
            // The routing flag is cleared only if no newer reroute has started, since a newer run
            // owns that flag.
            if (gen == Navigation.rerouteGen.get()) {
                Navigation._ui.update { it.copy(routing = false) }
            }
            NavHub.logEvent("перебудова: результат застарів — відкинуто")
            return
        }

        if (Navigation._ui.value.navigating) {
            if (chosen == null) {
                // If the current route already leads to this destination, it is kept and marked
                // noDetour. Otherwise the route and progress are cleared and an error is shown.
                if (Navigation.sameDestination(snapshot.routeFor, dest)) {
                    Navigation._ui.update { it.copy(routing = false, noDetour = true) }
                } else {
                    Navigation._ui.update {
                        it.copy(
                            route = null, progress = null, routing = false, routeError = true,
                            routeFor = null, arrived = false,
                        )
                    }
                }
                NavHub.logEvent(
                    "перебудова: маршрут не знайдено" +
                        if (Navigation.sameDestination(snapshot.routeFor, dest)) ", ведемо за старим" else "",
                )
                return
            }
            val firstTurn = chosen.maneuvers.indexOfFirst { it.type != ManeuverType.DEPART }
            // The first turn is skipped only if a later maneuver exists and the turn cannot be
            // reached at this speed.
            val skipFirst = firstTurn >= 0 && firstTurn < chosen.maneuvers.lastIndex &&
                unreachableManeuver(chosen.maneuvers[firstTurn].atM, speed)
            // Already moving: the depart maneuver is not announced.
            if (speed > 3.0 && chosen.maneuvers.firstOrNull()?.type == ManeuverType.DEPART &&
                chosen.maneuvers.size > 1
            ) {
                // A value of 1 hides maneuver 0 (the depart). max keeps any larger skip already
                // stored for this route.
                Navigation.skipBefore[chosen] = max(Navigation.skipBefore[chosen] ?: 0, 1)
            }
            if (skipFirst) {
                // Replaces any earlier value with the index just past the unreachable turn. That
                // index is always at least 1.
                Navigation.skipBefore[chosen] = firstTurn + 1
                NavHub.logEvent(
                    "перший маневр ${chosen.maneuvers[firstTurn].type} за ${chosen.maneuvers[firstTurn].atM.toInt()} м" +
                        " — не встигнути, ведемо до наступного",
                )
            }
            // A failure while computing progress publishes a null progress instead of stopping the
            // update.
            val progress = runCatching { Navigation.progressOn(chosen, from, 0.0, st) }.getOrNull()
            Navigation._ui.update {
                it.copy(
                    route = chosen, progress = progress, routing = false, routeError = false,
                    alternatives = emptyList(), bridgeNote = bridgeNote, routeFor = dest, arrived = false,
                    noDetour = false,
                    destGapM = Geo.distance(chosen.points.last(), dest.pos),
                    priority = Navigation.priorityFor(chosen),
                    truck = Navigation.truckFor(chosen, kind),
                    timeFactor = Navigation.factorFor(chosen, kind),
                    routeProfile = kind,
                    motorwayNote = vehicle.noMotorway && chosen.arcs.any { arc -> vehicle.forbidsEdge(router.g, arc.edge) },
                    destShiftM = destGapM,
                )
            }
            val next = chosen.maneuvers.getOrNull(if (skipFirst) firstTurn + 1 else firstTurn)
            val goesBack = routeGoesBack(chosen.points, chosen.cumM, heading?.let { Math.toDegrees(it) })
            val why = Navigation.rerouteWhy
            NavHub.logEvent(
                String.format(
                    "перебудова (${why.ifEmpty { "ціль/вручну" }}): %.1f км, %d хв; перший маневр %s через %d м%s",
                    chosen.lengthM / 1000,
                    (chosen.timeS / 60).toInt(),
                    next?.type ?: "—",
                    (next?.atM ?: 0.0).toInt(),
                    if (goesBack == true) "; веде у зворотний бік (розворот)"
                    else if (goesBack == null) "; курс невідомий"
                    else "",
                ),
            )
            // The signature is the next maneuver type plus the turn-back flag. sameRouteStreak
            // counts consecutive reroutes with an equal signature and resets to 0 on any change.
            val sig = "${next?.type}|${goesBack == true}"
            Navigation.sameRouteStreak = if (sig == Navigation.lastRouteSig) Navigation.sameRouteStreak + 1 else 0
            Navigation.lastRouteSig = sig
            Navigation.lastRouteBack = goesBack == true
            Navigation.rerouteWhy = ""
            return
        }

        // When no route was found, another region pack may take over. If retryInOtherPack returns
        // true, only the routing flag is cleared, at the end.
        if (chosen != null || !RegionDownload.retryInOtherPack(NavHub.appCtx, from, dest.pos)) {
            Navigation._ui.update {
                it.copy(
                    vias = chosen?.let { route -> Navigation.viaFor(router.g, listOf(route) + alternatives) }
                        ?: emptyList(),
                    route = chosen, progress = null, routing = false, routeError = chosen == null,
                    alternatives = alternatives, bridgeNote = bridgeNote,
                    routeFor = if (chosen != null) dest else null, arrived = false,
                    destGapM = if (chosen != null) Geo.distance(chosen.points.last(), dest.pos) else 0.0,
                    priority = Navigation.priorityFor(chosen),
                    truck = Navigation.truckFor(chosen, kind),
                    timeFactor = Navigation.factorFor(chosen, kind),
                    routeProfile = kind,
                    motorwayNote = vehicle.noMotorway && chosen != null &&
                        chosen.arcs.any { arc -> vehicle.forbidsEdge(router.g, arc.edge) },
                    destShiftM = destGapM,
                )
            }
            // A background alternative is sought only for an unchanged base car route while
            // browsing, since Alternatives needs the raw baseResult.
            if (chosen != null && chosen === baseRoute && baseResult != null && car &&
                !Navigation._ui.value.navigating
            ) {
                // One more alternative in the background, attached only while this route is still shown.
                Navigation.altExec.execute {
                    runCatching {
                        // The cached ConstrainedRouter is reused only while it wraps this same
                        // router. Otherwise a new one replaces it.
                        val altRouter = Navigation.altRouter?.takeIf { it.r === router }
                            ?: ConstrainedRouter(router).also { Navigation.altRouter = it }
                        val t0 = System.currentTimeMillis()
                        val found = Alternatives.alternative(
                            altRouter, start, to, baseResult, startDir,
                            { edge -> edge in edgeBans || vehicle.forbidsEdge(router.g, edge) },
                            5000L,
                        )
                        val alternative = found?.let { routeBuilder.build(it) }
                            ?.takeIf { !blocked(car, edgeBans, bridgeBans, vehicle, router, blockedBridges, it) }
                        NavHub.logEvent(
                            "варіант маршруту: " +
                                (if (alternative != null) {
                                    String.format(
                                        "%.1f км, %d хв",
                                        alternative.lengthM / 1000, (alternative.timeS / 60).toInt(),
                                    )
                                } else "немає") +
                                ", ${System.currentTimeMillis() - t0} мс",
                        )
                        if (alternative != null) {
                            // Checking inside update makes the test and the write one step against
                            // the current state. The alternative is attached only if the
                            // generation, the shown route and the destination still match and
                            // navigation has not started.
                            Navigation._ui.update { ui ->
                                if (Navigation.rerouteGen.get() == gen && !ui.navigating && ui.route === chosen &&
                                    Navigation.sameDestination(ui.routeFor, dest)
                                ) {
                                    val withAlt = ui.alternatives + alternative
                                    ui.copy(
                                        vias = Navigation.viaFor(router.g, listOf(chosen) + withAlt),
                                        alternatives = withAlt,
                                    )
                                } else ui
                            }
                        }
                    }.exceptionOrNull()?.let {
                        NavHub.logEvent("варіант маршруту: ${it.javaClass.simpleName}: ${it.message}")
                    }
                }
            }
            return
        }
        // Reached only when retryInOtherPack returned true.
        Navigation._ui.update { it.copy(routing = false) }
    }

    /** True when the route uses a banned edge or arc, an edge the vehicle may not use, or (off car) a blocked bridge. */
    private fun blocked(
        car: Boolean,
        edgeBans: Set<Int>,
        bridgeBans: Set<Int>,
        vehicle: Vehicle,
        router: Router,
        bridges: List<Pair<KyivBridges.Bridge, KyivBridges.Dir>>,
        route: Route,
    ): Boolean = route.arcs.any { arc ->
        arc.edge in edgeBans || (arc.edge * 2 + arc.dir) in bridgeBans || vehicle.forbidsEdge(router.g, arc.edge)
    } || (!car && bridgeHit(bridges, route) != null)

    /**
     * A non-null result is treated as a hit. The caller destructures it as a bridge and its
     * blocked direction.
     */
    private fun bridgeHit(bridges: List<Pair<KyivBridges.Bridge, KyivBridges.Dir>>, route: Route) =
        KyivBridges.routeUsesBlocked(route.points, bridges)
}
