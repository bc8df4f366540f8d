/*
 * Captures the full state of an alternative-reroute attempt so it can run later as a Runnable.
 * Calling run() forwards all fifteen values, in constructor order, to
 * Navigation$reroute$3.runAlternativeReroute and discards nothing, since that call returns no
 * value.
 */
package ua.zalneria.nav.engine;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import refs.ValueRef;

import ua.zalneria.core.route.Route;
import ua.zalneria.core.route.RouteBuilder;
import ua.zalneria.core.route.Router;
import ua.zalneria.core.route.Snap;
import ua.zalneria.core.route.Vehicle;
import ua.zalneria.core.search.SearchHit;

public final class RerouteTask implements Runnable {
    public final ValueRef session;
    public final Router router;
    public final Snap fromSnap;
    public final Snap toSnap;
    public final Router.Result result;
    public final Integer startIndex;
    /**
     * Here visited is a LinkedHashSet, which keeps insertion order. RerouteCallable accepts any
     * Set for its visited parameter.
     */
    public final LinkedHashSet visited;
    public final Vehicle vehicle;
    public final RouteBuilder builder;
    public final boolean force;
    /**
     * The field is stored as Object but only assigned from the constructor's Set parameter. That
     * guarantees the cast in run() succeeds.
     */
    public final Object pending;
    public final List points;
    public final long timestamp;
    public final Route route;
    public final SearchHit hit;

    /**
     * All references are stored as given, with no copy. The visited and pending sets and the
     * points list are shared with whoever built the task, so changes made before run() executes
     * are seen by the reroute.
     */
    public RerouteTask(ValueRef session, Router router, Snap fromSnap, Snap toSnap, Router.Result result, Integer startIndex,
            LinkedHashSet visited, Vehicle vehicle, RouteBuilder routeBuilder, boolean force, Set pending, List points,
            long timestamp, Route route, SearchHit searchHit) {
        this.session = session;
        this.router = router;
        this.fromSnap = fromSnap;
        this.toSnap = toSnap;
        this.result = result;
        this.startIndex = startIndex;
        this.visited = visited;
        this.vehicle = vehicle;
        this.builder = routeBuilder;
        this.force = force;
        this.pending = pending;
        this.points = points;
        this.timestamp = timestamp;
        this.route = route;
        this.hit = searchHit;
    }

    @Override
    public final void run() {
        Route route = this.route;
        SearchHit searchHit = this.hit;
        Navigation$reroute$3.runAlternativeReroute(
                this.session, this.router, this.fromSnap, this.toSnap, this.result, this.startIndex,
                this.visited, this.vehicle, this.builder, this.force, (Set) this.pending,
                this.points, this.timestamp, route, searchHit);
    }
}
