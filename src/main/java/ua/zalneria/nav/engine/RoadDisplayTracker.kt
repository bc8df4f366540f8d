/*
 * Decides on each tick whether a road-snapped display position can be shown. It prefers the active
 * route's projected point and otherwise falls back to the last confirmed map-matched edge. Route
 * and edge confirmations, with their timestamps and the last accepted route progress, carry over
 * between update calls. They reset when the anchor epoch changes, vehicle motion stops or the
 * position is lost. A different route instance clears only the route state. A null result means
 * neither snap currently holds.
 */
package ua.zalneria.nav.engine

import kotlin.math.abs
import ua.zalneria.core.fusion.NavState
import ua.zalneria.core.geo.Geo
import ua.zalneria.core.geo.LatLon
import ua.zalneria.core.motion.MotionMode
import ua.zalneria.core.route.MatchResult
import ua.zalneria.core.route.Route

class RoadDisplayTracker {
    private var epoch: Int? = null
    private var route: Route? = null
    private var edge: Int? = null
    private var routeConfirmedAt: Long? = null
    private var edgeConfirmedAt: Long? = null
    /**
     * Time and along-route metres of the last accepted progress, used to bound how far the next
     * progress may move.
     */
    private var previousProgress: Pair<Long, Double>? = null

    fun update(
        state: NavState,
        android: Boolean,
        androidPos: LatLon?,
        matching: MatchResult?,
        activeRoute: Route?,
        progress: RouteProgress?,
    ): RoadDisplayPosition? {
        val now = state.t
        if (epoch != state.anchorEpoch || state.motion != MotionMode.VEHICLE || state.pos == null) {
            epoch = state.anchorEpoch
            routeConfirmedAt = null
            previousProgress = null
            edge = null
            edgeConfirmedAt = null
        }
        // Identity comparison: a new Route object clears route confirmation, even if it is equal,
        // but keeps the edge confirmation.
        if (route !== activeRoute) {
            route = activeRoute
            routeConfirmedAt = null
            previousProgress = null
        }
        val gps = state.pos ?: return null
        if (state.motion != MotionMode.VEHICLE) return null

        // A match counts only off the android path, when the matcher is confident and within 25 m;
        // it refreshes the edge confirmation.
        val best = matching?.best?.takeIf {
            !android && matching.confident && it.distM <= 25.0
        }
        if (best != null) {
            edge = best.edge
            edgeConfirmedAt = now
        }

        val anchor = progress?.projectedPoint?.takeIf { progress != null && activeRoute != null }
        if (progress != null && anchor != null) {
            val anchorDistance = Geo.distance(gps, anchor)
            val movementMatches = progress.projectedBearing?.let { agreesWithCourse(state, it) } == true
            val point = androidPos ?: best?.point
            val anchorMatchesPoint = point != null && Geo.distance(point, anchor) <= 12.0
            // Confirming needs course agreement plus either the shown point within 12 m of the
            // anchor, or GPS sigma ≤ 25 m with the anchor ≤ 15 m away.
            if (movementMatches && (anchorMatchesPoint || state.sigmaM <= 25.0 && anchorDistance <= 15.0)) {
                routeConfirmedAt = now
                previousProgress = Pair(now, progress.alongM)
            }

            val confirmedAt = routeConfirmedAt
            // A route confirmation stays valid for 45 s.
            val confirmed = confirmedAt != null && now - confirmedAt in 0L..45000L
            val previous = previousProgress
            // Progress along the route may only move forward at a plausible speed.
            val progressMoves = previous?.let { (previousAt, previousAlong) ->
                val dt = (now - previousAt) / 1000.0
                // Example: previous 100 m, dt 2 s accepts alongM from 75 to 190 (100 + 30 + 2·45);
                // gaps over 8 s fail.
                dt in 0.0..8.0 &&
                        progress.alongM >= previousAlong - 25.0 &&
                        progress.alongM <= previousAlong + 30.0 + dt * 45.0
            } == true
            val contradictedByPoint = point != null && Geo.distance(point, anchor) > 20.0
            // Example: sigma 10 gives 24.5 m; sigma 4 gives 9.8, which is raised to 15; sigma 40
            // gives 98, which is capped at 65.
            val allowedRouteGap = (state.sigmaM * 2.45)
                .coerceIn(15.0, 65.0)
            if (confirmed && progressMoves && movementMatches && !contradictedByPoint && anchorDistance <= allowedRouteGap) {
                previousProgress = Pair(now, progress.alongM)
                return RoadDisplayPosition(anchor, now, state.anchorEpoch, android)
            }
        }

        // The android path has no edge fallback.
        if (android) return null
        val edgeConfirmedAt = edgeConfirmedAt
        // An edge confirmation stays valid for 25 s.
        val edgeConfirmed = edgeConfirmedAt != null && now - edgeConfirmedAt in 0L..25000L
        val allowedMapGap = (state.sigmaM * 2.45)
            .coerceIn(15.0, 55.0)
        // The first candidate on the last confirmed edge that is within the gap and heading the
        // same way wins.
        val carriageway = matching?.candidates?.firstOrNull { candidate ->
            candidate.edge == edge &&
                    candidate.distM <= allowedMapGap &&
                    agreesWithCourse(state, candidate.bearingRad)
        }
        if (carriageway != null && edgeConfirmed) {
            return RoadDisplayPosition(carriageway.point, now, state.anchorEpoch, false)
        }
        return null
    }

    // Without a reliable heading or at low speed any bearing is accepted.
    private fun agreesWithCourse(state: NavState, bearing: Double): Boolean {
        val heading = state.headingRad ?: return true
        if ((state.headingSigmaRad ?: Double.POSITIVE_INFINITY) > Math.toRadians(35.0) ||
            (state.speedMps ?: 0.0) < 2.0
        ) return true
        // Accepts bearings within 55° of the heading after wrapping the difference, so heading
        // 350° with bearing 10° differs by 20°.
        return abs(Geo.wrapPi(bearing - heading)) <= Math.toRadians(55.0)
    }
}
