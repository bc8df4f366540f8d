/*
 * Packages the ten inputs of one exact-router reroute attempt so they can be submitted as a
 * Callable. Calling call() passes them all unchanged to Navigation$reroute$3.routeWithExactRouter
 * and returns its result.
 */
package ua.zalneria.nav.engine;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import refs.ValueRef;

import ua.zalneria.core.route.RouteBuilder;
import ua.zalneria.core.route.Router;
import ua.zalneria.core.route.Snap;
import ua.zalneria.core.route.Vehicle;

public final class RerouteCallable implements Callable {
    public final ValueRef session;
    public final Router router;
    public final Snap fromSnap;
    public final Snap toSnap;
    public final Integer startIndex;
    public final Set visited;
    public final Vehicle vehicle;
    public final HashSet seen;
    /**
     * This field is typed Object, but the constructor only accepts a Set. Because of that, the
     * cast back to Set in call() cannot fail.
     */
    public final Object pending;
    public final RouteBuilder builder;

    /**
     * The constructor stores references without copying them. The visited, seen and pending sets
     * therefore stay shared with the caller, and any change made elsewhere before or during call()
     * is seen by the routing code.
     */
    public RerouteCallable(ValueRef session, Router router, Snap fromSnap, Snap toSnap, Integer startIndex, Set visited, Vehicle vehicle,
            HashSet seen, Set pending, RouteBuilder routeBuilder) {
        this.session = session;
        this.router = router;
        this.fromSnap = fromSnap;
        this.toSnap = toSnap;
        this.startIndex = startIndex;
        this.visited = visited;
        this.vehicle = vehicle;
        this.seen = seen;
        this.pending = pending;
        this.builder = routeBuilder;
    }

    @Override
    public final Object call() {
        Object pending = this.pending;
        RouteBuilder builder = this.builder;
        // The argument order must match routeWithExactRouter exactly. The adjacent Snap fields and
        // the adjacent set fields have the same types, so a swapped pair would still compile.
        return Navigation$reroute$3.routeWithExactRouter(
                this.session, this.router, this.fromSnap, this.toSnap, this.startIndex,
                this.visited, this.vehicle, this.seen, (Set) pending, builder);
    }
}
