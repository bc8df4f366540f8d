/*
 * Wraps one captured object and a long, and on invoke routes the single argument to one of three
 * static functions chosen by kind: a GNSS fix with diagnostics, a maneuver icon, or lane arrows.
 * The captured target must match the kind, or the casts in invoke throw ClassCastException.
 */
package ua.zalneria.nav.sensing;

import g2.e_2;

import ua.zalneria.core.model.GnssFix;
import ua.zalneria.core.route.Lane;
import ua.zalneria.core.route.Maneuver;
import ua.zalneria.nav.engine.Diagnostics;
import ua.zalneria.nav.ui.NavPartsKt;

public final class GnssDiagnosticsFunction implements e7.c_2 {
    public final int kind;
    public final long timestamp;
    public final Object target;

    public GnssDiagnosticsFunction(Object target, long t, int kind) {
        this.kind = kind;
        this.timestamp = t;
        this.target = target;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                GnssFix gnssFix = (GnssFix) target;
                Diagnostics diagnostics = (Diagnostics) obj;
                return GnssSource.withFixAccuracy(timestamp, gnssFix, diagnostics);
            case 1:
                Maneuver maneuver = (Maneuver) target;
                e_2 scope = (e_2) obj;
                return NavPartsKt.drawManeuverIcon(timestamp, maneuver, scope);
            // Any kind other than 0 or 1 lands here, and unlike the other two calls the lane call
            // takes the long as its second argument.
            default:
                Lane lane = (Lane) target;
                return NavPartsKt.drawLaneArrows(lane, timestamp, (e_2) obj);
        }
    }

    public GnssDiagnosticsFunction(Lane lane, long size) {
        this.kind = 2;
        this.target = lane;
        this.timestamp = size;
    }
}
