/*
 * Binds a LatLon and an int flags value for a two-argument invoke that forwards them, with the n_2
 * and unboxed int, to one of two need-map line functions.
 */
package ua.zalneria.nav.ui;

import e7.e_2;
import h1.n_2;
import ua.zalneria.core.geo.LatLon;

public final class NeedMapFunction implements e_2 {
    public final int variant;
    public final int flags;
    public final LatLon position;

    /**
     * Parameters come as flags, variant, position, which differs from the field order, so call
     * sites must follow this signature.
     */
    public NeedMapFunction(int flags, int variant, LatLon position) {
        this.variant = variant;
        this.position = position;
        this.flags = flags;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        n_2 composer = (n_2) p1;
        int changed = ((Integer) p2).intValue();
        // Variant 0 selects restartNeedMapLineAlt; every other value selects restartNeedMapLine.
        switch (this.variant) {
            case 0:
                return NeedMapKt.restartNeedMapLineAlt(this.position, this.flags, composer, changed);
            default:
                return NeedMapKt.restartNeedMapLine(this.position, this.flags, composer, changed);
        }
    }
}
