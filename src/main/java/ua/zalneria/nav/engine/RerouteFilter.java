/*
 * Turns three segment-exclusion predicates from Navigation$reroute$3 into an InBuiltinCheck. The
 * segment set, vehicle and router are bound once, and each invoke call tests one integer segment
 * id. The variant tag picks which predicate runs.
 */
package ua.zalneria.nav.engine;

import java.util.LinkedHashSet;
import java.util.Set;

import functions.InBuiltinCheck;

import ua.zalneria.core.route.Router;
import ua.zalneria.core.route.Vehicle;

public final class RerouteFilter implements InBuiltinCheck {
    public final Set segments;
    public final Vehicle vehicle;
    public final Router router;
    public final int variant;

    /**
     * The variant is assigned first, but the order makes no difference because every field is
     * final and set only here.
     */
    public RerouteFilter(Set segments, Vehicle vehicle, Router router, int variant) {
        this.variant = variant;
        this.segments = segments;
        this.vehicle = vehicle;
        this.router = router;
    }

    @Override
    public final Object invoke(Object arg) {
        boolean result;
        // Each branch unboxes arg as an Integer, so a null argument throws NullPointerException
        // and a non-Integer throws ClassCastException. Variants other than 0 and 1 also cast
        // segments to LinkedHashSet. Those filters must therefore be built with a LinkedHashSet,
        // or invoke fails.
        switch (this.variant) {
            case 0:
                result = Navigation$reroute$3.isForbiddenByVehicle(this.segments, this.vehicle, this.router, ((Integer) arg).intValue());
                break;
            case 1:
                result = Navigation$reroute$3.isForbiddenForRoute(this.segments, this.vehicle, this.router, ((Integer) arg).intValue());
                break;
            default:
                result = Navigation$reroute$3.isForbiddenForLinkedSet(
                        (LinkedHashSet) this.segments,
                        this.vehicle,
                        this.router,
                        ((Integer) arg).intValue());
                break;
        }
        // The primitive result is autoboxed to Boolean, because invoke returns Object.
        return result;
    }
}
